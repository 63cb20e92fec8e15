/*
 * Drives the push path end to end against the test server. push() sends a real message through the
 * API and hands a receive intent to GcmBroadcastReceiver. It then runs the service that the
 * receiver started on a worker thread. shown() waits until the listener that the test registers on
 * the app has filled the decided list to a given size, and then reads and cancels the
 * notification. The first test checks that a push is shown or held back depending on which screen
 * is in front. The second checks that push registration happens when the messenger opens and again
 * after a connectivity broadcast.
 */
package com.zeus.messengervk.net;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;

import com.zeus.messengervk.AppTest;
import com.zeus.messengervk.MessengerApp;
import com.zeus.messengervk.R;
import com.zeus.messengervk.data.InternalStorage;
import com.zeus.messengervk.ui.MessengerTest;
import com.zeus.messengervk.ui.activity.MessengerActivity;
import com.zeus.messengervk.ui.activity.chat.ChatActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTest {
    private MessengerApp app;
    private NotificationManager notifications;
    /**
     * Uid carried by a chat push: chat number 1 offset by CHAT_ID, matching the chat_id "1" that
     * push() sends to the server.
     */
    private static final long CHAT1 = GcmIntentService.CHAT_ID + 1;
    /** Peer ids the push path offers to its listeners, just before it decides to show or not. */
    private final List<Long> decided = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        app = MessengerApp.getInstance();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Maria sends text to ME or to chat 1; the push service delivers its push to the app. */
    private void push(String maria, boolean toChat, String text) throws InterruptedException {
        // The message is stored on the server first, so the msg_id in the intent names a real
        // message. toChat picks chat 1 or ME as the target, and the uid becomes CHAT1 or MARIA to
        // match.
        String id = api(maria, "messages.send", toChat ? "chat_id" : "user_id", toChat ? "1" : String.valueOf(ME),
                "message", text).get("response").getAsString();
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.putExtra("msg_id", id);
        intent.putExtra("uid", String.valueOf(toChat ? CHAT1 : MARIA));
        intent.putExtra("text", text);
        // The receiver is called directly. The service it starts is only recorded by Robolectric,
        // so the next line fetches its intent to run it by hand.
        new GcmBroadcastReceiver().onReceive(app, intent);
        Intent started = shadowOf(app).getNextStartedService();
        GcmIntentService service = Robolectric.buildIntentService(GcmIntentService.class, started).create().get();
        // An IntentService handles its intents on a worker thread.
        Thread worker = new Thread(() -> service.onHandleIntent(started));
        worker.start();
        // Waits at most 10 s. shown() still polls afterwards, so a slow worker is covered there.
        worker.join(10000);
    }

    /** Waits until the app has decided on the pushes so far; returns what it shows, then clears it. */
    private String shown(int pushes) {
        // decided is never cleared, so pushes is a running total across the test: 1, 2, 3, then 4.
        waitFor(() -> decided.size() == pushes);
        Notification n = shadowOf(notifications).getNotification(GcmIntentService.NOTIFICATION_ID);
        // Cancelling here keeps a notification from one push from being read as the answer to the
        // next one.
        notifications.cancelAll();
        // Joins title and text, for example a title of "Weekend trip" and a text of "Still on?"
        // give "Weekend trip: Still on?". Returns null when nothing was posted.
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void pushNotifiesUnlessItsConversationIsOnScreen() throws Exception {
        signIn(ME);
        String maria = server.signIn(MARIA);
        app.addGCMReceiverListener((msgId, uid) -> {
            decided.add(uid);
            return false;
        });

        ActivityController<MessengerActivity> messenger = Robolectric.buildActivity(MessengerActivity.class).setup();
        RecyclerView dialogs = list(messenger.get(), R.id.messagesList);
        // The push is sent only after the dialogs list has more than three rows and the friends
        // cache exists.
        waitFor(() -> dialogs.getAdapter() != null && dialogs.getAdapter().getItemCount() > 3
                && InternalStorage.getFriendsFromCache(app, ME) != null);
        push(maria, false, "Are you there?");
        // With the dialogs list on screen, a direct push posts no notification.
        assertNull(shown(1));

        // Laying the screen out 1600 px tall gives the "Weekend trip" row a view that can be
        // clicked.
        layout(messenger.get(), 1600);
        MessengerTest.row(messenger.get(), "Weekend trip").performClick();
        // Stopping the messenger leaves the chat as the only screen in front.
        messenger.pause().stop();
        ActivityController<ChatActivity> chat = launchNext(ChatActivity.class);
        push(maria, false, "Call me");
        // The open chat is a group chat, so a direct push from MARIA is not its conversation and
        // is shown under the sender's name.
        assertEquals("Maria Petrova: Call me", shown(2));
        push(maria, true, "See you there");
        // A push to chat 1 while chat 1 is on screen is held back.
        assertNull(shown(3));
        assertEquals(Arrays.asList((long) MARIA, (long) MARIA, CHAT1), decided);

        // With no screen shown, a chat push shows after an asynchronous photo load, even if a
        // collection runs meanwhile.
        chat.pause().stop();
        push(maria, true, "Still on?");
        waitFor(() -> decided.size() == 4);
        // Forces a collection after the decision but before the notification is posted.
        System.gc();
        // Advances the clock 100 ms per poll until the notification appears.
        waitFor(() -> ticked(100) && shadowOf(notifications).getNotification(GcmIntentService.NOTIFICATION_ID) != null);
        assertEquals("Weekend trip: Still on?", shown(4));
    }

    @Test
    public void deviceRegistersAtStartAndOnNetworkChange() {
        signIn(ME);
        // A registration id comes with sign-in, yet the push-registered flag stays false until
        // MessengerActivity is set up.
        waitFor(() -> app.getRegID() != null && !app.getRegID().isEmpty());
        assertFalse(app.getPrefManager().isPushRegistered());
        Robolectric.buildActivity(MessengerActivity.class).setup();
        waitFor(() -> app.getPrefManager().isPushRegistered());

        // Resets the flag so that only the connectivity broadcast can set it again.
        app.getPrefManager().setPushState(false);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both WIFI and MOBILE are reported as connected, so whichever one the app checks reads as
        // up.
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE})
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    type, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> app.getPrefManager().isPushRegistered());
    }
}
