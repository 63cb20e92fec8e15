package com.zeus.messengervk;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zeus.messengervk.data.InternalStorage;
import com.zeus.messengervk.model.VKMessage;
import com.zeus.messengervk.model.VKUser;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Rules the jobs rest on (issue 10): accounts, sign-in parsing, recent emoji, the cache, dates. */
public class RulesTest extends AppTest {

    @Test
    public void accountsAddSwitchCapAndRemove() {
        AccountManager accounts = MessengerApp.getInstance().getAccountManager();
        assertNull(accounts.getAccounts());
        assertNull(accounts.getActiveAccountToken());
        signIn(ME);
        signIn(MARIA);
        signIn(MARIA);
        assertEquals(MARIA, accounts.getActiveAccountToken().userId);
        assertEquals(2, accounts.getAccounts().size());
        assertTrue(accounts.isAccountLogged(String.valueOf(ME)));
        assertFalse(accounts.isAccountNumberMaxed());
        signIn(DMITRY);
        assertTrue(accounts.isAccountNumberMaxed());

        accounts.removeAccount();
        assertFalse(accounts.isAccountLogged(String.valueOf(DMITRY)));
        assertFalse(accounts.isAccountNumberMaxed());
        long active = accounts.getActiveAccountToken().userId;
        assertTrue(active == ME || active == MARIA);
        accounts.removeAccount();
        assertEquals(String.valueOf(ME + MARIA - active), accounts.getAccounts().get(0));
        accounts.removeAccount();
        assertNull(accounts.getAccounts());
        assertNull(accounts.getActiveAccountToken());
    }

    @Test
    public void redirectFragmentBecomesToken() {
        ApiAccessToken token = Auth.explodeQueryString(Auth.redirect_url
                + "#access_token=abc123&expires_in=86400&user_id=100002&secret=s3&created=1500");
        assertEquals("abc123", token.accessToken);
        assertEquals(86400, token.expiresIn);
        assertEquals(MARIA, token.userId);
        assertEquals(1500, token.created);
        assertFalse(token.httpsRequired);
        assertTrue(token.isExpired());
        assertTrue(Auth.explodeQueryString(Auth.redirect_url + "#access_token=x&expires_in=0&user_id=1").httpsRequired);
    }

    @Test
    public void recentEmojiNewestFirstWithoutDuplicatesCappedAt60() {
        PrefManager prefs = MessengerApp.getInstance().getPrefManager();
        assertNull(prefs.getRecentEmoji());
        for (int i = 1; i <= 61; i++)
            prefs.addEmoji("e" + i);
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
        List<VKMessage> history = new Gson().fromJson("[{\"id\":9,\"body\":\"Привет 🙂\",\"read_state\":true,"
                + "\"attachments\":[{\"type\":\"doc\",\"doc\":{\"id\":5,\"title\":\"trip_plan.docx\"}}]},{\"id\":8,\"body\":\"\"}]",
                new TypeToken<List<VKMessage>>() { }.getType());
        List<VKUser> users = new Gson().fromJson("[{\"id\":100002,\"first_name\":\"Maria\"}]", new TypeToken<List<VKUser>>() { }.getType());
        assertTrue(InternalStorage.cacheChatHistory(c, history, ME, MARIA));
        assertTrue(InternalStorage.cacheChatHistory(c, history.subList(1, 2), MARIA, ME));
        assertTrue(InternalStorage.cacheFriends(c, users, ME));
        assertTrue(InternalStorage.cacheUsers(c, users));

        List<VKMessage> back = InternalStorage.getChatHistoryFromCache(c, ME, MARIA);
        assertEquals(new Gson().toJson(history), new Gson().toJson(back));
        assertEquals("Maria", InternalStorage.getFriendsFromCache(c, ME).get(0).first_name);
        assertNull(InternalStorage.getChatHistoryFromCache(c, ME, DMITRY));

        InternalStorage.clearCache(c, ME);
        assertNull(InternalStorage.getChatHistoryFromCache(c, ME, MARIA));
        assertNull(InternalStorage.getFriendsFromCache(c, ME));
        assertEquals(8, InternalStorage.getChatHistoryFromCache(c, MARIA, ME).get(0).id);
        assertEquals(1, InternalStorage.getUsersFromCache(c).size());
    }

    @Test
    public void postDatesByAge() {
        Context c = MessengerApp.getInstance();
        long now = Calendar.getInstance().getTimeInMillis() / 1000;
        long today = now % TimeHelper.DAY;
        SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
        assertEquals("just now", TimeHelper.getPostDate(now - 10, c));
        assertEquals("5 min ago", TimeHelper.getPostDate(now - 5 * 60 - 10, c));
        boolean early = today < TimeHelper.HOUR + 600;
        long d = early ? TimeHelper.HOUR + 1200 : TimeHelper.HOUR + 60;
        assertEquals((early ? "yesterday at " : "today at ") + hm.format(new Date((now - d) * 1000)),
                TimeHelper.getPostDate(now - d, c));
        d = today + TimeHelper.HOUR;
        assertEquals("yesterday at " + hm.format(new Date((now - d) * 1000)), TimeHelper.getPostDate(now - d, c));
        d = today + TimeHelper.DAY + 60;
        assertEquals(new SimpleDateFormat("dd MMM yy").format(new Date((now - d) * 1000)), TimeHelper.getPostDate(now - d, c));
    }
}
