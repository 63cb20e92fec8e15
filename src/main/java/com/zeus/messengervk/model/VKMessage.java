/*
 * Full message model read from JSON, with nested forwarded messages, attachments, chat data and
 * the sender. parse uses the shared Gson from BooleanAsIntAdapter, and equality and hashing both
 * depend only on id, so a refreshed copy of a message replaces or matches the old one in
 * collections.
 */
package com.zeus.messengervk.model;

import com.zeus.messengervk.adapter.BooleanAsIntAdapter;
import com.zeus.messengervk.model.base.VKBase;

import java.util.List;

/**
 * Полноценная модель сообщений
 */
public class VKMessage extends VKBase {

    /**
     * Values that the action field can hold for chat service messages.
     */
    public static final String ACTION_CREATE = "chat_create";
    public static final String ACTION_JOIN = "chat_join_user";
    public static final String ACTION_LEAVE = "chat_kick_user";

    public int from_id;
    public int isSend;
    /**
     * Forwarded messages use the same model, so they can nest to any depth.
     */
    public List<VKMessage> fwd_messages;
    public long date;
    public boolean read_state;
    public boolean out;
    public String title;
    public String body;
    public List<VKAttachment> attachments;
    public boolean deleted;
    public int user_id;
    public VKChat chat;
    public int chat_id;
    public int admin_id;
    public int users_count;
    public boolean emoji;
    public int[] chat_active;
    public String action;
    public VKUser user;

    public static VKMessage parse(String obj) {
        return BooleanAsIntAdapter
                .getGson().fromJson(obj, VKMessage.class);
    }

    @Override
    public boolean equals(Object obj) {
        // Two messages with the same id are equal even if body, read_state or attachments differ.
        if (obj == null || !(obj instanceof VKMessage))
            return false;
        if (id == ((VKMessage) obj).id)
            return true;
        return false;
    }

    @Override
    public int hashCode() {
        // Only the id, as in equals, so equal copies with different or null bodies hash alike.
        return id;
    }
}
