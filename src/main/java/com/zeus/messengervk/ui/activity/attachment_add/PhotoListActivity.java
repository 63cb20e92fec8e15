/*
 * Lets the user pick device or VK photos, from a combined preview or a single-source grid, and
 * returns the choice to the caller as JSON. onCreate reads device image paths and starts the paged
 * VK request; whichever finishes last calls showAllPhotos, which builds the 14-slot preview. The
 * spinner, header taps and long presses switch sources through the show methods, which keep
 * currentMode, the layout manager and the spinner in step. A tap returns one photo at once, or, in
 * the toolbar action mode, toggles up to ten selections that the done item returns.
 */
package com.zeus.messengervk.ui.activity.attachment_add;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.zeus.messengervk.MessengerApp;
import com.zeus.messengervk.R;
import com.zeus.messengervk.adapter.BaseAdapter;
import com.zeus.messengervk.adapter.BaseHolder;
import com.zeus.messengervk.adapter.EmptySpinnerAdapter;
import com.zeus.messengervk.model.VKPhoto;
import com.zeus.messengervk.net.ApiManager;
import com.zeus.messengervk.net.ResponseHolder;
import com.zeus.messengervk.ui.activity.base.BaseActivity;
import com.zeus.messengervk.ui.activity.chat.ChatActivity;
import com.zeus.messengervk.ui.view.FloatErrorLayout;
import com.zeus.messengervk.ui.widget.ToolbarActionMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Acts as its own spinner listener and receives the start and end of the toolbar action mode,
 * which shows the done item and hides the spinner while photos are being multi-selected.
 */
public class PhotoListActivity extends BaseActivity implements ToolbarActionMode.ActionModeStateListener, AdapterView.OnItemSelectedListener {
    /**
     * The mode and type strings serve both as adapter list modes and as the "type" value in the
     * result; results typed TYPE_PHOTO_DEVICE carry file paths, the others carry VKPhoto objects.
     */
    public static final String MODE_PHOTO_ALL = "MODE_PHOTO_ALL";
    public static final String TYPE_PHOTO_DEVICE = "PHOTO_DEVICE";
    public static final String TAG = PhotoListActivity.class.getSimpleName();
    public static final String TYPE_PHOTO_VK= "photo";
    public static final String TITLE="title";
    /**
     * Shared by both grid managers, the span lookup, the item decoration and getAllPhotos, whose
     * preview holds two rows of this many photos per source.
     */
    public static final int COLUMN_NUMBER = 3;
    /**
     * Page size for each VK photo request; offset advances by the number of photos received so
     * far.
     */
    public static final int PHOTOS_COUNT = 200;
    private PhotosAdapter adapter;
    private String currentMode = MODE_PHOTO_ALL;
    private List<String> photosSortType;
    private MenuItem itemDone;
    private List<String> photosDevice;
    private List<VKPhoto> photosVK;
    private Spinner spinnerPhotos;
    private RecyclerView photoList;
    private GridLayoutManager headerGridManager;
    private GridLayoutManager gridManager;
    /**
     * True while a VK request is in flight; while it is set, the show methods only show the
     * refresh indicator instead of rebuilding the list.
     */
    private boolean isLoading;
    /**
     * Set once a VK response arrives with no items, after which getPhotosVK sends no more
     * requests.
     */
    private boolean loadAll;
    private int offset;
    private SwipeRefreshLayout refreshLayout;
    private FloatErrorLayout floatErrorLayout;

