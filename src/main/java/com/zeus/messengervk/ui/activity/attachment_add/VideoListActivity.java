/*
 * Lets the user pick one of their own videos to attach in a chat, or search for videos and pick
 * one of those. Each onStart asks the API manager for up to VIDEOS_COUNT videos of the active
 * user, while searchData replaces what the adapter shows and sets inSearch. The videos field keeps
 * the user's own list apart from searchVideos, so setDefaultState can put the own list back when
 * search ends. Tapping a row adds that video to the shared checkedItems list and calls sendResult.
 */
package com.zeus.messengervk.ui.activity.attachment_add;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.squareup.picasso.Picasso;
import com.zeus.messengervk.MessengerApp;
import com.zeus.messengervk.R;
import com.zeus.messengervk.adapter.BaseAdapter;
import com.zeus.messengervk.adapter.BaseHolder;
import com.zeus.messengervk.model.VKVideo;
import com.zeus.messengervk.model.base.VKFileBase;
import com.zeus.messengervk.net.ApiManager;
import com.zeus.messengervk.net.ResponseHolder;
import com.zeus.messengervk.ui.activity.base.BaseAttachmentListActivity;
import com.zeus.messengervk.ui.activity.chat.ChatActivity;
import com.zeus.messengervk.utils.ImageHelper;
import com.zeus.messengervk.utils.TimeHelper;

import java.util.ArrayList;
import java.util.List;

public class VideoListActivity extends BaseAttachmentListActivity {
    public static final String TAG = AudioListActivity.class.getSimpleName();

    /**
     * getVideos asks for VIDEOS_COUNT items starting at VIDEOS_OFFSET, and nothing here asks for a
     * further page.
     */
    public final static int VIDEOS_OFFSET = 0;
    public final static int VIDEOS_COUNT = 200;

    /**
     * The same box is used to size the placeholder bitmap and to resize and crop the loaded
     * preview, so both fill a 320x160 area.
     */
    public static final int PREVIEW_WIDTH = 320;
    public static final int PREVIEW_HEIGHT = 160;

