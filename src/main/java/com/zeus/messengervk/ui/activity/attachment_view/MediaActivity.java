/*
 * Shows a chat's attachments as a three-column grid of thumbnails and opens a viewer for the one
 * tapped. start passes the attachments as a JSON string, and onCreate parses it back with Gson and
 * gives it to the adapter. A tapped photo opens PhotoViewActivity with a list that holds only the
 * photos, and preparePhotoList turns the grid position into the index in that list. A tapped video
 * opens VideoViewActivity with its owner id, id and access key. Cells whose type is neither photo
 * nor video get no thumbnail and no click action.
 */
package com.zeus.messengervk.ui.activity.attachment_view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;
import com.zeus.messengervk.R;
import com.zeus.messengervk.adapter.BaseAdapter;
import com.zeus.messengervk.adapter.BaseHolder;
import com.zeus.messengervk.model.VKAttachment;
import com.zeus.messengervk.model.VKPhoto;
import com.zeus.messengervk.model.VKVideo;
import com.zeus.messengervk.ui.activity.base.BaseListActivity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class MediaActivity extends BaseListActivity {
    public static final String TAG = MediaActivity.class.getSimpleName();
    /**
     * Intent extra key whose value is the JSON array of VKAttachment.
     */
    public static final String MEDIA = "media";
    /**
     * Used both as the grid's span count and by SpacesItemDecoration to find the cells of the
     * first row.
     */
    public static final int COLUMN_NUMBER = 3;

    private List<VKAttachment> mediaList;
    /**
     * Built on the first photo tap from every photo attachment in order, then kept for later taps.
     */
    private List<VKPhoto> photos;

    public static void start(Context context, String media) {
        Intent i = new Intent(context, MediaActivity.class);
        i.putExtra(MEDIA, media);
        i.putExtra("title", context.getResources().getString(R.string.dialogs_attachment));
        // The flag is needed because callers such as the adapter below start activities from the
        // application context, not from an activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_activity_in_top, R.anim.stay);
        toolbar.setNavigationIcon(R.drawable.ic_action_content_clear);

        // The TypeToken keeps the generic element type, so Gson builds VKAttachment objects
        // instead of plain maps.
        Type listType = new TypeToken<ArrayList<VKAttachment>>() {
        }.getType();
        mediaList = new Gson().fromJson(getIntent().getExtras().getString(MEDIA), listType);

        // The adapter is refreshed after parsing, so it shows the list read from the intent.
        adapter.updateData(mediaList);
    }

    @Override
    public void setViewLayout() {
        setContentView(R.layout.activity_media);
    }

    @Override
    public void setUpMaterialMenu() {
        materialMenu = new MaterialMenuDrawable(this, Color.WHITE, MaterialMenuDrawable.Stroke.THIN);
        toolbar.setNavigationIcon(materialMenu);
        materialMenu.setIconState(MaterialMenuDrawable.IconState.X);
    }

    @Override
    public void setUpRecycleView() {
        // Each cell gets half the small margin on every side, so two neighbouring cells are a full
        // margin apart. For example, a margin of 8 gives 4 on each side and 8 between cells.
        int itemsPadding = (int) getResources().getDimension(R.dimen.margin_content_small) / 2;
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, COLUMN_NUMBER);
        recyclerView.addItemDecoration(new SpacesItemDecoration(itemsPadding));
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public BaseAdapter getAdapter() {
        return new MediaAdapter(this, mediaList);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        getSupportFragmentManager().popBackStack();
        overridePendingTransition(R.anim.stay, R.anim.slide_activity_to_bottom);
    }

    /**
     * Maps a position among all attachments to an index among the photos only. For data [photo,
     * video, photo] and position 2, the photos are [p0, p2] and the counter reaches 2 when the
     * second photo is added, so the result is 1. Later calls look the photo up with indexOf in the
     * cached list, and a position that is not a photo returns 0 on the first call.
     */
    private int preparePhotoList(List<VKAttachment> data, int position) {
        int counter = 0;
        int pos = 0;

        if (photos == null) {
            photos = new ArrayList<>();

            for (VKAttachment model : data) {
                if (model.type.equals("photo")) {
                    photos.add(model.photo);
                    if (counter == position)
                        pos = photos.size() - 1;
                }
                counter++;
            }
        } else pos = photos.indexOf(data.get(position).photo);
        return pos;
    }

    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.bottom = space;
            outRect.right = space;
            outRect.left = space;
            outRect.top = space;

            // Cells whose position is below COLUMN_NUMBER, the first row, get four times the
            // normal top spacing.
            if (parent.getChildPosition(view) < COLUMN_NUMBER)
                outRect.top = space * 4;
        }
    }

    public class MediaAdapter extends BaseAdapter<VKAttachment, MediaAdapter.ViewHolder> {
        public static final int TYPE_PHOTO = 11;
        public static final int TYPE_VIDEO = 22;

        public MediaAdapter(Context context, List<VKAttachment> data) {
            super(context, data);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_media, parent, false);
            return new ViewHolder(v, viewType);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The switch uses getItemViewType, so an attachment of another type is left unbound.
            switch (getItemViewType(position)) {
                case TYPE_PHOTO:
                    VKPhoto photo = data.get(position).photo;
                    // Thumbnails are loaded at 400x400 and centre-cropped to square cells.
                    Picasso.with(getApplicationContext())
                            .load(photo.photo_604)
                            .resize(400, 400)
                            .centerCrop()
                            .placeholder(getResources().getDrawable(R.drawable.empty_holder))
                            .into(holder.photo);

                    // The play overlay is set in both branches because recycled holders keep the
                    // visibility from their earlier binding.
                    holder.video.setVisibility(View.GONE);
                    break;
                case TYPE_VIDEO:
                    VKVideo video = data.get(position).video;
                    // Uses photo_640 when it is present and falls back to photo_320.
                    String url = video.photo_320;
                    if (video.photo_640 != null)
                        url = video.photo_640;
                    Picasso.with(getApplicationContext())
                            .load(url)
                            .resize(400, 400)
                            .centerCrop()
                            .placeholder(getResources().getDrawable(R.drawable.empty_holder))
                            .into(holder.photo);

                    holder.video.setVisibility(View.VISIBLE);
                    break;
            }
        }

        @Override
        public int getItemViewType(int position) {
            int type;
            switch (data.get(position).type) {
                case "photo":
                    type = TYPE_PHOTO;
                    break;
                case "video":
                    type = TYPE_VIDEO;
                    break;
                default:
                    type = super.getItemViewType(position);
                    break;
            }
            return type;
        }

        public class ViewHolder extends BaseHolder implements View.OnClickListener {
            public ImageView photo;
            public ImageView video;

            /**
             * The type is fixed at creation. RecyclerView only reuses a holder for items of the
             * same view type, so it keeps matching the bound item.
             */
            private int type;

            public ViewHolder(View container, int type) {
                super(container);
                this.type = type;

                photo = (ImageView) container.findViewById(R.id.image);
                video = (ImageView) container.findViewById(R.id.video);

                container.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                int pos = recyclerView.getChildPosition(v);

                switch (type) {
                    case TYPE_PHOTO:
                        // Turns the grid position into the index inside the photos list, which is
                        // the list handed to the viewer.
                        pos = preparePhotoList(data, pos);
                        PhotoViewActivity.start(getApplicationContext(), photos, pos);
                        break;
                    case TYPE_VIDEO:
                        VKVideo video = data.get(pos).video;
                        VideoViewActivity.start(getApplicationContext(), video.owner_id, video.id, video.access_key);
                        break;
                }

            }
        }
    }
}
