/*
 * Shows a four-column grid of sticker thumbnails and sends the tapped sticker into the chat of the
 * hosting ChatActivity; the ids come from an integer array resource named in the arguments. A tap
 * goes from the ViewHolder to sendSticker, which first adds a local message through the activity,
 * then asks ApiManager to send the sticker and reports upload, error or captcha back to the
 * activity. On a captcha error it shows CaptchaDialogFragment targeted at this fragment and keeps
 * the sticker id and captcha sid. It resends them with the typed key when the dialog answers
 * through onActivityResult.
 */
package com.zeus.messengervk.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.zeus.messengervk.MessengerApp;
import com.zeus.messengervk.R;
import com.zeus.messengervk.adapter.BaseAdapter;
import com.zeus.messengervk.adapter.BaseHolder;
import com.zeus.messengervk.model.VKAttachment;
import com.zeus.messengervk.model.VKMessage;
import com.zeus.messengervk.model.VKSticker;
import com.zeus.messengervk.net.ApiManager;
import com.zeus.messengervk.net.ResponseHolder;
import com.zeus.messengervk.net.model.ErrorResponse;
import com.zeus.messengervk.ui.SpacesItemDecoration;
import com.zeus.messengervk.ui.activity.base.BaseActivity;
import com.zeus.messengervk.ui.activity.chat.ChatActivity;
import com.zeus.messengervk.ui.fragment.base.BaseListFragment;
import com.zeus.messengervk.ui.fragment.dialog.CaptchaDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class StickerListFragment extends BaseListFragment {

    public static final String TAG = StickerListFragment.class.getSimpleName();

    /**
     * Sticker image URLs are built as BASE_STICKER_URL_1 + id + a size suffix: id 42 gives
     * BASE_STICKER_URL_1 + "42/128.png" for the grid thumbnail and BASE_STICKER_URL_1 +
     * "42/256.png" for the sent message. The base can be replaced through the system property
     * messengervk.sticker_url.
     */
    public static final String BASE_STICKER_URL_1 = System.getProperty("messengervk.sticker_url", "https://vk.com/images/stickers/");
    public static final String BASE_STICKER_URL_2 = "/128.png";
    public static final String BASE_STICKER_URL_3 = "/256.png";

    /**
     * Argument key for the resource id of the integer array that lists the sticker ids, not for a
     * single sticker id.
     */
    public static final String STICKERS_ID = "stickers_id";

    public static final int COLUMN_NUMBER = 4;

    private GridLayoutManager layoutManager;

    /**
     * Kept across view re-creation and filled once from the array resource by getAdapter.
     */
    private List<Integer> idsList;

    /** For captcha **/
    private String captchaSid;
    private String captchaKey;
    /**
     * Sticker id and captcha sid from the last captcha error; onActivityResult resends with these
     * and the typed key.
     */
    private int stickerCaptchaId;

    public static StickerListFragment newInstance(int id) {

        StickerListFragment stickerListFragment = new StickerListFragment();

        Bundle arg = new Bundle();
        arg.putInt(STICKERS_ID, id);
        stickerListFragment.setArguments(arg);

        return stickerListFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        return rootView;
    }

    @Override
    public void setUpRecycleView() {
        // The margin dimension goes into SpacesItemDecoration together with the column count, so
        // the spacing fits the COLUMN_NUMBER grid.
        int itemsPadding = (int) getResources().getDimension(R.dimen.margin);
        layoutManager = new GridLayoutManager(activity, COLUMN_NUMBER);
        recyclerView.addItemDecoration(new SpacesItemDecoration(itemsPadding, COLUMN_NUMBER));
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public BaseAdapter getAdapter() {

        // idsList is filled only when empty, so a later call, e.g. after the view is recreated,
        // reuses the same ids instead of appending the array again.
        if (idsList == null) idsList = new ArrayList<>();

        if (idsList.isEmpty()) {
            // The argument holds an array resource id; getIntArray turns it into the sticker ids,
            // kept in resource order.
            int arrayId = getArguments().getInt(STICKERS_ID);

            int[] ids = getResources().getIntArray(arrayId);

            for (int i = 0; i < ids.length; i++) {
                idsList.add(ids[i]);
            }
        }

        return new StickersAdapter(activity, idsList);
    }

    @Override
    public View setRootView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_stickers_list, container, false);
    }

    /**
     * Sends without captcha data; this is the path for a normal tap.
     */
    public void sendSticker(final int stickerId) {
        sendSticker(stickerId, null, null);
    }

    /**
     * Builds a one-attachment message of type "sticker" whose photo_256 points at the 256 px image
     * and shows it in the chat at once through onMessageSend; only the sticker id goes to the
     * server. The captcha arguments are null on the first try and filled when resending after a
     * captcha.
     */
    public void sendSticker(final int stickerId, String captcha_sid, String captcha_key) {
        List<VKAttachment> attachments = new ArrayList<>();
        VKAttachment attachment = new VKAttachment();
        VKSticker sticker = new VKSticker();

        sticker.photo_256 = BASE_STICKER_URL_1 + stickerId + BASE_STICKER_URL_3;

        attachment.type = "sticker";
        attachment.sticker = sticker;

        attachments.add(attachment);

        final VKMessage newMessage = ((ChatActivity) activity).getNewMessage(null, attachments);

        ((ChatActivity) activity).onMessageSend(newMessage);

        // Captured for the anonymous listener, where this would mean the listener; the captcha
        // dialog targets this fragment so its answer comes back to onActivityResult.
        final StickerListFragment fragment = this;

        MessengerApp.getInstance().getApiManager().sendSticker(getDialogId(), isChat(), stickerId, captcha_sid, captcha_key, new ApiManager.OnApiResponseListener<ResponseHolder.ResponseMessageId>() {
            @Override
            public void onApiResponse(ResponseHolder.ResponseMessageId response) {
                // Guards against a response arriving after the fragment was detached, when
                // activity and resources can't be used.
                if (isAdded()) {
                    long msgId = response.response;

                    ((ChatActivity) activity).onMessageUploaded(msgId, newMessage);
                    // On an error the local message is marked failed after either the captcha path
                    // or the toast path.
                    if (response.error != null) {
                        // On a captcha error the sticker panel is hidden, the captcha image URL
                        // goes to the dialog, and the sticker id and sid are kept for the retry in
                        // onActivityResult.
                        if (response.error.error_code == ErrorResponse.CAPTCHA_ERROR) {
                            ((ChatActivity) activity).hideStickerFragment();
                            CaptchaDialogFragment.newInstance(response.error.captcha_img).show(fragment);
                            stickerCaptchaId = stickerId;
                            captchaSid = response.error.captcha_sid;
                        } else {
                            ((BaseActivity) activity).showToast(response.error.error_msg);
                        }
                        ((ChatActivity) activity).onMessageError(newMessage);
                    }
                }

            }

            @Override
            public void onApiError(String message) {
                // Failure without a server response: the message is marked failed and the activity
                // shows the load_error text.
                if (isAdded()) {
                    ((ChatActivity) activity).onMessageError(newMessage);
                    ((ChatActivity) activity).showErrorIndicator(getResources().getString(R.string.load_error));
                }
            }
        });
    }

    /**
     * Reads from the hosting ChatActivity, so this fragment only works inside it.
     */
    public boolean isChat() {
        return ((ChatActivity) activity).isChat();
    }

    public long getDialogId() {
        return ((ChatActivity) activity).getDialogId();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK triggers a resend; CaptchaDialogFragment sends it with the typed text
        // under CAPTCHA_KEY, and the request code is not checked.
        if (resultCode == Activity.RESULT_OK) {
            captchaKey = data.getExtras().getString(CaptchaDialogFragment.CAPTCHA_KEY);
            sendSticker(stickerCaptchaId, captchaSid, captchaKey);
        }
    }

    /**
     * Adapter over the sticker ids; data is the list passed in, here idsList itself.
     */
    public class StickersAdapter extends BaseAdapter<Integer, StickersAdapter.ViewHolder> {

        public StickersAdapter(Context context, List<Integer> stickerIds) {
            super(context, stickerIds);
        }

        public class ViewHolder extends BaseHolder implements View.OnClickListener {

            public ImageView sticker;

            public ViewHolder(View container) {
                super(container);

                sticker = (ImageView) container.findViewById(R.id.sticker);

                container.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // The tapped view's position in the RecyclerView selects the id from data, and
                // that sticker is sent at once.
                int position = recyclerView.getChildPosition(v);
                sendSticker(data.get(position));
            }
        }

        @Override
        public StickersAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View container = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_sticker, parent, false);

            return new StickersAdapter.ViewHolder(container);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Grid cells load the 128 px image, with empty_holder shown until it arrives.
            Picasso.with(activity)
                    .load(BASE_STICKER_URL_1 + data.get(position) + BASE_STICKER_URL_2)
                    .placeholder(getResources().getDrawable(R.drawable.empty_holder))
                    .into(holder.sticker);
        }
    }
}
