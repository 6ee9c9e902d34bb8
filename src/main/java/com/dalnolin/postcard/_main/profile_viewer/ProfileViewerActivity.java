/*
 * Shows the three pages that ProfileViewerPagerAdapter builds for one cid, with a close button, an
 * optional ad banner and a fade-out of the root while paused. onCreate reads the cid and sets the
 * content view, then initLayout builds the banner, the adapter, the tab strip and an
 * icon-and-title view for each tab. A tab listener stores the selected position in
 * mVisibleFragmentIndex, and onActivityResult uses it to pass results to the visible page.
 * setTabCount later rewrites a tab title with a count.
 */
package com.dalnolin.postcard._main.profile_viewer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import app.push.PushReceiverActivity;
import app.ads.AdBase;
import app.ads.AdSwitcher;
import app.font.FontUtil;
import app.util.DisplayUtils;
import app.util.LayoutUtils;
import app.util2.PreferenceUtil;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.profile_viewer.adapter.ProfileViewerPagerAdapter;
import com.dalnolin.postcard.common.custom.CustomLockViewPager;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

public class ProfileViewerActivity extends PushReceiverActivity {
    /**
     * Icon for each tab position; addTab indexes it directly, so it needs an entry for each of the
     * three tabs.
     */
    final

    int[] TAB_ICON = {R.drawable.img_person_profile, R.drawable.img_feed, R.drawable.img_stamp_tab};

    @CustomAnnontationInterface.FindView
    View
            layout_root;

    @CustomAnnontationInterface.FindView(textsize = 14)
    View
            btn_close;

    @CustomAnnontationInterface.FindView(id = R.id.layout_tab)
    TabLayout
            tabLayout;

    @CustomAnnontationInterface.FindView(id = R.id.layout_pager)
    CustomLockViewPager
            mViewPager;

    ProfileViewerPagerAdapter
            mPagerAdapter;

    boolean
            mAdRemoval;
    AdBase
            mADBanner;
    Toolbar
            toolbar;

    String
            mCID;

    /**
     * Title views of the custom tabs, in the order addTab adds them, so a list index equals a tab
     * position for setTabCount.
     */
    private ArrayList<TextView>
            mTabTvTitle;

    Activity
            mContext;
    /**
     * Position of the last selected tab, written by the tab listener; it starts at 0, so the first
     * page is shown and gets results until another tab is selected.
     */
    int
            mVisibleFragmentIndex;

    @SuppressLint("InflateParams")
    private void addTab(int index)
    {
        LayoutInflater
                inflater = LayoutInflater.from(this);
        LinearLayout
                baseView = (LinearLayout)inflater.inflate(R.layout.layout_tab, null);
        TextView
                tabContent = (TextView)baseView.findViewById(R.id.tabContent);

        // Added before styling so indexes in mTabTvTitle match tab positions, as long as tabs are
        // added in order 0, 1, 2.
        mTabTvTitle.add(tabContent);
        tabContent.setText(mPagerAdapter.getPageTitle(index));
        FontUtil.setFontSize(tabContent, 14);

        Drawable
                img = ContextCompat.getDrawable(mContext, TAB_ICON[index]);
        int
                margin = DisplayUtils.DPToPixel(mContext, 5);
        // Shrinks the icon by the 5 dp margin in each dimension; for example, a 60 px minimum
        // width with a 15 px margin draws 45 px wide. setCompoundDrawables needs these bounds set
        // beforehand.
        img.setBounds(0, 0, img.getMinimumWidth() - margin, img.getMinimumHeight() - margin);
        tabContent.setCompoundDrawables(null, img, null, null);

        TabLayout.Tab
                tab = tabLayout.getTabAt(index);

        // getTabAt returns null for an index with no tab, so the tab strip must already be set up
        // from the adapter.
        tab.setCustomView(tabContent);
    }

    private void onCloseClicked(View view)
    {
        onBackPressed();
    }

