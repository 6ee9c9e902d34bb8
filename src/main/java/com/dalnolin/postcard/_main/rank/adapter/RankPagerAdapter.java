/*
 * Supplies three ranking pages to a ViewPager: the newbie ranking at position 0, then
 * RankListFragment built with true and with false. Page titles come from string resources. Each
 * fragment is cached by position, so getItem returns the same instance until destroyItem drops it.
 */
package com.dalnolin.postcard._main.rank.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.rank.fragment.NewbieRankFragment;
import com.dalnolin.postcard._main.rank.fragment.RankListFragment;

import java.util.HashMap;

public class RankPagerAdapter extends FragmentPagerAdapter {

	/**
	 * Fragments keyed by page position; an entry lives until destroyItem removes it.
	 */
	HashMap<Integer, Fragment> mFragmets;
	Context mContext;
	ViewPager mPager;
	final int FRAGMENT_SIZE						= 3;

	public RankPagerAdapter(Context context, FragmentManager fm, ViewPager pager) {
		super(fm);

		mContext = context;

		mPager = pager;

		mFragmets = new HashMap<Integer, Fragment>(FRAGMENT_SIZE);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);

		// Removing the entry makes the next getItem for this position build a new fragment.
		if(mFragmets != null)
			mFragmets.remove(position);
	}

	@Override
	public int getCount() {
		return FRAGMENT_SIZE;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment f = mFragmets.get(position);
		if(f != null)
			return f;
		// A position outside 0 to 2 leaves f null, and that null is cached and returned.
		if(position == 0) {
			f = NewbieRankFragment.newInstance();
		} else if(position == 1) {
			f = RankListFragment.newInstance(true);
		} else if(position == 2) {
			f = RankListFragment.newInstance(false);
		}
		mFragmets.put(position, f);
		return f;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// The title order matches getItem: title_rank_3 is the newbie page.
		if(position == 0)
			return mContext.getString(R.string.title_rank_3);
		else if(position == 1)
			return mContext.getString(R.string.title_rank_1);
		else if(position == 2)
			return mContext.getString(R.string.title_rank_2);

		return "";
	}
}
