/*
 * Sticker model holding image addresses at four sizes plus width and height.
 */
package com.zeus.messengervk.model;

import com.zeus.messengervk.model.base.VKBase;

/**
 * Модель стикеров
 */
public class VKSticker extends VKBase {
    public int product_id;
    public String photo_64;
    public String photo_128;
    public String photo_256;
    public String photo_352;
    public int width;
    public int height;
}
