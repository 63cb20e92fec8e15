package com.zeus.messengervk.model;

import com.zeus.messengervk.adapter.BooleanAsIntAdapter;
import com.zeus.messengervk.model.base.VKBase;

import org.json.JSONException;

/**
 * Модель подарка
 */
public class VKGift extends VKBase {
    public String thumb_256;

    public VKGift(String obj) throws JSONException {
        // parse returns a new instance, so this one is filled in place instead.
        BooleanAsIntAdapter.fill(this, obj);
    }

    /**
     * Returns a new VKGift built from JSON with the shared Gson.
     */
    public VKGift parse(String obj) {
        return BooleanAsIntAdapter
                .getGson().fromJson(obj, VKGift.class);
    }

    /**
     * No-argument constructor for Gson.
     */
    public VKGift() {
    }
}