    /**
     * Holds the last search response, with a null response list turned into an empty one.
     */
    private List<VKVideo> searchVideos;
    /**
     * Holds the user's own videos. It stays null until the first successful fetch, and
     * setDefaultState treats null as a failed load.
     */
    private List<VKVideo> videos;
    /**
     * Created by the first VideosAdapter and then shared. getChecked returns this same list and
     * row taps add to it.
     */
    private List<VKVideo> checkedItems;

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, VideoListActivity.class);
        intent.putExtra("title", activity.getResources().getString(R.string.my_video));
        intent.putExtra("type", "video");
        // The caller's onActivityResult must match REQUEST_ATTACHMENT to receive the picked video.
        activity.startActivityForResult(intent, ChatActivity.REQUEST_ATTACHMENT);
    }

    @Override
    public void setUpRecycleView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public BaseAdapter getAdapter() {
        // Hands the current videos field to the adapter. Lists that arrive later reach it through
        // adapter.updateData.
        return new VideosAdapter(this, videos);
    }

    @Override
    public void setDefaultState() {
        // When no fetch has succeeded, the error layout is shown so a tap on it can retry. The
        // list is not cleared in that case.
        if (videos == null) {
            errorLayout.setVisibility(View.VISIBLE);
        } else adapter.updateData(videos);
    }

    @Override
    public boolean isSearchable() {
        return true;
    }

    @Override
    public List<? extends VKFileBase> getVisibleItems() {
        // Returns whatever the adapter is showing, which is the search results while inSearch is
        // set and the user's own videos otherwise.
        return adapter.getData();
    }

    @Override
    public List<? extends VKFileBase> getChecked() {
        return checkedItems;
    }

    @Override
    public void setViewLayout() {
        setContentView(R.layout.activity_video_list);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This runs on every onStart, so returning to the screen fetches the list again. Search
        // results that are showing stay.
        getVideos();

        // A tap on the error layout retries the kind of request that failed. In search mode it
        // repeats the search with the query still in the search bar, otherwise it fetches the own
        // list again.
        errorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inSearch)
                    searchData(searchbar.getSearchQuery());
                else getVideos();
            }
        });
    }

    @Override
    public void searchData(final String query) {
        setRefreshing(true);
        MessengerApp.getInstance().getApiManager().searchVideo(query, 2, VIDEOS_COUNT, new ApiManager
                .OnApiResponseListener<ResponseHolder.ResponseVideo>() {
            @Override
            public void onApiResponse(ResponseHolder.ResponseVideo response) {
                // A missing items list becomes an empty one, so the adapter always receives a
                // non-null list.
                searchVideos = response.items;
                if (searchVideos == null)
                    searchVideos = new ArrayList<>();

                // Switching into search mode sets the flag, turns the menu icon into an arrow,
                // shows the query as the title and hides the search bar.
                inSearch = true;
                materialMenu.animateIconState(MaterialMenuDrawable.IconState.ARROW, false);
                adapter.updateData(searchVideos);
                setRefreshing(false);
                errorLayout.setVisibility(View.GONE);
                getSupportActionBar().setTitle(query);
                searchbar.hideCircularly();
            }

            @Override
            public void onApiError(String error) {
                // On failure inSearch and the shown list stay as they were. Only the spinner stops
                // and the error layout appears, which offers a retry.
                setRefreshing(false);
                errorLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    private void getVideos() {
        setRefreshing(true);
        MessengerApp.getInstance().getApiManager().getVideo(MessengerApp.getInstance().getActiveUserId(), VIDEOS_COUNT, VIDEOS_OFFSET,
                new ApiManager.OnApiResponseListener<ResponseHolder.ResponseVideo>() {

                    @Override
                    public void onApiResponse(ResponseHolder.ResponseVideo response) {
                        // The own list is saved even during a search, but the adapter is only
                        // updated outside search. This way a late response does not replace search
                        // results that are on screen.
                        videos = response.items;

                        if (videos == null) {
                            videos = new ArrayList<>();
                        }
                        if (!inSearch)
                            adapter.updateData(videos);
                        setRefreshing(false);
                        errorLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onApiError(String error) {
                        setRefreshing(false);
                        errorLayout.setVisibility(View.VISIBLE);
                    }
                });
    }

    public class VideosAdapter extends BaseAdapter<VKVideo, VideosAdapter.ViewHolder> {

        public VideosAdapter(Context context, List<VKVideo> data) {
            super(context, data);

            // Created only when still null, so an adapter built later reuses the existing checked
            // list.
            if (checkedItems == null) checkedItems = new ArrayList<>();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final VKVideo video = data.get(position);
            if (video != null) {
                holder.title.setText(video.title);
                holder.duration.setText(TimeHelper.getDuration(video.duration));
                holder.views.setText(String.valueOf(video.views));

                // The empty_holder drawable is turned into a bitmap with the preview width and
                // height, and Picasso shows it until the preview loads.
                Drawable bitmap = getResources().getDrawable(R.drawable.empty_holder);
                Drawable dr = new BitmapDrawable(getResources(), ImageHelper.drawableToBitmap(bitmap, PREVIEW_WIDTH, PREVIEW_HEIGHT));

                // photo_320 is resized to 320x160 and centre-cropped, so any part that doesn't fit
                // the box is cut off.
                Picasso.with(get())
                        .load(video.photo_320)
                        .resize(PREVIEW_WIDTH, PREVIEW_HEIGHT)
                        .centerCrop()
                        .placeholder(dr)
                        .into(holder.image);
            }

            super.onBindViewHolder(holder, position);
        }

        public class ViewHolder extends BaseHolder implements View.OnClickListener {
            public View container;
            public ImageView image;
            public TextView title;
            public TextView duration;
            public TextView views;

            public ViewHolder(View container) {
                super(container);

                image = (ImageView) container.findViewById(R.id.image);
                title = (TextView) container.findViewById(R.id.title);
                duration = (TextView) container.findViewById(R.id.duration);
                views = (TextView) container.findViewById(R.id.textSeen);

                container.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // The tapped row's position indexes data, which is the list currently shown,
                // either search results or own videos.
                int pos = recyclerView.getChildPosition(v);
                // The checked list is cast to a list of VKFileBase so the video can be added. One
                // tap adds the video and calls sendResult at once, and there is no way to uncheck
                // it.
                List<VKFileBase> items = (List<VKFileBase>) getChecked();

                items.add(data.get(pos));

                sendResult();
            }
        }
    }
}
