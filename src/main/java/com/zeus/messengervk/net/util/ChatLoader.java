/*
 * Keeps one conversation's message history in memory, newest message first, and keeps it in step
 * with the server and an on-device cache. Construction marks the conversation read and starts an
 * asynchronous cache read, which falls back to a server fetch when nothing is cached. Once history
 * is in place, isPrepared lets the polling runnable, driven by startUpdating and stopUpdating on a
 * Handler, fetch newer messages every 1500 ms. Newer messages are prepended, older pages from
 * loadOlderHistory are appended, and changes are written back to the cache from a snapshot.
 * Results and errors reach the caller through OnChatUpdateListener callbacks.
 */
package com.zeus.messengervk.net.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.zeus.messengervk.MessengerApp;
import com.zeus.messengervk.data.InternalStorage;
import com.zeus.messengervk.model.VKMessage;
import com.zeus.messengervk.net.ApiManager;
import com.zeus.messengervk.net.ResponseHolder;
import com.zeus.messengervk.net.model.BaseResponse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ChatLoader {

    public static final String TAG = ChatLoader.class.getSimpleName();

    /**
     * Added to a group chat's id to form the peer id sent when marking it read, e.g. chat 5
     * becomes 2000000005.
     */
    public static final long CHAT_ID = 2000000000;
    public static final int UPDATE_TIME = 1500; // 1,5 seconds
    /**
     * Used negated, as the offset -100 of each poll request; COUNT caps every request at 100
     * messages.
     */
    public static final int OFFSET = 100;
    public static final int COUNT = 100;

    private Runnable runnable;
    private Handler handler;
    private OnChatUpdateListener updateListener;
    /**
     * Index 0 holds the newest message: polls prepend and older pages append. Null until the cache
     * read finishes.
     */
    private List<VKMessage> historyList;
    /**
     * Id the next poll starts from, normally the second-newest message's id; 0 means it is
     * recomputed from historyList before the next request.
     */
    private long lastSavedMsgId;
    private Context context;
    private long userId;
    private long chatId;
    private boolean isChat;

    /**
     * Set once history comes from cache, or once the first server fetch settles, whether it
     * succeeded or failed; polls are skipped until then.
     */
    private boolean isPrepared;
    /**
     * True while a poll request is outstanding, so the 1500 ms tick never starts a second one on
     * top of it.
     */
    private boolean isUpdating;


    public ChatLoader(OnChatUpdateListener updateListener, long userId, long chatId, boolean isChat, Context context) {
        this.updateListener = updateListener;
        this.userId = userId;
        this.chatId = chatId;
        this.isChat = isChat;
        this.context = context;

        initializeUpdater();
        markAsRead();
        loadChatHistory();
        // Reports loading right away, because the cache read that loadChatHistory started finishes
        // later on the UI thread.
        this.updateListener.onLoad(true);
    }

    public void startUpdating() {
        // Runs the first tick at once; each tick then reschedules itself.
        handler.postDelayed(runnable, 0);
    }

    public void stopUpdating() {
        handler.removeCallbacks(runnable);
        // Marking read again on leaving also covers messages that arrived while polling.
        markAsRead();
    }

    private void initializeUpdater() {
        // The Handler binds to the constructing thread's Looper, so ticks and the callbacks they
        // trigger run there; that thread must have a Looper, such as the UI thread.
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                if (isPrepared && !isUpdating) {
                    updateChat();
                }
                // Rescheduled even when the tick was skipped, so polling continues until
                // stopUpdating removes it.
                handler.postDelayed(this, UPDATE_TIME);
            }
        };
    }

    public void updateChat() {
        Log.d(TAG, "ChatLoader: updating chat...");
        isUpdating = true;
        // Example: history ids [105, 104, 103] with no anchor gives lastSavedMsgId 104; a single
        // message uses its own id.
        if (lastSavedMsgId == 0 && !historyList.isEmpty()) {
            if (historyList.size() > 1) {
                lastSavedMsgId = historyList.get(1).id;
            } else {
                lastSavedMsgId = historyList.get(0).id;
            }
        }
        MessengerApp.getInstance().getApiManager().getMessagesHistory(chatId, isChat, -OFFSET, COUNT, lastSavedMsgId,
                new ApiManager.OnApiResponseListener<ResponseHolder.ResponseChatHistory>() {
                    @Override
                    public void onApiResponse(ResponseHolder.ResponseChatHistory response) {
                        isUpdating = false;
                        List<VKMessage> newMessages = response.items;
                        updateListener.onLoad(false);
                        if (newMessages != null && !newMessages.isEmpty()) {
                            // With two or more messages held, the reply's last item is treated as
                            // the anchor already held; with fewer, every item is prepended.
                            if (historyList.size() > 1) {
                                if (addNewMessagesToHistory(newMessages)) {
                                    updateListener.onUpdate(historyList);
                                    return;
                                }
                            } else if (!newMessages.isEmpty()) {
                                if (addNewMessages(newMessages)) {
                                    updateListener.onUpdate(historyList);
                                    return;
                                }
                            }
                        }
                        // Null tells the listener that nothing changed.
                        updateListener.onUpdate(null);
                    }

                    @Override
                    public void onApiError(String message) {
                        isUpdating = false;
                        updateListener.onLoad(false);
                        updateListener.onError(message);
                    }
                });

        // Runs right after the request is sent, not after the reply; with fewer than two messages
        // the anchor is recomputed on every tick.
        if (historyList.size() < 2) {
            lastSavedMsgId = 0;
        }
    }

    public void loadChatHistory() {
        if (historyList == null) {
            loadChatHistoryFromInternalStorage();
        }
    }

    public void loadOlderHistory() {
        loadChatHistoryFromServer();
    }

    private void loadChatHistoryFromInternalStorage() {
        new LoadFromInternal().execute("");
    }

    private void loadChatHistoryFromServer() {
        int lastMsgId = 0;
        if (!historyList.isEmpty()) {
            // Example: an oldest held id of 500 asks for up to 100 messages from 499 down at
            // offset 0; an empty list asks from 0.
            lastMsgId = historyList.get(historyList.size() - 1).id - 1;
        }
        MessengerApp.getInstance().getApiManager().getMessagesHistory(chatId, isChat, 0, COUNT, lastMsgId,
                new ApiManager.OnApiResponseListener<ResponseHolder.ResponseChatHistory>() {
                    @Override
                    public void onApiResponse(ResponseHolder.ResponseChatHistory response) {
                        List<VKMessage> historyMessages = response.items;
                        if (historyMessages != null) {
                            addOldMessageToHistory(historyMessages);
                        } else {
                            updateListener.onLoad(false);
                            // Polling is enabled even when the server sent no page, so an empty
                            // first load doesn't block updates.
                            isPrepared = true;
                        }
                    }

                    @Override
                    public void onApiError(String message) {
                        updateListener.onLoad(false);
                        updateListener.onError(message);
                        isPrepared = true;
                    }
                });
    }

    private void addOldMessageToHistory(List<VKMessage> oldHistory) {
        if (historyList.isEmpty()) {
            historyList = new ArrayList<>();
            historyList.addAll(oldHistory);
        } else {
            historyList.addAll(oldHistory);
        }
        updateListener.onHistoryLoad(historyList);
        updateListener.onLoad(false);
        isPrepared = true;

        new SaveToInternal().execute();
    }


    private boolean addNewMessagesToHistory(List<VKMessage> newMessages) {
        boolean isChanged = false;
        // If the anchor is read while the newest held message is unread, every held message is
        // flagged read and saved, which counts as a change.
        if (newMessages.get(newMessages.size() - 1).read_state && !historyList.get(0).read_state) {
            markOldMessageAsRead();
            isChanged = true;
        }

        // The anchor is dropped before prepending so it isn't held twice; e.g. a reply of 3 items
        // prepends 2.
        newMessages.remove(newMessages.size() - 1);
        if (!newMessages.isEmpty()) {
            isChanged = addNewMessages(newMessages);
        }

        return isChanged;

    }

    private boolean addNewMessages(List<VKMessage> newMessages) {
        updateHistoryList(newMessages);
        // Always true, so any call with messages leads to onUpdate with the list.
        boolean isChanged = true;

        // Saves only when the head differs from the old anchor id.
        if (lastSavedMsgId != historyList.get(0).id) {
            new SaveToInternal().execute();
        }

        // The anchor moves to the new second-newest message, ready for the next poll.
        if (historyList.size() > 1) {
            lastSavedMsgId = historyList.get(1).id;
        } else {
            lastSavedMsgId = 0;
        }

        return isChanged;
    }

    /**
     * Builds a new list instead of inserting in place, so a list already handed to the listener or
     * a save snapshot keeps its old contents.
     */
    public void updateHistoryList(List<VKMessage> newMessages) {
        List<VKMessage> updatedHistory = new ArrayList<>();
        updatedHistory.addAll(newMessages);
        updatedHistory.addAll(historyList);

        historyList = updatedHistory;
    }

    private void markAsRead() {
        if (MessengerApp.getInstance().getPrefManager().isReadMsg()) {
            long id = chatId;
            if (isChat) {
                id = chatId + CHAT_ID;
            }
            MessengerApp.getInstance().getApiManager().markAsRead(id, new ApiManager.OnApiResponseListener<BaseResponse>() {
                @Override
                public void onApiResponse(BaseResponse response) {

                }

                @Override
                public void onApiError(String message) {
                    Log.d("Mark As Red", message);
                }
            });
        }
    }

    private void markOldMessageAsRead() {
        Iterator<VKMessage> iterator = historyList.iterator();
        while (iterator.hasNext()) {
            iterator.next().read_state = true;
        }
        new SaveToInternal().execute();
    }

    public interface OnChatUpdateListener {

        void onUpdate(List<VKMessage> newMessages);

        void onHistoryLoad(List<VKMessage> historyList);

        void onLoad(boolean isLoading);

        void onError(String error);
    }


    /**
     * Writes a copy of historyList taken on the UI thread when the task is made, so that later
     * changes to the list don't race the write.
     */
    private class SaveToInternal extends AsyncTask<String,Void,String> {
        private final List<VKMessage> snapshot = new ArrayList<>(historyList);

        @Override
        protected String doInBackground(String... strings) {
            InternalStorage.cacheChatHistory(context, snapshot, userId, chatId);
            return "Executed";
        }
    }

    private class LoadFromInternal extends AsyncTask<String,Void,String> {
        @Override
        protected String doInBackground(String... strings) {
            // Runs on a worker thread; the result is null when nothing is cached.
            historyList = InternalStorage.getChatHistoryFromCache(context, userId, chatId);
            return "Executed";
        }

        @Override
        protected void onPostExecute(String s) {
            // onPostExecute runs on the UI thread, so the server fallback and listener calls
            // happen there.
            if (historyList == null) {
                historyList = new ArrayList<>();
                loadChatHistoryFromServer();
            } else {
                updateListener.onHistoryLoad(historyList);
                if (historyList.size() > 1) {
                    lastSavedMsgId = historyList.get(1).id;
                }
                isPrepared = true;
            }
        }
    }

}
