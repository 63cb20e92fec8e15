// Stand-in for the unserved material-menu library: a menu icon drawn as burger, arrow or X lines.
package com.balysv.materialmenu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class MaterialMenuDrawable extends Drawable {

    public enum IconState {
        /**
         * The library's IconState also has a CHECK state; this stub has only these three.
         */
        BURGER, ARROW, X
    }

    public enum Stroke {
        /**
         * Only THIN exists here; the library also defines REGULAR and EXTRA_THIN strokes.
         */
        THIN(2);

        final int dp;

        Stroke(int dp) {
            this.dp = dp;
        }
    }

    private static final int SIZE_DP = 24;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private IconState iconState = IconState.BURGER;

    public MaterialMenuDrawable(Context context, int color, Stroke stroke) {
        density = context.getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(stroke.dp * density);
        paint.setColor(color);
    }

    public IconState getIconState() {
        return iconState;
    }

    public void setIconState(IconState iconState) {
        this.iconState = iconState;
        invalidateSelf();
    }

    /**
     * Switches to the state at once; the second argument is accepted for the callers and unused.
     */
    public void animateIconState(IconState state, boolean drawTouch) {
        setIconState(state);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float cx = b.exactCenterX();
        float cy = b.exactCenterY();
        float u = density;
        switch (iconState) {
            case BURGER:
                for (int i = -1; i <= 1; i++)
                    canvas.drawLine(cx - 9 * u, cy + i * 6 * u, cx + 9 * u, cy + i * 6 * u, paint);
                break;
            case ARROW:
                canvas.drawLine(cx - 8 * u, cy, cx + 8 * u, cy, paint);
                canvas.drawLine(cx - 8 * u, cy, cx - u, cy - 7 * u, paint);
                canvas.drawLine(cx - 8 * u, cy, cx - u, cy + 7 * u, paint);
                break;
            case X:
                canvas.drawLine(cx - 7 * u, cy - 7 * u, cx + 7 * u, cy + 7 * u, paint);
                canvas.drawLine(cx - 7 * u, cy + 7 * u, cx + 7 * u, cy - 7 * u, paint);
                break;
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) (SIZE_DP * density);
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) (SIZE_DP * density);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
