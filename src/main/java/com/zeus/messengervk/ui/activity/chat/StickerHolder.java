package com.zeus.messengervk.ui.activity.chat;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;
import android.view.View;

import com.zeus.messengervk.R;
import com.zeus.messengervk.ui.EnabledViewPager;
import com.zeus.messengervk.ui.fragment.StickerListFragment;

/**
 * Builds the sticker panel: a four-page pager in which each page lists the sticker ids of one set,
 * with text tabs named from string resources. The constructor sets the inherited view, context and
 * fragment manager before it calls setUpPager, which reads them.
 */
public class StickerHolder extends BasePagerHolder
{
	/**
	 * Tab titles and STICKERS_ARRAYS are matched by index. Each has four entries, the same as
	 * NUM_ITEMS.
	 */
	private final int[] STICKERS_TITLE =
			{
					R.string.stickers_cat,
					R.string.stickers_dog,
					R.string.stickers_fruit,
					R.string.stickers_smile
			};

	private final int[] STICKERS_ARRAYS =
			{
					R.array.cat_stickers_ids,
					R.array.dog_stickers_ids,
					R.array.food_stickers_ids,
					R.array.smile_stickers_ids
			};

	public StickerHolder(View parentView, Context context, FragmentManager fragmentManager)
	{
		this.parentView = parentView;
		this.context = context;
		this.fragmentManager = fragmentManager;

		setUpPager();
	}

	@Override
	public EnabledViewPager getPager()
	{
		return (EnabledViewPager) parentView.findViewById(R.id.pager2);
	}

	@Override
	public FragmentPagerAdapter getAdapter()
	{
		return new StickersPagerAdapter(fragmentManager);
	}

	@Override
	public void setUpTabs(TabLayout tabLayout)
	{
		for (int i = 0; i < STICKERS_TITLE.length; i++)
		{
			// The tabs exist at this point because setUpPager links the TabLayout to the pager
			// before it calls setUpTabs. Each title string is resolved through context.
			tabLayout.getTabAt(i).setText(context.getResources().getString(STICKERS_TITLE[i]));
		}
	}

	public class StickersPagerAdapter extends FragmentPagerAdapter
	{
		private final int NUM_ITEMS = 4;

		public StickersPagerAdapter(FragmentManager fm)
		{
			super(fm);
			Log.e("bla", " bla");
		}

		@Override
		public Fragment getItem(int i)
		{
			// Page i shows the sticker ids listed in STICKERS_ARRAYS[i].
			return StickerListFragment.newInstance(STICKERS_ARRAYS[i]);
		}

		@Override
		public int getCount()
		{
			return NUM_ITEMS;
		}
	}
}
