/*
 * setViewPager registers an internal listener and inflates one tab per adapter page. Scroll
 * callbacks write the page and offset into TabStrip, which redraws the indicator, and scroll the
 * strip so the moving tab stays centred. Page selection recolours the titles. Every callback is
 * then forwarded to the listener given to setOnPageChangeListener. The tab layout and
 * distributeEvenly are only read while tabs are built, so they must be set before setViewPager.
 */
package com.zeus.messengervk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab strip for a ViewPager. Titles come from the adapter's getPageTitle; a line under the
 * selected tab follows the pager's scroll.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private static final int INDICATOR_THICKNESS_DP = 3;

    /**
     * The only child of this scroll view. Tab views are added to it, and it draws the indicator.
     */
    private TabStrip tabStrip;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener viewPagerPageChangeListener;

    private int tabViewLayoutId;
    private int tabViewTextViewId;
    private int selectedTitleColor;
    private int titleColor;
    private boolean distributeEvenly;
    /**
     * Gates touch scrolling of the strip and tab clicks, but not page changes made from code.
     */
    private boolean scrollingEnabled = true;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Fill viewport stretches the strip to the full width when the tabs are narrower, so the
        // equal weights from distributeEvenly have room to share.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Rebuilds the tabs when the pager is already set.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
        if (viewPager != null)
            populateTabStrip();
    }

    public void setTitleColor(int selected, int unselected) {
        selectedTitleColor = selected;
        titleColor = unselected;
        updateTitleColors();
    }

    public void setSelectedIndicatorColors(int... colors) {
        // Colours are picked by tab index modulo their count. With two colours, tab 2 uses the
        // first one again.
        tabStrip.indicatorColors = colors;
        tabStrip.invalidate();
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        // Only populateTabStrip reads this, so changing it later has no effect until the tabs are
        // rebuilt.
        this.distributeEvenly = distributeEvenly;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        viewPagerPageChangeListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        // The internal listener runs its own updates first and then forwards each callback to
        // viewPagerPageChangeListener.
        viewPager.addOnPageChangeListener(new InternalViewPagerListener());
        // Set before the tabs are built, so the indicator starts under the current page before any
        // scroll callback arrives.
        tabStrip.selectedPosition = viewPager.getCurrentItem();
        populateTabStrip();
    }

    public void disableScrolling() {
        scrollingEnabled = false;
    }

    public void enableScrolling() {
        scrollingEnabled = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false without calling super leaves drags unhandled, so the strip stays where
        // it is.
        return scrollingEnabled && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return scrollingEnabled && super.onInterceptTouchEvent(ev);
    }

    private void populateTabStrip() {
        tabStrip.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        // Needs the pager's adapter to be set already. Each page gets exactly one tab.
        for (int i = 0; i < adapter.getCount(); i++) {
            // Inflating with tabStrip as parent but not attaching gives the view LinearLayout
            // params, which the cast below relies on.
            View tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
            TextView tabTitleView = (TextView) tabView.findViewById(tabViewTextViewId);
            tabTitleView.setText(adapter.getPageTitle(i));

            if (distributeEvenly) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                // Width 0 with weight 1 splits the strip equally: four tabs on a 400 px strip get
                // 100 px each.
                lp.width = 0;
                lp.weight = 1;
            }

            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks are ignored while scrolling is disabled, so tabs cannot change the
                    // page then.
                    if (scrollingEnabled)
                        viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(tabView);
        }
        // New tab views start with their layout's colour, so the selected and unselected colours
        // are applied after building.
        updateTitleColors();
    }

    private void updateTitleColors() {
        if (viewPager == null)
            return;
        int current = viewPager.getCurrentItem();
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            // Each tab's title is found again by tabViewTextViewId, so every tab layout must
            // contain that view.
            TextView title = (TextView) tabStrip.getChildAt(i).findViewById(tabViewTextViewId);
            title.setTextColor(i == current ? selectedTitleColor : titleColor);
        }
    }

    private void scrollToTab(int position, float offset) {
        View selectedChild = tabStrip.getChildAt(position);
        if (selectedChild != null) {
            // Tab left 200, width 100, offset 0.5 gives x 250. In a 400 px wide view this scrolls
            // to 250 - 150 = 100, which centres the moving tab.
            int x = selectedChild.getLeft() + (int) (offset * selectedChild.getWidth());
            scrollTo(x - (getWidth() - selectedChild.getWidth()) / 2, 0);
        }
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // position is the page on the left of the drag, and positionOffset runs from 0 to 1
            // toward the next page.
            tabStrip.selectedPosition = position;
            tabStrip.selectionOffset = positionOffset;
            tabStrip.invalidate();
            scrollToTab(position, positionOffset);

            if (viewPagerPageChangeListener != null)
                viewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            // Title colours change only when a page is selected, not while the pager is being
            // dragged.
            updateTitleColors();

            if (viewPagerPageChangeListener != null)
                viewPagerPageChangeListener.onPageSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (viewPagerPageChangeListener != null)
                viewPagerPageChangeListener.onPageScrollStateChanged(state);
        }
    }

    private static class TabStrip extends LinearLayout {
        private final Paint paint = new Paint();
        private final int thickness;
        private int[] indicatorColors = {0xFFFFFFFF};
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // Without this, LinearLayout skips onDraw when it has no background, and no indicator
            // would appear.
            setWillNotDraw(false);
            // Converts dp to px: at density 2.0, 3 dp becomes 6 px.
            thickness = (int) (INDICATOR_THICKNESS_DP * getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            View selected = getChildAt(selectedPosition);
            if (selected == null)
                return;
            float left = selected.getLeft();
            float right = selected.getRight();
            View next = getChildAt(selectedPosition + 1);
            if (selectionOffset > 0f && next != null) {
                // Blends linearly toward the next tab. A left edge of 0, a next left edge of 100
                // and an offset of 0.25 give 25.
                left = selectionOffset * next.getLeft() + (1f - selectionOffset) * left;
                right = selectionOffset * next.getRight() + (1f - selectionOffset) * right;
            }
            // The colour follows the left page of the drag, so it switches only when position
            // changes.
            paint.setColor(indicatorColors[selectedPosition % indicatorColors.length]);
            canvas.drawRect(left, getHeight() - thickness, right, getHeight(), paint);
        }
    }
}
