/*
 * Wiki page model read from JSON, with authorship ids, timestamps, parent titles and view and edit
 * settings.
 */
package com.zeus.messengervk.model;

import com.zeus.messengervk.adapter.BooleanAsIntAdapter;
import com.zeus.messengervk.model.base.VKBase;

import org.json.JSONException;

/**
 * Модель вики-страниц
 */
public class VKWikiPage extends VKBase {

    public int group_id;
    public int creator_id;
    public int editor_id;
    public String title;
    public String source;
    public long created;
    public long edited;
    public String parent;
    public String parent2;
    public int who_can_view;
    public int who_can_edit;
    /**
     * Booleans like these may come as 0 or 1 in JSON, which is why parsing goes through
     * BooleanAsIntAdapter's Gson.
     */
    public boolean current_user_can_edit;
    public boolean current_user_can_edit_access;

    public VKWikiPage(String obj) throws JSONException {
        // parse returns a new instance, so this one is filled in place instead.
        BooleanAsIntAdapter.fill(this, obj);
    }

    /**
     * Returns a new instance and leaves this object unchanged.
     */
    public VKWikiPage parse(String obj) {
        return BooleanAsIntAdapter
                .getGson().fromJson(obj, VKWikiPage.class);
    }

    public VKWikiPage() {
    }
}
