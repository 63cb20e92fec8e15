package com.zeus.messengervk.model;

import com.zeus.messengervk.adapter.BooleanAsIntAdapter;
import com.zeus.messengervk.model.base.VKBase;

import org.json.JSONException;

/**
 * Модель геолокации
 */
public class VKGeo extends VKBase {
    public double latitude;
    public double longitude;
    public String title;
    public String address;
    public long created;
    public long updated;
    public int city_id;
    public int country_id;
    public int checkins;

    public VKGeo(String obj) throws JSONException {
        // parse returns a new instance, so this one is filled in place instead.
        BooleanAsIntAdapter.fill(this, obj);
    }

    /**
     * Returns a new VKGeo built from JSON. Fields missing from the input keep their Java defaults,
     * zero or null.
     */
    public VKGeo parse(String obj) {
        return BooleanAsIntAdapter
                .getGson().fromJson(obj, VKGeo.class);
    }
}
