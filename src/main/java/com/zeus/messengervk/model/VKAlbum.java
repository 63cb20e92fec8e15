package com.zeus.messengervk.model;

import com.zeus.messengervk.model.base.VKBase;

/**
 * Модель альбома; only its id is kept, the app shows no album content.
 */
public class VKAlbum extends VKBase {
}
