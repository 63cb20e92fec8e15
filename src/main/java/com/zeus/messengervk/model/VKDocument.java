/*
 * Plain data holder for one document: public fields only, with no methods or checks.
 */
package com.zeus.messengervk.model;

import com.zeus.messengervk.model.base.VKFileBase;

/**
 * Модель документа
 */
public class VKDocument extends VKFileBase {
    public String title;
    /**
     * Size in bytes.
     */
    public long size;
    public String ext;
    public String url;
}
