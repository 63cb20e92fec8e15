/*
 * Builds the attachment part of a chat message bubble. setUpAttachments splits a message's
 * attachments into photos and videos versus everything else. It adds one view per non-media
 * attachment to the given LinearLayout in list order, then appends a single MediaView holding all
 * photos and videos. Each view gets a bubble-shape code from the static getAttachmentType, which
 * combines the message's own bubble code, the child's position, the child count and whether the
 * message has text. Click listeners open content through ACTION_VIEW intents or the viewer
 * activities, passing Gson JSON where an object is needed.
 */
package com.zeus.messengervk.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.zeus.messengervk.R;
import com.zeus.messengervk.model.VKAttachment;
import com.zeus.messengervk.model.VKAudio;
import com.zeus.messengervk.model.VKDocument;
import com.zeus.messengervk.model.VKLink;
import com.zeus.messengervk.model.VKMessage;
import com.zeus.messengervk.model.VKPhoto;
import com.zeus.messengervk.model.VKPost;
import com.zeus.messengervk.model.VKSticker;
import com.zeus.messengervk.model.VKVideo;
import com.zeus.messengervk.ui.activity.attachment_view.MediaActivity;
import com.zeus.messengervk.ui.activity.attachment_view.PhotoViewActivity;
import com.zeus.messengervk.ui.activity.attachment_view.VideoViewActivity;
import com.zeus.messengervk.ui.activity.attachment_view.WallpostActivity;
import com.zeus.messengervk.ui.view.attachment.AudioView;
import com.zeus.messengervk.ui.view.attachment.DocumentView;
import com.zeus.messengervk.ui.view.attachment.LinkView;
import com.zeus.messengervk.ui.view.attachment.MediaView;
import com.zeus.messengervk.ui.view.attachment.WallpostView;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the Context used for every created view, Picasso load and started activity; one instance
 * can serve many messages because each call rebuilds its working lists.
 */
public class AttachmentAdapter {

    /**
     * Side multipliers: the helpers return FROM or ME times a base code, so each ME_ shape code
     * below is twice its FROM_ counterpart, e.g. FROM_LAST 9 and ME_LAST 18.
     */
    public static final int FROM = 1;
    public static final int ME = 2;

    /**
     * Bubble-shape codes accepted as the message type; SINGLE_ATTACHMENT and LAST_ATTACHMENT are
     * only ever inputs and resolve like SINGLE and LAST, since the helpers return only multiples
     * of 1, 5, 7 and 9.
     */
    public static final int FROM_SINGLE = 1;
    public static final int ME_SINGLE = 2;
    public static final int FROM_SINGLE_ATTACHMENT = 3;
    public static final int ME_SINGLE_ATTACHMENT = 6;

    public static final int FROM_FIRST = 5;
    public static final int ME_FIRST = 10;

    public static final int FROM_MID = 7;
    public static final int ME_MID = 14;

    public static final int FROM_LAST_ATTACHMENT = 11;
    public static final int ME_LAST_ATTACHMENT = 22;

    public static final int FROM_LAST = 9;
    public static final int ME_LAST = 18;

    /**
     * Returned by getAttachmentType for any type outside the codes above, including ERROR itself.
     */
    public static final int ERROR = 666;

    /**
     * Replaced with the message's list on each setUpAttachments call; the media bubble's shape
     * choice compares its size with the media count.
     */
    private List<VKAttachment> attachments;
    private Context context;

    public AttachmentAdapter(Context context) {
        this.context = context;
    }

