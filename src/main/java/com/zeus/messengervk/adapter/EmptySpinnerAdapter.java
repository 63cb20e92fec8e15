package com.zeus.messengervk.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Spinner adapter whose closed view is empty, since the toolbar title shows the choice. The
 * drop-down rows use the given layout (item_spinner, a TextView).
 */
public class EmptySpinnerAdapter<T> extends ArrayAdapter<T> {

    public EmptySpinnerAdapter(Context context, int layout, List<T> objects) {
        super(context, layout, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // No width of its own, so the toolbar keeps room for the title beside the arrow.
            convertView = new View(getContext());
            convertView.setLayoutParams(new ViewGroup.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return convertView;
    }
}
