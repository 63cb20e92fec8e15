/*
 * Both touch entry points check the same flag first. When it is false, super is never called, so
 * the pager neither takes over a child's drag nor scrolls under one itself.
 */
package com.zeus.messengervk.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swipes can be turned off; setCurrentItem keeps working.
 */
public class EnabledViewPager extends ViewPager {

    /**
     * Starts true, so the pager swipes like a plain ViewPager until told otherwise.
     */
    private boolean pagingEnabled = true;

    public EnabledViewPager(Context context) {
        super(context);
    }

    public EnabledViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onInterceptTouchEvent(ev);
    }
}
