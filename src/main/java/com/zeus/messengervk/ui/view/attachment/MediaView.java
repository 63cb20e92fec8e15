/*
 * Shows a preview of photo and video attachments. The first item's image fills a rounded image
 * view, with a play mark for video and count badges when there are several items. Callers use
 * either the three-int setUp, which sets the border width to 0, or the five-argument setUp. The
 * five-argument setUp first sets border colour and corner radii from the bubble position code and
 * read state. setForward then adjusts the border width and, for forwarded media, forces small
 * uniform corners.
 */
package com.zeus.messengervk.ui.view.attachment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;
import com.squareup.picasso.Picasso;
import com.zeus.messengervk.R;
import com.zeus.messengervk.ui.adapter.AttachmentAdapter;
import com.zeus.messengervk.model.VKAttachment;
import com.zeus.messengervk.model.VKPhoto;
import com.zeus.messengervk.model.VKVideo;

import java.util.List;

public class MediaView extends AttachmentView<List<VKAttachment>> {

    /**
     * Rounded image whose border colour and corner radii follow the bubble position code.
     */
    private SelectableRoundedImageView photo;
    private ImageView video;

    private LinearLayout photoAtt;
    private LinearLayout videoAtt;

    private TextView photoCount;
    private TextView videoCount;

    public MediaView(Context context) {
        super(context);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_media, this, true);
        photo = (SelectableRoundedImageView) findViewById(R.id.image);
        video = (ImageView) findViewById(R.id.video);
        photoAtt = (LinearLayout) findViewById(R.id.photoAtt);
        videoAtt = (LinearLayout) findViewById(R.id.videoAtt);
        photoCount = (TextView) findViewById(R.id.photoCount);
        videoCount = (TextView) findViewById(R.id.videoCount);
        container = (RelativeLayout) findViewById(R.id.container);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MediaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setUp(List<VKAttachment> data, long date, int parentType, boolean isForward, boolean isRead) {

    }

    /**
     * Plain variant: loads the preview and badges, then sets the border width to 0.
     */
    public void setUp (List<VKAttachment> data, int photoAttachment, int videoAttachment) {
        setUpView(data, photoAttachment, videoAttachment);
        photo.setBorderWidthDP(0);
    }

    /**
     * type is an AttachmentAdapter position code; codes that setBorders does not match leave the
     * border and corners as they were.
     */
    public void setUp(List<VKAttachment> data, boolean isRead, int photoAttachment, int videoAttachment, int type) {
        setBorders(type, isRead);
        setUpView(data, photoAttachment, videoAttachment);
    }

    private void setUpView(List<VKAttachment> data, int photoAttachment, int videoAttachment) {
        // data must hold at least one item, and only the first is displayed. A type other than
        // video or photo loads nothing and leaves the play mark's visibility unchanged.
        VKAttachment a = data.get(0);
        switch (a.type) {
            case "video":

                VKVideo v = a.video;
                // Prefers photo_640 and falls back to photo_320 when photo_640 is null.
                String size = v.photo_320;
                if (v.photo_640 != null) size = v.photo_640;
                Picasso.with(context)
                        .load(size)
                        .into(photo);
                video.setVisibility(VISIBLE);

                break;
            case "photo":

                VKPhoto p = a.photo;
                Picasso.with(context)
                        .load(p.photo_604)
                        .into(photo);
                video.setVisibility(GONE);

                break;
        }

        // With several items, the preview is darkened by multiplying with gray 153, about 60%
        // brightness. Each badge shows only when its count is positive. Example: 2 photos and 0
        // videos show just the photo badge reading 2.
        if (data.size() > 1) {

            photo.setColorFilter(Color.rgb(153, 153, 153), PorterDuff.Mode.MULTIPLY);
            if (videoAttachment > 0) {
                videoAtt.setVisibility(VISIBLE);
                videoCount.setText(String.valueOf(videoAttachment));
            } else {
                videoAtt.setVisibility(GONE);
            }
            if (photoAttachment > 0) {
                photoAtt.setVisibility(VISIBLE);
                photoCount.setText(String.valueOf(photoAttachment));
            } else {
                photoAtt.setVisibility(GONE);
            }
        } else {
            photoAtt.setVisibility(GONE);
            videoAtt.setVisibility(GONE);
        }
    }

    /**
     * Single bubbles get 20dp on all four corners, while FIRST, MID and LAST codes turn one or two
     * radii into 4dp. For example, FROM_MID passes (4, 20, 4, 20) and ME_MID passes (20, 4, 20,
     * 4). FROM codes always use gray_light for the border, and ME codes use colorOut.
     */
    private void setBorders(int parentType, boolean isRead) {


        int bigCorners = 20;
        int smallCorners = 4;

        int colorFrom = getResources().getColor(R.color.gray_light);
        int colorOut = getResources().getColor(R.color.primary);
        // colorOut is primary when isRead and primary_dark otherwise. colorFrom is always
        // gray_light.
        if (!isRead) {
            colorOut = getResources().getColor(R.color.primary_dark);
        }

        switch (parentType) {

            case AttachmentAdapter.FROM_SINGLE:
            case AttachmentAdapter.FROM_SINGLE_ATTACHMENT:
                photo.setBorderColor(colorFrom);
                photo.setCornerRadiiDP(bigCorners, bigCorners, bigCorners, bigCorners);
                break;
            case AttachmentAdapter.ME_SINGLE:
            case AttachmentAdapter.ME_SINGLE_ATTACHMENT:
                photo.setBorderColor(colorOut);
                photo.setCornerRadiiDP(bigCorners, bigCorners, bigCorners, bigCorners);
                break;
            case AttachmentAdapter.FROM_FIRST:
                photo.setBorderColor(colorFrom);
                photo.setCornerRadiiDP(smallCorners, bigCorners, bigCorners, bigCorners);
                break;
            case AttachmentAdapter.FROM_MID:
                photo.setBorderColor(colorFrom);
                photo.setCornerRadiiDP(smallCorners, bigCorners, smallCorners, bigCorners);
                break;
            case AttachmentAdapter.FROM_LAST:
            case AttachmentAdapter.FROM_LAST_ATTACHMENT:
                photo.setBorderColor(colorFrom);
                photo.setCornerRadiiDP(bigCorners, bigCorners, smallCorners, bigCorners);
                break;
            case AttachmentAdapter.ME_FIRST:
                photo.setBorderColor(colorOut);
                photo.setCornerRadiiDP(bigCorners, smallCorners, bigCorners, bigCorners);
                break;
            case AttachmentAdapter.ME_MID:
                photo.setBorderColor(colorOut);
                photo.setCornerRadiiDP(bigCorners, smallCorners, bigCorners, smallCorners);
                break;
            case AttachmentAdapter.ME_LAST:
            case AttachmentAdapter.ME_LAST_ATTACHMENT:
                photo.setBorderColor(colorOut);
                photo.setCornerRadiiDP(bigCorners, bigCorners, bigCorners, smallCorners);
                break;
        }

    }

    /**
     * Forwarded media lose the border and get 4dp on every corner, replacing the setBorders radii;
     * otherwise only the border width is set to 2dp, and the corners from setBorders are kept.
     */
    public void setForward(boolean isForward) {
        if (isForward) {
            photo.setBorderWidthDP(0f);
            photo.setCornerRadiiDP(4f, 4f, 4f, 4f);
        }
        else {
            photo.setBorderWidthDP(2f);
        }
    }
}
