/*
 * Shows one conversation's message history in a list drawn bottom-up, keeps it in step with a
 * ChatLoader, and fills in sender names and avatars. The host calls setUp first to create the
 * loader. After that, onResume and onPause start and stop its updates and register the fragment
 * for push events, and pull-to-refresh asks it for older history. Loader callbacks replace the
 * contents of the shared history list, pass it to the nested adapter and call getUsers, which asks
 * the API only for sender ids not yet in usersList. The adapter picks a bubble style for each row
 * from the senders of the rows next to it, then fills the row from usersList.
 */
package com.zeus.messengervk.ui.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zeus.messengervk.MessengerApp;
import com.zeus.messengervk.R;
import com.zeus.messengervk.data.InternalStorage;
import com.zeus.messengervk.model.VKMessage;
import com.zeus.messengervk.model.VKUser;
import com.zeus.messengervk.net.ApiManager;
import com.zeus.messengervk.net.PushNotificationListener;
import com.zeus.messengervk.net.ResponseHolder;
import com.zeus.messengervk.net.util.ChatLoader;
import com.zeus.messengervk.ui.activity.chat.ChatActivity;
import com.zeus.messengervk.ui.adapter.AttachmentAdapter;
import com.zeus.messengervk.ui.fragment.base.BaseFragment;
import com.zeus.messengervk.ui.transformation.CircleTransformation;
import com.zeus.messengervk.ui.view.attachment.ForwardView;

import java.util.ArrayList;
import java.util.List;

/**
 * Callbacks come from three sources: the swipe layout (onRefresh), push notifications
 * (onNewMessageReceived) and the ChatLoader (onUpdate, onHistoryLoad, onLoad, onError).
 */
public class ChatListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, PushNotificationListener, ChatLoader.OnChatUpdateListener {

