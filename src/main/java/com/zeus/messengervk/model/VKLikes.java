/*
 * Like counter plus the current user's like and publish flags.
 */
package com.zeus.messengervk.model;

/**
 * Модель лайков
 */
public class VKLikes {
    public int count;
    public boolean user_likes;
    public boolean can_like;
    public boolean can_publish;
}
