package com.zeus.messengervk.model;

import com.zeus.messengervk.adapter.BooleanAsIntAdapter;
import com.zeus.messengervk.model.base.VKBase;

/**
 * Модель вложений-приложений
 */
public class VKApplicationContent extends VKBase {
    public String name;
    public String photo_130;
    public String photo_604;

    public VKApplicationContent(String obj) {
        // parse returns a new instance, so this one is filled in place instead.
        BooleanAsIntAdapter.fill(this, obj);
    }

    /**
     * Returns a new instance built from JSON by the Gson from BooleanAsIntAdapter.
     */
    public VKApplicationContent parse(String obj) {
        return BooleanAsIntAdapter
                .getGson().fromJson(obj, VKApplicationContent.class);
    }

    /**
     * No-argument constructor that Gson can use to create instances.
     */
    public VKApplicationContent() {
    }
}
