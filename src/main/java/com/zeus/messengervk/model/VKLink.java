package com.zeus.messengervk.model;

import com.zeus.messengervk.adapter.BooleanAsIntAdapter;

import org.json.JSONException;

/**
 * Модель ссылок
 */
public class VKLink {
    /**
     * Has no base class, unlike most models here, so it has no id field.
     */
    public String url;
    public String title;
    public String description;
    public String image_src;
    public String preview_page;

    public void setUrl(String url) {
        this.url = url;
    }

    public VKLink(String obj) throws JSONException {
        // parse returns a new instance, so this one is filled in place instead.
        BooleanAsIntAdapter.fill(this, obj);
    }

    /**
     * Returns a new VKLink built from JSON with the shared Gson.
     */
    public VKLink parse(String obj) {
        return BooleanAsIntAdapter
                .getGson().fromJson(obj, VKLink.class);
    }

    public VKLink() {
    }
}
