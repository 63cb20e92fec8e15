/*
 * RecyclerView holder that keeps the item's root view in the public container field.
 */
package com.zeus.messengervk.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Базовый ViewHolder
 */
public class BaseHolder extends RecyclerView.ViewHolder {

    public View container;

    public BaseHolder(View itemView) {
        super(itemView);
        container = itemView;
    }

}
