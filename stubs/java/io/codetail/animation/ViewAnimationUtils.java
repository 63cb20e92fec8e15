// Stand-in for the unserved CircularReveal library (io.codetail): a plain fade in place of the reveal.
package io.codetail.animation;

import android.animation.ObjectAnimator;
import android.view.View;

public class ViewAnimationUtils {

    /**
     * A plain fade in (run backwards, a fade out) on every API level, so that every host runs it to
     * its end and calls the listener: the framework's reveal is a render-thread animator.
     */
    public static SupportAnimator createCircularReveal(View view, int centerX, int centerY,
                                                       float startRadius, float endRadius) {
        return new SupportAnimator(ObjectAnimator.ofFloat(view, "alpha", 0f, 1f));
    }
}
