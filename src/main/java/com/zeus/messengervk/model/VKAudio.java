/*
 * Plain data holder for one audio record: public fields only, with no methods or checks.
 */
package com.zeus.messengervk.model;

import com.zeus.messengervk.model.base.VKFileBase;

/**
 * Модель аудиозаписи
 */
public class VKAudio extends VKFileBase {
    public String artist;
    public String title;
    /**
     * Length in seconds.
     */
    public int duration;
    public String url;
}
