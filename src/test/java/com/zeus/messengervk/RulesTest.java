/*
 * Checks the rules that the app's state and models rest on by calling its managers,
 * InternalStorage, TimeHelper and the model classes directly, with no screens involved. Accounts
 * are added through AppTest.signIn, so the account store is in the state a real sign-in leaves it.
 * The other tests use the application context and plain JSON strings.
 */
package com.zeus.messengervk;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zeus.messengervk.data.InternalStorage;
import com.zeus.messengervk.model.VKApplicationContent;
import com.zeus.messengervk.model.VKChat;
import com.zeus.messengervk.model.VKGeo;
import com.zeus.messengervk.model.VKGift;
import com.zeus.messengervk.model.VKGroup;
import com.zeus.messengervk.model.VKLink;
import com.zeus.messengervk.model.VKMessage;
import com.zeus.messengervk.model.VKNote;
import com.zeus.messengervk.model.VKPhoto;
import com.zeus.messengervk.model.VKPoll;
import com.zeus.messengervk.model.VKUser;
import com.zeus.messengervk.model.VKWikiPage;
import com.zeus.messengervk.net.ApiAccessToken;
import com.zeus.messengervk.utils.Auth;
import com.zeus.messengervk.utils.TimeHelper;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Rules the app rests on: accounts, sign-in parsing, recent emoji, the cache, dates, models. */
public class RulesTest extends AppTest {

    @Test
    public void accountsAddSwitchCapAndRemove() {
        AccountManager accounts = MessengerApp.getInstance().getAccountManager();
        // With no account, both the account list and the active token are null rather than empty.
        assertNull(accounts.getAccounts());
        assertNull(accounts.getActiveAccountToken());
        signIn(ME);
        signIn(MARIA);
        // Signing MARIA in a second time still leaves two accounts, so the same user id is not
        // added twice, and the last sign-in becomes the active account.
        signIn(MARIA);
        assertEquals(MARIA, accounts.getActiveAccountToken().userId);
        assertEquals(2, accounts.getAccounts().size());
        assertTrue(accounts.isAccountLogged(String.valueOf(ME)));
        assertFalse(accounts.isAccountNumberMaxed());
        signIn(DMITRY);
        // A third distinct account reaches the cap: isAccountNumberMaxed is true at three accounts
        // and false again at two.
        assertTrue(accounts.isAccountNumberMaxed());

        // removeAccount drops the active account, which is DMITRY as the last one signed in; after
        // that the test accepts either remaining user as active.
        accounts.removeAccount();
        assertFalse(accounts.isAccountLogged(String.valueOf(DMITRY)));
        assertFalse(accounts.isAccountNumberMaxed());
        long active = accounts.getActiveAccountToken().userId;
        assertTrue(active == ME || active == MARIA);
        accounts.removeAccount();
        // ME + MARIA - active gives the user who was not active and so still remains. For example,
        // if ME (100001) was active, 100001 + 100002 - 100001 = 100002, which is MARIA.
        assertEquals(String.valueOf(ME + MARIA - active), accounts.getAccounts().get(0));
        accounts.removeAccount();
        // Removing the last account returns the store to nulls.
        assertNull(accounts.getAccounts());
        assertNull(accounts.getActiveAccountToken());
    }

    @Test
    public void redirectFragmentBecomesToken() {
        // The token is read from the fragment after '#'. Its created value of 1500 lies far in the
        // past, so even an expires_in of 86400 leaves it expired.
        ApiAccessToken token = Auth.explodeQueryString(Auth.redirect_url
                + "#access_token=abc123&expires_in=86400&user_id=100002&secret=s3&created=1500");
        assertEquals("abc123", token.accessToken);
        assertEquals(86400, token.expiresIn);
        assertEquals(MARIA, token.userId);
        assertEquals(1500, token.created);
        assertFalse(token.httpsRequired);
        assertTrue(token.isExpired());
        // A redirect carrying a secret gives httpsRequired false; one without a secret gives true.
        assertTrue(Auth.explodeQueryString(Auth.redirect_url + "#access_token=x&expires_in=0&user_id=1").httpsRequired);
    }

