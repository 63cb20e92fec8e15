/*
 * Gives each list item a bottom gap of space pixels, and the first row a top gap too.
 */
package com.zeus.messengervk.ui;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
    private int space;
    private int colCount;

    public SpacesItemDecoration(int space, int colCount) {
        this.colCount = colCount;
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.bottom = space;
        // With colCount 3, only positions 0, 1 and 2 get the top gap.
        if (parent.getChildPosition(view) < colCount) {
            outRect.top = space;
        }
    }
}
