/*
 * Tests the chat screen against the test server. It covers history paging, polling, falling back
 * to the cache once the server drops the dialog, the status subtitle, read state following the
 * setting, the group chat's creation row, sending with a captcha step, and the sticker and emoji
 * panels. rows() reads what the history list shows, newest first. send() posts messages as another
 * user and answers captchas itself. page() finds a page fragment of the message bar's pagers.
 */
package com.zeus.messengervk.ui;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zeus.messengervk.AppTest;
import com.zeus.messengervk.MessengerApp;
import com.zeus.messengervk.R;
import com.zeus.messengervk.net.util.ChatLoader;
import com.zeus.messengervk.ui.activity.chat.ChatActivity;
import com.zeus.messengervk.ui.fragment.ChatListFragment;
import com.zeus.messengervk.ui.fragment.dialog.CaptchaDialogFragment;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ChatTest extends AppTest {

    /** Lets the screen draw its next frame and returns the texts shown in the message list, newest first. */
    public static List<String> rows(Activity a) {
        idle();
        RecyclerView list = list(a, R.id.chatHistoryList);
        List<String> texts = new ArrayList<>();
        // Only views that are laid out are read, so the result shows what is on screen, not
        // everything in the adapter. A child with both a visible message and a visible header adds
        // both, message first.
        for (int i = 0; i < list.getChildCount(); i++)
            for (int id : new int[]{R.id.message, R.id.headerChat}) {
                TextView t = (TextView) list.getChildAt(i).findViewById(id);
                if (t != null && t.isShown())
                    texts.add(t.getText().toString());
            }
        return texts;
    }

    /** Sends the texts as another user, answering the server's captcha whenever it asks. */
    public static void send(String token, int to, List<String> texts) {
        String sid = null;
        // i moves on only when a send succeeds. On a captcha error the same text is sent again
        // with the returned sid and the key "k". For example, if "m5" is answered with a captcha,
        // i stays at 5, the retry carries the sid, the error clears and i becomes 6.
        for (int i = 0; i < texts.size(); ) {
            JsonObject r = api(token, "messages.send", "user_id", "" + to, "message", texts.get(i),
                    "captcha_sid", sid == null ? "" : sid, "captcha_key", sid == null ? "" : "k");
            sid = r.has("error") ? r.getAsJsonObject("error").get("captcha_sid").getAsString() : null;
            if (sid == null)
                i++;
        }
    }

    @Test
    public void historyPagesPollsCachesAndShowsStatus() throws Exception {
        String maria = server.signIn(MARIA);
        List<String> texts = new ArrayList<>();
        // Sends "m0" to "m99" to ME before ME signs in, so all 100 are history when the chat
        // opens.
        for (int i = 0; i < 100; i++)
            texts.add("m" + i);
        send(maria, ME, texts);
        String me = signIn(ME);
        ActivityController<ChatActivity> c = openChat(MARIA, false, "Maria Petrova");
        ChatActivity chat = c.get();
        waitFor(() -> chatCount(chat) == 100 && "online".equals(chat.getSupportActionBar().getSubtitle()));
        // Newest first, so index 0 holds the last text sent.
        assertEquals("m99", rows(chat).get(0));

        ((ChatListFragment) chat.getSupportFragmentManager().findFragmentById(R.id.chatListFragment)).onRefresh();
        waitFor(() -> chatCount(chat) == 106);
        // Scrolls to position 105, the oldest row, so its view is laid out.
        list(chat, R.id.chatHistoryList).scrollToPosition(105);
        assertTrue(rows(chat).contains("Hi! How are you?"));

        send(maria, ME, Collections.singletonList("Are you there?"));
        list(chat, R.id.chatHistoryList).scrollToPosition(0);
        // Advancing the clock by UPDATE_TIME lets the poller fetch the new message without any
        // refresh.
        waitFor(() -> ticked(ChatLoader.UPDATE_TIME) && rows(chat).get(0).equals("Are you there?"));
        screenshot(chat.getWindow().getDecorView(), "chat.png");
        c.pause().stop().destroy();

        // The server no longer holds the dialog for ME: what shows now comes from the cache.
        api(me, "messages.deleteDialog", "user_id", "" + MARIA);
        ChatActivity again = openChat(MARIA, false, "Maria Petrova").get();
        // 107 = 106 + "Are you there?", all read from the cache because the server deleted the
        // dialog.
        waitFor(() -> chatCount(again) == 107 && rows(again).get(0).equals("Are you there?"));

        ChatActivity dmitry = openChat(DMITRY, false, "Dmitry Volkov").get();
        waitFor(() -> dmitry.getSupportActionBar().getSubtitle() != null);
        // DMITRY is not online, so the subtitle is the last_activity text followed by a space.
        assertTrue(dmitry.getSupportActionBar().getSubtitle().toString()
                .startsWith(dmitry.getString(R.string.last_activity) + " "));
    }

    @Test
    public void readStateFollowsTheSetting() {
        String me = signIn(ME);
        MessengerApp.getInstance().getPrefManager().setReadMsg(false);
        ActivityController<ChatActivity> c = openChat(MARIA, false, "Maria Petrova");
        waitFor(() -> chatCount(c.get()) == 6);
        c.pause().stop().destroy();
        // With the setting off, opening and closing the chat leaves the newest message unread (0).
        assertEquals(0, newestMessage(me, MARIA).get("read_state").getAsInt());

        MessengerApp.getInstance().getPrefManager().setReadMsg(true);
        openChat(MARIA, false, "Maria Petrova");
        // With the setting on, opening the chat marks it read (1).
        waitFor(() -> newestMessage(me, MARIA).get("read_state").getAsInt() == 1);
    }

    /** Without a friends cache the chat's action row still binds. A tall screen binds it at once. */
    @Test
    @Config(qualifiers = "h2000dp")
    public void actionRowBindsWithoutFriendsCache() {
        signIn(ME);
        ChatActivity chat = openChat(1, true, "Weekend trip").get();
        // The creation row reads as the creator's name followed by the chat_create text.
        waitFor(() -> rows(chat).contains("Maria Petrova " + chat.getString(R.string.chat_create)));
    }

    @Test
    public void sendsTextNothingWhenEmptyAndResendsAfterCaptcha() {
        String me = signIn(ME);
        ChatActivity chat = openChat(DMITRY, false, "Dmitry Volkov").get();
        // DMITRY's dialog starts with 2 messages.
        waitFor(() -> chatCount(chat) == 2);
        EditText edit = (EditText) chat.findViewById(R.id.newMessageEdit);
        View send = chat.findViewById(R.id.sendMessageBtn);
        send.performClick();
        edit.setText("See you at 10");
        send.performClick();
        // The field is cleared as soon as the send starts, before the server answers.
        assertEquals("", edit.getText().toString());
        waitFor(() -> newestMessage(me, DMITRY).get("body").getAsString().equals("See you at 10"));
        assertEquals(3, history(me, DMITRY).get("count").getAsInt());
        assertNull(ShadowToast.getLatestToast());
        assertEquals("See you at 10", rows(chat).get(0));

        // Four more sends through the API take the count to 7. The next send from the screen then
        // meets a captcha.
        for (int i = 0; i < 4; i++)
            api(me, "messages.send", "user_id", "" + DMITRY, "message", "x" + i);
        edit.setText("After captcha");
        send.performClick();
        FragmentManager fm = chat.getSupportFragmentManager();
        waitFor(() -> fm.findFragmentByTag(CaptchaDialogFragment.TAG) != null);
        CaptchaDialogFragment captcha = (CaptchaDialogFragment) fm.findFragmentByTag(CaptchaDialogFragment.TAG);
        ((EditText) captcha.getDialog().findViewById(R.id.editCaptcha)).setText("k3y");
        captcha.getDialog().findViewById(R.id.positiveBtn).performClick();
        waitFor(() -> newestMessage(me, DMITRY).get("body").getAsString().equals("After captcha"));
        // 8 = 7 + "After captcha", so the blocked attempt reached the server only once.
        assertEquals(8, history(me, DMITRY).get("count").getAsInt());
    }

    @Test
    public void sendsStickerFromPanel() {
        String me = signIn(ME);
        ChatActivity chat = openChat(MARIA, false, "Maria Petrova").get();
        chat.findViewById(R.id.attachmentBtn).performClick();
        chat.findViewById(R.id.addSticker).performClick();
        // Advances the clock and runs pending work before checking that the panel is shown.
        ticked(100);
        idle();
        assertTrue(chat.findViewById(R.id.stickersHolder).isShown());
        Fragment page = page(chat, R.id.pager2, 0);
        RecyclerView grid = (RecyclerView) page.getView().findViewById(R.id.recyclerView);
        // Different colours show that the two cells loaded different thumbnails.
        assertTrue(stickerColour(grid, 0) != stickerColour(grid, 1));
        grid.getChildAt(1).performClick();
        // Cell 1 maps to the second id in cat_stickers_ids.
        int sticker = chat.getResources().getIntArray(R.array.cat_stickers_ids)[1];
        waitFor(() -> newestMessage(me, MARIA).has("attachments"));
        JsonArray att = newestMessage(me, MARIA).getAsJsonArray("attachments");
        assertEquals("sticker", att.get(0).getAsJsonObject().get("type").getAsString());
        // The sticker's photo_256 URL ends in "/" followed by that id and "_256".
        assertTrue(att.get(0).getAsJsonObject().getAsJsonObject("sticker").get("photo_256").getAsString()
                .endsWith("/" + sticker + "_256"));
    }

    /** The colour of a sticker cell's thumbnail once it has loaded from the server. */
    private static int stickerColour(RecyclerView grid, int i) {
        ImageView cell = (ImageView) grid.getChildAt(i);
        // Polls in 250 ms steps until the thumbnail's pixel is no longer 0, meaning it has loaded.
        waitFor(() -> ticked(250) && MessengerTest.pixel(cell) != 0);
        return MessengerTest.pixel(cell);
    }

    static Fragment page(ChatActivity chat, int pager, int i) {
        Fragment bar = chat.getSupportFragmentManager().findFragmentById(R.id.chatNewMessageFragment);
        // FragmentPagerAdapter tags its pages as "android:switcher:" + pager id + ":" + position.
        // They live in the message bar fragment's child manager.
        return bar.getChildFragmentManager().findFragmentByTag("android:switcher:" + pager + ":" + i);
    }

    @Test
    public void emojiGoesIntoTextAndRecentAndBackspaceDeletesIt() {
        signIn(ME);
        ChatActivity chat = openChat(MARIA, false, "Maria Petrova").get();
        chat.findViewById(R.id.emojiBtn).performClick();
        ticked(100);
        ViewPager pager = (ViewPager) chat.findViewById(R.id.pager1);
        // Page 1 is an emoji set. Page 0 holds recently used emoji.
        pager.setCurrentItem(1);
        idle();
        RecyclerView faces = (RecyclerView) page(chat, R.id.pager1, 1).getView().findViewById(R.id.recyclerView);
        View cell = faces.getChildAt(2);
        String emoji = text(cell, R.id.emoji);
        cell.performClick();
        EditText edit = (EditText) chat.findViewById(R.id.newMessageEdit);
        // The field was empty, so after the tap it holds exactly the emoji.
        assertEquals(emoji, edit.getText().toString());

        pager.setCurrentItem(0);
        RecyclerView recent = (RecyclerView) page(chat, R.id.pager1, 0).getView().findViewById(R.id.recyclerView);
        // The recent page shows exactly one entry, the emoji just used.
        waitFor(() -> recent.getChildCount() == 1
                    && text(recent.getChildAt(0), R.id.emoji).equals(emoji));

        chat.findViewById(R.id.backspaceBtn).performClick();
        // One backspace removes the whole emoji, even when it spans more than one char.
        assertEquals("", edit.getText().toString());
    }
}
