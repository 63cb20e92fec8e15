// Stand-in for the unserved CircularReveal library (io.codetail): hands on to the framework's circular reveal.
package io.codetail.animation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.view.View;

public class ViewAnimationUtils {

    /**
     * The framework reveal from API 21; below that a plain fade in (run backwards, a fade out).
     */
    public static SupportAnimator createCircularReveal(View view, int centerX, int centerY,
                                                       float startRadius, float endRadius) {
        Animator animator;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            animator = android.view.ViewAnimationUtils.createCircularReveal(view, centerX, centerY, startRadius, endRadius);
        else
            animator = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
        return new SupportAnimator(animator);
    }
}
