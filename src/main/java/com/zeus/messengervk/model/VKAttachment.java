/*
 * Attachment wrapper: the type string says which of the nullable payload fields holds the content,
 * and the rest stay null. generateAttachments turns a list of photo, video, audio or document
 * models into such wrappers, one per element, in the same order.
 */
package com.zeus.messengervk.model;

import com.zeus.messengervk.model.base.VKBase;
import com.zeus.messengervk.model.base.VKFileBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Модель вложений
 */
public class VKAttachment extends VKBase {

    /**
     * Holds one of the TYPE_ constants and selects which payload field is filled.
     */
    public String type;

    public static final String TYPE_PHOTO = "photo";
    /**
     * Фото, загруженное с устройства.
     */
    public static final String TYPE_POSTED_PHOTO = "posted_photo";
    public static final String TYPE_VIDEO = "video";
    public static final String TYPE_AUDIO = "audio";
    public static final String TYPE_DOC = "doc";
    public static final String TYPE_POST = "wall";
    public static final String TYPE_POLL = "poll";
    public static final String TYPE_ALBUM = "album";
    public static final String TYPE_APP = "app";
    public static final String TYPE_WIKI_PAGE = "page";
    public static final String TYPE_LINK = "link";
    public static final String TYPE_NOTE = "note";
    public static final String TYPE_STICKER = "sticker";

    public VKPhoto photo;
    public VKVideo video;
    public VKAudio audio;
    public VKDocument doc;
    public VKPost wall;
    public VKMessage message;
    public VKGeo geo;
    public VKPoll poll;
    public VKAlbum album;
    public VKWikiPage page;
    public VKNote note;
    public VKLink link;
    public VKSticker sticker;
    public VKGift gift;

    /**
     * Every element must be of the class matching type, or the cast throws ClassCastException; an
     * empty list returns an empty list. Example: two VKPhoto items with TYPE_PHOTO give two
     * attachments, each with type "photo" and photo set.
     */
    public static List<VKAttachment> generateAttachments(List<? extends VKFileBase> att, String type) {
        ArrayList<VKAttachment> attachments = new ArrayList<>();

        for (int i = 0; i < att.size(); i++) {
            VKAttachment attach = new VKAttachment();
            attach.type = type;

            // A switch on a String throws NullPointerException when type is null.
            switch (type) {
                case TYPE_PHOTO:
                    attach.photo = (VKPhoto) att.get(i);
                    break;
                case TYPE_VIDEO:
                    attach.video = (VKVideo) att.get(i);
                    break;
                case TYPE_AUDIO:
                    attach.audio = (VKAudio) att.get(i);
                    break;
                case TYPE_DOC:
                    attach.doc = (VKDocument) att.get(i);
                    break;
            }
            attachments.add(attach);
        }
        return attachments;
    }

}