    /**
     * Puts the "my photos" title and the VK type into the extras before starting the picker.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, PhotoListActivity.class);
        intent.putExtra(TITLE, activity.getResources().getString(R.string.my_photos));
        intent.putExtra("type", TYPE_PHOTO_VK);
        // The caller receives the result under REQUEST_ATTACHMENT, with the extras "type" and
        // "list_result".
        activity.startActivityForResult(intent, ChatActivity.REQUEST_ATTACHMENT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_activity_in_top, R.anim.stay);
        setStatusBarColor(findViewById(R.id.statusBarBackground), getResources().getColor(R.color.primary_dark));

        spinnerPhotos = (Spinner) toolbar.findViewById(R.id.photosSpinner);
        spinnerPhotos.setPopupBackgroundDrawable(getResources().getDrawable(R.drawable.card_small));
        // The order of the photos_sort entries matters: positions 0, 1 and 2 are taken as
        // combined, VK-only and device-only throughout this class.
        photosSortType = Arrays.asList(getResources().getStringArray(R.array.photos_sort));
        EmptySpinnerAdapter<String> dataAdapter = new EmptySpinnerAdapter<String>(this, R.layout.item_spinner, photosSortType);
        floatErrorLayout = (FloatErrorLayout) findViewById(R.id.error_layout);
        // Tapping the error view retries the VK request from the current offset.
        floatErrorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPhotosVK();
            }
        });

        gridManager = new GridLayoutManager(this, COLUMN_NUMBER);
        // Both managers use the same column count: this one widens header rows through sizeLookup
        // for the combined preview, while gridManager lays out the single-source lists as a plain
        // grid.
        headerGridManager = new GridLayoutManager(this, COLUMN_NUMBER, GridLayoutManager.VERTICAL, false);
        headerGridManager.setSpanSizeLookup(sizeLookup);

        spinnerPhotos.setAdapter(dataAdapter);
        spinnerPhotos.setOnItemSelectedListener(this);
        photoList = (RecyclerView) findViewById(R.id.recyclerView);
        // Half the small content margin is applied on every side of each cell, so adjacent cells
        // end up one full margin apart.
        photoList.addItemDecoration(new SpacesItemDecoration((int) getResources().getDimension(R.dimen.margin_content_small) / 2));
        photoList.setLayoutManager(headerGridManager);
        // Starts with no data in combined mode; the list is filled once both sources have loaded.
        adapter = new PhotosAdapter(this, null, MODE_PHOTO_ALL, photoList);
        photoList.setAdapter(adapter);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.primary_dark));
        actionMode.setActionModeStateListener(this);

        toolbar.setTitle(photosSortType.get(0));
        // The device query runs first, in the calling thread; because photosVK is still null at
        // that point, the combined list is built by the VK response callback.
        getPhotosDevice();
        getPhotosVK();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_photo_list, menu);
        itemDone = menu.findItem(R.id.action_done);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The done item is visible only during the action mode; the action-mode callbacks call
        // invalidateOptionsMenu so this runs again on each change.
        if (actionMode.isActive())
            itemDone.setVisible(true);
        else itemDone.setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_done:
                // Any mode other than device, combined included, returns the checked VKPhoto list
                // with the current mode as its type, so the caller must read the "type" extra to
                // know which JSON shape it got.
                if (currentMode == TYPE_PHOTO_DEVICE)
                    sendResult(new Gson().toJson(adapter.getCheckedItems()), currentMode);
                else
                    sendResult(new Gson().toJson(adapter.getCheckedVKItems()), currentMode);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void setViewLayout() {
        setContentView(R.layout.activity_photo_list);
    }

    @Override
    public void setUpMaterialMenu() {
        materialMenu = new MaterialMenuDrawable(this, Color.WHITE, MaterialMenuDrawable.Stroke.THIN);
        toolbar.setNavigationIcon(materialMenu);
        materialMenu.setIconState(MaterialMenuDrawable.IconState.X);
    }

    /**
     * Queries the external media store for image entries only, newest modified first, and keeps
     * just each file's DATA path in that order.
     */
    public void getPhotosDevice() {
        String[] projection = { MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DATE_MODIFIED, MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.TITLE };
        Uri queryUri = MediaStore.Files.getContentUri("external");
        CursorLoader cursorLoader = new CursorLoader(this, queryUri, projection, MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, null, MediaStore.Files.FileColumns.DATE_MODIFIED +" DESC");
        // loadInBackground is called directly, so the query runs in the calling thread, which is
        // the main thread when called from onCreate.
        Cursor cursor = cursorLoader.loadInBackground();
        ArrayList<String> result = new ArrayList<String>(cursor.getCount());
        // With no matching images moveToFirst returns false, the loop is skipped and photosDevice
        // becomes an empty list rather than null.
        if (cursor.moveToFirst()) {
            final int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
            do {
                final String data = cursor.getString(dataColumn);
                result.add(data);
            } while (cursor.moveToNext());
        }
        cursor.close();
        this.photosDevice = result;
        // The combined list needs both sources, so it is built here only if the VK photos have
        // already arrived.
        if (photosVK != null) showAllPhotos();
    }
    /**
     * Requests the next page of the active user's photos starting at offset; does nothing once
     * loadAll is set.
     */
    private void getPhotosVK() {
        if (!loadAll) {
            setRefreshing(true);
            isLoading=true;

            MessengerApp.getInstance().getApiManager().getPhotos(MessengerApp.getInstance().getActiveUserId(), PHOTOS_COUNT, offset,new ApiManager.OnApiResponseListener<ResponseHolder.ResponsePhoto>() {
                @Override
                public void onApiResponse(ResponseHolder.ResponsePhoto response) {
                    isLoading=false;
                    // The list is created on the first response, so photosVK stays null until one
                    // request has succeeded, which the show methods treat as the error state.
                    if (photosVK == null) photosVK = new ArrayList<>();
                    if (response.items == null) {
                        loadAll = true;
                    } else {
                        photosVK.addAll(response.items);
                        // Example: after a first page of 200 photos, offset becomes 200 and the
                        // next request starts there.
                        offset=photosVK.size();
                        // Mirrors getPhotosDevice: the combined list is built by whichever source
                        // finishes last.
                        if (photosDevice != null) showAllPhotos();
                    }
                    setRefreshing(false);
                    hideErrorView();
                }

                // A failure leaves photosVK and offset unchanged, so a retry from the error view
                // repeats the same page.
                @Override
                public void onApiError(String errorMessage) {
                    isLoading=false;
                    setRefreshing(false);
                    showErrorView();
                }
            });
        }
    }

