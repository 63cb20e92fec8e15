/*
 * Robolectric tests of the main screen's dialogs list, drawer, settings and online status, run
 * against the stub server through helpers from AppTest (signIn, api, waitFor, idle, ticked,
 * layout, list, fragment, launchNext). open builds MessengerActivity and waits for rows. rows,
 * row, avatar and chatTexts read the laid-out lists back as strings and views, so assertions
 * compare what a user would see rather than adapter state. Tests change server state through api
 * calls signed in as other users, then refresh or settle the screen and poll the list or the
 * server. The default time zone, the AsyncTask executor and the server instance are process-wide,
 * so the tests that change them restore them in finally blocks.
 */
package com.zeus.messengervk.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mikepenz.materialdrawer.model.interfaces.Nameable;
import com.zeus.messengervk.AppTest;
import com.zeus.messengervk.MessengerApp;
import com.zeus.messengervk.R;
import com.zeus.messengervk.data.InternalStorage;
import com.zeus.messengervk.net.GcmBroadcastReceiver;
import com.zeus.messengervk.net.GcmIntentService;
import com.zeus.messengervk.net.util.OnlineUpdater;
import com.zeus.messengervk.ui.activity.MessengerActivity;
import com.zeus.messengervk.ui.activity.chat.ChatActivity;
import com.zeus.messengervk.ui.fragment.dialog.DeleteChatDialogFragment;
import com.zeus.messengervk.ui.fragment.main.DialogsFragment;
import com.zeus.messengervk.utils.TimeHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class MessengerTest extends AppTest {

    /** Opens MessengerActivity and waits until its dialogs list shows rows from the server. */
    public static ActivityController<MessengerActivity> open() {
        // A null intent lets Robolectric use its default launch intent.
        return open(null);
    }

    public static ActivityController<MessengerActivity> open(Intent intent) {
        ActivityController<MessengerActivity> c = Robolectric.buildActivity(MessengerActivity.class, intent).setup();
        // More than one row is needed because the first row is a section header: an empty list, or
        // a lone header, keeps the wait going.
        waitFor(() -> rows(c.get()).size() > 1);
        return c;
    }

    /** Lays the screen out and returns the dialog rows: "[header]" or "title: text (unread)". */
    public static List<String> rows(Activity a) {
        // Only children the RecyclerView has actually laid out are read, so the 2000-pixel height
        // decides how many dialogs can appear; rows further down are absent from the result.
        layout(a, 2000);
        RecyclerView list = list(a, R.id.messagesList);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View r = list.getChildAt(i);
            TextView header = (TextView) r.findViewById(R.id.headerText);
            TextView unread = (TextView) r.findViewById(R.id.unread);
            // Header rows are told apart by having a headerText view. For other rows the unread
            // count is appended only while its badge is shown, e.g. "Elena Sokolova: Elena - See
            // you at 7 (1)", and a read dialog ends right after the message.
            rows.add(header != null ? "[" + header.getText() + "]" : text(r, R.id.messageTitle) + ": "
                    + text(r, R.id.messageMessage) + (unread.isShown() ? " (" + unread.getText() + ")" : ""));
        }
        return rows;
    }

    /** The row whose title is the given one (after rows(a) has laid the list out). */
    public static View row(Activity a, String title) {
        RecyclerView list = list(a, R.id.messagesList);
        // Only attached children are searched, so callers run rows first. Header rows have no
        // messageTitle and are skipped.
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i).findViewById(R.id.messageTitle) != null
                    && text(list.getChildAt(i), R.id.messageTitle).equals(title))
                return list.getChildAt(i);
        // Throwing AssertionError fails the calling test with the missing title.
        throw new AssertionError("no row " + title);
    }

    /** Opens the navigation drawer as a swipe would. */
    public static void openDrawer(Activity a) {
        // Opening without animation makes the drawer open at once; idle then runs the work this
        // posts.
        find(a.getWindow().getDecorView(), DrawerLayout.class).get(0).openDrawer(Gravity.START, false);
        idle();
    }

    /** Lets the drawer's slide run to its end, drawing frames as the screen would; true once it is closed. */
    public static boolean drawerClosed(Activity a) {
        // The clock moves 100 ms, and a frame is drawn into an offscreen bitmap of the laid-out
        // size, so the drawer's slide, which advances as frames are drawn, can reach its end
        // before the open state is read.
        ticked(100);
        layout(a, 2000).draw(new Canvas(Bitmap.createBitmap(480, 2000, Bitmap.Config.ARGB_8888)));
        return !find(a.getWindow().getDecorView(), DrawerLayout.class).get(0).isDrawerOpen(Gravity.START);
    }

    /** Clicks the drawer item with the given name, as the drawer's list does on a tap. */
    public static void drawer(Activity a, int name) {
        openDrawer(a);
        ListView list = find(a.getWindow().getDecorView(), ListView.class).get(0);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Items are matched by their name resource id; list items that are not Nameable are
            // passed over.
            if (item instanceof Nameable && ((Nameable) item).getNameRes() == name) {
                // A null view is enough because the list's item-click listener is handed the
                // position and id directly, as on a real tap.
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
                return;
            }
        }
        fail("no drawer item " + a.getString(name));
    }

    /** The user's online flag as the server reports it. */
    public static int online(String token, int user) {
        // users.get is asked about the single user, and the flag is read from the first entry of
        // the response array.
        return api(token, "users.get", "user_ids", "" + user).getAsJsonArray("response")
                .get(0).getAsJsonObject().get("online").getAsInt();
    }

    /** The centre pixel of a row's picture: the server's placeholder colour once it has loaded. */
    static int avatar(Activity a, String title) {
        return pixel((ImageView) row(a, title).findViewById(R.id.messageImage));
    }

    /** The centre pixel of a picture loaded into the view, or 0 while none is there. */
    static int pixel(ImageView v) {
        Drawable d = v.getDrawable();
        // A missing drawable, or one that is not a bitmap, reads as 0, which is what waitFor
        // checks against. A loaded bitmap whose centre pixel is fully transparent black would also
        // read as 0.
        if (!(d instanceof BitmapDrawable))
            return 0;
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    @Test
    public void dialogsShowSectionsNamesAvatarsUnreadAndRefresh() {
        // Elena writes after sign-in, so her dialog is the newest and sits just below the
        // "[Today]" header.
        signIn(ME);
        api(server.signIn(ELENA), "messages.send", "user_id", "" + ME, "message", "See you at 7");
        MessengerActivity m = open().get();
        List<String> rows = rows(m);
        assertEquals("[Today]", rows.get(0));
        assertEquals("Elena Sokolova: Elena - See you at 7 (1)", rows.get(1));
        assertTrue(rows.contains("Maria Petrova: Maria - Call me when you're free \uD83D\uDE42 (2)"));
        assertTrue(rows.contains("Weekend trip: Dmitry - Bring your music! (1)"));
        int recent = rows.indexOf("[Last 3 days]");
        // Dmitry's dialog ends with ME's own message, so it shows "You:" and carries no unread
        // count.
        assertTrue(recent > 1 && rows.indexOf("Dmitry Volkov: You: Got it, thanks!") > recent);
        int older = rows.indexOf("[Older]");
        assertTrue(older > recent && rows.get(older + 1).startsWith("Messenger Support: Messenger - Welcome"));
        assertTrue(row(m, "Maria Petrova").findViewById(R.id.userOnline).isShown());
        assertFalse(row(m, "Dmitry Volkov").findViewById(R.id.userOnline).isShown());
        // Each poll moves the clock 250 ms so the picture loads can progress. rows(m) is never
        // null; it is called for its layout pass, which binds the rows before avatar reads them.
        waitFor(() -> ticked(250) && rows(m) != null && avatar(m, "Elena Sokolova") != 0
                && avatar(m, "Weekend trip") != 0);

        // Dmitry's new message reaches the server but not the screen; the refresh below is what
        // brings it in.
        api(server.signIn(DMITRY), "messages.send", "user_id", "" + ME, "message", "Are you coming?");
        // A row tapped while the list changes has no position, and the tap opens nothing.
        View maria = row(m, "Maria Petrova");
        // Notifying a full data change invalidates every holder, so the row view kept from before
        // has no adapter position when it is clicked.
        list(m, R.id.messagesList).getAdapter().notifyDataSetChanged();
        maria.performClick();
        assertNull(nextStartedActivity());
        // onRefresh is the swipe-refresh handler, called directly. Dmitry's dialog then moves to
        // row 1, under the header.
        fragment(m, DialogsFragment.class).onRefresh();
        waitFor(() -> rows(m).get(1).equals("Dmitry Volkov: Dmitry - Are you coming? (1)"));
    }

    @Test
    public void sectionsStartAtLocalMidnight() {
        signIn(ME);
        TimeZone zone = TimeZone.getDefault();
        // Epoch seconds modulo TimeHelper.DAY give the time of day in UTC.
        long utc = System.currentTimeMillis() / 1000 % TimeHelper.DAY;
        // In a zone where midnight was a second ago, no message is today's.
        TimeZone.setDefault(new SimpleTimeZone((int) (1 - utc) * 1000, "local"));
        try {
            assertEquals("[Last 3 days]", rows(open().get()).get(0));
        } finally {
            // Later tests run in the same JVM and would otherwise see the shifted zone.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void cacheReadAfterTheServerReplyLeavesTheReply() {
        signIn(ME);
        open();
        // The first open has to have written the dialogs cache, or the second activity below would
        // have no cache read to hold back.
        waitFor(() -> InternalStorage.getDialogsFromCache(MessengerApp.getInstance(), ME) != null);
        api(server.signIn(ELENA), "messages.send", "user_id", "" + ME, "message", "Late news");
        List<Runnable> held = new ArrayList<>();
        // AsyncTask work is collected instead of run, so the cache read stays pending while the
        // server reply arrives first.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        try {
            MessengerActivity m = Robolectric.buildActivity(MessengerActivity.class).setup().get();
            waitFor(() -> rows(m).contains("Elena Sokolova: Elena - Late news (1)"));
            // The list is copied so that tasks queued onto held while these run don't change the
            // list under iteration.
            for (Runnable r : new ArrayList<>(held))
                r.run();
            idle();
            // The late cache result must not replace the newer server reply.
            assertTrue(rows(m).contains("Elena Sokolova: Elena - Late news (1)"));
        } finally {
            // Restores the normal executor for later tests.
            ShadowPausedAsyncTask.reset();
        }
    }

    @Test
    public void failedLoadShowsLoadError() {
        signIn(ME);
        MessengerActivity m = open().get();
        int port = server.port();
        // The port is kept so the server can come back where the app expects it.
        server.stop();
        try {
            fragment(m, DialogsFragment.class).onRefresh();
            waitFor(() -> m.getString(R.string.load_error).equals(ShadowToast.getTextOfLatestToast()));
            // The refresh spinner must stop after the failure as well as after success.
            waitFor(() -> !((SwipeRefreshLayout) m.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
            // Dialogs loaded before the failure stay on screen.
            assertTrue(rows(m).contains("Dmitry Volkov: You: Got it, thanks!"));
        } finally {
            // The field is reassigned so the rest of the harness uses the new server instance.
            server = StubServer.start(port);
        }
    }

    /** Long-presses the row, picks Delete in its context menu and confirms. */
    static void delete(MessengerActivity m, String title) {
        // The list is laid out first so row can find the title.
        rows(m);
        row(m, title).performLongClick();
        idle();
        // The long press shows the context menu as an AlertDialog; its first item is Delete.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        // Confirmation is a separate dialog fragment, found by its tag once idle has run the
        // fragment transaction.
        DialogFragment confirm = (DialogFragment) m.getSupportFragmentManager().findFragmentByTag(DeleteChatDialogFragment.TAG);
        confirm.getDialog().findViewById(R.id.positiveBtn).performClick();
    }

    @Test
    public void deleteDialogAndLeaveChat() {
        String me = signIn(ME);
        MessengerActivity m = open().get();
        rows(m);
        list(m, R.id.messagesList).getChildAt(0).performLongClick();
        // A header row has no context menu, so no dialog is shown.
        assertNull("no menu on a header", ShadowAlertDialog.getLatestAlertDialog());
        delete(m, "Dmitry Volkov");
        waitFor(() -> !rows(m).toString().contains("Dmitry Volkov"));
        delete(m, "Weekend trip");
        waitFor(() -> !rows(m).toString().contains("Weekend trip"));
        String peers = "";
        for (JsonElement d : api(me, "messages.getDialogs").getAsJsonObject("response").getAsJsonArray("items")) {
            JsonObject msg = d.getAsJsonObject().getAsJsonObject("message");
            // Group chats are keyed as "chat" plus chat_id and personal dialogs by user_id, which
            // lets one string compare the remaining dialogs in server order.
            peers += (msg.has("chat_id") ? "chat" + msg.get("chat_id") : msg.get("user_id")) + ",";
        }
        assertEquals(MARIA + "," + SUPPORT + ",", peers);
        JsonObject last = api(server.signIn(MARIA), "messages.getHistory", "chat_id", "1")
                .getAsJsonObject("response").getAsJsonArray("items").get(0).getAsJsonObject();
        // JsonElement.toString keeps a string's quotes, hence the quoted action. Leaving a group
        // chat shows up on the server as ME removing ME from chat 1.
        assertEquals("\"chat_kick_user\" by " + ME, last.get("action") + " by " + last.get("from_id"));
    }

    /** Lets the clock run on by the online reporter's period. */
    static void tick() {
        // One period is enough for the reporter to send at least once.
        ticked(OnlineUpdater.UPDATE_TIME);
    }

    /** Reloads the dialogs and waits for it: requests the app queued before have reached the server. */
    static void settle(MessengerActivity m) {
        // The reload is queued after any earlier requests, so once its spinner stops those
        // requests have been answered too.
        fragment(m, DialogsFragment.class).onRefresh();
        idle();
        waitFor(() -> !((SwipeRefreshLayout) m.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
    }

    static int unread(String token, int peer) {
        // Dialogs are matched by the user_id of their newest message; a dialog missing from the
        // response makes the test fail.
        for (JsonElement d : api(token, "messages.getDialogs").getAsJsonObject("response").getAsJsonArray("items"))
            if (d.getAsJsonObject().getAsJsonObject("message").get("user_id").getAsInt() == peer)
                return d.getAsJsonObject().get("unread").getAsInt();
        throw new AssertionError("no dialog with " + peer);
    }

    static String toggle(Activity a, int check, int label) {
        // The returned label is read after the click, so it shows the new state, e.g. "On".
        a.findViewById(check).performClick();
        return ((TextView) a.findViewById(label)).getText().toString();
    }

    static int notifications() {
        NotificationManager nm = (NotificationManager) MessengerApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        // Counts every notification posted through the NotificationManager so far, read through
        // its Robolectric shadow.
        return shadowOf(nm).getAllNotifications().size();
    }

    /** Maria writes to ME, and the push service delivers its push. */
    static void push(String maria) {
        // The message id comes from the send response and goes into the push extras.
        String id = api(maria, "messages.send", "user_id", "" + ME, "message", "Ping").get("response").getAsString();
        MessengerApp app = MessengerApp.getInstance();
        // The receiver is handed an intent with the GCM receive action, as a push would arrive.
        new GcmBroadcastReceiver().onReceive(app, new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("msg_id", id).putExtra("uid", "" + MARIA).putExtra("text", "Ping"));
        // The receiver starts GcmIntentService; that started intent is picked up and handled
        // synchronously, so the push is fully processed when push returns.
        Robolectric.buildIntentService(GcmIntentService.class, shadowOf(app)
                .getNextStartedService()).create().handleIntent();
    }

    @Test
    public void settingsTakeEffect() {
        String me = signIn(ME);
        String maria = server.signIn(MARIA);
        MessengerActivity m = open().get();
        drawer(m, R.string.nvg_settings);
        assertEquals(MessengerActivity.PAGE_SETTINGS, ((ViewPager) m.findViewById(R.id.pager)).getCurrentItem());

        assertEquals("On", toggle(m, R.id.invisibleCheck, R.id.invisibleText));
        // ME is forced offline so any later online flag could only come from the app's reporter.
        api(me, "account.setUserOffline");
        tick();
        settle(m);
        // With invisibility on, a full reporter period and a settled reload leave ME offline.
        assertEquals(0, online(me, ME));
        assertEquals("Off", toggle(m, R.id.invisibleCheck, R.id.invisibleText));
        tick();
        waitFor(() -> online(me, ME) == 1);

        assertEquals("On", toggle(m, R.id.readCheck, R.id.readText));
        rows(m);
        row(m, "Maria Petrova").performClick();
        ActivityController<ChatActivity> chat = launchNext(ChatActivity.class);
        waitFor(() -> chatTexts(chat.get()).contains("Call me when you're free \uD83D\uDE42"));
        // With the read option on, showing the messages in the chat does not mark them read:
        // Maria's 2 stay unread.
        assertEquals(2, unread(me, MARIA));
        assertEquals("Off", toggle(m, R.id.readCheck, R.id.readText));
        // Once the option is off, pausing the chat is enough for the app to mark the dialog read.
        chat.pause();
        waitFor(() -> unread(me, MARIA) == 0);

        List<Long> offered = new ArrayList<>();
        // The listener records every uid offered to it and returns false. With notifications on, a
        // notification is still posted.
        MessengerApp.getInstance().addGCMReceiverListener((msgId, uid) -> {
            offered.add(uid);
            return false;
        });
        assertEquals("Off", toggle(m, R.id.notificationCheck, R.id.notificationText));
        push(maria);
        settle(m);
        // With notifications off, the push reaches neither the listener nor the notification
        // manager.
        assertTrue(offered.isEmpty());
        assertEquals(0, notifications());
        assertEquals("On", toggle(m, R.id.notificationCheck, R.id.notificationText));
        push(maria);
        // The clock moves 250 ms per poll so the notification work can run.
        waitFor(() -> ticked(250) && notifications() == 1);
    }

    static List<String> chatTexts(Activity a) {
        layout(a, 2000);
        RecyclerView list = list(a, R.id.chatHistoryList);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows without a message view are skipped, so only message bubbles are collected.
            View t = list.getChildAt(i).findViewById(R.id.message);
            if (t != null)
                texts.add(((TextView) t).getText().toString());
        }
        return texts;
    }

    @Test
    public void onlineWhileVisible() {
        String me = signIn(ME);
        api(me, "account.setUserOffline");
        ActivityController<MessengerActivity> c = open();
        // One second of clock time is enough for the first report while the screen is visible.
        ticked(1000);
        waitFor(() -> online(me, ME) == 1);

        api(me, "account.setUserOffline");
        // While paused the reporter stays silent: a full period and a settled reload leave ME
        // offline.
        c.pause();
        tick();
        settle(c.get());
        assertEquals(0, online(me, ME));
        c.resume();
        tick();
        waitFor(() -> online(me, ME) == 1);
    }

    @Test
    public void helpOpensSupportChat() {
        signIn(ME);
        MessengerActivity m = open().get();
        drawer(m, R.string.nvg_help);
        ChatActivity chat = launchNext(ChatActivity.class).get();
        // Help opens the support dialog by its id, with "Help" as the action bar title.
        assertEquals(SUPPORT, chat.getIntent().getLongExtra(ChatActivity.DIALOG_ID, 0));
        assertEquals("Help", chat.getSupportActionBar().getTitle());
        waitFor(() -> chatTexts(chat).contains("Welcome to Messenger! Questions? Write to us here."));
    }
}
