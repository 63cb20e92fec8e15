/*
 * Shows the active user's conversations as a list grouped into today, the three days before, and
 * older, and refreshes it on resume, on swipe or on a pushed message. A refresh first starts a
 * background load of the cached copy and then runs a network chain: dialogs are fetched, then
 * their users, then any group chats. Each step attaches objects to the shared Message list, pushes
 * it to the adapter and caches it. The adapter rebuilds its own list from that shared list,
 * inserting a null entry as each section's header. Deleting a row takes a long press to select it,
 * then the context menu, then a RESULT_OK in onActivityResult before any API call runs.
 */
package com.zeus.messengervk.ui.fragment.main;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;
import com.squareup.picasso.Picasso;
import com.zeus.messengervk.MessengerApp;
import com.zeus.messengervk.R;
import com.zeus.messengervk.data.InternalStorage;
import com.zeus.messengervk.model.VKChat;
import com.zeus.messengervk.model.VKMessage;
import com.zeus.messengervk.model.VKUser;
import com.zeus.messengervk.net.ApiManager;
import com.zeus.messengervk.net.GcmIntentService;
import com.zeus.messengervk.net.PushNotificationListener;
import com.zeus.messengervk.net.ResponseHolder;
import com.zeus.messengervk.net.model.BaseResponse;
import com.zeus.messengervk.net.model.Message;
import com.zeus.messengervk.ui.activity.MessengerActivity;
import com.zeus.messengervk.ui.activity.base.BaseActivity;
import com.zeus.messengervk.ui.activity.chat.ChatActivity;
import com.zeus.messengervk.ui.fragment.base.BaseFragment;
import com.zeus.messengervk.ui.fragment.dialog.DeleteChatDialogFragment;
import com.zeus.messengervk.ui.fragment.dialog.LoadDialogFragment;
import com.zeus.messengervk.ui.transformation.CircleTransformation;
import com.zeus.messengervk.utils.TimeHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Listens both for swipe refresh and for pushed messages, and either one reruns the whole fetch
 * chain.
 */
public class DialogsFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        PushNotificationListener {

    public static final String TAG = DialogsFragment.class.getName();
    /**
     * Added to a chat_id to form the id passed to deleteDialogs for a group chat; chat_id 5 gives
     * 2000000005.
     */
    public static final long CHAT_ID = 2000000000l;
    /**
     * Fetch window: the first 100 dialogs starting at offset 0.
     */
    public static final int DIAlOGS_COUNT = 100;
    public static final int DIAlOGS_OFFSET = 0;

