package com.zeus.messengervk.ui;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zeus.messengervk.AppTest;
import com.zeus.messengervk.R;
import com.zeus.messengervk.ui.activity.attachment_view.PhotoViewActivity;
import com.zeus.messengervk.ui.activity.chat.ChatActivity;
import com.zeus.messengervk.ui.view.attachment.AudioView;
import com.zeus.messengervk.ui.view.attachment.DocumentView;
import com.zeus.messengervk.ui.view.attachment.ForwardView;
import com.zeus.messengervk.ui.view.attachment.LinkView;
import com.zeus.messengervk.ui.view.attachment.MediaView;
import com.zeus.messengervk.ui.view.attachment.WallpostView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 15: the attachment viewers, reached by tapping attachments in a chat. */
public class ViewersTest extends AppTest {

    /** Opens the chat screen with the intent ChatActivity.start builds, and waits for n messages. */
    public static ChatActivity openChat(long dialogId, boolean isChat, String title, int n) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra(ChatActivity.DIALOG_ID, dialogId).putExtra(ChatActivity.IS_CHAT, isChat)
                .putExtra(ChatActivity.CHAT_NAME, title);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, i).setup().get();
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.chatHistoryList);
        waitFor(() -> list.getAdapter().getItemCount() >= n);
        return chat;
    }

    /** Lays the screen out tall enough for every row of its lists. */
    public static View layout(Activity a) {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 8000);
        return root;
    }

    public static <V extends View> List<V> find(Activity a, Class<V> c) {
        return find(layout(a), c);
    }

    public static <V extends View> List<V> find(View v, Class<V> c) {
        List<V> found = new ArrayList<>();
        if (c.isInstance(v))
            found.add(c.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                found.addAll(find(((ViewGroup) v).getChildAt(i), c));
        return found;
    }

    /** The next activity the app started (from any context), launched. */
    public static Activity launchNext(String expectedClass) throws Exception {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(expectedClass, next.getComponent().getShortClassName().replaceAll(".*\\.", ""));
        Class<? extends Activity> c = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(c, next).setup().get();
    }

    private static Intent nextIntent() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String photoUrl(JsonObject message, int i) {
        return message.getAsJsonArray("attachments").get(i).getAsJsonObject()
                .getAsJsonObject("photo").get("photo_1280").getAsString();
    }

    @Test
    public void mediaFromMariaOpensGridPhotoPagerDownloadAndVideo() throws Exception {
        String me = signIn(ME);
        api(server.signIn(MARIA), "messages.send", "user_id", String.valueOf(ME),
                "attachment", "video100002_3,photo100002_4,photo100002_5");
        JsonObject sent = api(me, "messages.getHistory", "user_id", String.valueOf(MARIA), "count", "1")
                .getAsJsonObject("response").getAsJsonArray("items").get(0).getAsJsonObject();
        String photo4 = photoUrl(sent, 1), photo5 = photoUrl(sent, 2);
        String player = api(me, "video.get", "videos", "100002_3").getAsJsonObject("response")
                .getAsJsonArray("items").get(0).getAsJsonObject().get("player").getAsString();

        ChatActivity chat = openChat(MARIA, false, "Maria Petrova", 7);
        waitFor(() -> {
            List<ForwardView> fwd = find(chat, ForwardView.class);
            return fwd.size() == 1 && text(fwd.get(0), R.id.name).equals("Dmitry Volkov");
        });
        assertEquals("Let's meet on Saturday at 10", text(find(chat, ForwardView.class).get(0), R.id.body));

        RecyclerView list = (RecyclerView) chat.findViewById(R.id.chatHistoryList);
        layout(chat);
        find(list.findViewHolderForAdapterPosition(0).itemView, MediaView.class).get(0).performClick();
        Activity grid = launchNext("MediaActivity");
        RecyclerView cells = (RecyclerView) grid.findViewById(R.id.recyclerView);
        layout(grid);
        assertEquals(3, cells.getChildCount());
        cells.findViewHolderForAdapterPosition(2).itemView.performClick();

        PhotoViewActivity pager = (PhotoViewActivity) launchNext("PhotoViewActivity");
        assertEquals("2/2", pager.getSupportActionBar().getTitle());
        shadowOf(pager).clickMenuItem(R.id.action_download);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) pager.getSystemService(Activity.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        assertEquals(photo5, shadowOf(downloads.getRequest(0)).getUri().toString());
        ((ViewPager) pager.findViewById(R.id.pager)).setCurrentItem(0);
        assertEquals("1/2", pager.getSupportActionBar().getTitle());
        shadowOf(pager).clickMenuItem(R.id.action_download);
        assertEquals(photo4, shadowOf(downloads.getRequest(1)).getUri().toString());

        cells.findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity video = launchNext("VideoViewActivity");
        WebView web = (WebView) video.findViewById(R.id.videoView);
        waitFor(() -> player.equals(shadowOf(web).getLastLoadedUrl()));
    }

    @Test
    public void dmitryAttachmentsOpenAsViewIntentsAndWallpost() throws Exception {
        signIn(ME);
        api(server.signIn(DMITRY), "messages.send", "user_id", String.valueOf(ME), "attachment", "wall100003_2");
        ChatActivity chat = openChat(DMITRY, false, "Dmitry Volkov", 3);

        find(chat, AudioView.class).get(0).performClick();
        Intent play = nextIntent();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("audio/*", play.getType());
        assertTrue(play.getDataString().endsWith(".mp3"));

        find(chat, DocumentView.class).get(0).performClick();
        Intent open = nextIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertTrue(open.getDataString().endsWith(".docx"));

        find(chat, WallpostView.class).get(0).performClick();
        Activity wall = launchNext("WallpostActivity");
        RecyclerView rows = (RecyclerView) wall.findViewById(R.id.recyclerView);
        waitFor(() -> !find(wall, DocumentView.class).isEmpty() && text(rows.getChildAt(0), R.id.title).equals("Dmitry Volkov"));
        DocumentView doc = find(wall, DocumentView.class).get(0);
        assertEquals("trip_plan.docx", text(doc, R.id.title));
        assertEquals(wall.getResources().getColor(R.color.text_dark), ((TextView) doc.findViewById(R.id.title)).getCurrentTextColor());
        assertEquals("Uprising", text(find(wall, AudioView.class).get(0), R.id.name));
        doc.performClick();
        assertEquals(open.getDataString(), ((Intent) nextIntent().getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
    }

    @Test
    public void supportLinkOpensBrowser() {
        signIn(ME);
        ChatActivity chat = openChat(SUPPORT, false, "Messenger Support", 1);
        find(chat, LinkView.class).get(0).performClick();
        Intent browse = nextIntent();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https://vk.com/support", browse.getDataString());
    }
}
