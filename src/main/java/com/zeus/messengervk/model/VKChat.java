package com.zeus.messengervk.model;

import com.zeus.messengervk.adapter.BooleanAsIntAdapter;
import com.zeus.messengervk.model.base.VKBase;

import java.util.List;

/**
 * Модель чата в истории сообщений
 */
public class VKChat extends VKBase {
    public String type;
    public String title;
    public int admin_id;
    public List<VKUser> users;
    public String photo_50;
    public String photo_100;
    public String photo_200;

    public VKChat(String obj) {
        // parse returns a new instance, so this one is filled in place instead.
        BooleanAsIntAdapter.fill(this, obj);
    }

    /**
     * Builds a separate VKChat from JSON with the BooleanAsIntAdapter Gson and returns it.
     */
    public VKChat parse(String obj) {
        return BooleanAsIntAdapter
                .getGson().fromJson(obj, VKChat.class);
    }

    /**
     * No-argument constructor for Gson and plain creation.
     */
    public VKChat() {
    }
}
