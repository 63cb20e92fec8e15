/*
 * Tests the attachment viewers under Robolectric. Each test first sends messages through the API
 * as another user, then opens the chat and clicks its attachment views. A click is expected to
 * start either an app activity, which the test follows with launchNext, or an external ACTION_VIEW
 * intent, read with nextStartedActivity. Loading is asynchronous, so the checks on loaded content
 * poll with waitFor. Lists are laid out 8000 high so that every row is bound before views are
 * searched for or clicked.
 */
package com.zeus.messengervk.ui;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zeus.messengervk.AppTest;
import com.zeus.messengervk.R;
import com.zeus.messengervk.ui.activity.attachment_view.MediaActivity;
import com.zeus.messengervk.ui.activity.attachment_view.PhotoViewActivity;
import com.zeus.messengervk.ui.activity.attachment_view.VideoViewActivity;
import com.zeus.messengervk.ui.activity.attachment_view.WallpostActivity;
import com.zeus.messengervk.ui.activity.chat.ChatActivity;
import com.zeus.messengervk.ui.view.attachment.AudioView;
import com.zeus.messengervk.ui.view.attachment.DocumentView;
import com.zeus.messengervk.ui.view.attachment.ForwardView;
import com.zeus.messengervk.ui.view.attachment.LinkView;
import com.zeus.messengervk.ui.view.attachment.MediaView;
import com.zeus.messengervk.ui.view.attachment.WallpostView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The attachment viewers, reached by tapping attachments in a chat. */
public class ViewersTest extends AppTest {

    /** The views of that class on the screen, laid out tall enough for every row of its lists. */
    public static <V extends View> List<V> find(Activity a, Class<V> c) {
        // Laid out at normal height, a RecyclerView binds only the rows that fit, so views in
        // lower rows would be missing from the result.
        return find(layout(a, 8000), c);
    }

    /**
     * Index i counts all attachments in sent order: for
     * "video100002_3,photo100002_4,photo100002_5", index 1 is photo 4 and index 2 is photo 5, and
     * the photo_1280 URL is what a download must request.
     */
    private static String photoUrl(JsonObject message, int i) {
        return message.getAsJsonArray("attachments").get(i).getAsJsonObject()
                .getAsJsonObject("photo").get("photo_1280").getAsString();
    }

    @Test
    public void mediaFromMariaOpensGridPhotoPagerDownloadAndVideo() throws Exception {
        String me = signIn(ME);
        // One video and two photos in one message, so the media grid should show 3 cells with the
        // video first.
        api(server.signIn(MARIA), "messages.send", "user_id", String.valueOf(ME),
                "attachment", "video100002_3,photo100002_4,photo100002_5");
        JsonObject sent = newestMessage(me, MARIA);
        String photo4 = photoUrl(sent, 1), photo5 = photoUrl(sent, 2);
        // The video's player URL, which the video viewer's WebView must end up loading.
        String player = api(me, "video.get", "videos", "100002_3").getAsJsonObject("response")
                .getAsJsonArray("items").get(0).getAsJsonObject().get("player").getAsString();

        ChatActivity chat = openChat(MARIA, false, "Maria Petrova").get();
        // Waits until the history has at least 7 rows; that number depends on the seed data plus
        // the message just sent.
        waitFor(() -> chatCount(chat) >= 7);
        // The forwarded message's sender name is filled in after loading, so the check polls until
        // it reads "Dmitry Volkov".
        waitFor(() -> {
            List<ForwardView> fwd = find(chat, ForwardView.class);
            return fwd.size() == 1 && text(fwd.get(0), R.id.name).equals("Dmitry Volkov");
        });
        assertEquals("Let's meet on Saturday at 10", text(find(chat, ForwardView.class).get(0), R.id.body));

        RecyclerView list = list(chat, R.id.chatHistoryList);
        layout(chat, 8000);
        // The test takes adapter position 0 as the newest message, the one just sent, and clicks
        // its media block.
        find(list.findViewHolderForAdapterPosition(0).itemView, MediaView.class).get(0).performClick();
        Activity grid = launchNext(MediaActivity.class).get();
        RecyclerView cells = list(grid);
        layout(grid, 8000);
        // Three cells: the video and the two photos.
        assertEquals(3, cells.getChildCount());
        // Cell 2 is the second photo; the pager counts photos only, so its title is "2/2", not
        // "3/3".
        cells.findViewHolderForAdapterPosition(2).itemView.performClick();

        PhotoViewActivity pager = launchNext(PhotoViewActivity.class).get();
        assertEquals("2/2", pager.getSupportActionBar().getTitle());
        shadowOf(pager).clickMenuItem(R.id.action_download);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) pager.getSystemService(Activity.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        // The download menu item must queue exactly one DownloadManager request, for the
        // photo_1280 URL of the photo on screen.
        assertEquals(photo5, shadowOf(downloads.getRequest(0)).getUri().toString());
        ((ViewPager) pager.findViewById(R.id.pager)).setCurrentItem(0);
        // Paging back to the first photo must update the title, and the next download must then
        // use that photo's URL.
        assertEquals("1/2", pager.getSupportActionBar().getTitle());
        shadowOf(pager).clickMenuItem(R.id.action_download);
        assertEquals(photo4, shadowOf(downloads.getRequest(1)).getUri().toString());

        // Cell 0 is the video; the grid is still laid out, so its view holder can be clicked
        // directly.
        cells.findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity video = launchNext(VideoViewActivity.class).get();
        WebView web = (WebView) video.findViewById(R.id.videoView);
        // Polls until the WebView has loaded exactly the player URL read from video.get.
        waitFor(() -> player.equals(shadowOf(web).getLastLoadedUrl()));
    }

