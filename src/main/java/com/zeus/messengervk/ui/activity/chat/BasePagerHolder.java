/*
 * Base for a view holder that shows a tabbed pager inside parentView. setUpPager gets the pager
 * and its adapter from the subclass, links the TabLayout with id slidingTabs to that pager in
 * scrollable mode, and then lets the subclass set up the tabs. hide and show switch parentView
 * between GONE and VISIBLE and record the result in a flag.
 */
package com.zeus.messengervk.ui.activity.chat;

import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;

import com.zeus.messengervk.R;
import com.zeus.messengervk.ui.EnabledViewPager;
import com.zeus.messengervk.ui.holder.BaseViewsHolder;

public abstract class BasePagerHolder extends BaseViewsHolder
{
	protected FragmentManager fragmentManager;
	/**
	 * Set only by hide and show, so it starts false and ignores visibility changes made to
	 * parentView by any other code.
	 */
	private boolean isVisible;

	protected EnabledViewPager viewPager;

	/**
	 * Subclasses call this only after parentView and fragmentManager are set, because getPager and
	 * getAdapter read them. The adapter is attached before setupWithViewPager so the tabs exist
	 * when setUpTabs looks them up by index.
	 */
	public void setUpPager()
	{
		viewPager = getPager();
		viewPager.setAdapter(getAdapter());

		TabLayout tabLayout = (TabLayout) parentView.findViewById(R.id.slidingTabs);
		tabLayout.setupWithViewPager(viewPager);
		tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

		setUpTabs(tabLayout);
	}

	public void hide()
	{
		parentView.setVisibility(View.GONE);
		isVisible = false;
	}

	public void show()
	{
		parentView.setVisibility(View.VISIBLE);
		isVisible = true;
	}

	public boolean isVisible()
	{
		return isVisible;
	}

	public abstract FragmentPagerAdapter getAdapter();

	public abstract EnabledViewPager getPager();

	public abstract void setUpTabs(TabLayout tabLayout);
}
