/*
 * Shows the active account's friends in a swipe-to-refresh list, with a search filter, an
 * all/online spinner and a selection mode for starting a group chat. On resume or refresh, a cache
 * read (LoadFromInternal) and a network request (getFriends) start together. The network reply
 * replaces the friends field, is written back to the cache by SaveToInternal and is passed to the
 * adapter's updateData. The adapter builds a visible list from the full list, with null entries as
 * section headers in all mode. It keeps the checked users, while the selection-mode flag and
 * toolbar live in MessengerActivity, which onAttach links to this fragment before the view is
 * created.
 */
package com.zeus.messengervk.ui.fragment.main;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;
import com.squareup.picasso.Picasso;
import com.zeus.messengervk.MessengerApp;
import com.zeus.messengervk.R;
import com.zeus.messengervk.data.InternalStorage;
import com.zeus.messengervk.model.VKUser;
import com.zeus.messengervk.net.ApiManager;
import com.zeus.messengervk.net.ResponseHolder;
import com.zeus.messengervk.ui.activity.MessengerActivity;
import com.zeus.messengervk.ui.activity.base.BaseActivity;
import com.zeus.messengervk.ui.activity.chat.ChatActivity;
import com.zeus.messengervk.ui.fragment.base.BaseFragment;
import com.zeus.messengervk.ui.fragment.dialog.NewChatDialogFragment;
import com.zeus.messengervk.ui.transformation.CircleTransformation;
import com.zeus.messengervk.ui.widget.Searchbar;
import com.zeus.messengervk.utils.TimeHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FriendsFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Created in onCreateView; the search listener and the action-mode callbacks use it directly,
     * so they rely on the view having been created.
     */
    public FriendsAdapter adapter;
    private ObservableRecyclerView friendsList;
    private MessengerActivity messengerActivity;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Latest list from either the cache or the network reply; LoadFromInternal compares against
     * this reference to tell whether the network reply came first.
     */
    private List<VKUser> friends;
    /**
     * Text of the last spinner item picked, returned by getTitle; null until onItemSelected runs.
     */
    private String title;
    /**
     * Filter listener for a SearchView; it reaches the adapter through the RecyclerView, so the
     * list must exist. Empty text rebuilds the list in the current all/online mode.
     */
    private SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String s) {
            // Returning false leaves submit handling to the SearchView's default behaviour.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            if (s.isEmpty()) {
                ((FriendsAdapter) friendsList.getAdapter()).flushFilter();
            } else {
                ((FriendsAdapter) friendsList.getAdapter()).setFilter(s);
            }
            // Filtering is already done, so false just leaves the rest to the SearchView.
            return false;
        }
    };
    /**
     * Same filtering for the custom Searchbar, through the adapter field instead of the
     * RecyclerView.
     */
    private Searchbar.OnSearchListener searchListener = new Searchbar.OnSearchListener() {
        @Override
        public void onTextChanged(String query) {
            if (query.isEmpty()) {
                adapter.flushFilter();
            } else {
                adapter.setFilter(query);
            }
        }

        @Override
        public void onSearchKey(String query) {

        }

        @Override
        public void onSearchBarClosed() {
            // showAll only rebuilds when online mode is on; with online mode off it does nothing.
            adapter.showAll();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.primary_dark));

        friendsList = (ObservableRecyclerView) rootView.findViewById(R.id.friendsList);
        friendsList.setHasFixedSize(true);
        // The hosting activity receives this list's scroll events.
        friendsList.setScrollViewCallbacks(messengerActivity);
        LinearLayoutManager lmg = new LinearLayoutManager(messengerActivity);
        friendsList.setLayoutManager(lmg);

        // friends may still be null on first creation; the constructor then leaves the lists empty
        // until updateData fills them.
        adapter = new FriendsAdapter(friends);
        friendsList.setAdapter(adapter);

        // Starts a network load at once; onResume starts another one together with a cache read.
        getFriends();
        return rootView;
    }

    @Override
    public View setRootView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_friends, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cache read and the network request run in parallel; LoadFromInternal drops its
        // result if the network reply has already replaced friends.
        new LoadFromInternal().execute();
        getFriends();
    }

    public SearchView.OnQueryTextListener getOnQueryTextListener() {
        return queryTextListener;
    }

    /**
     * Rebinds every row so the avatars switch to check circles, since onBindViewHolder chooses
     * them from the activity's action-mode flag.
     */
    public void onActionModeStart() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Clears the checks and redraws; the toolbar action mode itself is left as it is.
     */
    public void onActionModeFinish() {
        adapter.finishActionMode();
    }

    /**
     * Shows the refresh spinner and asks the API for the active account's friends with photo and
     * last-seen fields; the spinner stops in either callback.
     */
    private void getFriends() {
        setRefreshing(true, swipeRefreshLayout);
        long userId = MessengerApp.getInstance().getAccountManager().getActiveAccountToken().userId;
        MessengerApp.getInstance().getApiManager()
                .getFriends(userId, "photo_100,photo_200,last_seen", null, new ApiManager.OnApiResponseListener<ResponseHolder.ResponseUsers>() {
                    @Override
                    public void onApiResponse(ResponseHolder.ResponseUsers response) {
                        setRefreshing(false, swipeRefreshLayout);
                        // The reply may carry the list in items or in response, and items wins
                        // when both are set. If both are null, friends becomes null and updateData
                        // leaves the adapter unchanged.
                        friends = response.items != null ? response.items : response.response;
                        // Saves the new list so a later LoadFromInternal can show it before the
                        // network answers.
                        new SaveToInternal().execute();
                        adapter.updateData(friends);
                    }

                    @Override
                    public void onApiError(String message) {
                        // Skipped when the fragment is detached, because getResources and the
                        // activity are then unavailable.
                        if (isAdded()) {
                            setRefreshing(false, swipeRefreshLayout);
                            ((BaseActivity) activity).showToast(FriendsFragment.this
                                    .getResources().getString(R.string.load_error));
                        }
                    }
                });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires a MessengerActivity host and throws ClassCastException otherwise. The
        // activity is told about this fragment and routes its action button taps to onClick.
        messengerActivity = (MessengerActivity) activity;
        messengerActivity.setFriendsFragment(this);
        messengerActivity.setActionButtonClickListener(this);
    }

    @Override
    public void onRefresh() {
        // Same pair of loads as onResume; only the network reply or error turns the spinner off.
        new LoadFromInternal().execute();
        getFriends();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab:
                // The first tap enters selection mode with nothing checked and the title showing
                // 0; a tap while selecting tries to create a chat from the checked friends.
                if (adapter.isActionModeEnabled()) {
                    createChat();
                } else {
                    adapter.startActionMode(false);
                    messengerActivity.setTitle(String.valueOf(0));
                }
                break;
            default:
                break;
        }
    }

    private void createChat() {
        // A chat is offered only when two or more friends are checked; with one or none the tap
        // does nothing.
        if (adapter.getCheckSize() > 1) {
            if (adapter.getCheckSize() > 1) {
                showChatNameDialog();
            }
        }
    }

    private void showChatNameDialog() {
        // The dialog gets the checked friends' ids joined into one string by
        // ApiManager.arrayToString.
        NewChatDialogFragment dialogFragment = NewChatDialogFragment.
                newInstance(ApiManager.arrayToString(adapter.getUserIds()));
        dialogFragment.show(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The spinner item's text becomes the title the activity shows for this tab.
        title = parent.getItemAtPosition(position).toString();
        if (isAdded()) {
            ((MessengerActivity)activity).setFriendsFragmentTitle(title);
        }

        // Position 0 shows all friends, position 1 only online ones; any other position changes
        // only the title.
        switch (position) {
            case 0:
                adapter.showAll();
                break;
            case 1:
                adapter.showOnline();
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    public String getTitle() {
        return title;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only resultCode is checked. RESULT_OK from any request clears the selection and leaves
        // selection mode.
        switch (resultCode) {
            case Activity.RESULT_OK:
                // finishActionMode clears the checks and redraws, then exitFromActionMode ends the
                // toolbar mode.
                adapter.finishActionMode();
                adapter.exitFromActionMode();
                break;
            default:
                break;
        }
    }

    public Searchbar.OnSearchListener getSearchListener() {
        return searchListener;
    }

    /**
     * Holds the full friend list and a visible list built from it. In all mode the visible list
     * has null entries as section headers; in online mode and while filtering it holds only users.
     * Users picked for a new chat are kept in checked.
     */
    public class FriendsAdapter extends RecyclerView.Adapter<FriendsAdapter.ViewHolder> {

        /**
         * View types returned by getItemViewType: HEADER for null entries, FRIEND for users.
         */
        public static final int HEADER = 1;
        public static final int FRIEND = 2;
        /**
         * Visible list size after the favorite section, header included; 0 when there are no
         * friends, which makes header binding fall back to the other label.
         */
        private int favorite;
        /**
         * Visible list size after both sections are added.
         */
        private int other;
        private List<VKUser> allFriends;
        private List<VKUser> visibleFriends;
        private List<VKUser> checked;
        /**
         * True while the online filter is chosen; decides how updateData and the mode switches
         * rebuild the visible list.
         */
        private boolean showOnline;

        public FriendsAdapter() {
            createList();
        }

        /**
         * The passed list is kept by reference, but sortAllFriends sorts a copy, so its order is
         * not changed.
         */
        public FriendsAdapter(List<VKUser> friends) {
            createList();
            if (friends != null) {
                allFriends = friends;
                if (!friends.isEmpty()) {
                    sortAllFriends(allFriends, visibleFriends);
                }
            }
        }

        private void createList() {
            visibleFriends = new ArrayList<>();
            allFriends = new ArrayList<>();
            checked = new ArrayList<>();
        }

        public int getCheckSize() {
            return checked.size();
        }

        /**
         * Does nothing if online mode is already on, so picking the same spinner item again does
         * not rebuild.
         */
        public void showOnline() {
            if (!showOnline) {
                showOnline = true;
                visibleFriends.clear();
                sortOnlineFriends(allFriends, visibleFriends);
            }
        }

        public void showAll() {
            if (showOnline) {
                showOnline = false;
                visibleFriends.clear();
                sortAllFriends(allFriends, visibleFriends);
            }
        }

        /**
         * Null input is ignored and the visible list kept. Otherwise the list is rebuilt in the
         * current mode, which also drops any search filter.
         */
        public void updateData(List<VKUser> friends) {
            if (friends != null) {
                allFriends = friends;
                visibleFriends.clear();

                if (!showOnline) {
                    sortAllFriends(allFriends, visibleFriends);
                } else {
                    sortOnlineFriends(allFriends, visibleFriends);
                }
            }
        }

        /**
         * The flag lives in the activity, so the adapter and the toolbar share one state.
         */
        public boolean isActionModeEnabled() {
            return messengerActivity.isActionModeEnabled();
        }

        /**
         * isChecked true comes from a long press, where checkItemPosition redraws right after;
         * false comes from the button tap, which needs a redraw here to show empty circles.
         */
        public void startActionMode(boolean isChecked) {
            if (!isChecked) {
                notifyDataSetChanged();
            }
            messengerActivity.startToolbarActionMode();
        }

        public void finishActionMode() {
            checked.clear();
            notifyDataSetChanged();
        }

        public void exitFromActionMode() {
            messengerActivity.finishToolbarActionMode();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v;
            ViewHolder holder;
            // Header rows use the header layout and all others the friend layout; both share one
            // ViewHolder, whose views missing from a layout are null.
            if (viewType == HEADER) {
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_header_friends, parent, false);
                holder = new ViewHolder(v);
            } else {
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_friends, parent, false);
                holder = new ViewHolder(v);
            }
            return holder;
        }

        /**
         * Maps the row view to its adapter position and toggles that user in checked; contains is
         * tested first, so a user is never added twice. Every row is then redrawn.
         */
        private void checkItemPosition(View v) {
            int position = friendsList.getChildPosition(v);
            VKUser user = visibleFriends.get(position);
            if (checked.contains(user)) {
                checked.remove(user);
            } else {
                checked.add(user);
            }
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // A null entry is a header row.
            final VKUser user = visibleFriends.get(position);

            if (user != null) {
                // Outside selection mode the avatar is loaded and cropped to a circle; inside it,
                // the avatar slot shows a check for checked users and an empty circle for the
                // rest.
                if (!isActionModeEnabled()) {
                    Picasso.with(messengerActivity)
                            .load(user.photo_100)
                            .placeholder(R.drawable.ic_action_account_circle)
                            .error(R.drawable.ic_action_account_circle)
                            .transform(new CircleTransformation())
                            .into(holder.image);
                } else {
                    if (checked.isEmpty()) {
                        holder.image.setImageDrawable(getResources().getDrawable(R.drawable.oval_uncheck));
                    } else {
                        if (checked.contains(user)) {
                            holder.image.setImageDrawable(getResources().getDrawable(R.drawable.checked));
                        } else {
                            holder.image.setImageDrawable(getResources().getDrawable(R.drawable.oval_uncheck));
                        }
                    }
                }
                holder.name.setText(user.first_name + " " + user.last_name);

                if (user.online) {
                    holder.online.setVisibility(View.VISIBLE);
                    holder.online.setText(getResources().getString(R.string.online));
                    holder.online.setTextColor(getResources().getColor(R.color.primary));
                } else {
                    // Offline users show the last-seen time when the API sent it and hide the line
                    // otherwise.
                    if (user.last_seen != null) {
                        holder.online.setVisibility(View.VISIBLE);
                        holder.online.setText(TimeHelper.getLastActivity(user.last_seen.time, messengerActivity));
                    } else {
                        holder.online.setVisibility(View.GONE);
                    }
                    holder.online.setTextColor(getResources().getColor(R.color.text_medium));
                }

            } else {
                // In all mode position 0 gets the favorite label when there are friends, any other
                // header the other label. Example: 8 friends give [header, 5 users, header, 3
                // users], favorite is 6, position 0 reads favorite and position 6 reads other.
                if (!showOnline) {
                    if (position == 0 && favorite != 0) {
                        holder.title.setText(getResources().getString(R.string.friends_favorite));
                    } else {
                        holder.title.setText(getResources().getString(R.string.friends_other));
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            return visibleFriends.size();
        }

        // null entries in the list stand for section headers
        @Override
        public int getItemViewType(int position) {
            return visibleFriends.get(position) == null ? HEADER : FRIEND;
        }

        public void flushFilter() {
            // With no friends the visible list is left unchanged. Otherwise updateData refills it
            // in the current all/online mode.
            if (visibleFriends != null && !allFriends.isEmpty()) {
                updateData(allFriends);
            }
        }

        /**
         * Lower-cases the query and keeps each friend whose getFullName text, lower-cased,
         * contains it, searching all friends whatever the online mode. Results have no headers.
         * Example: "AN" becomes "an" and matches any name containing "an" in any case.
         */
        public void setFilter(String queryText) {
            visibleFriends.clear();
            String query = queryText.toLowerCase();
            for (VKUser user : allFriends) {
                if (user.getFullName().toLowerCase().contains(query)) {
                    visibleFriends.add(user);
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Copies online users in their given order, with no headers and no reordering.
         */
        private void sortOnlineFriends(List<VKUser> from, List<VKUser> to) {
            for (VKUser u : from) {
                if (u.online) {
                    to.add(u);
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Builds both sections from a copy of from, so sorting never reorders allFriends; favorite
         * and other record the visible size after each section.
         */
        private void sortAllFriends(List<VKUser> from, List<VKUser> to) {
            List<VKUser> sortingFriends = new ArrayList<>();
            sortingFriends.addAll(from);
            favorite = addFavorite(sortingFriends, to);
            other = addOther(sortingFriends, to, 0);
            notifyDataSetChanged();
        }

        // The first five friends form the favorite section, preceded by a header
        private int addFavorite(List<VKUser> from, List<VKUser> to) {
            // No header for an empty list, so favorite ends up 0 then.
            if (!from.isEmpty()) {
                to.add(null);
            }
            // Takes friends 0 to 4 in the order received and stops early when there are fewer.
            // Example: 3 friends give [header, 3 users] and a return of 4.
            for (int i = 0; i < 5; i++) {
                if (i < from.size()) {
                    to.add(from.get(i));
                } else {
                    return to.size();
                }
            }
            return to.size();
        }

        // The remaining friends are sorted by first name under a second header
        private int addOther(List<VKUser> from, List<VKUser> to, int count) {
            if (from.size() > 5) {
                // subList is a view of the copy, so the sort reorders the copy's tail in place and
                // addAll then appends it.
                List<VKUser> list = from.subList(5, from.size());
                if (!list.isEmpty()) {
                    to.add(null);
                    // Sorts by first name only, ignoring case; Collections.sort is stable, so
                    // equal names keep their order.
                    Collections.sort(list, new SortBasedOnName());
                    to.addAll(list);
                }
            }
            return to.size();
        }

        /**
         * Serves both header and friend rows and handles their taps and long presses.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements
                View.OnClickListener, View.OnLongClickListener {

            public ImageView image;
            public TextView name;
            public TextView title;
            public TextView online;
            public View container;

            public ViewHolder(View container) {
                super(container);
                image = (ImageView) container.findViewById(R.id.friendImage);
                name = (TextView) container.findViewById(R.id.friendName);
                title = (TextView) container.findViewById(R.id.headerText);
                online = (TextView) container.findViewById(R.id.friendOnline);
                container.setOnClickListener(this);
                container.setOnLongClickListener(this);

                this.container = container;
            }

            @Override
            public void onClick(View v) {
                // Taps on headers are ignored. In selection mode a tap toggles the row and leaves
                // selection mode once the last check is removed; otherwise it opens a chat.
                if (getItemViewType() != HEADER) {
                    if (isActionModeEnabled()) {
                        checkItemPosition(v);
                        if (checked.isEmpty()) {
                            exitFromActionMode();
                        } else {
                            messengerActivity.setTitle(String.valueOf(checked.size()));
                        }
                    } else {
                        // Opens a chat with the tapped friend's id and full name, looked up from
                        // the row view's position.
                        ChatActivity.start(messengerActivity,
                                visibleFriends.get(friendsList.getChildPosition(v)).id,
                                false,
                                visibleFriends.get(friendsList.getChildPosition(v)).getFullName());
                    }
                }
            }

            @Override
            public boolean onLongClick(View v) {
                // A long press on a friend row enters selection mode with that row checked and the
                // title showing the checked count. Returning true consumes it even when selection
                // mode is already on, so no tap follows.
                if (getItemViewType() != HEADER) {
                    if (!isActionModeEnabled() && !messengerActivity.isActionModeEnabled()) {
                        startActionMode(true);
                        checkItemPosition(v);
                        messengerActivity.setTitle(String.valueOf(checked.size()));
                    }
                    return true;
                }
                return false;
            }
        }

        /**
         * Raw comparator over VKUser that compares first names ignoring case.
         */
        private class SortBasedOnName implements Comparator {
            @Override
            public int compare(Object o1, Object o2) {
                VKUser user1 = (VKUser) o1;
                VKUser user2 = (VKUser) o2;
                return user1.first_name.compareToIgnoreCase(user2.first_name);
            }
        }

        /**
         * Ids of checked friends in the order they were checked, widened to long for the joined id
         * string.
         */
        public ArrayList<Long> getUserIds() {
            ArrayList<Long> ids = new ArrayList<>();
            for (VKUser u : checked) {
                ids.add((long) u.id);
            }
            return ids;
        }
    }

    /**
     * Writes the friends field to the cache for the active user on a background thread, reading
     * the field when it runs rather than when it was started.
     */
    private class SaveToInternal extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            InternalStorage.cacheFriends(messengerActivity, friends, MessengerApp.getInstance().getActiveUserId());
            return "Executed";
        }
    }

    /**
     * Reads the cache on a background thread and sets friends and the adapter on the UI thread,
     * unless the network reply has replaced friends meanwhile. The adapter is left alone if the
     * view was never created.
     */
    private class LoadFromInternal extends AsyncTask<List, Void, String> {
        /**
         * Captured when the task is constructed, so onPostExecute can tell whether friends was
         * replaced meanwhile.
         */
        private final List<VKUser> shown = friends;
        private List<VKUser> cached;

        @Override
        protected String doInBackground(List... params) {
            cached = InternalStorage.getFriendsFromCache(messengerActivity, MessengerApp.getInstance().getActiveUserId());
            return "Executed";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Reference comparison: any assignment of another list object, such as a network
            // reply, makes this cache result stale, so it is dropped.
            if (friends != shown)
                return;
            // If cached is null, updateData leaves the adapter unchanged.
            friends = cached;
            if (adapter != null) {
                adapter.updateData(friends);
            }

        }
    }
}
