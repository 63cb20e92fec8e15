package com.zeus.messengervk.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zeus.messengervk.R;

/**
 * A load error card floating over the list. The screen sets a click listener on it to retry.
 */
public class FloatErrorLayout extends FrameLayout {

    public FloatErrorLayout(Context context) {
        this(context, null);
    }

    public FloatErrorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        int padding = getResources().getDimensionPixelSize(R.dimen.margin_content_small);
        TextView text = new TextView(context);
        text.setText(R.string.load_error);
        text.setBackgroundResource(R.drawable.card_small);
        text.setPadding(padding, padding, padding, padding);
        addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}
