/*
 * Plays a quintic ease-in-out curve backwards: t=0 gives 1, t=0.5 gives 0.5, t=1 gives 0.
 */
package com.zeus.messengervk.ui.animation;

import android.view.animation.Interpolator;

public class ReverseInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float t) {
        float abs = Math.abs(t - 1f);
        float x = abs * 2;
        if (abs < 0.5f)
            return 0.5f * x * x * x * x * x;
        x = (abs - 0.5f) * 2 - 1;
        return 0.5f * x * x * x * x * x + 1;
    }
};
