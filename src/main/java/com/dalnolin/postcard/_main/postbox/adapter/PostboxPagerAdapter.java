/*
 * FragmentPagerAdapter for the postbox's three fixed pages: a PostboxListFragment at position 0, a
 * PostcardListFragment at 1 and a StampListFragment otherwise. getItem caches each fragment it
 * creates in mFragmets by position and returns that cached fragment on later calls. destroyItem
 * removes the entry, so the next request builds a new fragment. getPageTitle maps the same three
 * positions to string resources, with an empty string for any other.
 */
package com.dalnolin.postcard._main.postbox.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.postbox.fragment.PostboxListFragment;
import com.dalnolin.postcard._main.postbox.fragment.PostcardListFragment;
import com.dalnolin.postcard._main.postbox.fragment.StampListFragment;

import java.util.HashMap;

public class PostboxPagerAdapter extends FragmentPagerAdapter {

    public PostboxPagerAdapter(Context context, FragmentManager fm, ViewPager pager) {
        super(fm);

        mContext = context;
        mPager = pager;
        mFragmets = new HashMap<>(3);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);

        if (mFragmets != null) {
            mFragmets.remove(position);
        }
    }

    @Override
    public int getCount() {
        // Fixed at 3, which must match getItem, getPageTitle and the activity's three tab icons.
        return 3;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = mFragmets.get(position);
        if (fragment != null)
            return fragment;

        if (position == 0) {
            fragment = PostboxListFragment.newInstance(position);

        } else if (position == 1) {
            fragment = PostcardListFragment.newInstance(position);

        } else {
            // Unlike the other pages, the stamp page is built with true and null rather than its
            // position.
            fragment = StampListFragment.newInstance(true, null);

        }

        mFragmets.put(position, fragment);
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
              return mContext.getString(R.string.title_postbox_1);

            case 1:
              return mContext.getString(R.string.title_postbox_2);

            case 2:
              return mContext.getString(R.string.title_note_1);
        }

        return "";
    }

//------------------Variable----------------------------------

    Context mContext;
    ViewPager mPager;
    HashMap<Integer,Fragment> mFragmets;

}