    @Test
    public void recentEmojiNewestFirstWithoutDuplicatesCappedAt60() {
        PrefManager prefs = MessengerApp.getInstance().getPrefManager();
        assertNull(prefs.getRecentEmoji());
        for (int i = 1; i <= 61; i++)
            prefs.addEmoji("e" + i);
        // After 61 additions the oldest, e1, has been dropped to keep 60 entries. Adding e30 again
        // moves it to the front instead of adding a copy, so the list reads e30, e61, e60 … and
        // ends with e2.
        prefs.addEmoji("e30");
        List<String> recent = prefs.getRecentEmoji();
        assertEquals(60, recent.size());
        assertEquals(60, new HashSet<>(recent).size());
        assertEquals(Arrays.asList("e30", "e61", "e60"), recent.subList(0, 3));
        assertEquals("e2", recent.get(59));
    }

    @Test
    public void cacheRoundTripsAndClearsOneUser() throws Exception {
        Context c = MessengerApp.getInstance();
        // The history includes non-ASCII text, an emoji and a nested doc attachment, so the round
        // trip covers more than plain fields.
        List<VKMessage> history = new Gson().fromJson("[{\"id\":9,\"body\":\"Привет 🙂\",\"read_state\":true,"
                + "\"attachments\":[{\"type\":\"doc\",\"doc\":{\"id\":5,\"title\":\"trip_plan.docx\"}}]},{\"id\":8,\"body\":\"\"}]",
                new TypeToken<List<VKMessage>>() { }.getType());
        List<VKUser> users = new Gson().fromJson("[{\"id\":100002,\"first_name\":\"Maria\"}]", new TypeToken<List<VKUser>>() { }.getType());
        assertTrue(InternalStorage.cacheChatHistory(c, history, ME, MARIA));
        // The same pair of users is cached in both directions, ME viewing MARIA and MARIA viewing
        // ME, so the test can show that clearing ME's cache leaves MARIA's intact.
        assertTrue(InternalStorage.cacheChatHistory(c, history.subList(1, 2), MARIA, ME));
        assertTrue(InternalStorage.cacheFriends(c, users, ME));
        assertTrue(InternalStorage.cacheUsers(c, users));

        List<VKMessage> back = InternalStorage.getChatHistoryFromCache(c, ME, MARIA);
        // The lists are compared as Gson JSON because VKMessage equality looks only at id, as the
        // last test shows, while this check needs every field to match.
        assertEquals(new Gson().toJson(history), new Gson().toJson(back));
        assertEquals("Maria", InternalStorage.getFriendsFromCache(c, ME).get(0).first_name);
        // A dialog that was never cached reads back as null.
        assertNull(InternalStorage.getChatHistoryFromCache(c, ME, DMITRY));

        // Clearing ME's cache removes ME's history and friends only. MARIA's history with ME and
        // the shared users cache survive.
        InternalStorage.clearCache(c, ME);
        assertNull(InternalStorage.getChatHistoryFromCache(c, ME, MARIA));
        assertNull(InternalStorage.getFriendsFromCache(c, ME));
        assertEquals(8, InternalStorage.getChatHistoryFromCache(c, MARIA, ME).get(0).id);
        assertEquals(1, InternalStorage.getUsersFromCache(c).size());
    }

