package com.zeus.messengervk.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zeus.messengervk.R;

/**
 * Says that loading failed. The screen sets a click listener on it to retry.
 */
public class ErrorLayout extends LinearLayout {

    public ErrorLayout(Context context) {
        this(context, null);
    }

    public ErrorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);

        TextView text = new TextView(context);
        text.setText(R.string.load_error);
        text.setGravity(Gravity.CENTER);
        addView(text);
    }
}