    @Test
    public void dmitryAttachmentsOpenAsViewIntentsAndWallpost() throws Exception {
        signIn(ME);
        // Sends Dmitry's wall post; the test expects it to show a document and an audio track once
        // opened.
        api(server.signIn(DMITRY), "messages.send", "user_id", String.valueOf(ME), "attachment", "wall100003_2");
        ChatActivity chat = openChat(DMITRY, false, "Dmitry Volkov").get();
        waitFor(() -> chatCount(chat) >= 3);

        find(chat, AudioView.class).get(0).performClick();
        Intent play = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("audio/*", play.getType());
        // Audio opens in an external player as ACTION_VIEW with an audio MIME type and the file's
        // .mp3 URL.
        assertTrue(play.getDataString().endsWith(".mp3"));

        find(chat, DocumentView.class).get(0).performClick();
        // A document click starts an intent that wraps the real ACTION_VIEW intent in
        // EXTRA_INTENT, as a chooser does, so the inner intent is the one checked.
        Intent open = nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertTrue(open.getDataString().endsWith(".docx"));

        find(chat, WallpostView.class).get(0).performClick();
        Activity wall = launchNext(WallpostActivity.class).get();
        RecyclerView rows = list(wall);
        // Row 0 is the post header; polling waits until the author name is shown and the post's
        // document row is bound.
        waitFor(() -> !find(wall, DocumentView.class).isEmpty() && text(rows.getChildAt(0), R.id.title).equals("Dmitry Volkov"));
        DocumentView doc = find(wall, DocumentView.class).get(0);
        assertEquals("trip_plan.docx", text(doc, R.id.title));
        // Inside a wall post the document title must use the dark text colour.
        assertEquals(wall.getResources().getColor(R.color.text_dark), ((TextView) doc.findViewById(R.id.title)).getCurrentTextColor());
        assertEquals("Uprising", text(find(wall, AudioView.class).get(0), R.id.name));
        doc.performClick();
        // The post's document must open the same file URL as the document in the chat.
        assertEquals(open.getDataString(), ((Intent) nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
    }

    @Test
    public void deletedVideoShowsLoadError() {
        signIn(ME);
        // Opens video 99 of MARIA directly, an id the test expects the server not to have; the
        // viewer must show load_error and hide its progress bar.
        VideoViewActivity.start(RuntimeEnvironment.getApplication(), MARIA, 99, null);
        Activity video = launchNext(VideoViewActivity.class).get();
        waitFor(() -> video.getString(R.string.load_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, video.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void supportLinkOpensBrowser() {
        signIn(ME);
        ChatActivity chat = openChat(SUPPORT, false, "Messenger Support").get();
        waitFor(() -> chatCount(chat) >= 1);
        find(chat, LinkView.class).get(0).performClick();
        Intent browse = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        // The link must reach the browser unchanged as ACTION_VIEW.
        assertEquals("https://vk.com/support", browse.getDataString());
    }
}