    /**
     * type is the message's own bubble code, forward marks the views as forwarded content, and out
     * tells the views whether the message was sent or received; children are appended to view
     * without clearing it first.
     */
    public void setUpAttachments(int type, boolean forward, VKMessage message, LinearLayout view, boolean out) {
        attachments = message.attachments;
        final List<VKAttachment> media = new ArrayList<>();
        List<VKAttachment> nonMediaAttachments = new ArrayList<>();
        long date = message.date;
        boolean body = false;
        // body is true when the message carries text, which keeps the helpers from ever returning
        // SINGLE or FIRST shapes.
        if (!message.body.isEmpty()) body = true;
        int pohotos = 0, videos = 0, count = 0;

        // Photos and videos go to media in their original order; any other type, including ones no
        // case below draws, goes to nonMediaAttachments.
        for (VKAttachment attachment : attachments) {
            switch (attachment.type) {
                case "photo":
                    pohotos++;
                    media.add(attachment);
                    break;
                case "video":
                    videos++;
                    media.add(attachment);
                    break;
                default:
                    nonMediaAttachments.add(attachment);
                    break;
            }
        }

        if (!nonMediaAttachments.isEmpty()) {
            for (final VKAttachment attachment : nonMediaAttachments) {
                // count is this item's position among the non-media items only.
                int bubbleType = getAttachmentType(type, count, nonMediaAttachments.size(), body);
                // the last non-media attachment is followed by the media block
                if (count == nonMediaAttachments.size() - 1 && count == 0) {
                    // With exactly one non-media item and a media block after it, the item is
                    // shaped as position 0 of 2; e.g. FROM_SINGLE without text gives 9 (FROM_LAST)
                    // instead of 1.
                    if (!media.isEmpty()) bubbleType = getAttachmentType(type, 0, 2, body);
                }
                // For the last of several non-media items, with media present, the item is shaped
                // as position 1 of 3; e.g. FROM_SINGLE without text: 1 is not 3 - 1, so 7
                // (FROM_MID) replaces the 5 it would otherwise get.
                if (count == nonMediaAttachments.size() - 1 && count != 0) {
                    if (!media.isEmpty()) bubbleType = getAttachmentType(type, 1, 3, body);
                }
                // A type with no case here adds no view but still advances count, so the positions
                // of later items still include it.
                switch (attachment.type) {
                    case "audio":
                        final VKAudio audio = attachment.audio;
                        AudioView audioView = new AudioView(context);
                        audioView.setUp(attachment.audio, date, bubbleType, out, message.read_state);
                        if (forward) audioView.setForward();
                        audioView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Uri myUri = Uri.parse(audio.url);
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(myUri, "audio/*");
                                context.startActivity(intent);
                            }
                        });
                        view.addView(audioView);
                        break;
                    case "doc":
                        final VKDocument document = attachment.doc;
                        DocumentView documentView = new DocumentView(context);
                        documentView.setUp(attachment.doc, date, bubbleType, out, message.read_state);
                        if (forward) documentView.setForward();
                        documentView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(document.url));
                                Intent chooserIntent = Intent.createChooser(intent, "Download file");
                                context.startActivity(chooserIntent);
                            }
                        });
                        view.addView(documentView);
                        break;
                    case "sticker":
                        VKSticker sticker = attachment.sticker;
                        // Stickers ignore bubbleType and forward: each is drawn as a bare
                        // full-width image with a small bottom margin, loaded by Picasso from
                        // photo_256.
                        ImageView imageView = new ImageView(context);
                        imageView.setAdjustViewBounds(true);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.bottomMargin = (int) context.getResources().getDimension(R.dimen.margin_content_small);
                        imageView.setLayoutParams(params);
                        Picasso.with(context).load(sticker.photo_256).into(imageView);
                        view.addView(imageView);
                        break;
                    case "wall":
                        final VKPost wallpost = attachment.wall;
                        WallpostView wallpostView = new WallpostView(context);
                        wallpostView.setUp(wallpost, date, bubbleType, out, message.read_state);
                        if (forward) wallpostView.setForward();
                        wallpostView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The post reaches WallpostActivity as a Gson JSON string rather
                                // than as an object.
                                String json = new Gson().toJson(wallpost);
                                WallpostActivity.start(context, json);
                            }
                        });
                        view.addView(wallpostView);
                        break;
                    case "link":
                        final VKLink link = attachment.link;
                        LinkView linkView = new LinkView(context);
                        linkView.setUp(link, date, bubbleType, out, message.read_state);
                        if (forward) linkView.setForward();
                        linkView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link.url));
                                context.startActivity(browserIntent);
                            }
                        });
                        view.addView(linkView);
                        break;
                }
                count++;
            }
        }
        // All photos and videos share one MediaView placed after the non-media views, whatever
        // their original order among the attachments.
        if (!media.isEmpty()) {
            MediaView mediaView = new MediaView(context);
            // When media is all there is, the view is shaped as position 0 of 1 (FROM_SINGLE
            // without text gives 1). Otherwise it is shaped as position 1 of 2, which for
            // FROM_SINGLE without text gives 5 (FROM_FIRST).
            if (attachments.size() == media.size())
                mediaView.setUp(
                        media,
                        message.read_state,
                        pohotos,
                        videos,
                        getAttachmentType(type, 0, 1, body));
            else
                mediaView.setUp(
                        media,
                        message.read_state,
                        pohotos,
                        videos,
                        getAttachmentType(type, 1, 2, body));
            mediaView.setForward(forward);
            mediaView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Several items open MediaView's gallery with the whole list as JSON; one item
                    // opens the matching viewer, and media.get(0) exists because this listener is
                    // only set when media is non-empty.
                    if (media.size() > 1) {
                        String json = new Gson().toJson(media);
                        MediaActivity.start(context, json);
                    } else {
                        switch (media.get(0).type) {
                            case "photo":
                                List<VKPhoto> photo = new ArrayList<>();
                                photo.add(media.get(0).photo);
                                PhotoViewActivity.start(context, photo, 0);
                                break;
                            case "video":
                                VKVideo video = media.get(0).video;
                                // The video is identified to the player by owner id, video id and
                                // access key rather than by URL.
                                VideoViewActivity.start(context, video.owner_id, video.id, video.access_key);
                                break;
                        }
                    }
                }
            });
            view.addView(mediaView);
        }
    }

    /**
     * Dispatches on the message's bubble code. SINGLE and FIRST shapes depend on position, count
     * and body, LAST shapes depend only on position, and MID codes come back unchanged.
     */
    public static int getAttachmentType(int type, int position, int count, boolean body) {
        switch (type) {
            case FROM_SINGLE:
            case FROM_SINGLE_ATTACHMENT:
                return getAttachmentTypeFromSingle(FROM, position, count, body);
            case ME_SINGLE:
            case ME_SINGLE_ATTACHMENT:
                return getAttachmentTypeFromSingle(ME, position, count, body);
            case FROM_FIRST:
                return getAttachmentTypeFromFirst(FROM, position, count, body);
            case ME_FIRST:
                return getAttachmentTypeFromFirst(ME, position, count, body);
            case FROM_MID:
                return FROM_MID;
            case ME_MID:
                return ME_MID;
            case FROM_LAST:
            case FROM_LAST_ATTACHMENT:
                return getAttachmentTypeFromLast(FROM, position, count, body);
            case ME_LAST:
            case ME_LAST_ATTACHMENT:
                return getAttachmentTypeFromLast(ME, position, count, body);
            default:
                return ERROR;
        }
    }

    /**
     * Without text, a lone item (position 0 of 1) stays SINGLE, the first of several becomes LAST
     * (9), the final one FIRST (5) and the rest MID (7); e.g. ME at position 2 of 3 gives 10.
     */
    private static int getAttachmentTypeFromSingle(int from_me, int position, int count, boolean body) {
        if (!body) {
            if (position == 0) {
                if (count == 1)
                    return from_me * 1;
                else
                    return from_me * 9;
            } else {
                if (position == count - 1)
                    return from_me * 5;
                else
                    return from_me * 7;
            }
        } else {
            // With text, only position 0 versus later matters: 9 for the first item and 7 for
            // every other.
            if (position == 0) {
                return from_me * 9;
            } else {
                return from_me * 7;
            }
        }
    }

    /**
     * Only position is read: the first item gets the LAST shape (9 or 18) and every later one MID
     * (7 or 14).
     */
    private static int getAttachmentTypeFromLast(int from_me, int position, int count, boolean body) {
        if (position == 0) {
            return from_me * 9;
        } else {
            return from_me * 7;
        }
    }

    /**
     * Without text, only the final position gets FIRST (5 or 10) and earlier ones get MID; with
     * text every position is MID, e.g. 7 for FROM.
     */
    private static int getAttachmentTypeFromFirst(int from_me, int position, int count, boolean body) {
        if (!body) {
            if (position == count - 1)
                return from_me * 5;
            else
                return from_me * 7;
        } else {
            return from_me * 7;
        }
    }
}
