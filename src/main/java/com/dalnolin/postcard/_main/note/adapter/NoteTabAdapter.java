/*
 * Supplies three fixed pages to a ViewPager: a feed list for the given tid, a talk list and a vote
 * list, each with its own tab title. getItem creates a page's fragment only when the map has none
 * for that position and then stores it. destroyItem removes a position from the map, so the next
 * getItem call for that position builds a new fragment.
 */
package com.dalnolin.postcard._main.note.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.note.fragment.FeedListFragment;
import com.dalnolin.postcard._main.note.fragment.TalkListFragment;
import com.dalnolin.postcard._main.note.fragment.VoteListFragment;

import java.util.HashMap;

public class NoteTabAdapter extends FragmentPagerAdapter {

    /**
     * The page count is fixed at 3, matching the positions 0 to 2 that getItem and getPageTitle
     * handle.
     */
    final int FRAGMENT_SIZE = 3;
    ViewPager mPager;
    Context mContext;

    String mTID;

    HashMap<Integer,Fragment> mFragmets;

    public NoteTabAdapter(Context context, FragmentManager fm, ViewPager pager, String tid){
        super(fm);
        this.mContext = context;
        this.mPager = pager;
        this.mTID = tid;
        mFragmets = new HashMap<>(FRAGMENT_SIZE);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        if(mFragmets != null) {
            // Dropping the map entry means the fragment for this position is not reused by a later
            // getItem call.
            mFragmets.remove(position);
        }
    }

    @Override
    public int getCount() {
        return FRAGMENT_SIZE;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = mFragmets.get(position);
        if(fragment != null){
            return fragment;
        }

        if(position == 1){
            fragment = TalkListFragment.newInstance();
        }else if(position == 2){
            fragment = VoteListFragment.newInstance();
        }else {
            // Position 0, and any position other than 1 or 2, gets the feed fragment, created with
            // true, 0 and the tid given to the constructor.
            fragment = FeedListFragment.newInstance(true, 0, mTID);
        }
        mFragmets.put(position, fragment);
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions outside 0 to 2 get an empty title.
        String title = "";
        switch (position){
            case 0:
                title = mContext.getString(R.string.title_note_2); break;
            case 1:
                title = mContext.getString(R.string.title_note_3); break;
            case 2:
                title = mContext.getString(R.string.title_note_5); break;
        }
        return title;
    }
}
