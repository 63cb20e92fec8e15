/*
 * Robolectric tests of attaching audio, documents and video from a chat through picker activities,
 * with the rules for search and multi-select. The static helpers are shared with PhotoPickerTest:
 * pick taps the input bar's buttons and builds the activity the chat started for a result, row
 * scrolls a position into view, deliver hands the finished picker's result back to the chat, and
 * sent polls the server for the newest message's attachments. Each test first signs in as ME and
 * opens the chat with Maria.
 */
package com.zeus.messengervk.ui;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zeus.messengervk.AppTest;
import com.zeus.messengervk.R;
import com.zeus.messengervk.ui.activity.chat.ChatActivity;

import org.junit.Before;
import org.junit.Test;
import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;



import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Attachments picked from the chat's input bar (audio, documents, video) and the pickers' rules. */
public class PickersTest extends AppTest {
    private String token;
    private ChatActivity chat;

    @Before
    public void openChat() {
        token = signIn(ME);
        chat = openChat(MARIA, false, "Maria Petrova").get();
    }

    /** Taps the attachment button and a picker button, and opens the picker the chat starts for a result. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T pick(ChatActivity chat, int button) throws Exception {
        // The attachment bar is tapped only while its container is hidden, so a second pick in the
        // same test leaves it alone.
        if (chat.findViewById(R.id.actionBtnContainer).getVisibility() != View.VISIBLE)
            chat.findViewById(R.id.attachmentBtn).performClick();
        chat.findViewById(button).performClick();
        Intent intent = shadowOf(chat).getNextStartedActivityForResult().intent;
        // The picker class is taken from the started intent's component and built with that same
        // intent, which deliver relies on.
        T picker = (T) Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        RecyclerView list = list(picker);
        // The picker loads asynchronously; it counts as ready once its adapter has items and at
        // least one row is bound.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        return picker;
    }

    /** Hands the finished picker's result to the chat, as the system does. */
    public static void deliver(ChatActivity chat, Activity picker) {
        // The picker must have called finish, as it does once a choice is made.
        assertTrue(picker.isFinishing());
        // The picker's own launch intent is passed because Robolectric matches it against the
        // request the chat started.
        shadowOf(chat).receiveResult(picker.getIntent(),
                shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    public static View row(RecyclerView list, int position) {
        // Positions outside the laid-out area have no holder until they are scrolled into view and
        // bound.
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The attachments of the newest message in the dialog, e.g. "audio100001_1,doc100001_3". */
    public static String sent(String token, int peer) {
        JsonObject m = newestMessage(token, peer);
        StringBuilder s = new StringBuilder();
        if (m.has("attachments"))
            for (JsonElement e : m.getAsJsonArray("attachments")) {
                // Each attachment keeps its object under a key equal to its type. A message
                // without attachments gives an empty string.
                String type = e.getAsJsonObject().get("type").getAsString();
                JsonObject o = e.getAsJsonObject().getAsJsonObject(type);
                s.append(s.length() > 0 ? "," : "").append(type).append(o.get("owner_id")).append('_').append(o.get("id"));
            }
        return s.toString();
    }

    private static void search(Activity picker, String query) {
        // The search field only appears after the search menu item has been clicked.
        shadowOf(picker).clickMenuItem(R.id.action_search);
        EditText field = (EditText) picker.findViewById(R.id.search);
        field.setText(query);
        // The search runs on the IME search action, not on text changes.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The title switches to the query once the results have been shown.
        waitFor(() -> title(picker).equals(query));
    }

    @Test
    public void audioFromSearchAndMultiSelectIsSent() throws Exception {
        Activity picker = pick(chat, R.id.addAudio);
        RecyclerView list = list(picker);
        assertEquals("Get Lucky", text(row(list, 0), R.id.audioName));
        search(picker, "muse");
        assertEquals(1, list.getAdapter().getItemCount());
        // Leaving the screen and coming back refetches the own list, and the results stay.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(picker);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(picker);
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) picker.findViewById(R.id.swipeRefreshLayout);
        waitFor(() -> !refresh.isRefreshing());
        assertEquals("muse", title(picker));
        assertEquals(1, list.getAdapter().getItemCount());
        // The one search result is the row shown after the refetch.
        assertEquals("Uprising", text(row(list, 0), R.id.audioName));
        row(list, 0).performClick();
        deliver(chat, picker);
        waitFor(() -> sent(token, MARIA).equals("audio100003_5"));

        picker = pick(chat, R.id.addAudio);
        list = list(picker);
        // A long press starts multi-select; taps then add rows 2 and 3.
        row(list, 0).performLongClick();
        row(list, 2).performClick();
        row(list, 3).performClick();
        assertEquals("3", title(picker));
        shadowOf(picker).clickMenuItem(R.id.action_done);
        deliver(chat, picker);
        // The three picked tracks arrive in list order.
        waitFor(() -> sent(token, MARIA).equals("audio100001_1,audio100001_3,audio100001_4"));
    }

    @Test
    public void documentIsSent() throws Exception {
        Activity picker = pick(chat, R.id.addDoc);
        View zip = row(list(picker), 2);
        assertEquals("project.zip", text(zip, R.id.documentTitle));
        zip.performClick();
        deliver(chat, picker);
        waitFor(() -> sent(token, MARIA).equals("doc100001_3"));
    }

    @Test
    public void videoFromSearchIsSent() throws Exception {
        Activity picker = pick(chat, R.id.addVideo);
        RecyclerView list = list(picker);
        // The own video list has two entries before the search.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Sunset timelapse", text(row(list, 0), R.id.title));
        search(picker, "hike");
        assertEquals("Mountain hike", text(row(list, 0), R.id.title));
        row(list, 0).performClick();
        deliver(chat, picker);
        waitFor(() -> sent(token, MARIA).equals("video100002_3"));
    }

    @Test
    public void uncheckingLastEndsSelectionAndSelectionStopsAtTen() throws Exception {
        Activity picker = pick(chat, R.id.addAudio);
        RecyclerView list = list(picker);
        row(list, 0).performLongClick();
        assertEquals("1", title(picker));
        // Unchecking the only selected row ends selection: the title returns to "My music" and the
        // picker stays open.
        row(list, 0).performClick();
        assertEquals("My music", title(picker));
        assertFalse(picker.isFinishing());

        row(list, 0).performLongClick();
        // Eleven more taps follow the long press, but selection stops at ten.
        for (int i = 1; i < 12; i++)
            row(list, i).performClick();
        assertEquals("10", title(picker));
        shadowOf(picker).clickMenuItem(R.id.action_done);
        deliver(chat, picker);
        waitFor(() -> sent(token, MARIA).split(",").length == 10);
        assertEquals("audio100001_1", sent(token, MARIA).split(",")[0]);
        // The ten attachments keep list order, first and last as shown.
        assertEquals("audio100001_16", sent(token, MARIA).split(",")[9]);
    }
}
