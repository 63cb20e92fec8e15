/*
 * Base model for API objects, holding only a numeric id.
 */
package com.zeus.messengervk.model.base;

public class VKBase {
    public int id;
}
