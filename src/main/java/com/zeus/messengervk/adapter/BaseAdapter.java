package com.zeus.messengervk.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the list adapters. Declares nothing beyond the data, so inner adapters keep reaching
 * their activity's or fragment's members by name.
 */
public abstract class BaseAdapter<T, VH extends BaseHolder> extends RecyclerView.Adapter<VH> {

    /**
     * Never null: a null list is replaced with an empty one.
     */
    protected List<T> data;

    public BaseAdapter(Context context, List<T> data) {
        this.data = data != null ? data : new ArrayList<T>();
    }

    public List<T> getData() {
        return data;
    }

    /**
     * Keeps the given list itself, not a copy, and redraws.
     */
    public void updateData(List<T> data) {
        this.data = data != null ? data : new ArrayList<T>();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Subclasses bind their row first and call this last.
     */
    @Override
    public void onBindViewHolder(VH holder, int position) {
    }
}
