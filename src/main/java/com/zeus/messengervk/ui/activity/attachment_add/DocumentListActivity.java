/*
 * Lists the active user's documents for picking as chat attachments, with no search. Each onStart
 * fetches the list through getDoc and replaces the adapter's data. A tap on the error view repeats
 * that fetch. Each row shows the title, a readable size and an icon chosen by matching the file
 * extension against five string-array resources. Selections are read from checkedItems, which the
 * inner adapter creates and uses to highlight rows.
 */
package com.zeus.messengervk.ui.activity.attachment_add;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zeus.messengervk.MessengerApp;
import com.zeus.messengervk.R;
import com.zeus.messengervk.adapter.BaseAdapter;
import com.zeus.messengervk.adapter.BaseHolder;
import com.zeus.messengervk.model.VKAudio;
import com.zeus.messengervk.model.VKDocument;
import com.zeus.messengervk.model.base.VKFileBase;
import com.zeus.messengervk.net.ApiManager;
import com.zeus.messengervk.net.ResponseHolder;
import com.zeus.messengervk.ui.activity.base.BaseAttachmentListActivity;
import com.zeus.messengervk.ui.activity.chat.ChatActivity;
import com.zeus.messengervk.utils.SizeConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DocumentListActivity extends BaseAttachmentListActivity {
    public static final String TAG = DocumentListActivity.class.getSimpleName();

    /**
     * Passed as the count argument to getDoc, together with offset 0.
     */
    public static final int DOCS_COUNT = 0;
    public static final int DOCS_OFFSET = 0;

    private List<VKDocument> documents;
    private List<VKAudio> checkedItems;

    /**
     * Starts the picker for a result under ChatActivity.REQUEST_ATTACHMENT, passing the screen
     * title and the "doc" type as extras.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, DocumentListActivity.class);
        intent.putExtra("title", activity.getResources().getString(R.string.my_doc));
        intent.putExtra("type", "doc");
        activity.startActivityForResult(intent, ChatActivity.REQUEST_ATTACHMENT);
    }

    @Override
    public void setViewLayout() {
        setContentView(R.layout.activity_document_list);
    }

    @Override
    public void setUpRecycleView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public BaseAdapter getAdapter() {
        // Built with the current documents list, which is still null until the first load
        // responds.
        return new DocumentsAdapter(this, documents);
    }

    @Override
    public List<? extends VKFileBase> getVisibleItems() {
        return adapter.getData();
    }

    @Override
    public boolean isSearchable() {
        // Reports no search; the two search hooks below are left empty.
        return false;
    }

    @Override
    public void setDefaultState() {

    }

    @Override
    public void searchData(String searchString) {

    }

    @Override
    public List<? extends VKFileBase> getChecked() {
        return checkedItems;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on each onStart, so returning to the screen fetches again and replaces what the
        // adapter shows.
        getDocuments();

        errorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDocuments();
            }
        });
    }

    private void getDocuments() {
        setRefreshing(true);
        MessengerApp.getInstance().getApiManager().getDoc(MessengerApp.getInstance().getActiveUserId(),
                DOCS_COUNT, DOCS_OFFSET, new ApiManager.OnApiResponseListener<ResponseHolder.ResponseDocument>() {
                    @Override
                    public void onApiResponse(ResponseHolder.ResponseDocument response) {
                        documents = response.items;
                        // A null items field is treated as an empty list, so the adapter always
                        // receives a list.
                        if (documents == null)
                            documents = new ArrayList<>();

                        adapter.updateData(documents);
                        setRefreshing(false);
                        errorLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onApiError(String errorMsg) {
                        setRefreshing(false);
                        // On failure the previous list stays in the adapter, and the error view
                        // offers a retry.
                        errorLayout.setVisibility(View.VISIBLE);
                    }
                });
    }

    public class DocumentsAdapter extends BaseAdapter<VKDocument, DocumentsAdapter.ViewHolder> {
        /**
         * The five extension lists are read from resources once for each adapter, when it is
         * constructed.
         */
        private List<String> docArray = Arrays.asList(getResources().getStringArray(R.array.docs));
        private List<String> audioArray = Arrays.asList(getResources().getStringArray(R.array.audio));
        private List<String> imageArray = Arrays.asList(getResources().getStringArray(R.array.images));
        private List<String> archArray = Arrays.asList(getResources().getStringArray(R.array.archives));
        private List<String> videoArray = Arrays.asList(getResources().getStringArray(R.array.video));

        public DocumentsAdapter(Context context, List<VKDocument> documents) {
            super(context, documents);

            // Created here only if still null, so existing selections survive when a new adapter
            // is built.
            if (checkedItems == null)
                checkedItems = new ArrayList<>();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_document, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            VKDocument document = data.get(position);
            if (document != null) {
                // Rows whose document is in checkedItems get the highlight colour; the rest get
                // the normal selection background.
                if (checkedItems.contains(document)) {
                    holder.container.setBackgroundColor(getResources().getColor(R.color.primary_light));
                } else {
                    holder.container.setBackgroundResource(R.drawable.item_selection);
                }

                // Label resource plus SizeConverter.readableFileSize of the raw size field.
                String size = getResources().getString(R.string.doc_size) + " " + SizeConverter.readableFileSize(document.size);
                holder.title.setText(document.title);
                holder.size.setText(size);

                // The lists are tried in order (documents, audio, video, images, archives), the
                // first match wins, and anything else gets the generic file icon. The images list
                // is matched against the upper-cased extension and the others against the
                // lower-cased one, so an extension "Png" is looked up as "png" in the first three
                // lists and as "PNG" in the images list.
                if (docArray.contains(document.ext.toLowerCase())) {
                    holder.image.setImageDrawable(getResources().getDrawable(R.drawable.ic_sort_variant_grey600_36dp));
                } else if (audioArray.contains(document.ext.toLowerCase())) {
                    holder.image.setImageDrawable(getResources().getDrawable(R.drawable.ic_music_note_grey600_36dp));
                } else if (videoArray.contains(document.ext.toLowerCase())) {
                    holder.image.setImageDrawable(getResources().getDrawable(R.drawable.ic_video_grey600_36dp));
                } else if (imageArray.contains(document.ext.toUpperCase())) {
                    holder.image.setImageDrawable(getResources().getDrawable(R.drawable.ic_image_filter_hdr_grey600_36dp));
                } else if (archArray.contains(document.ext.toLowerCase())) {
                    holder.image.setImageDrawable(getResources().getDrawable(R.drawable.ic_archive_grey600_36dp));
                } else {
                    holder.image.setImageDrawable(getResources().getDrawable(R.drawable.ic_file_grey600_36dp));
                }
            }
            super.onBindViewHolder(holder, position);
        }

        public class ViewHolder extends BaseHolder {
            public TextView size, title;
            public ImageView image;

            public ViewHolder(View v) {
                super(v);
                size = (TextView) v.findViewById(R.id.documentSize);
                title = (TextView) v.findViewById(R.id.documentTitle);
                image = (ImageView) v.findViewById(R.id.documentImage);
                // Row clicks go to listeners kept by BaseAdapter.
                v.setOnClickListener(onItemClickListener);
                v.setOnLongClickListener(onItemLongClickListener);
            }
        }
    }
}
