package com.zeus.messengervk.ui;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Grid spacing: space below every item, and above the items of the first row.
 */
public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
    private int space;
    private int colCount;

    public SpacesItemDecoration(int space, int colCount) {
        this.space = space;
        this.colCount = colCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.bottom = space;
        if (parent.getChildPosition(view) < colCount) {
            outRect.top = space;
        }
    }
}
