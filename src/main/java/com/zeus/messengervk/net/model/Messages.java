/*
 * Used as ResponseLongServerUpdates.messages: holds a VKMessage list and an int count, exposed
 * through getters only, with no setters.
 */
package com.zeus.messengervk.net.model;

import com.zeus.messengervk.model.VKMessage;

import java.util.List;

public class Messages {

    private List<VKMessage> items;

    private int count;

    public List<VKMessage> getItems() {
        return items;
    }
    public int getCount() {
        return count;
    }
}
