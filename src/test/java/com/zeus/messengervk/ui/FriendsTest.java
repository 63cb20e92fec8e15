/*
 * Tests the friends tab of MessengerActivity: sorting with the spinner, filtering with the search
 * bar, opening a chat from a row, rebinding a reused row, and making group chats from selected
 * friends, including across a recreate. openFriends() must run first, since it sets the
 * controller, messenger and list fields that the other helpers read. rows() lays the screen out at
 * 1600 px before each read, so the list's child views match the latest data.
 */
package com.zeus.messengervk.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zeus.messengervk.AppTest;
import com.zeus.messengervk.R;
import com.zeus.messengervk.model.VKUser;
import com.zeus.messengervk.ui.activity.MessengerActivity;
import com.zeus.messengervk.ui.activity.chat.ChatActivity;
import com.zeus.messengervk.ui.fragment.dialog.LoadDialogFragment;
import com.zeus.messengervk.ui.fragment.dialog.NewChatDialogFragment;
import com.zeus.messengervk.ui.fragment.main.FriendsFragment;
import com.zeus.messengervk.ui.widget.Searchbar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FriendsTest extends AppTest {
    private ActivityController<MessengerActivity> controller;
    private MessengerActivity messenger;
    private RecyclerView list;

    /** Opens the messenger for ME, taps the friends tab and waits for the friends list. */
    private String openFriends() {
        String token = signIn(ME);
        controller = Robolectric.buildActivity(MessengerActivity.class).setup();
        messenger = controller.get();
        // Child 0 of slidingTabs holds the tab views. Tab 1 is the friends tab.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) messenger.findViewById(R.id.slidingTabs)).getChildAt(0);
        tabs.getChildAt(1).performClick();
        // The pager scrolls to the page as frames are drawn, which the host does only when asked.
        Canvas frame = new Canvas(Bitmap.createBitmap(480, 1600, Bitmap.Config.ARGB_8888));
        // Draws five frames with 100 ms between them so the pager can reach the page.
        for (int i = 0; i < 5; i++) {
            ticked(100);
            layout(messenger, 1600).draw(frame);
        }
        list = list(messenger, R.id.friendsList);
        // More than four rows means the friends have loaded.
        waitFor(() -> rows().size() > 4);
        return token;
    }

    /** Lays out the screen and returns the list's rows: names of friends, "[header]" for headers. */
    private List<String> rows() {
        layout(messenger, 1600);
        List<String> r = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.friendName);
            TextView header = (TextView) list.getChildAt(i).findViewById(R.id.headerText);
            // A row with no friendName view is taken as a header and shown in brackets.
            r.add(name != null ? name.getText().toString() : "[" + header.getText() + "]");
        }
        return r;
    }

    private View row(String name) {
        // Only rows that are laid out can be found. The assert fails with the name when it is off
        // screen or filtered out.
        int i = rows().indexOf(name);
        assertTrue(name + " shown", i >= 0);
        return list.getChildAt(i);
    }

    private String label(String name) {
        TextView online = (TextView) row(name).findViewById(R.id.friendOnline);
        // "GONE" marks a hidden label, so it cannot be mixed up with any status text.
        return online.getVisibility() == View.VISIBLE ? online.getText().toString() : "GONE";
    }

    /** Types into the search bar, opening it first through the Find menu item when it is closed. */
    private void search(String text) {
        Searchbar bar = (Searchbar) messenger.findViewById(R.id.searchbar);
        // The bar is opened only when closed, so a second call just replaces the text.
        if (!bar.isOpen()) {
            shadowOf(messenger).clickMenuItem(R.id.action_search);
            ticked(600);
            assertTrue(bar.isOpen());
        }
        ((EditText) messenger.findViewById(R.id.search)).setText(text);
    }

    /** The width of the toolbar's view that shows its title, or 0 when none shows it. */
    private int titleWidth() {
        // Takes the first TextView in the toolbar whose text equals the title and returns its
        // width.
        for (TextView t : find(messenger.findViewById(R.id.toolbar), TextView.class))
            if (t.getText().toString().equals(title(messenger)))
                return t.getWidth();
        return 0;
    }

    private void pickSort(int position) {
        ((Spinner) messenger.findViewById(R.id.friendsSpinner)).setSelection(position);
        // Lays out again so the list rebinds with the new sort.
        rows();
        waitFor(() -> true);
    }

    @Test
    public void listSortsFiltersAndOpensChat() {
        openFriends();
        // Sorted output: the important friends under a header first, then the others under a
        // second header, 9 rows in all.
        assertEquals(Arrays.asList("[Important friends]", "Maria Petrova", "Dmitry Volkov",
                "Messenger Support", "Elena Sokolova", "Pavel Orlov",
                "[Friends]", "Anna Kuznetsova", "Yuri Belov"), rows());
        assertEquals("online", label("Maria Petrova"));
        assertTrue(label("Dmitry Volkov").length() > 0 && !label("Dmitry Volkov").equals("online"));

        pickSort(1);
        // Position 1 keeps only friends who are online, and the title becomes "Online".
        assertEquals(Arrays.asList("Maria Petrova", "Elena Sokolova"), rows());
        assertEquals("Online", title(messenger));
        // A width above 0 shows the title is actually laid out, not just set.
        assertTrue(titleWidth() > 0);
        search("maria");
        search("");
        // Clearing the search returns to the online-only list, not the full one.
        assertEquals(Arrays.asList("Maria Petrova", "Elena Sokolova"), rows());
        pickSort(0);
        // Back to 7 friends plus 2 headers.
        assertEquals(9, rows().size());

        search("vOl");
        // "vOl" still matches, so the filter ignores case.
        assertEquals(Arrays.asList("Dmitry Volkov"), rows());
        Searchbar bar = (Searchbar) messenger.findViewById(R.id.searchbar);
        // The bar's menu button closes it and removes the filter.
        bar.findViewById(R.id.material_menu_button).performClick();
        ticked(600);
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(9, rows().size());
        search("vol");
        row("Dmitry Volkov").performClick();
        ChatActivity opened = launchNext(ChatActivity.class).get();
        assertEquals("Dmitry Volkov", String.valueOf(opened.getSupportActionBar().getTitle()));
        // For a friend, the DIALOG_ID extra is that friend's user id.
        assertEquals(DMITRY, opened.getIntent().getLongExtra(ChatActivity.DIALOG_ID, 0));
    }

    @Test
    public void recycledRowShowsOnlineAgain() {
        openFriends();
        FriendsFragment friends = fragment(messenger, FriendsFragment.class);
        // The server gives every user last_seen, so a user without it is handed to the list here.
        VKUser hidden = new VKUser(DMITRY);
        hidden.first_name = "Dmitry";
        hidden.last_name = "Volkov";
        // updateData swaps in a single user, so the same row view is bound again.
        friends.adapter.updateData(new ArrayList<>(Arrays.asList(hidden)));
        assertEquals("GONE", label("Dmitry Volkov"));
        VKUser online = new VKUser(MARIA);
        online.first_name = "Maria";
        online.last_name = "Petrova";
        online.online = true;
        friends.adapter.updateData(new ArrayList<>(Arrays.asList(online)));
        // Rebinding an online user shows the label again instead of keeping the GONE from the
        // previous bind.
        assertEquals("online", label("Maria Petrova"));
    }

    @Test
    public void groupChatFromSelectedFriends() {
        String meToken = openFriends();
        // A long click starts selection and a plain click adds to it. The title shows the count.
        row("Maria Petrova").performLongClick();
        row("Dmitry Volkov").performClick();
        assertEquals("2", title(messenger));
        search("mar");
        // Filtering keeps the selection, so a chat can be made while one of its members is hidden.
        assertEquals(Arrays.asList("Maria Petrova"), rows());

        createChat("Dacha");

        Intent[] chat = new Intent[1];
        waitFor(() -> (chat[0] = shadowOf(messenger).getNextStartedActivity()) != null);
        long chatId = chat[0].getLongExtra(ChatActivity.DIALOG_ID, 0);
        assertTrue(chat[0].getBooleanExtra(ChatActivity.IS_CHAT, false));
        assertEquals("Dacha", chat[0].getStringExtra(ChatActivity.CHAT_NAME));
        JsonObject info = api(meToken, "messages.getChat", "chat_id", String.valueOf(chatId))
                .getAsJsonArray("response").get(0).getAsJsonObject();
        assertEquals("Dacha", info.get("title").getAsString());
        // The two selected users each see the chat's one message. ELENA, who was not selected,
        // sees none.
        for (int user : new int[]{MARIA, DMITRY, ELENA})
            assertEquals(user != ELENA ? 1 : 0, api(server.signIn(user), "messages.getHistory",
                    "chat_id", String.valueOf(chatId)).getAsJsonObject("response").get("count").getAsInt());

        search("");
        row("Elena Sokolova").performLongClick();
        // The title of "1" shows the earlier selection was cleared when the chat was made.
        assertEquals("1", title(messenger));
        messenger.findViewById(R.id.fab).performClick();
        waitFor(() -> true);
        // With only one friend selected, the button opens no naming dialog.
        assertNull(messenger.getSupportFragmentManager().findFragmentByTag(NewChatDialogFragment.TAG));

        // The screen turns while the chat is made: the progress dialog goes, and the chat opens.
        row("Maria Petrova").performClick();
        createChat("Trip");
        controller.recreate();
        // After recreate the old activity is gone, so the started chat is read through
        // nextStartedActivity() rather than the shadow of messenger.
        waitFor(() -> (chat[0] = nextStartedActivity()) != null);
        assertEquals("Trip", chat[0].getStringExtra(ChatActivity.CHAT_NAME));
        // The new activity holds no progress dialog left over from before the recreate.
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag(LoadDialogFragment.TAG));
    }

    /** Taps the button that makes a chat of the selected friends, names it and confirms. */
    private void createChat(String name) {
        messenger.findViewById(R.id.fab).performClick();
        // Waits once so the dialog's fragment transaction has run before the lookup by tag.
        waitFor(() -> true);
        NewChatDialogFragment dialog = (NewChatDialogFragment) messenger.getSupportFragmentManager()
                .findFragmentByTag(NewChatDialogFragment.TAG);
        View form = dialog.getDialog().getWindow().getDecorView();
        ((EditText) form.findViewById(R.id.title)).setText(name);
        form.findViewById(R.id.positiveBtn).performClick();
    }
}
