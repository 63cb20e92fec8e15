package com.zeus.messengervk.model;

import com.zeus.messengervk.adapter.BooleanAsIntAdapter;
import com.zeus.messengervk.model.base.VKBase;

import org.json.JSONException;

/**
 * Модель заметок
 */
public class VKNote extends VKBase {

    public int user_id;
    public String title;
    public String text;
    public long date;
    public int comments;
    public int read_comments;

    public VKNote(String obj) throws JSONException {
        // parse returns a new instance, so this one is filled in place instead.
        BooleanAsIntAdapter.fill(this, obj);
    }

    /**
     * Returns a new VKNote built from JSON by the shared Gson.
     */
    public VKNote parse(String obj) {
        return BooleanAsIntAdapter
                .getGson().fromJson(obj, VKNote.class);
    }

    /**
     * No-argument constructor for Gson.
     */
    public VKNote() {
    }
}