    /**
     * Shared list used by every network step, both cache tasks and delete. Each fetch reply and
     * each cache load replaces the reference, while the adapter keeps its own sectioned list built
     * from it.
     */
    private List<Message> dialogHistory;
    private ObservableRecyclerView dialogHistoryList;
    private SwipeRefreshLayout swipeRefreshLayout;
    private DialogAdapter adapter;
    /**
     * Chats seen so far, filled by addChatToChatList; getChatId uses it to attach known chats
     * without asking the API again.
     */
    private List<VKChat> chatList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.primary_dark));

        dialogHistoryList = (ObservableRecyclerView) rootView.findViewById(R.id.messagesList);
        dialogHistoryList.setHasFixedSize(true);
        // The cast requires the host activity to be a MessengerActivity, which receives the list's
        // scroll callbacks; any other host throws ClassCastException.
        dialogHistoryList.setScrollViewCallbacks((MessengerActivity) activity);
        dialogHistoryList.setLayoutManager(new LinearLayoutManager(activity));

        // A list kept from an earlier view of this fragment is shown at once instead of an empty
        // list until the next fetch.
        if (dialogHistory != null) {
            adapter = new DialogAdapter(dialogHistory);
        } else {
            adapter = new DialogAdapter();
        }

        dialogHistoryList.setAdapter(adapter);

        registerForContextMenu(dialogHistoryList);

        return rootView;
    }

    /**
     * Any context item starts the delete confirmation. The only item onCreateContextMenu adds is
     * delete, and the row it applies to is the adapter's selected item, which onActivityResult
     * reads later.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        DeleteChatDialogFragment.newInstance()
                .show(this);
        return true;
    }

    @Override
    public View setRootView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_dialogs, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cache load starts first so stored dialogs can show while the network fetch below is
        // in flight; LoadFromInternal drops its result if the fetch reply lands first.
        new LoadFromInternal().execute();
        // Registered only while resumed, so pushed messages refetch the list only while it is
        // visible.
        MessengerApp.getInstance().addGCMReceiverListener(this);
        getMessagesDialogs();
        setRefreshing(true, swipeRefreshLayout);
        // Clears the message notification posted under GcmIntentService.NOTIFICATION_ID, as the
        // dialogs are now on screen.
        NotificationManager mNotificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(GcmIntentService.NOTIFICATION_ID);
    }

    @Override
    public void onPause() {
        // Unregisters before the fragment pauses, matching onResume, so a push no longer starts
        // fetches for a hidden list.
        MessengerApp.getInstance().removeGCMReceiverListener(this);
        super.onPause();
    }

    /**
     * Deletes the dialog with the given id behind a progress dialog. On success the row is removed
     * locally through the adapter; on failure only a toast appears and the list is unchanged.
     * userId is either a user id or a chat_id offset by CHAT_ID.
     */
    private void deleteDialogs(long userId, final Message m) {
        final LoadDialogFragment dialogFragment = LoadDialogFragment
                .newInstance(getResources().getString(R.string.action_delete_progress));
        dialogFragment.show(this);

        MessengerApp.getInstance().getApiManager().deleteDialog(userId,
                new ApiManager.OnApiResponseListener<BaseResponse>() {
                    @Override
                    public void onApiResponse(BaseResponse response) {
                        dialogFragment.dismiss();
                        adapter.removeDialog(m);
                    }

                    @Override
                    public void onApiError(String message) {
                        dialogFragment.dismiss();
                        // The toast needs the fragment's resources and activity, so it is skipped
                        // once the fragment is detached.
                        if (isAdded()) {
                            ((BaseActivity) activity).showToast(getResources().getString(R.string.load_error));
                        }
                    }
                });
    }

    /**
     * Leaving a group chat takes two calls. The first removes the user from the chat; only if it
     * succeeds is the dialog deleted under chat_id + CHAT_ID, so chat 5 is deleted as 2000000005.
     * If the first call fails, the second never runs.
     */
    private void deleteChat(final long userId, final Message m) {
        MessengerApp.getInstance().getApiManager().removeUserFromChat(m.getMessage().chat_id, userId,
                new ApiManager.OnApiResponseListener<BaseResponse>() {
                    @Override
                    public void onApiResponse(BaseResponse response) {
                        deleteDialogs(m.getMessage().chat_id + CHAT_ID, m);
                    }

                    @Override
                    public void onApiError(String message) {
                        if (isAdded()) {
                            ((BaseActivity) activity).showToast(getResources().getString(R.string.load_error));
                        }
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK continues, and with no selected row nothing happens.
        if (resultCode == Activity.RESULT_OK) {
            Message m = adapter.getSelectedItem();
            if (m == null) {
                return;
            }
            // A non-zero chat_id marks a group chat, which the active user leaves before it is
            // deleted; a one-to-one dialog is deleted by the partner's user_id.
            if (m.getMessage().chat_id != 0) {
                deleteChat(MessengerApp.getInstance().getActiveUserId(), m);
            } else {
                deleteDialogs(m.getMessage().user_id, m);
            }
        }
    }

    /**
     * First step of the fetch chain. A reply replaces the shared list and goes on to fetch users.
     * The spinner stops here only if the reply has no items or the call fails; otherwise a later
     * step stops it.
     */
    private void getMessagesDialogs() {
        MessengerApp.getInstance().getApiManager()
                .getMessagesDialogs(DIAlOGS_OFFSET, DIAlOGS_COUNT,
                        new ApiManager.OnApiResponseListener<ResponseHolder.ResponseDialogs>() {
                            @Override
                            public void onApiResponse(ResponseHolder.ResponseDialogs response) {
                                dialogHistory = response.items;
                                if (dialogHistory != null) {
                                    getUsers(getUsersId(dialogHistory));
                                } else {
                                    setRefreshing(false, swipeRefreshLayout);
                                }
                            }

                            @Override
                            public void onApiError(String message) {
                                setRefreshing(false, swipeRefreshLayout);
                                if (isAdded()) {
                                    ((BaseActivity) activity).showToast(getResources()
                                            .getString(R.string.load_error));
                                    setRefreshing(false, swipeRefreshLayout);
                                }
                            }
                        });
    }

    /**
     * Second step: requests photo_100 and online for the given user ids, attaches each user to its
     * messages, shows and caches the list, then starts the chat step.
     */
    private void getUsers(List<Integer> ids) {
        if (!ids.isEmpty()) {
            MessengerApp.getInstance().getApiManager().getUsers(ids,
                    "photo_100,online", new ApiManager.OnApiResponseListener<ResponseHolder.ResponseUsers>() {
                        @Override
                        public void onApiResponse(ResponseHolder.ResponseUsers response) {

                            // The user list is read from items when present, otherwise from
                            // response.
                            List<VKUser> items;
                            if (response.items != null) {
                                items = response.items;
                            } else {
                                items = response.response;
                            }

                            if (items != null && dialogHistory != null) {
                                // Users attach to whichever list the field holds when the reply
                                // arrives, and the cache is then rewritten with the users
                                // included.
                                dialogHistory = addUsersToDialog(dialogHistory, items);
                                adapter.updateData(dialogHistory);
                                new SaveToInternal().execute();
                                getChats(getChatId(dialogHistory));
                            }
                            // The spinner stops as soon as users are shown; a later chat reply
                            // updates the rows again without it.
                            setRefreshing(false, swipeRefreshLayout);
                        }

                        @Override
                        public void onApiError(String message) {
                            // When the fragment is detached, neither the spinner nor the toast is
                            // touched.
                            if (isAdded()) {
                                setRefreshing(false, swipeRefreshLayout);
                                ((BaseActivity) activity).showToast(getResources().getString(R.string.load_error));
                            }
                        }
                    });
        } else {
            // Ids are empty only when the fetched list is empty, since getUsersId takes an id from
            // every message. The adapter then shows no rows and the chain ends without a chat
            // step.
            adapter.updateData(dialogHistory);
            setRefreshing(false, swipeRefreshLayout);
        }
    }

    /**
     * Last step: fetches photo_100 for the chat ids not already known, attaches the chats, shows
     * and caches the list, and records the chats in chatList. An empty id list makes no request.
     */
    private void getChats(List<Integer> ids) {
        if (!ids.isEmpty()) {
            MessengerApp.getInstance().getApiManager().getChats(ids, "photo_100",
                    new ApiManager.OnApiResponseListener<ResponseHolder.ResponseChat>() {
                        @Override
                        public void onApiResponse(ResponseHolder.ResponseChat response) {
                            List<VKChat> chats = response.response;
                            if (chats != null && dialogHistory != null) {
                                dialogHistory = addChatsToDialog(dialogHistory, chats);
                                adapter.updateData(dialogHistory);
                                addChatToChatList();
                                new SaveToInternal().execute();
                            }
                            setRefreshing(false, swipeRefreshLayout);
                        }

                        @Override
                        public void onApiError(String message) {
                            if (isAdded()) {
                                setRefreshing(false, swipeRefreshLayout);
                                ((BaseActivity) activity).showToast(getResources().getString(R.string.load_error));
                            }
                        }
                    });
        }
    }

    /**
     * Collects each message's user_id once, in order of first appearance; ids 7, 7, 9 give [7, 9].
     * Group chat rows contribute the sender of their shown message, whose name prefixes the
     * preview.
     */
    private List<Integer> getUsersId(List<Message> dialogs) {
        List<Integer> ids = new ArrayList<>();
        for (Message m : dialogs) {
            if (!ids.contains(m.getMessage().user_id)) ids.add(m.getMessage().user_id);
        }
        return ids;
    }

    /**
     * For group chat rows, attaches a chat already in chatList directly and returns only the chat
     * ids not found there. While chatList is still null, every chat id is returned.
     */
    private List<Integer> getChatId(List<Message> dialogs) {
        List<Integer> ids = new ArrayList<>();
        for (Message m : dialogs) {
            if (m.getMessage().chat_id != 0) {
                if (chatList != null) {
                    boolean isContain = false;
                    for (VKChat c : chatList) {
                        if (c.id == m.getMessage().chat_id) {
                            m.getMessage().chat = c;
                            isContain = true;
                        }
                    }
                    if (!isContain) {
                        ids.add(m.getMessage().chat_id);
                    }
                } else {
                    ids.add(m.getMessage().chat_id);
                }
            }
        }
        return ids;
    }

    /**
     * Sets message.user on each message whose user_id matches; messages with no match keep their
     * previous user. The messages are edited in place and the same list is returned.
     */
    private List<Message> addUsersToDialog(List<Message> m, List<VKUser> u) {
        for (Message message : m) {
            for (VKUser user : u) {
                if (message.getMessage().user_id == user.id) {
                    message.getMessage().user = user;
                }
            }
        }
        return m;
    }

    /**
     * Same in-place matching as addUsersToDialog, keyed on chat_id against the chat's id.
     */
    private List<Message> addChatsToDialog(List<Message> m, List<VKChat> c) {
        for (Message message : m) {
            for (VKChat chat : c) {
                if (message.getMessage().chat_id == chat.id) {
                    message.getMessage().chat = chat;
                }
            }
        }
        return m;
    }

    /**
     * Same chain as onResume, without the listener and notification handling.
     */
    @Override
    public void onRefresh() {
        new LoadFromInternal().execute();
        setRefreshing(true, swipeRefreshLayout);
        getMessagesDialogs();
    }

    /**
     * Any pushed message refetches the whole first page; msgId and uid are not used. Returns true
     * at once, before the fetch finishes.
     */
    @Override
    public boolean onNewMessageReceived(long msgId, long uid) {
        getMessagesDialogs();
        return true;
    }

    /**
     * Appends every attached chat from the shared list to chatList, created on first use, without
     * checking whether it is already there. getChatId only needs some match, so repeats do not
     * change which ids it requests.
     */
    private void addChatToChatList() {
        if (dialogHistory != null) {
            if (chatList == null) chatList = new ArrayList<>();
            for (Message m : dialogHistory) {
                if (m.getMessage().chat != null) {
                    chatList.add(m.getMessage().chat);
                }
            }
        }
    }

    /**
     * Holds its own list in which null entries are section headers, each followed by its messages:
     * today, then the three days before, then older. Each rebuild clears and refills it from the
     * fragment's list, and the view type depends on whether an entry is null.
     */
    public class DialogAdapter extends RecyclerView.Adapter<DialogAdapter.ViewHolder> {

        /**
         * One day and three days in milliseconds. The bounds are divided by 1000 before being
         * compared with message dates, which are in seconds.
         */
        public static final long DAY = 86400000;
        public static final long TREE_DAYS = 259200000;
        /**
         * View types: HEADER for null entries and FRIEND for every message row.
         */
        public static final int HEADER = 1;
        public static final int FRIEND = 2;
        private List<Message> dialogHistory;
        /**
         * Row chosen by the last long press; read by onCreateContextMenu and by the fragment's
         * onActivityResult.
         */
        private Message selectedItem;
        /**
         * Each of today, yesterday and later is its section's header position plus one, or 0 when
         * the section is empty. With two today messages, one in the three-day window and one
         * older, the list is [null, a, b, null, c, null, d] and the values are 1, 4 and 6.
         */
        private int today;
        private int yesterday;
        private int later;

        public DialogAdapter(List<Message> dh) {
            // The adapter's own list is still null here, so a new one is always created; an empty
            // input leaves it empty with all section counts at 0.
            if (dialogHistory == null) {
                dialogHistory = new ArrayList<>();
            }
            if (!dh.isEmpty()) {
                today = getTodayDialogs(dh, dialogHistory, 0);
                yesterday = getYesterdayDialogs(dh, dialogHistory, 0);
                later = getLaterDialogs(dh, dialogHistory, 0);
            }
        }

        public void updateData(List<Message> dh) {
            // A null list is ignored and the old rows stay. Otherwise the sections are rebuilt in
            // the order today, three days, older, each helper appending to the cleared list, so
            // the recorded header positions follow list order.
            if (dh != null) {
                dialogHistory.clear();
                today = getTodayDialogs(dh, dialogHistory, 0);
                yesterday = getYesterdayDialogs(dh, dialogHistory, 0);
                later = getLaterDialogs(dh, dialogHistory, 0);
                notifyDataSetChanged();
            }
        }

        /**
         * Position of m in the sectioned list, or -1 when it is absent.
         */
        public int getMessagePosition(Message m) {
            return dialogHistory.indexOf(m);
        }

        public Message getSelectedItem() {
            return selectedItem;
        }

        public void removeDialog(Message m) {
            // A shown dialog is removed by rebuilding the sections from the fragment's list without
            // m, so header positions match their counts and an emptied section loses its header.
            int position = adapter.getMessagePosition(m);
            if (position >= 0) {
                DialogsFragment.this.dialogHistory.remove(m);
                updateData(DialogsFragment.this.dialogHistory);
            }
        }

        public void setSelectedItem(Message selectedItem) {
            this.selectedItem = selectedItem;
        }

        /**
         * Header and dialog rows use different layouts but share one ViewHolder class, which looks
         * up the views of both.
         */
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v;
            ViewHolder holder;

            if (viewType == HEADER) {
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_header_dialogs, parent, false);
                holder = new ViewHolder(v, viewType);
            } else {
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_dialog, parent, false);
                holder = new ViewHolder(v, viewType);
            }

            return holder;
        }

        public DialogAdapter() {
            dialogHistory = new ArrayList<>();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            // A null entry is a header and takes the final else branch.
            final Message m = dialogHistory.get(position);
            if (m != null) {
                // A non-zero unread count shows the badge and highlights the preview. With no
                // count, a message whose read_state is false is still highlighted.
                if (m.getUnread() != 0) {
                    holder.containerUnread.setVisibility(View.VISIBLE);
                    holder.unread.setText(String.valueOf(m.getUnread()));
                    holder.message.setTextColor(getResources().getColor(R.color.primary));
                } else {
                    holder.containerUnread.setVisibility(View.GONE);
                    holder.message.setTextColor(getResources().getColor(R.color.text_medium));

                    if (!m.getMessage().read_state) {
                        holder.message.setTextColor(getResources().getColor(R.color.primary));
                    }
                }

                // The divider is hidden under the last row and under any row followed by a header,
                // so sections are separated only by their headers.
                if ((position + 1) != dialogHistory.size()) {
                    if (getItemViewType(position + 1) == HEADER) {
                        holder.divider.setVisibility(View.GONE);
                    } else {
                        holder.divider.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.divider.setVisibility(View.GONE);
                }

                VKMessage message = m.getMessage();

                // Group chats use the chat photo, or the group icon when there is none. One-to-one
                // dialogs use the partner's photo, or the account icon before users are attached.
                if (message.chat_id != 0) {
                    if (message.chat != null && message.chat.photo_100 != null) {
                        Picasso.with(activity)
                                .load(message.chat.photo_100)
                                .placeholder(R.drawable.ic_groupchat)
                                .error(R.drawable.ic_groupchat)
                                .transform(new CircleTransformation())
                                .into(holder.image);
                    } else {
                        holder.image.setImageDrawable(getResources().getDrawable(R.drawable.ic_groupchat));
                    }
                } else {
                    if (message.user != null) {
                        Picasso.with(activity)
                                .load(message.user.photo_100)
                                .placeholder(R.drawable.ic_action_account_circle)
                                .error(R.drawable.ic_action_account_circle)
                                .transform(new CircleTransformation())
                                .into(holder.image);
                    } else {
                        holder.image.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_account_circle));
                    }
                }

                holder.date.setText(TimeHelper.getPostDate(message.date, activity));

                // Preview, title and long press are bound only once a user is attached and the
                // body is not null.
                if (message != null && message.user != null && message.body != null) {
                    String messageText = "";
                    // Names and the body pass through htmlEncode before Html.fromHtml, so any
                    // markup in them shows as text while the font tags still colour the prefix.
                    if (message.user.first_name != null) {
                        messageText = "<font color=\"#212121\">" + TextUtils.htmlEncode(message.user.first_name) + " -</font>";
                    }

                    // For outgoing messages the "you" label replaces the sender's name.
                    if (message.out) {
                        messageText = "<font color=\"#212121\">"
                                + getResources().getString(R.string.dialogs_you) + "</font>";
                    }
                    // An empty body falls back to a label: forwarded messages first, then the type
                    // of the first attachment, then a system message for actions.
                    if (message.body.isEmpty()) {
                        if (message.fwd_messages != null) {
                            holder.message.setText(Html.fromHtml(messageText + " " +
                                    getResources().getString(R.string.att_forward)));
                        } else if (message.attachments != null) {
                            switch (message.attachments.get(0).type) {
                                case "link":
                                    holder.message.setText(Html.fromHtml(messageText + " " +
                                            getResources().getString(R.string.att_link)));
                                    break;
                                case "audio":
                                    holder.message.setText(Html.fromHtml(messageText + " " +
                                            getResources().getString(R.string.att_audio)));
                                    break;
                                case "doc":
                                    holder.message.setText(Html.fromHtml(messageText + " " +
                                            getResources().getString(R.string.att_doc)));
                                    break;
                                case "photo":
                                    holder.message.setText(Html.fromHtml(messageText + " " +
                                            getResources().getString(R.string.att_photo)));
                                    break;
                                case "wall":
                                    holder.message.setText(Html.fromHtml(messageText + " " +
                                            getResources().getString(R.string.att_post)));
                                    break;
                                case "video":
                                    holder.message.setText(Html.fromHtml(messageText + " " +
                                            getResources().getString(R.string.att_video)));
                                    break;
                                case "sticker":
                                    holder.message.setText(Html.fromHtml(messageText + " " +
                                            getResources().getString(R.string.att_stickers)));
                                    break;
                                default:
                                    holder.message.setText(Html.fromHtml(messageText + " " +
                                            getResources().getString(R.string.dialogs_attachment)));
                                    break;
                            }

                        } else if (message.action != null) {
                            // System messages drop the sender prefix and use the dark text colour.
                            holder.message.setText(getResources().getString(R.string.system_message));
                            holder.message.setTextColor(getResources().getColor(R.color.text_dark));
                        }
                    } else {
                        holder.message.setText(Html.fromHtml(messageText + " " + TextUtils.htmlEncode(message.body)));
                    }

                    // Group chats show the message title and never the online marker.
                    if (message.chat_id != 0) {
                        holder.title.setText(message.title);
                        holder.online.setVisibility(View.GONE);
                    } else {
                        holder.title.setText(message.user.getFullName());
                        if (message.user.online) {
                            holder.online.setVisibility(View.VISIBLE);
                        } else {
                            holder.online.setVisibility(View.GONE);
                        }
                    }

                    // Returning false leaves the long press unconsumed, so the context menu still
                    // opens after the row is selected.
                    holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            setSelectedItem(m);
                            return false;
                        }
                    });
                }
            } else {
                // Today's header can only be at position 0, because its section is added first,
                // and it has no top shadow. The other two headers are matched by their recorded
                // positions. If today is empty and the three-day section is not, that header sits
                // at 0 and yesterday is 1, so position 0 equals yesterday - 1.
                if (position == 0 && today != 0) {
                    holder.shadow.setVisibility(View.GONE);
                    holder.headerTitle.setText(getResources().getString(R.string.dialogs_today));
                } else {
                    if (yesterday != 0 && position == (yesterday - 1)) {
                        holder.headerTitle.setText(getResources().getString(R.string.dialogs_3days));
                        holder.shadow.setVisibility(View.VISIBLE);
                    } else {
                        if (later != 0 && position == (later - 1)) {
                            holder.shadow.setVisibility(View.VISIBLE);
                            holder.headerTitle.setText(getResources().getString(R.string.dialogs_older));
                        }
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            return dialogHistory.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Null entries are headers. This choice drives onCreateViewHolder and the divider
            // check in onBindViewHolder.
            return (dialogHistory.get(position) == null) ? HEADER : FRIEND;
        }

        /**
         * The start of the current day in epoch milliseconds. Local milliseconds modulo DAY give
         * the start of the local day, as the dates are shown in local time. For example, in UTC
         * now = 1000 * DAY + 5 h gives 1000 * DAY.
         */
        private long getDayStart() {
            Calendar cal = Calendar.getInstance();
            long mOnThisDay = cal.getTimeInMillis();
            return mOnThisDay - ((mOnThisDay + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) % DAY);
        }

        /**
         * Appends the messages dated after the start of today, with one header added before the
         * first match. Every call here passes count as 0, so the return is the header's position
         * plus one, or 0 when nothing matched.
         */
        private int getTodayDialogs(List<Message> from, List<Message> to, int count) {
            long mOnDayStart = getDayStart();
            for (Message m : from) {
                if (m.getMessage().date > (mOnDayStart / 1000)) {
                    if (count == 0) {
                        to.add(null);
                        count = to.size();
                    }
                    to.add(m);
                }
            }
            return count;
        }

        private int getYesterdayDialogs(List<Message> from, List<Message> to, int count) {
            long mOnDayStart = getDayStart();
            // TREE_DAYS is 3 * DAY, so this section covers the three days before today's local
            // midnight. Both bounds are strict, so a message dated exactly on either boundary
            // lands in no section.
            long mOnDayAgo = mOnDayStart - TREE_DAYS;
            for (Message m : from) {
                if (((mOnDayAgo / 1000) < m.getMessage().date) && (m.getMessage().date < (mOnDayStart / 1000))) {
                    if (count == 0) {
                        to.add(null);
                        count = to.size();
                    }
                    to.add(m);
                }
            }
            return count;
        }

        /**
         * Older section: messages dated before the start of the three-day window, again compared
         * strictly, so the boundary second itself belongs to neither this section nor the previous
         * one.
         */
        private int getLaterDialogs(List<Message> from, List<Message> to, int count) {
            long mOnDayStart = getDayStart();
            long mOnDayAgo = mOnDayStart - TREE_DAYS;
            for (Message m : from) {
                if ((mOnDayAgo / 1000) > m.getMessage().date) {
                    if (count == 0) {
                        to.add(null);
                        count = to.size();
                    }
                    to.add(m);
                }
            }
            return count;
        }

        @Override
        public void onViewRecycled(ViewHolder holder) {
            // A recycled holder can be rebound to a row without a user, which sets no listener;
            // clearing it here stops that row from selecting the message the holder showed before.
            holder.itemView.setOnLongClickListener(null);
            super.onViewRecycled(holder);
        }

        /**
         * Serves both view types. findViewById returns null for ids missing from the inflated
         * layout, and only the fields that layout has are used.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
                View.OnCreateContextMenuListener {

            public View container;
            public ImageView image;
            public TextView title;
            public TextView date;
            public TextView message;
            public View online;
            public FrameLayout containerUnread;
            public TextView unread;
            public View shadow;
            public TextView headerTitle;
            public View divider;

            public ViewHolder(View container, int viewType) {
                super(container);
                image = (ImageView) container.findViewById(R.id.messageImage);
                title = (TextView) container.findViewById(R.id.messageTitle);
                date = (TextView) container.findViewById(R.id.messageDate);
                message = (TextView) container.findViewById(R.id.messageMessage);
                online = container.findViewById(R.id.userOnline);
                containerUnread = (FrameLayout) container.findViewById(R.id.containerUnread);
                unread = (TextView) container.findViewById(R.id.unread);
                shadow = container.findViewById(R.id.shadowTop);
                headerTitle = (TextView) container.findViewById(R.id.headerText);
                divider = container.findViewById(R.id.divider);
                this.container = container;
                // Only message rows open a chat on tap. Every row gets the context-menu listener,
                // which itself decides whether to add an item.
                if (viewType != HEADER) this.container.setOnClickListener(this);
                container.setOnCreateContextMenuListener(this);
            }

            @Override
            public void onClick(View v) {
                // A row tapped while the list is changing has no position, and the tap opens
                // nothing.
                int itemPosition = dialogHistoryList.getChildPosition(v);
                if (itemPosition == RecyclerView.NO_POSITION) {
                    return;
                }
                // Header rows get no click listener and holders are reused only within one view
                // type, so this position points at a message.
                VKMessage message = dialogHistory.get(itemPosition).getMessage();

                boolean isChat = false;
                if (message.chat_id != 0) {
                    isChat = true;
                }

                // A group chat opens by chat_id with its title; a one-to-one dialog opens by
                // user_id with the partner's name, which needs the user to be attached.
                if (isChat) {
                    ChatActivity.start(activity, message.chat_id, isChat, message.title);
                } else {
                    ChatActivity.start(activity, message.user_id, isChat, message.user.getFullName());
                }
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
                // The view id is used as the item id only to fill the slot. The selection handler
                // ignores it. Only the row that its long press selected offers delete: a header
                // or a row whose user is not attached yet selects nothing and gets no menu.
                int position = dialogHistoryList.getChildPosition(view);
                if (selectedItem != null && position != RecyclerView.NO_POSITION && dialogHistory.get(position) == selectedItem)
                    menu.add(Menu.NONE, view.getId(), Menu.NONE, R.string.action_delete);
            }
        }
    }

    /**
     * Writes the shared list to storage under the active user's id off the main thread. It reads
     * the field when it runs, so it stores whichever list is current then.
     */
    private class SaveToInternal extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // cache the dialogs for the current user
            InternalStorage.cacheDialogs(activity, dialogHistory,
                    MessengerApp.getInstance().getActiveUserId());
            return "Executed";
        }
    }


    /**
     * Reads the active user's cached list off the main thread and applies it on the main thread.
     * shown records the list held when the task is created, and onPostExecute compares against it.
     */
    private class LoadFromInternal extends AsyncTask<List, Void, String> {
        private final List<Message> shown = dialogHistory;
        private List<Message> cached;

        @Override
        protected String doInBackground(List... params) {

            // Runs off the main thread and reads the cached list for the current user.
            cached = InternalStorage.getDialogsFromCache(activity,
                    MessengerApp.getInstance().getActiveUserId());

            return "Executed";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The cached list replaces the fragment's list only if no network reply has replaced
            // it since the read began.
            if (dialogHistory != shown)
                return;
            // A null cached list is stored in the field but leaves the rows as they were, since
            // updateData ignores null. The adapter is null when no view has been created.
            dialogHistory = cached;
            if (adapter != null) {
                adapter.updateData(dialogHistory);
            }
            // Chats attached in the cached list are recorded so the next getChatId can skip
            // requesting them.
            addChatToChatList();
        }
    }

}
