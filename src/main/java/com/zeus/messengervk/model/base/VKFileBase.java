/*
 * Adds owner_id, which ApiManager.getAttachmentsFromList combines with the inherited id.
 */
package com.zeus.messengervk.model.base;

public class VKFileBase extends VKBase {
    public int owner_id;
}
