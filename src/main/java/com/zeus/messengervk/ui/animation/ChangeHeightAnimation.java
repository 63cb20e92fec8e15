/*
 * Each frame sets the view's layout height and requests layout, so the surrounding layout moves
 * with it. willChangeBounds returns true for the same reason.
 */
package com.zeus.messengervk.ui.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates the layout height of a view from one value to another.
 */
public class ChangeHeightAnimation extends Animation {
    private View view;
    private int from;
    private int to;

    public ChangeHeightAnimation(View view, int from, int to) {
        this.view = view;
        this.from = from;
        this.to = to;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear in interpolated time: from 100 to 300 at 0.25 gives 150. The cast drops any
        // fraction.
        view.getLayoutParams().height = (int) (from + (to - from) * interpolatedTime);
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
