/*
 * Photo model read from JSON, extending VKFileBase so photos can be wrapped by
 * VKAttachment.generateAttachments. The photo_ fields hold image addresses at different widths,
 * any of which may be null when absent from the JSON.
 */
package com.zeus.messengervk.model;

import com.zeus.messengervk.adapter.BooleanAsIntAdapter;
import com.zeus.messengervk.model.base.VKFileBase;

import org.json.JSONException;

/**
 * Модель фотографий
 */
public class VKPhoto extends VKFileBase {

    public int album_id;
    public String photo_75;
    public String photo_130;
    public String photo_604;
    public String photo_807;
    public String photo_1280;
    public String photo_2560;
    public int width;
    public int height;
    public String text;
    public long date;
    public String access_key;
    public int comments;
    public int tags;
    public boolean can_comment;
    public VKLikes likes;

    public VKPhoto(String obj) throws JSONException {
        // parse returns a new instance, so this one is filled in place instead.
        BooleanAsIntAdapter.fill(this, obj);
    }

    /**
     * Returns a new instance and leaves this object unchanged.
     */
    public VKPhoto parse(String obj) {
        return BooleanAsIntAdapter
                .getGson().fromJson(obj, VKPhoto.class);
    }

    public VKPhoto() {
    }
}
