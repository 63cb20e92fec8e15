package com.zeus.messengervk.model;

import com.zeus.messengervk.model.base.VKFileBase;

/**
 * Модель видеозаписи
 */
public class VKVideo extends VKFileBase {
    public String title;
    /**
     * Length in seconds.
     */
    public int duration;
    public int views;
    public String photo_320;
    public String photo_640;
    public String access_key;
    /**
     * Page URL of the player, loaded by VideoViewActivity.
     */
    public String player;
}
