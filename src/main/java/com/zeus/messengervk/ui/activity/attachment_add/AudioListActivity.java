/*
 * Lists the active user's audio tracks for picking as chat attachments, with search.
 * BaseAttachmentListActivity drives it through the overridden hooks: adapter, visible items,
 * checked items, default state and search. Two lists are kept. audios is the user's own list,
 * fetched on each onStart. searchAudios holds the last search results. The inSearch flag decides
 * which list a fresh load may show and which request a tap on the error view retries. Selections
 * live in checkedItems, which the inner adapter creates and uses to highlight rows.
 */
package com.zeus.messengervk.ui.activity.attachment_add;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.zeus.messengervk.MessengerApp;
import com.zeus.messengervk.R;
import com.zeus.messengervk.adapter.BaseAdapter;
import com.zeus.messengervk.adapter.BaseHolder;
import com.zeus.messengervk.model.VKAudio;
import com.zeus.messengervk.model.base.VKFileBase;
import com.zeus.messengervk.net.ApiManager;
import com.zeus.messengervk.net.ResponseHolder;
import com.zeus.messengervk.ui.activity.base.BaseAttachmentListActivity;
import com.zeus.messengervk.ui.activity.chat.ChatActivity;
import com.zeus.messengervk.utils.TimeHelper;

import java.util.ArrayList;
import java.util.List;

public class AudioListActivity extends BaseAttachmentListActivity {
    public static final String TAG = AudioListActivity.class.getSimpleName();

    /**
     * One request of up to 600 tracks from offset 0; this class asks for no further pages.
     */
    public static final int AUDIOS_COUNT = 600;
    public static final int AUDIOS_OFFSET = 0;
    /**
     * Cap on the number of tracks one search request returns.
     */
    public static final int AUDIOS_SEARCH_COUNT = 100;

    private List<VKAudio> audios;
    private List<VKAudio> searchAudios;
    /**
     * Created in the adapter constructor only while null, so it outlives a replaced adapter within
     * this activity instance.
     */
    private List<VKAudio> checkedItems;

    /**
     * Starts the picker for a result under ChatActivity.REQUEST_ATTACHMENT, passing the screen
     * title and the "audio" type as extras.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, AudioListActivity.class);
        intent.putExtra("title", activity.getResources().getString(R.string.my_music));
        intent.putExtra("type", "audio");
        activity.startActivityForResult(intent, ChatActivity.REQUEST_ATTACHMENT);
    }

    @Override
    public void setUpRecycleView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public BaseAdapter getAdapter() {
        // Built with the current audios list, which is still null until the first load responds.
        return new AudiosAdapter(this, audios);
    }

    @Override
    public List<? extends VKFileBase> getVisibleItems() {
        // Returns whichever list the adapter last received, either the user's tracks or the search
        // results.
        return adapter.getData();
    }

    @Override
    public void setDefaultState() {
        // Puts the user's own list back on screen, or shows the error view if that list never
        // loaded.
        if (audios == null) {
            errorLayout.setVisibility(View.VISIBLE);
        } else {
            adapter.updateData(audios);
        }
    }

    @Override
    public void searchData(final String searchString) {
        setRefreshing(true);
        // A successful search swaps the adapter to searchAudios and sets inSearch. That stops a
        // later getAudios response from overwriting the results and makes the error view retry the
        // search.
        MessengerApp.getInstance().getApiManager().searchAudio(searchString, 2, AUDIOS_SEARCH_COUNT, new ApiManager.OnApiResponseListener<ResponseHolder.ResponseAudio>() {
            @Override
            public void onApiResponse(ResponseHolder.ResponseAudio response) {
                searchAudios = response.items;
                // A null items field is treated as an empty list, so the adapter always receives a
                // list.
                if (searchAudios == null)
                    searchAudios = new ArrayList<>();

                inSearch = true;
                materialMenu.animateIconState(MaterialMenuDrawable.IconState.ARROW, false);
                adapter.updateData(searchAudios);
                setRefreshing(false);

                errorLayout.setVisibility(View.GONE);
                // On success the title shows the query and the search bar closes. On error the bar
                // stays open.
                getSupportActionBar().setTitle(searchString);
                searchbar.hideCircularly();
            }

            @Override
            public void onApiError(String errorMsg) {
                setRefreshing(false);
                errorLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public List<? extends VKFileBase> getChecked() {
        return checkedItems;
    }

    @Override
    public boolean isSearchable() {
        return true;
    }

    @Override
    public void setViewLayout() {
        setContentView(R.layout.activity_audio_list);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every onStart, so returning to the screen refetches the list. It replaces what
        // the adapter shows unless search results are showing.
        getAudios();

        errorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retries whichever request feeds the list currently on screen.
                if (inSearch)
                    searchData(searchbar.getSearchQuery());
                else
                    getAudios();
            }
        });
    }

    private void getAudios() {
        setRefreshing(true);
        MessengerApp.getInstance().getApiManager().getAudio(MessengerApp.getInstance().getActiveUserId(),
                AUDIOS_COUNT, AUDIOS_OFFSET, new ApiManager.OnApiResponseListener<ResponseHolder.ResponseAudio>() {
                    @Override
                    public void onApiResponse(ResponseHolder.ResponseAudio response) {
                        audios = response.items;
                        if (audios == null)
                            audios = new ArrayList<>();

                        // While search results are showing, the new list is stored but not shown;
                        // setDefaultState shows it later.
                        if (!inSearch)
                            adapter.updateData(audios);
                        setRefreshing(false);
                        errorLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onApiError(String errorMsg) {
                        setRefreshing(false);
                        errorLayout.setVisibility(View.VISIBLE);
                    }
                });
    }

    public class AudiosAdapter extends BaseAdapter<VKAudio, AudiosAdapter.ViewHolder> {
        public AudiosAdapter(Context context, List<VKAudio> data) {
            super(context, data);

            // Created here only if still null, so existing selections survive when a new adapter
            // is built.
            if (checkedItems == null)
                checkedItems = new ArrayList<>();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_audio, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            VKAudio audio = data.get(position);

            if (audio != null) {
                // List.contains compares with VKAudio.equals, so whether a refetched track is
                // still highlighted depends on that method.
                if (checkedItems.contains(audio)) {
                    holder.container.setBackgroundColor(getResources().getColor(R.color.primary_light));
                } else {
                    holder.container.setBackgroundResource(R.drawable.item_selection);
                }

                holder.name.setText(audio.title);
                holder.artist.setText(audio.artist);
                holder.duration.setText(TimeHelper.getDuration(audio.duration));
            }
            super.onBindViewHolder(holder, position);
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        public class ViewHolder extends BaseHolder {
            public TextView name, artist, duration;

            public ViewHolder(View v) {
                super(v);
                name = (TextView) v.findViewById(R.id.audioName);
                artist = (TextView) v.findViewById(R.id.audioArtist);
                duration = (TextView) v.findViewById(R.id.audioDuration);
                // Row clicks go to listeners kept by BaseAdapter.
                v.setOnClickListener(onItemClickListener);
                v.setOnLongClickListener(onItemLongClickListener);
            }
        }
    }
}
