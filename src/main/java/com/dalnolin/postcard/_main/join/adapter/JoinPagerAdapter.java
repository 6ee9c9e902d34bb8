/*
 * Gives the join pager one step fragment for each entry in JoinActivity.LAYOUT_JOIN_RES. Each
 * fragment is cached by position, so repeated getItem calls for a page reuse the same instance.
 * destroyItem lets the base adapter tear the page down first and then drops it from the cache, so
 * the next getItem for that position builds a new fragment.
 */
package com.dalnolin.postcard._main.join.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dalnolin.postcard._main.join.JoinActivity;
import com.dalnolin.postcard._main.join.fragment.JoinStepFragment;

import java.util.HashMap;

public class JoinPagerAdapter extends FragmentPagerAdapter {

	ViewPager mPager;
	Context mContext;

	/**
	 * Keyed by pager position and holding at most one fragment per position, so its initial
	 * capacity is the step count.
	 */
	HashMap<Integer, Fragment> mFragmets;

	public JoinPagerAdapter(Context context, FragmentManager fm, ViewPager pager) {
		super(fm);

		mContext = context;
		mPager = pager;
		mFragmets = new HashMap<>(JoinActivity.LAYOUT_JOIN_RES.length);
	}

	@Override
	public int getCount() {
		return JoinActivity.LAYOUT_JOIN_RES.length;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment ff = mFragmets.get(position);
		if (ff != null)
			return ff;

		// A cache miss creates a fragment for this step index, which it reads back from its
		// arguments to pick its layout.
		ff = JoinStepFragment.newInstance(position);
		mFragmets.put(position, ff);
		return ff;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
		if (mFragmets != null)
			mFragmets.remove(position);
	}
}
