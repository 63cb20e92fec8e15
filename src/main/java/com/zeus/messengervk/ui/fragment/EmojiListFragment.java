/*
 * Shows one emoji category as a six-column grid of characters, built from hex code points in a
 * string-array resource. A tab created as recent replaces that list with recently used emojis,
 * read from preferences on a background task. A tap passes the emoji to the hosting ChatActivity,
 * records it in preferences and, on the recent tab, reloads the list.
 */
package com.zeus.messengervk.ui.fragment;

import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zeus.messengervk.MessengerApp;
import com.zeus.messengervk.R;
import com.zeus.messengervk.adapter.BaseAdapter;
import com.zeus.messengervk.adapter.BaseHolder;
import com.zeus.messengervk.ui.SpacesItemDecoration;
import com.zeus.messengervk.ui.activity.chat.ChatActivity;
import com.zeus.messengervk.ui.fragment.base.BaseListFragment;
import com.zeus.messengervk.ui.widget.EmptyRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class EmojiListFragment extends BaseListFragment {
    public static final String TAG = StickerListFragment.class.getSimpleName();

    public static final String EMOJI_ARRAY_ID = "EMOJI_ARRAY_ID";
    public static final String EMOJI_RECENT = "EMOJI_RECENT";

    /**
     * Used both for the grid and for the spacing decoration, so that spacing matches the columns.
     */
    public static final int COLUMN_NUMBER = 6;
    private GridLayoutManager layoutManager;
    private List<String> emojiList;

    /**
     * The array resource id and the recent flag travel as arguments, so they are available again
     * after the fragment is recreated.
     */
    public static EmojiListFragment newInstance(int emojiId, boolean recent) {
        EmojiListFragment emojiListFragment = new EmojiListFragment();
        Bundle arg = new Bundle();
        arg.putInt(EMOJI_ARRAY_ID, emojiId);
        arg.putBoolean(EMOJI_RECENT, recent);
        emojiListFragment.setArguments(arg);
        return emojiListFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        return rootView;
    }


    @Override
    public View setRootView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_emoji_list, container, false);
    }

    @Override
    public void setUpRecycleView() {
        int itemsPadding = (int) getResources().getDimension(R.dimen.margin_content);
        layoutManager = new GridLayoutManager(activity, COLUMN_NUMBER);
        recyclerView.addItemDecoration(new SpacesItemDecoration(itemsPadding, COLUMN_NUMBER));
        recyclerView.setLayoutManager(layoutManager);
        ((EmptyRecyclerView) recyclerView).setEmptyView(rootView.findViewById(R.id.emptyView));
    }

    @Override
    public BaseAdapter getAdapter() {
        // emojiList is filled from the array resource only while it is empty, so later calls reuse
        // it, while each call still builds a new adapter. A recent tab also starts from the array
        // contents until the load started by the adapter constructor replaces them.
        if (emojiList == null) {
            emojiList = new ArrayList<>();
        }

        boolean isRecent = getArguments().getBoolean(EMOJI_RECENT);

        if (emojiList.isEmpty()) {
            int arrayId = getArguments().getInt(EMOJI_ARRAY_ID);
            String[] ids = getResources().getStringArray(arrayId);

            for (int i = 0; i < ids.length; i++) {
                if (emojiList == null) {
                    emojiList = new ArrayList<>();
                }

                emojiList.add(ids[i]);

            }
        }

        return new EmojiAdapter(activity, emojiList, isRecent);

    }

    public void addEmoji(String emoji) {
        ((ChatActivity) activity).addEmoji(emoji);
    }

    public void updateRecent() {
        // A new task is made on each call, because an AsyncTask instance can run only once.
        new LoadFromPref().execute();
    }


    /**
     * Preferences are read in doInBackground, off the main thread; onPostExecute runs on the main
     * thread and swaps the adapter data there.
     */
    private class LoadFromPref extends AsyncTask<List, Void, List<String>> {

        @Override
        protected List<String> doInBackground(List... list) {
            MessengerApp.getInstance().getPrefManager().getRecentEmoji();
            return MessengerApp.getInstance().getPrefManager().getRecentEmoji();
        }

        @Override
        protected void onPostExecute(List<String> emojis) {
            super.onPostExecute(emojis);
            adapter.updateData(emojis);
        }
    }


    public class EmojiAdapter extends BaseAdapter<String, EmojiAdapter.ViewHolder> {

        private boolean isRecent;

        public void setRecent(boolean recent) {
            isRecent = recent;
        }

        public EmojiAdapter(Context context, List<String> emojiIds, boolean recent) {
            super(context, emojiIds);
            isRecent = recent;

            // A recent adapter asks for a refresh as soon as it is created.
            if (recent) {
                updateRecent();
            }
        }


        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View container = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_emoji, parent, false);

            return new ViewHolder(container);
        }


        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            // Decodes the same way as onEmojiSelected: the stored hex string gains a 0x prefix and
            // becomes a code point, then one or two chars.
            holder.emoji.setText(String.valueOf(Character.toChars(Integer.decode("0x" + data.get(position)))));
        }


        public class ViewHolder extends BaseHolder implements View.OnClickListener {

            public TextView emoji;

            public ViewHolder(View container) {
                super(container);
                emoji = (TextView) container.findViewById(R.id.emoji);
                container.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // NO_POSITION means the view has no adapter position while the data changes, and the
                // tap is ignored rather than taken for another emoji.
                int position = recyclerView.getChildPosition(v);
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                String emoji = data.get(position);
                // The emoji goes to the chat first and is then recorded in preferences; the recent
                // tab reloads so that it shows the new use.
                addEmoji(emoji);
                MessengerApp.getInstance().getPrefManager().addEmoji(emoji);

                if (isRecent) {
                    updateRecent();
                }
            }


        }
    }


}