    public static final String TAG = ChatListFragment.class.getSimpleName();
    public static final int MSG_COUNT = 100;
    /**
     * Offset added to chatId when isChat is set, before comparing it with the uid of an incoming
     * push; chatId 5 becomes 2000000005.
     */
    public static final long CHAT_ID = 2000000000L;
    private boolean isChat;
    private long userId;
    private long chatId;
    /**
     * Index 0 is drawn at the bottom because the layout manager is reversed, and sent messages are
     * inserted there.
     */
    private List<VKMessage> chatHistory;
    private ChatLoader chatLoader;
    private RecyclerView chatHistoryList;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Known senders, used for names and avatars. Filled from the friends cache, from setChatUser,
     * and by appending the results of getUsers.
     */
    private List<VKUser> usersList;
    /**
     * Limits the retry on an empty API response in getUsers to one, until a non-empty response
     * clears it again.
     */
    private boolean usersRetried;
    private ChatHistoryAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.primary_dark));
        swipeRefreshLayout.setOnRefreshListener(this);

        chatHistoryList = (RecyclerView) rootView.findViewById(R.id.chatHistoryList);
        chatHistoryList.setHasFixedSize(true);
        chatHistoryList.setItemAnimator(new DefaultItemAnimator());

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        // Reverse layout puts position 0 at the bottom and stacks later positions above it, so the
        // position+1 neighbour in getItemViewType is the row above.
        linearLayoutManager.setReverseLayout(true);
        chatHistoryList.setLayoutManager(linearLayoutManager);

        adapter = new ChatHistoryAdapter(chatHistory);
        chatHistoryList.setAdapter(adapter);

        chatHistory = new ArrayList<>();
        usersList = new ArrayList<>();
        // Reads cached friends off the main thread, so names and avatars can appear before any API
        // lookup finishes.
        new LoadFromInternal().execute();
        return rootView;
    }

    @Override
    public View setRootView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_chat_list, container, false);
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh loads older messages; the spinner state comes back through onLoad.
        chatLoader.loadOlderHistory();
    }

    /**
     * Must run before onResume, onPause or onRefresh, since all three use chatLoader. Calling it
     * again replaces the loader with one for the new ids.
     */
    public void setUp(long uid, long cid, boolean isChat) {
        this.isChat = isChat;
        userId = uid;
        chatId = cid;
        chatLoader = new ChatLoader(this, userId, chatId, isChat, activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Updates run only while the fragment is resumed; onPause stops them and unregisters the
        // push listener.
        chatLoader.startUpdating();
        MessengerApp.getInstance().addGCMReceiverListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        chatLoader.stopUpdating();
        MessengerApp.getInstance().removeGCMReceiverListener(this);
    }

    @Override
    public void onUpdate(List<VKMessage> newMessages) {
        if (newMessages != null) {
            chatHistory.clear();
            chatHistory.addAll(newMessages);
            adapter.updateHistory(chatHistory);
            getUsers(chatHistory);

        }
        getUsers(chatHistory);
        // isAdded guards the cast of activity to ChatActivity, so nothing is shown while the
        // fragment is detached.
        if (isAdded()) {
            ((ChatActivity) activity).hideErrorIndicator();
        }
    }

    @Override
    public void onHistoryLoad(List<VKMessage> historyList) {
        // Older history is accepted only if it makes the list longer. With 100 messages held, a
        // result of 80 is ignored and a result of 150 replaces everything.
        if (chatHistory.size() < historyList.size()) {
            chatHistory.clear();
            chatHistory.addAll(historyList);
            adapter.updateHistory(chatHistory);
            getUsers(chatHistory);
        }
        if (isAdded()) {
            ((ChatActivity) activity).hideErrorIndicator();
        }
    }

    /**
     * Runs on a background thread and reassigns usersList only when the cache returned a list.
     */
    private class LoadFromInternal extends AsyncTask<List, Void, String> {

        @Override
        protected String doInBackground(List... params) {
            List<VKUser> cached = InternalStorage.getFriendsFromCache(activity, MessengerApp.getInstance().getActiveUserId());
            if (cached != null)
                usersList = cached;
            return "Executed";
        }
    }

    @Override
    public void onLoad(boolean isLoading) {
        // Mirrors the loader's loading flag onto the swipe spinner through the base-class helper.
        setRefreshing(isLoading, swipeRefreshLayout);
    }

    @Override
    public void onError(String message) {
        // Shows the fixed load_error text rather than the message argument, and only while
        // attached.
        if (isAdded()) {
            ((ChatActivity) activity).showErrorIndicator(getResources().getString(R.string.load_error));
        }
    }

    /**
     * Accepts a user list from the host. Null keeps the current list, but rows are redrawn either
     * way.
     */
    public void setChatUser(List<VKUser> users) {
        if (users != null)
            usersList = users;
        adapter.notifyDataSetChanged();
    }

    /**
     * Puts a just-sent message at index 0, the bottom row, before onMessageUploaded or
     * onMessageError report how sending went.
     */
    public void onMessageSend(VKMessage newMessage) {
        adapter.addNewMessage(newMessage);
    }

    /**
     * Finds the pending message by equality in the adapter's list and stores the server id on it,
     * narrowed to int.
     */
    public void onMessageUploaded(long msgId, VKMessage newMessage) {
        adapter.updateNewMessage(msgId, newMessage);
    }

    /**
     * Drops the pending message when sending failed; a message not found in the list is ignored.
     */
    public void onMessageError(VKMessage newMessage) {
        adapter.deleteNewMessage(newMessage);
    }

    /**
     * Collects the ids of unknown senders from the messages and their forwards, and calls the API
     * only when at least one is missing.
     */
    private void getUsers(final List<VKMessage> history) {
        List<Integer> ids = new ArrayList<>();

        if (getUsersIdsFromMsgList(history, ids)) {
            // Requests the photo_100 field, which setSingleFirstMessage loads as the avatar.
            MessengerApp.getInstance().getApiManager().getUsers(ids, "photo_100", new ApiManager.OnApiResponseListener<ResponseHolder.ResponseUsers>() {
                @Override
                public void onApiResponse(ResponseHolder.ResponseUsers response) {
                    List<VKUser> u;
                    // Users may arrive in either items or response; items is used when both are
                    // set.
                    if (response.items != null) {
                        u = response.items;
                    } else {
                        u = response.response;
                    }
                    if (u != null) {
                        usersRetried = false;
                        if (usersList != null) {
                            // Appends rather than replaces, so users already known are kept.
                            usersList.addAll((response.items != null) ? response.items : response.response);
                        } else {
                            usersList = (response.items != null) ? response.items : response.response;
                        }
                    } else if (!usersRetried) {
                        // If neither field holds users, the same history is requested once more.
                        usersRetried = true;
                        getUsers(history);
                    }
                    // Redraws after every response, including a retry, so rows can pick up newly
                    // known names and avatars.
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onApiError(String message) {
                }
            });
        }
    }

    /**
     * Queues the sender id of each message not already known; with no usersList, every sender is
     * queued. Whether a sender counts as known is tested with a VKUser built from user_id, so the
     * match depends on VKUser's equality, while the id queued is from_id.
     */
    private boolean getUsersIdsFromMsgList(List<VKMessage> history, List<Integer> ids) {
        for (VKMessage message : history) {
            if (usersList != null) {
                if (usersList.contains(new VKUser(message.user_id)) || ids.contains(message.from_id))
                    continue;
                else
                    ids.add(message.from_id);
            } else {
                ids.add(message.from_id);
            }
        }

        // Forward authors go into the same ids list, so the returned flag covers both senders and
        // forward authors.
        return getUsersIdsFromForwards(history, ids);
    }

    /**
     * Walks forwarded messages depth-first and queues each author's user_id once when not known.
     * The recursive call adds to the same ids list. Example: a message forwarding A, where A
     * forwards B, queues A's user_id and then B's.
     */
    private boolean getUsersIdsFromForwards(List<VKMessage> history, List<Integer> ids) {
        for (VKMessage message : history) {
            if (message.fwd_messages != null) {
                for (VKMessage m : message.fwd_messages) {
                    if (m != null) {
                        if (usersList != null) {
                            if (!usersList.contains(new VKUser(m.user_id)) && !ids.contains(m.user_id))
                                ids.add(m.user_id);
                        } else {
                            ids.add(m.user_id);
                        }
                    }
                    if (m != null && m.fwd_messages != null) {
                        getUsersIdsFromForwards(m.fwd_messages, ids);
                    }
                }
            }
        }

        // True when anything needs fetching; getUsers skips the API call otherwise.
        return !ids.isEmpty();
    }

    @Override
    public boolean onNewMessageReceived(long msgId, long uid) {
        long id = chatId;
        if (isChat)
            id += ChatListFragment.CHAT_ID;

        return uid == id;
    }

    /**
     * Rows are bound from dialogHistory. Styling is chosen by getItemViewType, and sender data is
     * looked up in the enclosing fragment's usersList.
     */
    public class ChatHistoryAdapter extends RecyclerView.Adapter<ChatHistoryAdapter.ViewHolder> {

        /**
         * HEADER marks service rows that carry an action; ERROR is what getItemViewType returns
         * for a null entry.
         */
        public static final int HEADER = 111;
        public static final int ERROR = 666;

        /**
         * Each sender code, FROM or ME, is multiplied by a shape factor: 1 single, 3 single with
         * attachment, 5 first, 7 middle, 9 last, 11 last with attachment. FROM gives 1, 3, 5, 7,
         * 9, 11 and ME gives 2, 6, 10, 14, 18, 22, so no type matches another or 111 or 666.
         */
        public static final int FROM = 1;
        public static final int FROM_SINGLE = 0x01;
        public static final int FROM_SINGLE_ATTACHMENT = FROM * 3;
        public static final int FROM_FIRST = FROM * 5;
        public static final int FROM_LAST = FROM * 9;
        public static final int FROM_LAST_ATTACHMENT = FROM * 11;
        public static final int FROM_MID = FROM * 7;

        public static final int ME = 2;
        public static final int ME_LAST = ME * 9;
        public static final int ME_LAST_ATTACHMENT = ME * 11;
        public static final int ME_MID = ME * 7;
        public static final int ME_FIRST = ME * 5;
        public static final int ME_SINGLE_ATTACHMENT = ME * 3;
        public static final int ME_SINGLE = ME * 1;

        /**
         * After updateHistory this is the fragment's own chatHistory object, so changes made
         * through either side show in both.
         */
        private List<VKMessage> dialogHistory;

        private AttachmentAdapter attachmentAdapter;

        /**
         * Starts with an empty list; content arrives through updateHistory.
         */
        public ChatHistoryAdapter(List<VKMessage> dh) {
            if (dialogHistory == null) {
                dialogHistory = new ArrayList<>();
            }
            attachmentAdapter = new AttachmentAdapter(activity);
        }

        public ChatHistoryAdapter() {
            dialogHistory = new ArrayList<>();
            attachmentAdapter = new AttachmentAdapter(activity);
        }

        /**
         * Null is ignored so the previous list keeps showing.
         */
        public void updateHistory(List<VKMessage> dh) {
            if (dh != null) {
                dialogHistory = dh;
                notifyDataSetChanged();
            }
        }

        public void addNewMessage(VKMessage newMessage) {
            // Index 0 is the bottom row under the reversed layout.
            dialogHistory.add(0, newMessage);
            notifyDataSetChanged();
        }

        public void updateNewMessage(long msgId, VKMessage newMessage) {
            // indexOf relies on VKMessage equality to find the pending message.
            int index = dialogHistory.indexOf(newMessage);
            if (index != -1) {
                dialogHistory.get(index).id = (int) msgId;
                notifyDataSetChanged();
            }
        }

        public void deleteNewMessage(VKMessage newMessage) {
            int index = dialogHistory.indexOf(newMessage);
            if (index != -1) {
                dialogHistory.remove(index);
                notifyDataSetChanged();
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewHolder holder = null;
            // Layouts are chosen by sender: the six FROM types share item_chat_f, the six ME types
            // share item_chat_m, and HEADER gets item_header_chat with no click handler.
            switch (viewType) {
                case FROM_SINGLE:
                case FROM_SINGLE_ATTACHMENT:
                case FROM_FIRST:
                case FROM_MID:
                case FROM_LAST:
                case FROM_LAST_ATTACHMENT:

                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_f, parent, false);
                    // Добавляем обработчик нажатия
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // получаем индекс
                            chatHistoryList.getChildPosition(v);

                        }
                    });
                    holder = new ViewHolder(view);
                    break;
                case ME_LAST:
                case ME_MID:
                case ME_FIRST:
                case ME_LAST_ATTACHMENT:
                case ME_SINGLE_ATTACHMENT:
                case ME_SINGLE:

                    View view2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_m, parent, false);
                    view2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // получаем индекс
                            chatHistoryList.getChildPosition(v);
                        }
                    });
                    holder = new ViewHolder(view2);
                    break;
                case HEADER:

                    View view3 = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_header_chat, parent, false);
                    view3.setOnClickListener(null);
                    holder = new ViewHolder(view3);
                    break;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            VKMessage message = dialogHistory.get(position);

            int viewType = this.getItemViewType(position);
            if (viewType != ERROR) {
                // Rows that close or stand alone in a run (single and last shapes) get a small top
                // margin on the bubble and, when the layout has one, on the avatar.
                if (viewType == FROM_SINGLE || viewType == FROM_LAST || viewType == ME_SINGLE || viewType == ME_LAST) {
                    ((LinearLayout.LayoutParams) holder.containerBody.getLayoutParams()).topMargin = (int) getResources().getDimension(R.dimen.margin_content_small);
                    if (holder.photo != null) {
                        ((RelativeLayout.LayoutParams) holder.photo.getLayoutParams()).topMargin = (int) getResources().getDimension(R.dimen.margin_content_small);
                    }
                }


                if (viewType != HEADER) {
                    // Position 0, the bottom row, gets the larger bottom margin, and every other
                    // row gets the small one. It is set on each bind because holders are reused.
                    if (position == 0) {
                        ((LinearLayout.LayoutParams) holder.containerBody.getLayoutParams()).bottomMargin = (int) getResources().getDimension(R.dimen.margin_content);
                        if (holder.photo != null) {
                            ((RelativeLayout.LayoutParams) holder.photo.getLayoutParams()).bottomMargin = (int) getResources().getDimension(R.dimen.margin_content);
                        }
                    } else {
                        ((LinearLayout.LayoutParams) holder.containerBody.getLayoutParams()).bottomMargin = (int) getResources().getDimension(R.dimen.margin_content_small);
                        if (holder.photo != null) {
                            ((RelativeLayout.LayoutParams) holder.photo.getLayoutParams()).bottomMargin = (int) getResources().getDimension(R.dimen.margin_content_small);

                        }
                    }
                }

                // Picks the bubble background for each shape. Outgoing bubbles also switch between
                // read and unread drawables by read_state.
                if (message != null) {
                    switch (viewType) {
                        case FROM_SINGLE:
                            holder.containerBody.setBackground(getResources().getDrawable(R.drawable.chat_from));
                            setSingleFirstMessage(holder, message, viewType);
                            break;

                        case ME_SINGLE:
                            if (message.read_state) {
                                holder.containerBody.setBackground(getResources().getDrawable(R.drawable.chat_me));
                            } else {
                                holder.containerBody.setBackground(getResources().getDrawable(R.drawable.chat_me_unread));
                            }
                            setUpMessage(holder, message, viewType);
                            break;

                        case FROM_SINGLE_ATTACHMENT:
                            holder.containerBody.setBackground(getResources().getDrawable(R.drawable.chat_from_first));
                            setSingleFirstMessage(holder, message, viewType);
                        case FROM_FIRST:
                            holder.containerBody.setBackground(getResources().getDrawable(R.drawable.chat_from_first));
                            setSingleFirstMessage(holder, message, viewType);
                            break;
                        case FROM_MID:
                            holder.containerBody.setBackground(getResources().getDrawable(R.drawable.chat_from_mid));
                            // Only the single and first incoming shapes show the avatar. The
                            // others hide it with INVISIBLE, which still reserves its space in the
                            // layout.
                            holder.photo.setVisibility(View.INVISIBLE);
                            setUpMessage(holder, message, viewType);
                            break;

                        case FROM_LAST_ATTACHMENT:
                            holder.containerBody.setBackground(getResources().getDrawable(R.drawable.chat_from_mid));
                            holder.photo.setVisibility(View.INVISIBLE);
                            setUpMessage(holder, message, viewType);
                            break;

                        case FROM_LAST:
                            holder.containerBody.setBackground(getResources().getDrawable(R.drawable.chat_from_last));
                            Log.e(TAG, "" + position);
                            holder.photo.setVisibility(View.INVISIBLE);
                            setUpMessage(holder, message, viewType);
                            break;


                        case ME_SINGLE_ATTACHMENT:
                        case ME_FIRST:
                            if (message.read_state) {
                                holder.containerBody.setBackground(getResources().getDrawable(R.drawable.chat_me_first));
                            } else {
                                holder.containerBody.setBackground(getResources().getDrawable(R.drawable.chat_me_unread_first));
                            }
                            setUpMessage(holder, message, viewType);
                            break;

                        case ME_LAST_ATTACHMENT:
                        case ME_MID:
                            if (message.read_state) {
                                holder.containerBody.setBackground(getResources().getDrawable(R.drawable.chat_me_mid));
                            } else {
                                holder.containerBody.setBackground(getResources().getDrawable(R.drawable.chat_me_unread_mid));
                            }
                            setUpMessage(holder, message, viewType);
                            break;

                        case ME_LAST:
                            if (message.read_state) {
                                holder.containerBody.setBackground(getResources().getDrawable(R.drawable.chat_me_last));
                            } else {
                                holder.containerBody.setBackground(getResources().getDrawable(R.drawable.chat_me_unread_last));
                            }
                            setUpMessage(holder, message, viewType);
                            break;
                        case HEADER:
                            setUpHeader(holder, message);
                            break;
                    }

                    // Final visibility: a non-empty body shows the bubble, an empty body with an
                    // action shows the header line, and an empty body without one hides the
                    // bubble.
                    if (!message.body.isEmpty()) {
                        holder.containerBody.setVisibility(View.VISIBLE);
                    } else {
                        if (message.action != null) {
                            holder.header.setVisibility(View.VISIBLE);
                        } else {
                            holder.containerBody.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }

        /**
         * Builds an HTML line from the sender's full name in bold grey, then a localized phrase
         * for chat_create, chat_join_user and chat_kick_user, or the raw action string for
         * anything else. The header is hidden when the sender is not in usersList.
         */
        private void setUpHeader(ViewHolder holder, VKMessage message) {
            if (findUserById(usersList, message.from_id) != null) {

                holder.header.setVisibility(View.VISIBLE);
                String messageText = "<b><font color=\"#757575\">" + findUserById(usersList, message.from_id).getFullName() + " </font></b>";

                switch (message.action) {
                    case "chat_create":
                        messageText += getResources().getString(R.string.chat_create);
                        break;
                    case "chat_join_user":
                        messageText += getResources().getString(R.string.chat_join);
                        break;
                    case "chat_kick_user":
                        messageText += getResources().getString(R.string.chat_leave);
                        break;
                    default:
                        messageText += message.action;
                        break;
                }

                holder.header.setText(Html.fromHtml(messageText));
            } else {
                holder.header.setVisibility(View.GONE);
            }
        }

        /**
         * Shows the avatar and loads the sender's photo_100 through Picasso, cropped to a circle,
         * with the account icon while loading or on failure.
         */
        private void setSingleFirstMessage(ViewHolder holder, VKMessage message, int viewType) {
            holder.photo.setVisibility(View.VISIBLE);
            if (usersList != null && findUserById(usersList, message.from_id) != null) {
                Picasso.with(activity).load(findUserById(usersList, message.from_id).photo_100)
                        .placeholder(R.drawable.ic_action_account_circle).error(R.drawable.ic_action_account_circle)
                        .transform(new CircleTransformation()).into(holder.photo);
            }
            setUpMessage(holder, message, viewType);
        }

        /**
         * Linear search where the first match wins; returns null when no user has the id.
         */
        private VKUser findUserById(List<VKUser> users, long id) {
            for (VKUser u : users) {
                if (u.id == id) {
                    return u;
                }
            }
            return null;
        }

        private void setUpMessage(ViewHolder holder, VKMessage message, int viewType) {
            // Text is set only for non-empty bodies; rows with an empty body are handled by the
            // visibility step in onBindViewHolder.
            if (!message.body.isEmpty()) {
                holder.message.setText(message.body);
            }

            // Cleared on each bind because a reused holder may still carry views from the message
            // it showed before.
            holder.containerAttachment.removeAllViews();
            if (message.attachments != null) {
                // The last argument is true for incoming messages, as decided by isOut.
                attachmentAdapter.setUpAttachments(viewType, false, message, holder.containerAttachment, !isOut(message));
            }

            // Each forwarded message gets its own ForwardView, given the parent message, the known
            // users, the row type and its index i.
            int i = 0;
            if (message.fwd_messages != null) {
                for (VKMessage m : message.fwd_messages) {
                    ForwardView forwardView = new ForwardView(activity);
                    forwardView.setUp(m, message, usersList, viewType, i);
                    holder.containerAttachment.addView(forwardView);
                    i++;
                }
            }
        }

        @Override
        public int getItemCount() {
            return dialogHistory.size();
        }

        /**
         * Returns ERROR only for a null entry, and HEADER for rows with an action. Other rows get
         * a shape by comparing from_id with the neighbours at position-1 and position+1. Example:
         * three plain messages from another user at positions 0, 1 and 2 give 5, 7 and 9; the same
         * from the active user give 10, 14 and 18.
         */
        @Override
        public int getItemViewType(int position) {
            int viewType = ERROR;

            if (dialogHistory.get(position) != null) {
                VKMessage message = dialogHistory.get(position);

                long thisUseId = message.from_id;
                long currentUserId = MessengerApp.getInstance().getActiveUserId();

                // me is 1 for other senders and 2 for the active user; it is the multiplier behind
                // every type below.
                int me = (currentUserId == thisUseId) ? ME : FROM;

                if (message.action != null) {
                    viewType = HEADER;
                } else {
                    // Row 0 has only the neighbour at 1: the same sender makes it FIRST, otherwise
                    // SINGLE. A one-row list is always SINGLE.
                    if (position == 0) {
                        if (dialogHistory.size() > 1) {
                            long nextUserId = dialogHistory.get(position + 1).from_id;
                            if (nextUserId == thisUseId) {
                                viewType = me * 5;
                            } else {
                                viewType = isSingleAttachment(message, me);
                            }
                        } else {
                            viewType = isSingleAttachment(message, me);
                        }
                    } else {
                        // The highest position has only the neighbour below it: the same sender
                        // makes it LAST, otherwise SINGLE.
                        if (position == dialogHistory.size() - 1) {
                            long previousUserId = dialogHistory.get(position - 1).from_id;
                            if (previousUserId == thisUseId) {
                                viewType = isLastAttachment(message, me);
                            } else {
                                viewType = isSingleAttachment(message, me);
                            }
                        } else {
                            // For inner rows, an action row next to a run marks that run's edge.
                            // With the same sender on both sides, an action row at position-1
                            // gives FIRST (5 or 10), an action row at position+1 gives LAST, and
                            // action rows on both sides give SINGLE.
                            boolean isPrevAction = dialogHistory.get(position - 1).action != null;
                            boolean isNextAction = dialogHistory.get(position + 1).action != null;

                            long previousUserId = dialogHistory.get(position - 1).from_id;
                            long nextUserId = dialogHistory.get(position + 1).from_id;

                            if (nextUserId == thisUseId && thisUseId == previousUserId) {
                                if (isPrevAction && isNextAction) {
                                    viewType = isSingleAttachment(message, me);
                                } else {
                                    if (isPrevAction) {
                                        viewType = me * 5;
                                    } else {
                                        if (isNextAction) {
                                            viewType = isLastAttachment(message, me);
                                        } else {
                                            viewType = me * 7;
                                        }
                                    }
                                }
                            } else {
                                // Same sender only at position+1: FIRST, unless that neighbour is
                                // an action row, which makes it SINGLE.
                                if (nextUserId == thisUseId && thisUseId != previousUserId) {
                                    if (isNextAction) {
                                        viewType = isSingleAttachment(message, me);
                                    } else {
                                        viewType = me * 5;
                                    }
                                } else {
                                    // No neighbour from the same sender: SINGLE.
                                    if (nextUserId != thisUseId && thisUseId != previousUserId) {
                                        viewType = isSingleAttachment(message, me);
                                    } else {
                                        // Same sender only at position-1: LAST, unless that
                                        // neighbour is an action row, which makes it SINGLE.
                                        if (nextUserId != thisUseId && thisUseId == previousUserId) {
                                            if (isPrevAction) {
                                                viewType = isSingleAttachment(message, me);
                                            } else {
                                                viewType = isLastAttachment(message, me);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    }
                }
            }

            return viewType;
        }

        /**
         * Returns the plain LAST type (me*9), or the attachment variant (me*11) when the message
         * has attachments or forwards; me=2 with a photo gives 22.
         */
        public int isLastAttachment(VKMessage message, int me) {
            return message.attachments == null && message.fwd_messages == null ? me * 9 : me * 11;
        }

        /**
         * Same choice for SINGLE: me, or me*3 with attachments or forwards, so an incoming message
         * with forwards gives 3.
         */
        public int isSingleAttachment(VKMessage message, int me) {
            return message.attachments == null && message.fwd_messages == null ? me : me * 3;
        }

        /**
         * A message is outgoing when its sender is the active user; setUpMessage passes the
         * inverse to the attachment adapter.
         */
        private boolean isOut(VKMessage message) {
            long userId = MessengerApp.getInstance().getActiveUserId();
            return message.from_id == userId;
        }

        /**
         * findViewById returns null for ids the inflated layout lacks, which is why the bind code
         * null-checks photo; container keeps the row's root view.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            public ImageView photo;
            public TextView message;
            public LinearLayout containerBody;
            public LinearLayout containerAttachment;
            public View container;
            public TextView header;

            public ViewHolder(View container) {
                super(container);
                photo = (ImageView) container.findViewById(R.id.photo);
                message = (TextView) container.findViewById(R.id.message);
                containerBody = (LinearLayout) container.findViewById(R.id.containerBody);
                containerAttachment = (LinearLayout) container.findViewById(R.id.containerAttachment);
                header = (TextView) container.findViewById(R.id.headerChat);

                this.container = container;
            }
        }

    }

}
