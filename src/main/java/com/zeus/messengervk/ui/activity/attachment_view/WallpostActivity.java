/*
 * Shows a wall post together with the chain of posts it reposts, one per list row. start passes
 * the post as a JSON string; onCreate parses it, flattens the repost chain with getPosts and shows
 * that list at once, then getWallposts asks the API for the same posts by id. The reply replaces
 * the list and fills users and groups, from which the adapter takes each author's name and avatar;
 * until then rows show no author. Each row binds date, text, like and repost counts, and builds
 * attachment views that open a media, video, photo, audio or document viewer on click.
 */
package com.zeus.messengervk.ui.activity.attachment_view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.zeus.messengervk.MessengerApp;
import com.zeus.messengervk.R;
import com.zeus.messengervk.adapter.BaseAdapter;
import com.zeus.messengervk.adapter.BaseHolder;
import com.zeus.messengervk.model.VKAttachment;
import com.zeus.messengervk.model.VKAudio;
import com.zeus.messengervk.model.VKDocument;
import com.zeus.messengervk.model.VKGroup;
import com.zeus.messengervk.model.VKPhoto;
import com.zeus.messengervk.model.VKPost;
import com.zeus.messengervk.model.VKUser;
import com.zeus.messengervk.model.VKVideo;
import com.zeus.messengervk.net.ApiManager;
import com.zeus.messengervk.net.ResponseHolder;
import com.zeus.messengervk.ui.activity.base.BaseListActivity;
import com.zeus.messengervk.ui.adapter.AttachmentAdapter;
import com.zeus.messengervk.ui.transformation.RoundedTransformation;
import com.zeus.messengervk.ui.view.attachment.AudioView;
import com.zeus.messengervk.ui.view.attachment.DocumentView;
import com.zeus.messengervk.ui.view.attachment.MediaView;
import com.zeus.messengervk.utils.TimeHelper;

import java.util.ArrayList;
import java.util.List;

public class WallpostActivity extends BaseListActivity {

    public static final String POST_OBJ = "post_obj";
    public static final String TAG = WallpostActivity.class.getSimpleName();

    /**
     * Posts in chain order, outermost first, built once in onCreate before any network reply.
     */
    private List<VKPost> postList;
    /**
     * Authors from the API reply; null until it arrives, which makes getUser and getGroup return
     * null.
     */
    private List<VKUser> users;
    private List<VKGroup> groups;

    public static void start(Context context, String post) {
        Intent i = new Intent(context, WallpostActivity.class);
        i.putExtra(POST_OBJ, post);
        i.putExtra("title", context.getResources().getString(R.string.wallpost));
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_activity_in_top, R.anim.stay);

        // Uses the clear icon for the navigation button, matching the X state set on the material
        // menu.
        toolbar.setNavigationIcon(R.drawable.ic_action_content_clear);

        // The extra holds the post as a string that VKPost.parse turns back into an object.
        VKPost post = VKPost.parse(getIntent().getExtras().getString(POST_OBJ));

        // postList is still null here, so getPosts starts a fresh list.
        postList = getPosts(postList, post);

        getWallposts(postList);

