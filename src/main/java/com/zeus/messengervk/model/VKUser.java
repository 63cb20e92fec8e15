package com.zeus.messengervk.model;

import com.zeus.messengervk.model.base.VKBase;

/**
 * Модель пользователя
 */
public class VKUser extends VKBase {
    public String first_name;
    public String last_name;
    public String photo_100;
    public String photo_200;
    public boolean online;
    public LastSeen last_seen;

    /**
     * time is the last visit in Unix seconds.
     */
    public static class LastSeen {
        public long time;
    }

    public VKUser() {
    }

    public VKUser(int id) {
        this.id = id;
    }

    public String getFullName() {
        return first_name + " " + last_name;
    }

    /**
     * Two users are equal when their ids match, so new VKUser(id) finds a loaded user in a list.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof VKUser))
            return false;
        return id == ((VKUser) obj).id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
