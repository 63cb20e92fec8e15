package com.zeus.messengervk.net;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.zeus.messengervk.MessengerApp;
import com.zeus.messengervk.R;
import com.zeus.messengervk.data.InternalStorage;
import com.zeus.messengervk.model.VKUser;
import com.zeus.messengervk.ui.activity.MessengerActivity;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * Handles GCM deliveries passed on by GcmBroadcastReceiver and turns incoming messages into one
 * status-bar notification.
 */
public class GcmIntentService extends IntentService {
    /**
     * One fixed id, so each new notification replaces the previous one instead of stacking.
     */
    public static final int NOTIFICATION_ID = 234245;
    public static final String TAG = GcmIntentService.class.getSimpleName();
    public static final String KEY_MESSAGE_ID = "msg_id";
    public static final String KEY_MESSAGE = "text";
    public static final String KEY_USER_ID = "uid";
    public static final String KEY_COUNT = "badge";

    /**
     * Peer ids above this offset are group chats; the chat number is uid minus the offset, e.g.
     * 2000000007 gives 7.
     */
    public static final long CHAT_ID = 2000000000L;

    private NotificationManager mNotificationManager;
    /**
     * The target of the latest asynchronous sender photo load. Static, as the load outlives this
     * service.
     */
    private static Target photoTarget;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        ApiAccessToken tokenData = MessengerApp.getInstance().getAccountManager().getActiveAccountToken();

        // With no active account nothing is shown, but the wake lock must still be released before
        // returning.
        if (tokenData == null) {
            GcmBroadcastReceiver.completeWakefulIntent(intent);
            return;
        }

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type; only regular GCM messages are handled.
             **/
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                // It's an error.

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                // Deleted messages on the server.

            // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());
                // Post notification of received message.
                if (MessengerApp.getInstance().getPrefManager().isNotificationEnabled())
                    sendNotification(extras);
                Log.i(TAG, "Received: " + extras.toString());
            }
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    private void sendNotification(Bundle extras) {
        // A push without msg_id is dropped; when msg_id is present, uid is expected too.
        if (extras.getString(KEY_MESSAGE_ID) == null)
            return;
        final long msg_id = Long.parseLong(extras.getString(KEY_MESSAGE_ID));
        String text = extras.getString(KEY_MESSAGE);
        final long uid = Long.parseLong(extras.getString(KEY_USER_ID));


        if (text != null) {
            // Long texts are cut to 60 characters plus "...", so 100 characters become 63; a
            // missing text means an attachment-only message.
            if (text.length() > 60)
                text = text.substring(0, 60) + "...";
        } else
            text = getResources().getString(R.string.dialogs_attachment);

        // Chats are resolved by chat number and never looked up among cached friends.
        if (uid > CHAT_ID) {
            long cid = uid - CHAT_ID;
            getChat(text, msg_id, cid);
            return;
        }

        // Cached friends avoid a network call; any other sender is fetched from the API.
        final VKUser user = getSenderFromCache(getApplicationContext(), uid);
        if (user == null) {
            getUser(text, msg_id, uid);
        } else
            addNotification(text, user.photo_200, user.getFullName(), msg_id, uid);
    }

    /**
     * Scans the cached friends list; returns null when the cache is absent or holds no matching
     * id.
     */
    private VKUser getSenderFromCache(Context context, long id) {
        List<VKUser> friends = InternalStorage.getFriendsFromCache(context, MessengerApp.getInstance().getActiveUserId());
        if (friends != null) {
            for (VKUser user : friends) {
                if (user.id == id)
                    return user;
            }
        }
        return null;
    }

    private void getUser(final String text, final long msg_id, final long uid) {
        MessengerApp.getInstance().getApiManager().getUser(uid, "photo_200", new ApiManager.OnApiResponseListener<ResponseHolder.ResponseUsers>() {
            @Override
            public void onApiResponse(ResponseHolder.ResponseUsers response) {
                // The user list may arrive in items or in response; items wins when both are set.
                List<VKUser> users = null;
                if (response.items != null)
                    users = response.items; //friendsList
                else
                    users = response.response; //usersList

                if (users != null) {
                    addNotification(text, users.get(0).photo_200, users.get(0).getFullName(), msg_id, uid);
                }
            }

            // On failure nothing is posted for this message.
            @Override
            public void onApiError(String error) {

            }
        });
    }

    private void getChat(final String text, final long msg_id, final long cid) {
        MessengerApp.getInstance().getApiManager().getChat(cid, "photo_200", new ApiManager.OnApiResponseListener<ResponseHolder.ResponseChat>() {
            @Override
            public void onApiResponse(ResponseHolder.ResponseChat response) {
                if (response.response != null) {
                    // The chat title stands in for the sender name; listeners get the push's
                    // peer id, cid plus CHAT_ID.
                    addNotification(text, response.response.get(0).photo_200, response.response.get(0).title, msg_id, cid + CHAT_ID);
                }
            }

            @Override
            public void onApiError(String error) {

            }
        });
    }

    private void addNotification(final String text, String photo_url, final String name, final long msg_id, long uid) {
        // Listeners may claim the message; it is skipped only if claimed while the activity is
        // visible, otherwise it is still posted.
        if (MessengerApp.getInstance().notifyGCMReceiverListeners(msg_id, uid)) {
            if (MessengerApp.getInstance().isActivityVisible())
                return;
        }

        // Set here because buildNotification, including the async path, relies on it.
        mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        if (photo_url == null)
            photo_url = "http://vk.com/images/camera_a.gif";

        final Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Creates an Intent for the Activity
        Intent notifyIntent = new Intent(this, MessengerActivity.class);
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Tapping opens MessengerActivity; request code 0 means every notification shares one
        // PendingIntent. The activity flag goes on the intent, since as a PendingIntent flag its
        // bit would cancel the earlier PendingIntent.
        final PendingIntent notifyPendingIntent =
                PendingIntent.getActivity(
                        this,
                        0,
                        notifyIntent,
                        0
                );

        // Load the sender photo synchronously; fall back to an async load if that is not allowed here
        try {
            // Picasso's get() blocks and throws IllegalStateException on the main thread, which
            // sends the load to the async branch below.
            Bitmap bmp = Picasso.with(getApplicationContext()).load(photo_url).get();
            buildNotification(bmp, name, sound, text, notifyPendingIntent);
        } catch (IOException e) {
            // If the photo cannot be fetched, the notification is shown without it.
            e.printStackTrace();
            buildNotification(null, name, sound, text, notifyPendingIntent);
        } catch (IllegalStateException e) {
            // Picasso holds its target weakly, so the static field keeps the latest one alive.
            Picasso.with(getApplicationContext())
                    .load(photo_url)
                    .into(photoTarget = new Target() {
                        @Override
                        public void onBitmapLoaded(final Bitmap bmp, Picasso.LoadedFrom from) {
                            buildNotification(bmp, name, sound, text, notifyPendingIntent);
                        }

                        // A failed async load also shows the notification without the photo.
                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {
                            buildNotification(null, name, sound, text, notifyPendingIntent);
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                        }
                    });
        }
    }

    /**
     * text is rendered as HTML, so markup in it is interpreted rather than shown literally.
     */
    private void buildNotification(Bitmap bmp, String name, Uri sound, String text, PendingIntent pendingIntent) {
        // The vibration pattern waits 500 ms, then vibrates for 500 ms.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_stat_message_text)
                        .setLargeIcon(bmp)
                        .setContentTitle(name)
                        .setSound(sound)
                        .setVibrate(new long[] {500,500})
                        .setStyle(new NotificationCompat.InboxStyle()
                                .addLine(Html.fromHtml(text)))
                        .setContentText(Html.fromHtml(text))
                        .setContentIntent(pendingIntent);

        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

}