    /**
     * Packs the result type and the JSON string into the result intent, reports RESULT_OK and
     * closes the picker.
     */
    private void sendResult(String item, String type) {
        Intent returnIntent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        bundle.putString("list_result", item);
        returnIntent.putExtras(bundle);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Used only by headerGridManager: positions 0, 7, 14 and so on take all three columns, which
     * puts the two header slots of getAllPhotos on their own rows with two rows of three photos
     * beneath each.
     */
    private GridLayoutManager.SpanSizeLookup sizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            return position % 7 == 0 ? COLUMN_NUMBER : 1;
        }
    };

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        toolbar.setTitle(parent.getItemAtPosition(position).toString());
        // Switching source drops any selection, since the checked paths and VK objects belong to
        // the previous list; positions beyond 2 change only the title.
        adapter.clearCheckedItems();
        switch (position) {
            case 0:
                showAllPhotos();
                break;
            case 1:
                showOnlyVKPhotos(photosSortType.get(1));
                break;
            case 2:
                showOnlyDevicePhotos(photosSortType.get(2));
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Both loaders fill the holder's photo view, cropped to 400 by 400 pixels with the empty
     * placeholder; this one loads a URL, while setDevicePhoto loads a local file path.
     */
    private void setVKPhoto(String url, PhotosAdapter.ViewHolder holder) {
        Picasso.with(getApplication()).load(url).resize(400, 400).centerCrop().placeholder(getResources().getDrawable(R.drawable.empty_holder)).into(holder.photo);
    }

    private void setDevicePhoto(String url, PhotosAdapter.ViewHolder holder) {
        Picasso.with(getApplication()).load(new File(url)).resize(400, 400).centerCrop().placeholder(getResources().getDrawable(R.drawable.empty_holder)).into(holder.photo);
    }

    /**
     * Holds the strings being shown, whose meaning depends on listMode: file paths in device mode,
     * photo_604 URLs in VK mode, and the 14-slot mixed list from getAllPhotos in combined mode.
     */
    public class PhotosAdapter extends BaseAdapter<String, PhotosAdapter.ViewHolder> {
        /**
         * Marks header and padding slots in the combined list; such slots are never bound to an
         * image and taps on padding slots do nothing.
         */
        private static final String EMPTY = "empty";
        private static final int TYPE_HEADER_DEVICE = 3;
        private static final int TYPE_HEADER_VK = 2;
        private static final int TYPE_IMAGE = 1;
        private static final int TYPE_EMPTY = 4;
        /**
         * checkedItems holds the selected strings and drives the check marks and the count;
         * checkedVKItems holds the matching VKPhoto objects for VK results.
         */
        private List<String> checkedItems = new ArrayList<>();
        private List<VKPhoto> checkedVKItems = new ArrayList<>();
        private List<String> allItems;
        private String listMode;
        private RecyclerView recyclerView;
        /**
         * Separate from the activity's field of the same name; set through the three-argument
         * updateData and indexed by adapter position in VK mode or by position minus 8 in combined
         * mode.
         */
        private List<VKPhoto> photosVK;

        public List<String> getCheckedItems() {
            return checkedItems;
        }

        public List<VKPhoto> getCheckedVKItems() {
            return checkedVKItems;
        }

        public PhotosAdapter(Context context, List<String> data, String mode, RecyclerView recyclerView) {
            super(context, data);
            allItems = data;
            listMode = mode;
            this.recyclerView = recyclerView;
        }

        /**
         * Replaces the data but keeps listMode, as showAllPhotos and showOnlyVKPhotos do when
         * photosVK is null.
         */
        @Override
        public void updateData(List<String> data) {
            super.updateData(data);
            allItems = data;
        }

        public void clearCheckedItems() {
            checkedItems.clear();
            checkedVKItems.clear();
            notifyDataSetChanged();
        }

        public void updateData(List<String> data, String mode) {
            this.allItems = data;
            this.listMode = mode;
            super.updateData(allItems);
        }

        /**
         * Sets the VK list before the mode and data, so clicks index the list that matches the
         * strings being shown.
         */
        public void updateData(List<String> data, List<VKPhoto> photosVK, String mode) {
            this.photosVK = photosVK;
            updateData(data, mode);
        }

        /**
         * Only the combined list has headers and placeholders: slots 0 and 7 are headers and any
         * other EMPTY slot is a placeholder. Example: with four device photos, slots 5 and 6 hold
         * EMPTY and become TYPE_EMPTY.
         */
        @Override
        public int getItemViewType(int position) {
            if (listMode == MODE_PHOTO_ALL) {
                if (position == 0) return TYPE_HEADER_DEVICE;
                else if (position == 7) return TYPE_HEADER_VK;
                else if (data.get(position).equals(EMPTY)) return TYPE_EMPTY;
                else return TYPE_IMAGE;
            }
            return TYPE_IMAGE;

        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewHolder holder;

            // Every type other than TYPE_IMAGE, placeholders included, uses the header layout;
            // placeholders are then left unbound.
            if (viewType == TYPE_IMAGE) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_photo, parent, false);
                holder = new ViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_header_friends, parent, false);
                holder = new ViewHolder(view);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            switch (getItemViewType(position)) {
                case TYPE_IMAGE:
                    switch (listMode) {
                        case TYPE_PHOTO_DEVICE:
                            setDevicePhoto(data.get(position), holder);
                            break;
                        case TYPE_PHOTO_VK:
                            setVKPhoto(data.get(position), holder);
                            break;
                        case MODE_PHOTO_ALL:
                            // In the combined list slots 1 to 6 hold device paths and slots 8 to
                            // 13 hold VK URLs; slots 0 and 7 are headers and never reach this
                            // branch.
                            if (position < 7) setDevicePhoto(data.get(position), holder);
                            if (position > 7) setVKPhoto(data.get(position), holder);
                            break;
                    }
                    // The check mark follows checkedItems, so a string that stays selected keeps
                    // its mark after the list is swapped to another mode.
                    if (checkedItems.contains(data.get(position)))
                        holder.photo_check.setVisibility(View.VISIBLE);
                    else holder.photo_check.setVisibility(View.GONE);
                    break;
                case TYPE_HEADER_VK:
                    holder.header.setText(getResources().getString(R.string.photo_vk));
                    break;
                case TYPE_HEADER_DEVICE:
                    holder.header.setText(getResources().getString(R.string.photo_device));
                    break;
            }
        }

        /**
         * Header and image layouts share this holder; a field whose view is absent from the
         * inflated layout comes back null from findViewById and is only touched for the matching
         * view type.
         */
        public class ViewHolder extends BaseHolder implements View.OnClickListener, View.OnLongClickListener {
            public TextView header;
            public ImageView photo;
            public FrameLayout photo_check;


            public ViewHolder(View itemView) {
                super(itemView);
                header = (TextView) itemView.findViewById(R.id.headerText);
                photo = (ImageView) itemView.findViewById(R.id.photo_photo);
                photo_check = (FrameLayout) itemView.findViewById(R.id.photo_check);

                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // The child position is used as the adapter position to index data, allItems and
                // the VK list.
                int position = recyclerView.getChildPosition(view);
                switch (getItemViewType()) {
                    case TYPE_IMAGE:
                        if (!data.get(position).equals(EMPTY)) {
                            List<String> checkedItems = getCheckedItems();
                            if (checkedItems.isEmpty()) {
                                    // Nothing selected yet: a single tap returns that photo at once
                                    switch (listMode) {
                                        case TYPE_PHOTO_DEVICE:
                                            checkedItems.add(data.get(position));
                                            sendResult(new Gson().toJson(checkedItems), listMode);
                                            break;
                                        case TYPE_PHOTO_VK:
                                            checkedVKItems.add(photosVK.get(position));
                                            sendResult(new Gson().toJson(checkedVKItems), listMode);
                                            break;
                                        case MODE_PHOTO_ALL:
                                            if (position < 7){
                                                checkedItems.add(data.get(position));
                                                sendResult(new Gson().toJson(checkedItems), TYPE_PHOTO_DEVICE);
                                            }
                                            // Position 8 is the first VK slot, so position minus 8
                                            // gives the index into the VK list; for example slot
                                            // 10 returns photosVK.get(2).
                                            if (position > 7) {
                                                checkedVKItems.add(photosVK.get(position - 8));
                                                sendResult(new Gson().toJson(checkedVKItems), TYPE_PHOTO_VK);
                                            }
                                            break;
                                    }
                            } else if (getItemViewType() != TYPE_EMPTY) {
                                // In VK mode the VKPhoto is toggled together with its URL below,
                                // so the two lists change together; the ten-item cap is read from
                                // checkedItems before either changes.
                                if(listMode.equals(TYPE_PHOTO_VK)) {
                                    VKPhoto photo = photosVK.get(position);
                                    if (checkedVKItems.contains(photo))
                                        checkedVKItems.remove(photo);
                                    else if (checkedItems.size() < 10)
                                        checkedVKItems.add(photo);
                                }
                                // The string toggled here is the one the check mark and the count
                                // use; a new item is ignored once ten are selected.
                                String item = (String) allItems.get(position);
                                if (checkedItems.contains(item))
                                    checkedItems.remove(item);
                                else if (checkedItems.size() < 10)
                                    checkedItems.add(item);
                                toolbar.setTitle(String.valueOf(checkedItems.size()));
                                // Removing the last selection ends the action mode, which brings
                                // back the spinner and hides the done item.
                                if (checkedItems.isEmpty()) actionMode.finish();
                                notifyDataSetChanged();
                            }
                        }
                        break;
                    // Tapping a header in the combined list opens that source alone, titled by its
                    // spinner entry.
                    case TYPE_HEADER_VK:
                        showOnlyVKPhotos(photosSortType.get(1));
                        break;
                    case TYPE_HEADER_DEVICE:
                        showOnlyDevicePhotos(photosSortType.get(2));
                        break;
                }
            }

            /**
             * A long press only starts selection when nothing is checked yet; later presses do
             * nothing but still return true, which stops a click from firing as well.
             */
            @Override
            public boolean onLongClick(View view) {
                if (getItemViewType() == TYPE_IMAGE) {
                    if (getCheckedItems().isEmpty()) {
                        int position = recyclerView.getChildPosition(view);
                        checkedItems.add(data.get(position));
                        switch (listMode) {
                            case TYPE_PHOTO_VK:
                                checkedVKItems.add(photosVK.get(position));
                                break;
                            // In the combined list the press also switches to the full list of
                            // that source, titled with the count, so selection continues there;
                            // the VK object is added after the switch, at position minus 8.
                            case MODE_PHOTO_ALL:
                                if (position < 7)
                                    showOnlyDevicePhotos(String.valueOf(checkedItems.size()));
                                if (position > 7) {
                                    showOnlyVKPhotos(String.valueOf(checkedItems.size()));
                                    checkedVKItems.add(photosVK.get(position - 8));
                                }
                                break;
                        }
                        // The current title is handed to the action mode before it starts, and the
                        // toolbar then shows the selection count instead.
                        actionMode.setDisabledTitle(toolbar.getTitle().toString());
                        actionMode.start();
                        toolbar.setTitle(String.valueOf(checkedItems.size()));
                        notifyDataSetChanged();
                    }
                }
                return true;
            }
        }
    }
    /**
     * Adds the same spacing around each grid cell, with a different top for the first row.
     */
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
            // Children with positions below the column count form the first row: in the combined
            // list they sit flush with the top, in single-source lists they get four times the
            // spacing above.
            if(parent.getChildPosition(view)< COLUMN_NUMBER) {
                if(currentMode == MODE_PHOTO_ALL)
                    outRect.top = 0;
                else outRect.top = space*4;
            }
        }
    }
    /**
     * Re-runs onPrepareOptionsMenu so the done item appears, and hides the spinner during
     * selection.
     */
    @Override
    public void onStartToolbarActionMode() {
        invalidateOptionsMenu();
        spinnerPhotos.setVisibility(View.GONE);
    }

    @Override
    public void onFinishToolbarActionMode() {
        invalidateOptionsMenu();
        spinnerPhotos.setVisibility(View.VISIBLE);
    }
    /**
     * Shows every device path in a plain grid and hides the error view, since device photos do not
     * depend on the network; the title is the given string, either a spinner entry or the
     * selection count.
     */
    public void showOnlyDevicePhotos(String string) {
            photoList.setLayoutManager(gridManager);
            adapter.updateData(photosDevice,TYPE_PHOTO_DEVICE);
            currentMode = TYPE_PHOTO_DEVICE;
            spinnerPhotos.setSelection(2);
            floatErrorLayout.setVisibility(View.GONE);

        toolbar.setTitle(string);
    }

    /**
     * While a VK request is running only the refresh indicator is shown and the adapter keeps its
     * current list; otherwise a null photosVK means no page has loaded yet, so the error view is
     * shown over an empty list.
     */
    public void showOnlyVKPhotos(String string) {
        if (!isLoading) {
            photoList.setLayoutManager(gridManager);
            if (photosVK == null) {
                floatErrorLayout.setVisibility(View.VISIBLE);
                adapter.updateData(null);
            } else {
                floatErrorLayout.setVisibility(View.GONE);
                adapter.updateData(getVKPhotos(), photosVK, TYPE_PHOTO_VK);
            }
        } else {
            setRefreshing(true);
        }
        // Mode, spinner and title are updated in every case, including while loading.
        currentMode = TYPE_PHOTO_VK;
        spinnerPhotos.setSelection(1);
        toolbar.setTitle(string);
    }

    /**
     * Follows the same rules as showOnlyVKPhotos but uses the header grid and the 14-slot list
     * from getAllPhotos, which also reads photosDevice, so that list must exist by then.
     */
    public void showAllPhotos() {
        if (!isLoading) {
            photoList.setLayoutManager(headerGridManager);
            if (photosVK == null) {
                floatErrorLayout.setVisibility(View.VISIBLE);
                adapter.updateData(null);
            } else {
                floatErrorLayout.setVisibility(View.GONE);
                adapter.updateData(getAllPhotos(), photosVK, MODE_PHOTO_ALL);
            }
        } else {
            setRefreshing(true);
        }
        currentMode = MODE_PHOTO_ALL;
        spinnerPhotos.setSelection(0);
        toolbar.setTitle(photosSortType.get(0));
    }

    /**
     * Also disables the swipe gesture, so refreshing only happens through these calls; the change
     * is posted to the layout's queue and runs later on the main thread instead of at once.
     */
    private void setRefreshing(final boolean refreshing) {
        refreshLayout.setEnabled(false);
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(refreshing);
            }
        });
    }

    // Header slot, two rows of device photos, header slot, two rows of VK photos; gaps padded with placeholders
    private List<String> getAllPhotos() {
        List<String> all = new ArrayList<>();
        all.add(PhotosAdapter.EMPTY);
        // Example: 4 device photos and 10 VK photos give [EMPTY, d0, d1, d2, d3, EMPTY, EMPTY,
        // EMPTY, v0 … v5], 14 entries, with slot 7 the VK header.
        int countDevicePhotos = photosDevice.size();
        for (int i = 0; i < COLUMN_NUMBER * 2; i++)
            if (countDevicePhotos > i) all.add(photosDevice.get(i));
            else all.add(PhotosAdapter.EMPTY);
        all.add(PhotosAdapter.EMPTY);
        int countVKPhotos = photosVK.size();
        for (int j = 0; j < COLUMN_NUMBER * 2; j++) {
            if (countVKPhotos > j) all.add(photosVK.get(j).photo_604);
            else all.add(PhotosAdapter.EMPTY);
        }
        return all;
    }

    /**
     * Keeps the order of photosVK, so in VK mode an adapter position indexes both this list and
     * photosVK.
     */
    private List<String> getVKPhotos(){
        List<String> result = new ArrayList<>();
        for(VKPhoto photo : photosVK){
            result.add(photo.photo_604);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // While selecting, back only ends the selection and clears the checks; otherwise the
        // picker closes with the slide-down animation and sets no result here.
        if (actionMode.isActive()){
            actionMode.finish();
            adapter.clearCheckedItems();
        }else {
            super.onBackPressed();
            getSupportFragmentManager().popBackStack();
            overridePendingTransition(R.anim.stay, R.anim.slide_activity_to_bottom);
        }
    }

    private void hideErrorView(){
        floatErrorLayout.setVisibility(View.GONE);
    }

    private void showErrorView(){
        floatErrorLayout.setVisibility(View.VISIBLE);
    }
}
