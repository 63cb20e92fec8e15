/*
 * Replaces the library button's show and hide with a 300 ms scale animation of both axes, between
 * full size and zero. The mFabIsShown flag records the last state asked for, so a repeated show or
 * hide call starts no second animation.
 */
package com.zeus.messengervk.ui;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.util.AttributeSet;

import com.melnykov.fab.FloatingActionButton;

public class FloatButton extends FloatingActionButton {
    public FloatButton(Context context) {
        super(context);
    }

    public FloatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void show() {
        // Only acts when the button is recorded as hidden, so show on a visible button does
        // nothing.
        if(!mFabIsShown) {
            setClickable(true);
            ObjectAnimator scaleDown = ObjectAnimator.ofPropertyValuesHolder(this,
                    PropertyValuesHolder.ofFloat("scaleX", 1f),
                    PropertyValuesHolder.ofFloat("scaleY", 1f));
            scaleDown.setDuration(300);

            scaleDown.start();
            // The flag is set as the animation starts, not when it ends, so a hide during the
            // growth is accepted.
            mFabIsShown = true;
        }
    }

     @Override
    public void hide() {
         if(mFabIsShown) {
            // Clicks are turned off at once, before the shrink ends, so taps during the animation
            // are ignored.
            setClickable(false);
             ObjectAnimator scaleDown = ObjectAnimator.ofPropertyValuesHolder(this,
                     PropertyValuesHolder.ofFloat("scaleX", 0f),
                     PropertyValuesHolder.ofFloat("scaleY", 0f));
             scaleDown.setDuration(300);

             scaleDown.start();
             mFabIsShown = false;
         }
     }

    /**
     * Starts true, as the button is laid out shown at full size, so the first hide() animates.
     */
    private boolean mFabIsShown = true;
}
