package com.zeus.messengervk.ui.activity.chat;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;

import com.zeus.messengervk.R;
import com.zeus.messengervk.ui.EnabledViewPager;
import com.zeus.messengervk.ui.fragment.EmojiListFragment;

/**
 * Builds the emoji panel: a six-page pager in which each page lists one emoji array, with icon
 * tabs and a backspace button whose click handler comes from the caller. Page 0 is created as the
 * recent list, and its fragment is told to refresh each time that page is selected.
 */
public class EmojiHolder extends BasePagerHolder
{
	private final static String EMOJI_PREFERENCE = "emoji_preferences";
	private final static String PREF_KEY_RECENT_EMOJI = "recent_remoji";
	private final static String PREF_KEY_LAST_TAB = "last_tab";

	private ImageButton backspace;

	/**
	 * Tab icons by page position. Keep them in the same order and length as EMOJI_ARRAYS and
	 * NUM_ITEMS, because setUpTabs sets tab i from entry i.
	 */
	private final int[] EMOJIES_TITLE =
			{
					R.drawable.ic_emoji_recent,
					R.drawable.ic_emoji_people,
					R.drawable.ic_emoji_objects,
					R.drawable.ic_emoji_nature,
					R.drawable.ic_emoji_places,
					R.drawable.ic_emoji_symbols
			};

	private final int[] EMOJI_ARRAYS =
			{
					R.array.emoji_recent,
					R.array.emoji_faces,
					R.array.emoji_objects,
					R.array.emoji_nature,
					R.array.emoji_places,
					R.array.emoji_symbols
			};

	public EmojiHolder(View parentView, Context context, FragmentManager fragmentManager, View.OnClickListener backspaceListener)
	{
		// Fields are set before setUpPager runs, because getPager and getAdapter read parentView
		// and fragmentManager.
		this.parentView = parentView;
		this.context = context;
		this.fragmentManager = fragmentManager;

		backspace = (ImageButton) parentView.findViewById(R.id.backspaceBtn);
		backspace.setOnClickListener(backspaceListener);

		setUpPager();
	}

	@Override
	public EnabledViewPager getPager()
	{
		return (EnabledViewPager) parentView.findViewById(R.id.pager1);
	}

	@Override
	public FragmentPagerAdapter getAdapter()
	{
		return new EmojiPagerAdapter(fragmentManager);
	}

	@Override
	public void setUpTabs(TabLayout tabLayout)
	{
		for (int i = 0; i < EMOJIES_TITLE.length; i++)
		{
			tabLayout.getTabAt(i).setIcon(EMOJIES_TITLE[i]);
		}

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{

			}

			@Override
			public void onPageSelected(int position)
			{
				updateRecent(position);
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{

			}
		});
	}

	private void updateRecent(int position)
	{
		// Only page 0 is created with the recent flag, so only that page is asked to reload when
		// it is selected.
		if (position == 0)
		{
			// Finds the live fragment by the tag FragmentPagerAdapter gives it, built from the
			// pager id and the position. For example, position 0 gives
			// android:switcher:<pagerId>:0.
			String tag = getFragmentTag(viewPager.getId(), position);
			((EmojiListFragment) fragmentManager.findFragmentByTag(tag)).updateRecent();

		}
	}

	// Tag under which FragmentPagerAdapter stores its fragments
	private String getFragmentTag(int viewPagerId, int fragmentPosition)
	{
		return "android:switcher:" + viewPagerId + ":" + fragmentPosition;
	}

	public class EmojiPagerAdapter extends FragmentPagerAdapter
	{
		/**
		 * Six pages, one for each entry in EMOJI_ARRAYS and EMOJIES_TITLE.
		 */
		private final int NUM_ITEMS = 6;

		public EmojiPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int i)
		{
			// Page i shows EMOJI_ARRAYS[i]; the flag is true only for page 0, the recent list.
			return EmojiListFragment.newInstance(EMOJI_ARRAYS[i], i == 0);
		}

		@Override
		public int getCount()
		{
			return NUM_ITEMS;
		}
	}
}