    @Test
    public void postDatesByAge() {
        Context c = MessengerApp.getInstance();
        // now is in Unix seconds. today is the number of seconds since local midnight: the zone
        // offset in ms (hence /1000) shifts now to local time, and % DAY keeps the time of day.
        // For example, at 01:00 local time, today is 3600.
        long now = Calendar.getInstance().getTimeInMillis() / 1000;
        long today = (now + TimeZone.getDefault().getOffset(now * 1000) / 1000) % TimeHelper.DAY;
        SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
        assertEquals("just now", TimeHelper.getPostDate(now - 10, c));
        assertEquals("5 min ago", TimeHelper.getPostDate(now - 5 * 60 - 10, c));
        // A post 1h01m old is "today" unless the local time is before 01:10. In that case the test
        // looks 1h20m back instead, which is surely yesterday.
        boolean early = today < TimeHelper.HOUR + 600;
        long d = early ? TimeHelper.HOUR + 1200 : TimeHelper.HOUR + 60;
        assertEquals((early ? "yesterday at " : "today at ") + hm.format(new Date((now - d) * 1000)),
                TimeHelper.getPostDate(now - d, c));
        // today + HOUR reaches one hour before local midnight, which is always yesterday.
        d = today + TimeHelper.HOUR;
        assertEquals("yesterday at " + hm.format(new Date((now - d) * 1000)), TimeHelper.getPostDate(now - d, c));
        // Anything more than a day before local midnight is older than yesterday and shows as a
        // date.
        d = today + TimeHelper.DAY + 60;
        assertEquals(new SimpleDateFormat("dd MMM yy").format(new Date((now - d) * 1000)), TimeHelper.getPostDate(now - d, c));

        // Days end at local midnight: in a zone where it is 00:30 (or 02:30 in the first UTC hour),
        // an hour ago was yesterday (today).
        TimeZone zone = TimeZone.getDefault();
        // utc is the UTC time of day in seconds, and local is the time of day the made-up zone
        // should show. For example, at utc 36000 (10:00) the offset is 1800 - 36000 s, so local
        // time is 00:30 and an hour earlier falls at 23:30 yesterday. When local is 9000 (02:30),
        // an hour earlier is 01:30 today.
        long utc = now % TimeHelper.DAY, local = utc < TimeHelper.HOUR ? 9000 : 1800;
        try {
            TimeZone.setDefault(new SimpleTimeZone((int) (local - utc) * 1000, "local"));
            assertEquals((local > TimeHelper.HOUR ? "today at " : "yesterday at ")
                    + new SimpleDateFormat("HH:mm").format(new Date((now - TimeHelper.HOUR) * 1000)),
                    TimeHelper.getPostDate(now - TimeHelper.HOUR, c));
        } finally {
            // Restores the real zone so later tests are not run in the made-up one.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void jsonConstructorsFillTheModelAndMessagesHashById() throws Exception {
        // Each model's JSON-string constructor fills the named fields.
        VKPoll poll = new VKPoll("{\"id\":3,\"question\":\"Where?\",\"answers\":[{\"id\":1,\"text\":\"Park\",\"votes\":2}]}");
        assertEquals("3 Where? Park 2", poll.id + " " + poll.question + " " + poll.answers.get(0).text + " " + poll.answers.get(0).votes);
        VKGroup group = new VKGroup("{\"id\":20,\"name\":\"Hikers\"}");
        // The group has no photo field, so photo_100 takes the default camera image URL.
        assertEquals("20 Hikers http://vk.com/images/camera_b.gif", group.id + " " + group.name + " " + group.photo_100);
        assertEquals("Trip", new VKChat("{\"title\":\"Trip\"}").title);
        assertEquals("Rules", new VKWikiPage("{\"title\":\"Rules\"}").title);
        assertEquals("Game", new VKApplicationContent("{\"name\":\"Game\"}").name);
        assertEquals(55.7, new VKGeo("{\"latitude\":55.7}").latitude, 0);
        assertEquals("g.png", new VKGift("{\"thumb_256\":\"g.png\"}").thumb_256);
        assertEquals("https://vk.com/support", new VKLink("{\"url\":\"https://vk.com/support\"}").url);
        assertEquals("Plan", new VKNote("{\"title\":\"Plan\"}").title);
        assertEquals("p.jpg", new VKPhoto("{\"photo_604\":\"p.jpg\"}").photo_604);

        // Two parses with the same id but different bodies compare equal and hash alike, so a set
        // treats an edited message as the one it already holds.
        VKMessage sent = VKMessage.parse("{\"id\":9,\"body\":\"Hi\"}"), edited = VKMessage.parse("{\"id\":9}");
        assertEquals(sent, edited);
        assertTrue(new HashSet<>(Arrays.asList(sent)).contains(edited));
    }
}
