/*
 * Supplies the three pages of the profile viewer. Each page's fragment is created for the given
 * cid when it is first asked for and kept in a position-keyed map until the pager destroys that
 * position.
 */
package com.dalnolin.postcard._main.profile_viewer.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.note.fragment.FeedListFragment;
import com.dalnolin.postcard._main.postbox.fragment.StampListFragment;
import com.dalnolin.postcard._main.profile_viewer.fragment.ProfileFragment;

import java.util.HashMap;

public class ProfileViewerPagerAdapter extends FragmentPagerAdapter
{
    Context
            mContext;

    FragmentManager
            mFM;

    String
            mCID;

    /**
     * Fragments created so far, keyed by page position; getItem reads and fills it, and
     * destroyItem removes entries.
     */
    HashMap<Integer, Fragment>
            mFragmets;

    ViewPager
            mPager;

    public ProfileViewerPagerAdapter(Context context, FragmentManager fm, ViewPager pager, String cid)
    {
        super(fm);
        mContext = context;
        mPager = pager;
        mFragmets = new HashMap<>(3);
        mFM = fm;
        mCID = cid;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        // Removing the entry makes the next getItem for this position build a new fragment instead
        // of returning the destroyed one.
        super.destroyItem(container, position, object);

        if (mFragmets != null)
            mFragmets.remove(position);
    }

    @Override
    public int getCount()
    {
        return 3;
    }

    @Override
    public Fragment getItem(int position)
    {
        Fragment
                item = mFragmets.get(position);

        if (item != null)
            return item;

        // Positions 1 and 2 get their own list fragments; any other position, including 0, gets
        // the profile fragment, which matches the default title in getPageTitle.
        if (position == 1)
            item = FeedListFragment.newInstance(false, 2, mCID);
        else if (position == 2)
            item = StampListFragment.newInstance(false, mCID);
        else
            item = ProfileFragment.newInstance(mCID);

        mFragmets.put(position, item);

        return item;
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        if (position == 1)
            return mContext.getString(R.string.title_profile_view_2);
        if (position == 2)
            return mContext.getString(R.string.title_profile_view_3);
        return mContext.getString(R.string.title_profile_view_1);
    }
}
