/*
 * Runs the message composer at the bottom of a chat: a text field, emoji and sticker panels, an
 * attachment bar that opens picker activities or the camera, and a horizontal strip that shows
 * device photos while they upload. Taps arrive in onClick, which switches panels and the keyboard
 * or starts a send. Typed text and finished uploads both go through sendMessage, which hands the
 * new message to the hosting ChatActivity first and then calls the API. A captcha error stores the
 * text and sid, and the answer that comes back in onActivityResult resends it. setUp must supply
 * the dialog id and chat flag before anything is sent.
 */
package com.zeus.messengervk.ui.fragment;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pnikosis.materialishprogress.ProgressWheel;
import com.squareup.picasso.Picasso;
import com.zeus.messengervk.MessengerApp;
import com.zeus.messengervk.R;
import com.zeus.messengervk.adapter.BaseAdapter;
import com.zeus.messengervk.adapter.BaseHolder;
import com.zeus.messengervk.model.VKAttachment;
import com.zeus.messengervk.model.VKMessage;
import com.zeus.messengervk.net.ApiManager;
import com.zeus.messengervk.net.ResponseHolder;
import com.zeus.messengervk.net.model.ErrorResponse;
import com.zeus.messengervk.net.util.PhotoUploader;
import com.zeus.messengervk.ui.activity.attachment_add.AudioListActivity;
import com.zeus.messengervk.ui.activity.attachment_add.DocumentListActivity;
import com.zeus.messengervk.ui.activity.attachment_add.PhotoListActivity;
import com.zeus.messengervk.ui.activity.attachment_add.VideoListActivity;
import com.zeus.messengervk.ui.activity.base.BaseActivity;
import com.zeus.messengervk.ui.activity.chat.ChatActivity;
import com.zeus.messengervk.ui.activity.chat.EmojiHolder;
import com.zeus.messengervk.ui.activity.chat.StickerHolder;
import com.zeus.messengervk.ui.fragment.base.BaseFragment;
import com.zeus.messengervk.ui.fragment.dialog.CaptchaDialogFragment;
import com.zeus.messengervk.ui.transformation.RoundedTransformation;
import com.zeus.messengervk.utils.FileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChatNewMessageFragment extends BaseFragment implements View.OnClickListener, PhotoUploader.OnImageUploadListener {


    public static final String TAG = ChatNewMessageFragment.class.getSimpleName();
    /**
     * Bundle key under which photoPath is kept across recreation while the camera app is in front.
     */
    private static final String KEY_PHOTO_PATH = "photo path";
    /**
     * Request code for the camera intent; onActivityResult treats any other request code with an
     * OK result as a captcha answer.
     */
    private final static int CAPTURE_IMAGE_REQUEST_CODE = 100;

    private boolean isChat;
    private ImageButton sendPhotoBtn;

    private ImageButton addSticker;
    private ImageButton addEmoji;
    private ImageButton sendMessageBtn;

    private EditText newMessageEdit;

    private LinearLayout messageContainer;
    private LinearLayout photoContainer;
    private LinearLayout actionBtnContainer;

    private StickerHolder stickerHolder;
    private EmojiHolder emojiHolder;

    private ImageButton addAttachment;
    private ImageButton addAudio;
    private ImageButton addImage;
    private ImageButton addVideo;
    private ImageButton addDoc;
    private ImageButton addPhoto;

    private FragmentManager fragmentManager;
    private long dialogId;
    private long userId;

    /**
     * The attachment button flips this on every tap and reads it to choose between opening the bar
     * and closing it.
     */
    private boolean attachmentsIsOpen;

    /**
     * Stays null until the first photo batch in sendPhotosFromDevice, and is reused for every
     * later batch.
     */
    private PhotoUploader photoUploader;
    /**
     * Filled by onImageUpload, together with attString, and sent as the attachments when the
     * send-photo button is tapped.
     */
    private List<VKAttachment> att;
    private String attString;

    /**
     * True once onImageUpload reports a finished batch; the send-photo button then sends instead
     * of cancelling.
     */
    private boolean isPhotoLoad;
    /**
     * Target file of the last camera capture, set before the camera starts and read when its
     * result comes back.
     */
    private String photoPath;
    private RecyclerView photoList;
    private PhotosAdapter adapter;

    /**
     * These three come from a captcha error and the dialog's answer, so that onActivityResult can
     * resend the stored text with the sid and key.
     */
    private String captchaKey;
    private String captchaMsgText;
    private String captchaSid;


    public ChatNewMessageFragment() {

    }

    @Override
    public View setRootView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_chat_new_message, container, false);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The holders are built here from views inside rootView and share the child fragment
        // manager; the emoji holder also receives this fragment.
        fragmentManager = getChildFragmentManager();
        emojiHolder = new EmojiHolder(rootView.findViewById(R.id.emojisHolder), activity, fragmentManager, this);
        stickerHolder = new StickerHolder(rootView.findViewById(R.id.stickersHolder), activity, fragmentManager);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base call comes first because every lookup below reads rootView.
        super.onCreateView(inflater, container, savedInstanceState);

        messageContainer = (LinearLayout) rootView.findViewById(R.id.messageContainer);
        photoContainer = (LinearLayout) rootView.findViewById(R.id.photoContainer);
        actionBtnContainer = (LinearLayout) rootView.findViewById(R.id.actionBtnContainer);

        newMessageEdit = (EditText) rootView.findViewById(R.id.newMessageEdit);
        // Taps on the field go through onClick so that an open emoji panel closes when the user
        // goes back to typing.
        newMessageEdit.setOnClickListener(this);
        photoList = (RecyclerView) rootView.findViewById(R.id.photoList);
        photoList.setLayoutManager(new LinearLayoutManager(MessengerApp.getInstance(), LinearLayoutManager.HORIZONTAL, false));

        sendMessageBtn = (ImageButton) rootView.findViewById(R.id.sendMessageBtn);
        sendMessageBtn.setOnClickListener(this);

        addEmoji = (ImageButton) rootView.findViewById(R.id.emojiBtn);
        addEmoji.setOnClickListener(this);

        sendPhotoBtn = (ImageButton) rootView.findViewById(R.id.sendPhotoBtn);
        sendPhotoBtn.setOnClickListener(this);

        addAudio = (ImageButton) rootView.findViewById(R.id.addAudio);
        addAudio.setOnClickListener(this);

        addImage = (ImageButton) rootView.findViewById(R.id.addImage);
        addImage.setOnClickListener(this);

        addDoc = (ImageButton) rootView.findViewById(R.id.addDoc);
        addDoc.setOnClickListener(this);

        addAttachment = (ImageButton) rootView.findViewById(R.id.attachmentBtn);
        addAttachment.setOnClickListener(this);

        addVideo = (ImageButton) rootView.findViewById(R.id.addVideo);
        addVideo.setOnClickListener(this);

        addPhoto = (ImageButton) rootView.findViewById(R.id.addPhoto);
        addPhoto.setOnClickListener(this);

        addSticker = (ImageButton) rootView.findViewById(R.id.addSticker);
        addSticker.setOnClickListener(this);

        // Without a camera the take-photo button is removed, so the capture case in onClick cannot
        // be reached.
        if (!MessengerApp.checkCameraHardware()) {
            addPhoto.setVisibility(View.GONE);
        }

        return rootView;
    }

    /**
     * Call this before any send: dialogId and isChat go into each API request.
     */
    public void setUp(long userId, long dialogId, boolean isChat) {
        this.isChat = isChat;
        this.userId = userId;
        this.dialogId = dialogId;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keeps the capture path so it is still known if the fragment is recreated before the
        // camera result arrives.
        outState.putString(KEY_PHOTO_PATH, photoPath);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The bundle is null on first creation, and photoPath then keeps its current value.
        if (savedInstanceState != null) {
            photoPath = savedInstanceState.getString(KEY_PHOTO_PATH);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sendPhotoBtn:
                // isPhotoLoad chooses between sending the uploaded attachments and cancelling an
                // upload that is still running. Either way the strip is cleared, the flag is reset
                // and the clear icon is put back, ready for the next batch.
                if (isPhotoLoad) {
                    sendMessage(null, attString, att);
                    hidePhotoSendContainer();
                } else {
                    photoUploader.stopUploading();
                    hidePhotoSendContainer();
                }
                isPhotoLoad = false;
                adapter.clearData();
                sendPhotoBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_content_clear_gray));
                break;

            case R.id.attachmentBtn:
                // Opening hides the keyboard and the emoji panel and turns the button to 135
                // degrees. Closing hides the bar and the sticker panel and turns it back to 0.
                // Both animations run for 250 ms.
                if (attachmentsIsOpen) {
                    actionBtnContainer.setVisibility(View.GONE);
                    stickerHolder.hide();
                    ObjectAnimator rollBack = ObjectAnimator.ofFloat(addAttachment, "rotation", 0);
                    rollBack.setDuration(250);
                    rollBack.start();
                } else {
                    toggleKeyboard(false);
                    actionBtnContainer.setVisibility(View.VISIBLE);
                    ObjectAnimator rotate = ObjectAnimator.ofFloat(addAttachment, "rotation", 135f);
                    rotate.setDuration(250);
                    rotate.start();
                    emojiHolder.hide();
                    addEmoji.setImageDrawable(getResources().getDrawable(R.drawable.ic_emoji_people));
                }
                attachmentsIsOpen = !attachmentsIsOpen;
                break;

            case R.id.addSticker:
                toggleKeyboard(false);
                // The sticker panel appears 100 ms after the keyboard is told to hide, not in the
                // same pass.
                newMessageEdit.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stickerHolder.show();
                    }
                }, 100);
                break;

            case R.id.addImage:
                // Each picker activity is started, and then the keyboard and the sticker panel are
                // put away.
                PhotoListActivity.start(activity);
                toggleKeyboard(false);
                stickerHolder.hide();
                break;

            case R.id.addAudio:
                AudioListActivity.start(activity);
                toggleKeyboard(false);
                stickerHolder.hide();
                break;

            case R.id.addVideo:
                VideoListActivity.start(activity);
                toggleKeyboard(false);
                stickerHolder.hide();
                break;

            case R.id.addDoc:
                DocumentListActivity.start(activity);
                toggleKeyboard(false);
                stickerHolder.hide();
                break;

            case R.id.emojiBtn:
                // Switches between the emoji panel and the keyboard. While emojis are open the
                // button shows the keyboard icon, which leads back to typing.
                if (!isEmojisOpen()) {
                    toggleKeyboard(false);
                    newMessageEdit.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            emojiHolder.show();
                        }
                    }, 100);
                    addEmoji.setImageDrawable(getResources().getDrawable(R.drawable.ic_hardware_keyboard));
                } else {
                    toggleKeyboard(true);
                    emojiHolder.hide();
                    addEmoji.setImageDrawable(getResources().getDrawable(R.drawable.ic_emoji_people));
                }
                break;

            case R.id.addPhoto:
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // The camera writes the full picture to this file through EXTRA_OUTPUT, so the
                // path is stored here; the result intent is not read for it.
                File photoFile = FileManager.getOutputMediaFile("/MessengerVK/photos/");
                photoPath = photoFile.getPath();
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                startActivityForResult(intent, CAPTURE_IMAGE_REQUEST_CODE);
                activity.overridePendingTransition(R.anim.slide_activity_in_top, R.anim.stay);
                toggleKeyboard(false);
                stickerHolder.hide();
                break;

            case R.id.newMessageEdit:
                if (isEmojisOpen()) {
                    emojiHolder.hide();
                    addEmoji.setImageDrawable(getResources().getDrawable(R.drawable.ic_emoji_people));
                }
                break;

            case R.id.sendMessageBtn:
                // Empty text is ignored. The field is cleared as soon as the request is queued,
                // not when the server replies.
                if (!newMessageEdit.getText().toString().isEmpty()) {
                    sendMessage(newMessageEdit.getText().toString(), null, null);
                    newMessageEdit.getText().clear();
                }
                break;

            case R.id.backspaceBtn:
                // A single DEL key-down removes the character before the cursor, as a hardware
                // backspace would.
                newMessageEdit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
                        KeyEvent.KEYCODE_DEL));
                break;
        }
    }


    public void sendMessage(final String message, String attachment, List<VKAttachment> attachments) {
        // A plain send passes no captcha sid or key.
        sendMessage(message, attachment, null, null, attachments);
    }

    public void sendMessage(final String message, String attachment, String captcha_sid, String captcha_key, List<VKAttachment> attachments) {
        // The host activity must be a ChatActivity. The message is handed over before the request,
        // so it shows in the chat at once; the same object is passed to onMessageUploaded or
        // onMessageError later.
        final VKMessage newMessage = ((ChatActivity) activity).getNewMessage(message, attachments);
        ((ChatActivity) activity).onMessageSend(newMessage);

        // Inside the anonymous listener, this would refer to the listener, but the captcha dialog
        // is shown from the fragment.
        final ChatNewMessageFragment fragment = this;
        MessengerApp.getInstance().getApiManager().sendMessageCaptcha(dialogId, isChat, message, null, null, attachment, null , captcha_sid, captcha_key,
                new ApiManager.OnApiResponseListener<ResponseHolder.ResponseMessageId>() {
                    @Override
                    public void onApiResponse(ResponseHolder.ResponseMessageId response) {
                        // The reply can arrive after the fragment is detached; isAdded skips it
                        // then, because getResources and the host activity are needed below.
                        if (isAdded()) {
                            ((ChatActivity) activity).onMessageUploaded(response.response, newMessage);

                            // onMessageUploaded runs even when an error is set, and an error then
                            // marks the message as failed. A captcha error shows the dialog and
                            // keeps the text and sid for the retry.
                            if (response.error != null) {
                                if (response.error.error_code == ErrorResponse.CAPTCHA_ERROR) {
                                    CaptchaDialogFragment.newInstance(response.error.captcha_img).show(fragment);
                                    captchaMsgText = message;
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
                        // A transport failure marks the message as failed and shows the load-error
                        // indicator.
                        if (isAdded()) {
                            ((ChatActivity) activity).onMessageError(newMessage);
                            ((ChatActivity) activity).showErrorIndicator(getResources().getString(R.string.load_error));
                        }
                    }
                });
    }


    public void sendPhotosFromDevice(List<String> photos) {
        // The strip takes the place of the text row. The first call builds the adapter and the
        // uploader, and later calls give them the new list. The button shows the clear icon, so a
        // tap cancels until onImageUpload swaps in the send icon.
        showPhotoSendContainer();

        if (adapter == null) {
            adapter = new PhotosAdapter(activity, photos);
        } else {
            adapter.updateData(photos);
        }

        if (photoUploader == null) {
            photoUploader = new PhotoUploader(activity, this, photos);
        } else {
            photoUploader.setListPhotosFromDevice(photos);
        }

        // Progress comes back through onImageUpdate, onImageUpload and onError.
        photoUploader.startUploading();
        photoList.setAdapter(adapter);
        sendPhotoBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_content_clear_gray));
    }

    private void toggleKeyboard(boolean show) {
        // Hiding uses the text field's window token, while showing asks for the keyboard
        // implicitly through toggleSoftInput.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (!show) {
            imm.hideSoftInputFromWindow(newMessageEdit.getWindowToken(), 0);
        } else {
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
    }

    private void showPhotoSendContainer() {
        // The photo strip and the text row with the attachment bar are never visible together;
        // hidePhotoSendContainer restores the text row and the bar.
        messageContainer.setVisibility(View.GONE);
        actionBtnContainer.setVisibility(View.GONE);
        photoContainer.setVisibility(View.VISIBLE);
    }

    private void hidePhotoSendContainer() {
        messageContainer.setVisibility(View.VISIBLE);
        actionBtnContainer.setVisibility(View.VISIBLE);
        photoContainer.setVisibility(View.GONE);
    }


    public void hideEmojis() {
        emojiHolder.hide();
    }

    public void hideStickers() {
        stickerHolder.hide();
    }


    public boolean isStickersOpen() {
        return stickerHolder.isVisible();
    }

    public boolean isEmojisOpen() {
        return emojiHolder.isVisible();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results do nothing. A camera result wraps photoPath into a one-item list for
        // upload. Any other code reads the "captcha_key" extra and resends the stored text with
        // the stored sid.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case CAPTURE_IMAGE_REQUEST_CODE:
                    List<String> photos = new ArrayList<>();
                    photos.add(photoPath);
                    sendPhotosFromDevice(photos);
                    break;
                default:
                    captchaKey = data.getExtras().getString("captcha_key");
                    sendMessage(captchaMsgText, null, captchaSid, captchaKey, null);
                    toggleKeyboard(false);
                    break;
            }

        }
    }

    @Override
    public void onImageUpload(List<VKAttachment> att, String attString) {
        this.att = att;
        this.attString = attString;
        isPhotoLoad = true;
        // Marks att.size() thumbnails as done. For example, with 3 photos and 3 attachments
        // currentLoadItem becomes 3, so positions 0 to 2 all show the done icon.
        adapter.updateLoadItems(att.size(), 100);
        // getResources needs the fragment attached, which it no longer is once the user has left.
        if (isAdded())
            sendPhotoBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_content_send));
    }

    @Override
    public void onImageUpdate(int count) {
        // count becomes the index of the photo in progress. With count 1, item 0 shows done, item
        // 1 shows the spinner and later items show neither.
        adapter.updateLoadItems(count, 100);
    }

    @Override
    public void onError(String message) {
        // A failed upload empties the strip and brings the text row back; the toast only appears
        // while the fragment is attached.
        adapter.clearData();
        hidePhotoSendContainer();
        if (isAdded())
            ((BaseActivity) activity).showToast(getResources().getString(R.string.load_error));
    }

    // res is the emoji's code point in hex
    public void onEmojiSelected(String res) {
        // res becomes a code point. For example, "263A" is decoded as 0x263A = 9786 and gives one
        // char; values above 0xFFFF give a surrogate pair of two chars.
        String result = String.valueOf(Character.toChars(Integer.decode("0x" + res)));
        // Setting the whole text moves the cursor back to the start, so the next line puts it at
        // the end again.
        newMessageEdit.setText(newMessageEdit.getText().append(result).toString());
        newMessageEdit.setSelection(newMessageEdit.getText().length());
    }


    /**
     * Lists device photo paths for the upload strip; currentLoadItem splits the items into done,
     * in progress and waiting.
     */
    public class PhotosAdapter extends BaseAdapter<String, PhotosAdapter.ViewHolder> {
        private int currentLoadItem;
        private int currentItemProgress;

        public PhotosAdapter(Context context, List<String> photos) {
            super(context, photos);
        }

        public void updateLoadItems(int loadItem, int itemProgress) {
            currentLoadItem = loadItem;
            currentItemProgress = itemProgress;
            notifyDataSetChanged();
        }

        public void clearData() {
            data.clear();
            currentLoadItem = 0;
            currentItemProgress = 0;
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_photo_load, parent, false);
            return new ViewHolder(v);
        }


        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Each file is read from disk, centre-cropped to 200 by 200 pixels and given corners
            // rounded by the small content margin.
            Picasso.with(activity)
                    .load(new File(data.get(position)))
                    .resize(200, 200)
                    .centerCrop()
                    .transform(new RoundedTransformation((int) getResources().getDimension(R.dimen.margin_content_small), 0))
                    .placeholder(getResources().getDrawable(R.drawable.empty_holder))
                    .into(holder.photo);

            // Positions below currentLoadItem show the done icon, the one equal to it shows the
            // spinner, and those above show neither.
            if (position == currentLoadItem) {
                holder.load.setVisibility(View.GONE);
                holder.progress.setVisibility(View.VISIBLE);
            } else if (position < currentLoadItem) {
                holder.load.setVisibility(View.VISIBLE);
                holder.progress.setVisibility(View.GONE);
            } else if (position > currentLoadItem) {
                holder.load.setVisibility(View.GONE);
                holder.progress.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return data.size();
        }


        public class ViewHolder extends BaseHolder {

            public ImageView photo;
            public ImageView load;
            public ProgressWheel progress;

            public ViewHolder(View container) {
                super(container);
                photo = (ImageView) container.findViewById(R.id.photo);
                load = (ImageView) container.findViewById(R.id.load);
                progress = (ProgressWheel) container.findViewById(R.id.progress);
            }
        }
    }

}