        // Shows the locally known posts right away; the API reply later replaces them.
        adapter.updateData(postList);
    }

    /**
     * Requests every post in the list by id in a single call; on error the local list stays on
     * screen and only a toast is shown.
     */
    private void getWallposts(List<VKPost> postList) {
        String ids = getWallpostIds(postList);

        MessengerApp.getInstance().getApiManager().getWallpostById(ids, new ApiManager.OnApiResponseListener<ResponseHolder.ResponseWallpost>() {
            @Override
            public void onApiResponse(ResponseHolder.ResponseWallpost response) {
                // Authors are stored before updateData so the rebind that follows can already find
                // them.
                users = response.profiles;
                groups = response.groups;
                // From here the adapter shows the server's items, while the postList field keeps
                // the local list.
                adapter.updateData(response.items);
            }

            @Override
            public void onApiError(String error) {
                showToast(getResources().getString(R.string.load_error));
            }
        });
    }

    /**
     * Each post becomes from_id_id followed by a comma; for example posts (1, 10) and (-5, 3) give
     * 1_10,-5_3, with the trailing comma kept. An empty list gives an empty string.
     */
    protected String getWallpostIds(List<VKPost> postList) {
        String ids = "";
        for (VKPost p : postList) {
            ids += p.from_id + "_" + p.id;
            ids += ",";
        }
        return ids;
    }

    @Override
    public void setViewLayout() {
        setContentView(R.layout.activity_wallpost);
    }

    @Override
    public void setUpMaterialMenu() {
        materialMenu = new MaterialMenuDrawable(this, Color.WHITE, MaterialMenuDrawable.Stroke.THIN);
        toolbar.setNavigationIcon(materialMenu);
        materialMenu.setIconState(MaterialMenuDrawable.IconState.X);
    }

    @Override
    public void setUpRecycleView() {
        // Rows stack vertically, one post per row.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }


    @Override
    public BaseAdapter getAdapter() {
        // The adapter starts from postList, and binding reads users and groups from this activity.
        return new WallpostAdapter(this, postList);
    }


    /**
     * Walks the repost chain recursively, following only the first copy_history entry at each
     * level, and adds a post only if it has text or attachments. For example, a repost with empty
     * text and no attachments whose original has text yields a one-item list holding just the
     * original. posts is null on the first call, and the same list is passed down and returned.
     */
    private List<VKPost> getPosts(List<VKPost> posts, VKPost post) {
        if (posts == null) {
            posts = new ArrayList<>();
        }

        if (!post.text.isEmpty() || post.attachments != null) {
            posts.add(post);
        }

        if (post.copy_history != null) {
            return getPosts(posts, post.copy_history.get(0));
        }
        return posts;
    }

    public class WallpostAdapter extends BaseAdapter<VKPost, WallpostAdapter.ViewHolder> {

        public WallpostAdapter(Context context, List<VKPost> data) {
            super(context, data);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.item_wallpost, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            final VKPost post = data.get(position);
            // Null entries in the data are skipped and leave the row as it was.
            if (post != null) {
                // A positive from_id is a user; zero or negative is a group, whose id is the
                // negated value, so -42 looks up group 42.
                if (Math.signum(post.from_id) > 0) {
                    VKUser user = getUser(post.from_id);
                    // Null until the profiles arrive, or when the author is missing from them.
                    if (user != null) {
                        holder.title.setText(user.getFullName());
                        // Users fall back to the group-chat icon and groups to the account icon
                        // while the avatar loads or when it fails.
                        Picasso.with(getApplicationContext())
                                .load(user.photo_100)
                                .placeholder(R.drawable.ic_groupchat)
                                .error(R.drawable.ic_groupchat)
                                .transform(new RoundedTransformation(50, 0))
                                .into(holder.image);
                    }
                } else {
                    VKGroup group = getGroup(post.from_id * (-1));
                    if (group != null) {
                        holder.title.setText(group.name);
                        Picasso.with(getApplicationContext())
                                .load(group.photo_100)
                                .placeholder(R.drawable.ic_action_account_circle)
                                .error(R.drawable.ic_action_account_circle)
                                .transform(new RoundedTransformation(50, 0))
                                .into(holder.image);
                    }
                }

                holder.date.setText(TimeHelper.getPostDate(post.date, getApplicationContext()));

                // Visibility is set both ways because the holder may have hidden the text for an
                // earlier post.
                if (post.text.isEmpty()) {
                    holder.text.setVisibility(View.GONE);
                } else {
                    holder.text.setVisibility(View.VISIBLE);
                    holder.text.setText(post.text);
                }

                // Without likes or reposts the count is left empty, as on a new row, rather than
                // the count of the post this recycled holder showed before.
                if (post.likes != null) {
                    holder.textLikes.setText(String.valueOf(post.likes.count));
                } else {
                    holder.textLikes.setText("");
                }

                if (post.reposts != null) {
                    holder.textRepost.setText(String.valueOf(post.reposts.count));
                } else {
                    holder.textRepost.setText("");
                }

                // Holders are recycled, so views from the post previously bound here are removed
                // before new ones are added, and also when this post has no attachments.
                holder.attachmentContainer.removeAllViews();

                if (post.attachments != null) {
                    // Photos and videos share one list, in attachment order, shown by a single
                    // MediaView; the list is final so the click listener can read it.
                    final List<VKAttachment> media = new ArrayList<>();
                    List<VKAudio> audios = new ArrayList<>();
                    List<VKDocument> documents = new ArrayList<>();
                    int photoCount = 0;
                    int videoCount = 0;
                    // Types other than photo, video, audio and doc match no case and are not
                    // shown.
                    for (VKAttachment attachment : post.attachments) {
                        switch (attachment.type) {

                            case "photo": {
                                media.add(attachment);
                                photoCount++;
                                break;
                            }
                            case "video": {
                                media.add(attachment);
                                videoCount++;
                                break;
                            }
                            case "audio": {
                                audios.add(attachment.audio);
                                break;
                            }
                            case "doc": {
                                documents.add(attachment.doc);
                                break;
                            }
                        }
                    }

                    // The media view is skipped when the post has only audio, documents or other
                    // types.
                    if (!media.isEmpty()) {
                        MediaView mediaView = new MediaView(getApplicationContext());
                        mediaView.setUp(media, photoCount, videoCount);
                        mediaView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Several items open MediaActivity with the whole list as JSON; a
                                // single one opens the viewer for its type. media holds at least
                                // one item here, because the view is only added when the list is
                                // non-empty.
                                if (media.size() > 1) {
                                    MediaActivity.start(getApplicationContext(), new Gson().toJson(media));
                                } else {
                                    switch (media.get(0).type) {
                                        case "video": {
                                            VKVideo video = media.get(0).video;
                                            // VideoViewActivity.start adds FLAG_ACTIVITY_NEW_TASK,
                                            // which a start from the application context needs.
                                            VideoViewActivity.start(getApplicationContext(),
                                                    video.owner_id,
                                                    video.id,
                                                    video.access_key);
                                            break;
                                        }
                                        case "photo": {
                                            // PhotoViewActivity takes a list and a start index, so
                                            // the single photo is wrapped in a one-item list and
                                            // opened at index 0.
                                            List<VKPhoto> photos = new ArrayList<>();
                                            photos.add(media.get(0).photo);
                                            PhotoViewActivity.start(getApplicationContext(), photos, 0);
                                            break;
                                        }
                                    }
                                }
                            }
                        });
                        holder.attachmentContainer.addView(mediaView);
                    }

                    if (!audios.isEmpty()) {
                        // Each audio and document gets its own view, added after the media view in
                        // that order.
                        for (final VKAudio audio : audios) {
                            AudioView audioView = new AudioView(getApplicationContext());
                            audioView.setUp(audio, 0L, AttachmentAdapter.FROM_SINGLE, true, true);
                            audioView.setForward();
                            audioView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    Uri myUri = Uri.parse(audio.url);
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setDataAndType(myUri, "audio/*");
                                    startActivity(intent);
                                }
                            });
                            holder.attachmentContainer.addView(audioView);
                        }
                    }

                    if (!documents.isEmpty()) {
                        for (final VKDocument doc : documents) {
                            DocumentView documentView = new DocumentView(getApplicationContext());
                            documentView.setUp(doc, 0L, AttachmentAdapter.FROM_SINGLE, true, false);
                            documentView.setForward();
                            documentView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(doc.url));
                                    // The chooser makes Android show its app picker each time
                                    // rather than use a saved default.
                                    Intent ii = Intent.createChooser(intent, "Download file");
                                    startActivity(ii);
                                }
                            });
                            holder.attachmentContainer.addView(documentView);
                        }
                    }
                }
            }
        }

        /**
         * Linear scan returning the first profile whose id matches, or null when none matches or
         * no reply has arrived yet.
         */
        private VKUser getUser(long id) {
            if (users != null) {
                for (VKUser user : users) {
                    if (user.id == id) {
                        return user;
                    }
                }
            }
            return null;
        }


        /**
         * Takes the positive group id, so the caller negates from_id first.
         */
        private VKGroup getGroup(long id) {
            if (groups != null) {
                for (VKGroup group : groups) {
                    if (group.id == id) {
                        return group;
                    }
                }
            }
            return null;
        }

        /**
         * Looks up every row view once when the holder is created, so binding makes no
         * findViewById calls.
         */
        public class ViewHolder extends BaseHolder {

            public ImageView image;
            public TextView title;
            public TextView text;
            public TextView date;
            public LinearLayout attachmentContainer;
            public ImageView photo;
            public ImageView video;
            public TextView textLikes;
            public TextView textRepost;

            public ViewHolder(View container) {
                super(container);
                image = (ImageView) container.findViewById(R.id.image);
                title = (TextView) container.findViewById(R.id.title);
                text = (TextView) container.findViewById(R.id.text);
                date = (TextView) container.findViewById(R.id.date);
                attachmentContainer = (LinearLayout) container.findViewById(R.id.attachmentsContainer);
                photo = (ImageView) container.findViewById(R.id.photo);
                video = (ImageView) container.findViewById(R.id.video);
                textLikes = (TextView) container.findViewById(R.id.textLikes);
                textRepost = (TextView) container.findViewById(R.id.textRepost);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        getSupportFragmentManager().popBackStack();
        // Same exit animation as the video screen, set right after the activity finishes.
        overridePendingTransition(R.anim.stay, R.anim.slide_activity_to_bottom);
    }
}