    /**
     * Starts the viewer for result with request code 1000, the cid in the "cid" extra and
     * CLEAR_TOP, and fades in unless the low-system setting is on.
     */
    public static void open(Activity activity, String cid)
    {
        Intent
                intent = new Intent(activity, ProfileViewerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("cid", cid);
        activity.startActivityForResult(intent, 1000);
        if (!PreferenceUtil.readBoolean(activity, "SETTING_LOW_SYSTEM"))
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public View getLayoutRoot()
    {
        return layout_root;
    }

    public void initLayout(Bundle savedInstanceState)
    {
        // Created before addTab fills it, so setTabCount can index it; capacity 3 matches the
        // three tabs.
        mTabTvTitle = new ArrayList<>(3);
        mAdRemoval = PreferenceUtil.readBoolean(mContext, "SETTING_AD_REMOVAL");
        // The banner goes into layout_root only when ad removal is off; otherwise mADBanner stays
        // null, which pause and resume check.
        if (!mAdRemoval)
        {
            mADBanner = AdSwitcher.initBanner(mContext, getClass().getSimpleName(),
                    AdSwitcher.BannerSizeType.DEFAULT, (ViewGroup)layout_root);
        }

        btn_close.setOnClickListener(view -> onCloseClicked(view));

        mPagerAdapter = new ProfileViewerPagerAdapter(this,
                getSupportFragmentManager(), mViewPager, mCID);
        mViewPager.setAdapter(mPagerAdapter);
        // A limit of 3 with three pages keeps every page's fragment attached, so switching tabs
        // does not rebuild them.
        mViewPager.setOffscreenPageLimit(3);

        // Creates one tab per adapter page; addTab replaces each tab's view, so it must run after
        // this.
        tabLayout.setupWithViewPager(mViewPager);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {}

            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                mVisibleFragmentIndex = tab.getPosition();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {}
        });

        setSupportActionBar(toolbar);
        mViewPager.setCurrentItem(mVisibleFragmentIndex);

        addTab(0);
        addTab(1);
        addTab(2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results for request code 1000 also go to the fragment of the selected tab, skipped if
        // none is found; every result still reaches the superclass.
        if (requestCode == 1000)
        {
            Fragment
                    fragment = getPagerFragment(mViewPager, mVisibleFragmentIndex);
            if (fragment != null)
                fragment.onActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The cid comes from the launch extra on first creation and from the bundle written by
        // onSaveInstanceState after recreation.
        if (savedInstanceState == null)
            mCID = getIntent().getStringExtra("cid");
        else
            mCID = savedInstanceState.getString("cid");

        LayoutUtils.setStatusBarTranslucent(this, true);
        // Set before initLayout, since the banner, the preference read and addTab use mContext.
        mContext = this;
        setContentView(R.layout.activity_profile_viewer);

        setup(this, true, false);

        // Result code 11 is set up front, so the caller of open receives it however this activity
        // finishes.
        setResult(11);

        initLayout(savedInstanceState);
    }

    @Override
    protected void onDestroy()
    {

        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (mADBanner != null)
            mADBanner.pause();

        // Only a visible root is faded to transparent; at the end of the fade, hideLayoutRoot
        // makes it invisible.
        if (layout_root != null && layout_root.getVisibility() == View.VISIBLE)
            ViewCompat.animate(layout_root)
                    .alpha(0)
                    .withEndAction(ProfileViewerActivity.this::hideLayoutRoot)
                    .start();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (mADBanner != null)
            mADBanner.resume();

        if (layout_root != null)
        {
            // Cancelling the fade from onPause keeps its end action from hiding the root after
            // resume, and alpha is then forced back to opaque.
            ViewCompat.animate(layout_root).cancel();
            layout_root.setAlpha(1f);
        }
        if (layout_root != null && layout_root.getVisibility() != View.VISIBLE)
            layout_root.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("cid", mCID);
    }

    private void hideLayoutRoot()
    {
        // Alpha goes back to 1 so the root is opaque when onResume shows it again.
        layout_root.setAlpha(1f);
        layout_root.setVisibility(View.INVISIBLE);
    }

    public void setTabCount(int index, int num)
    {
        // Does nothing before initLayout has filled the list, or for an index with no tab.
        if (mTabTvTitle == null || mTabTvTitle.size() <= index)
            return;

        TextView
                tv = mTabTvTitle.get(index);

        if (tv == null)
            return;

        // Counts above 999 are capped, so 1500 shows as "999+" and 42 as "42". For tabs 1 and 2,
        // the text is the page title, a space and the count.
        String
                n = num > 999 ? "999+" : String.valueOf(num), t = "";
        if (index == 1)
            t = this.getString(R.string.title_profile_view_2) + " " + n + "";
        else if (index == 2)
            t = this.getString(R.string.title_profile_view_3) + " " + n + "";
        tv.setText(t);
    }
}
