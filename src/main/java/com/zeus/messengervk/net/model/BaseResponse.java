/*
 * Superclass of every ResponseHolder type, giving each an error field.
 */
package com.zeus.messengervk.net.model;

public class BaseResponse {
    public ErrorResponse error;
}
