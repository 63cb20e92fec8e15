/*
 * Community model read from JSON, with default image addresses for the three avatar sizes and
 * equality decided by id alone.
 */
package com.zeus.messengervk.model;

import com.zeus.messengervk.adapter.BooleanAsIntAdapter;
import com.zeus.messengervk.model.base.VKBase;

import org.json.JSONException;

/**
 * Модель паблика
 */
public class VKGroup extends VKBase {

    /**
     * These names equal the photo field names below.
     */
    public static final String FIELD_PHOTO_50 = "photo_50";
    public static final String FIELD_PHOTO_100 = "photo_100";
    public static final String FIELD_PHOTO_200 = "photo_200";

    public String name;
    /**
     * When the JSON has no such field, Gson keeps these initial values, because the no-argument
     * constructor runs before fields are filled.
     */
    public String photo_50 = "http://vk.com/images/camera_c.gif";
    public String photo_100 = "http://vk.com/images/camera_b.gif";
    public String photo_200 = "http://vk.com/images/camera_a.gif";

    public VKGroup() {
    }

    public VKGroup(int id) {
        this.id = id;
    }

    public VKGroup(String obj) throws JSONException {
        // parse returns a new instance, so this one is filled in place instead.
        BooleanAsIntAdapter.fill(this, obj);
    }

    /**
     * Static and returning a new instance, unlike the String constructor, which fills the object
     * it builds.
     */
    public static VKGroup parse(String obj) {
        return BooleanAsIntAdapter
                .getGson().fromJson(obj, VKGroup.class);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof VKGroup))
            return false;
        // Only the id is compared, so two copies with different names count as equal.
        if (id == ((VKGroup) obj).id)
            return true;
        return false;
    }
}
