/*
 * Element of ResponseDialogs.items: wraps a VKMessage and its unread count behind read-only
 * getters.
 */
package com.zeus.messengervk.net.model;

import com.zeus.messengervk.model.VKMessage;

public class Message {


    private VKMessage message;

    private int unread;

    public int getUnread() {
        return unread;
    }
    public VKMessage getMessage() {
        return message;
    }
}
