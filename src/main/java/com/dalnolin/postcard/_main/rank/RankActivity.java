/*
 * Shows a tabbed pager of pages from RankPagerAdapter, with a close button, an optional ad banner
 * and a fade-out of the root while paused. onCreate sets the content view and calls initLayout,
 * which builds the banner and attaches the adapter. It then creates the tabs and gives each one an
 * icon-and-title view from TAB_ICON. The tab listener keeps the selected position in
 * mVisibleFragmentIndex, and onActivityResult forwards request-code 1000 results to that page's
 * fragment. Unlike the profile viewer, it reads no extras and sets no result code.
 */
package com.dalnolin.postcard._main.rank;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.dalnolin.postcard._main.rank.adapter.RankPagerAdapter;
import com.dalnolin.postcard.common.custom.CustomLockViewPager;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface;
import com.google.android.material.tabs.TabLayout;

public class RankActivity extends PushReceiverActivity
{
    /**
     * Icon for each tab; its length sets how many tabs addTab customizes, so the adapter must give
     * at least that many pages.
     */
    final int[]
            TAB_ICON = {
                        R.drawable.img_rank_tab_3, R.drawable.img_rank_tab_1, R.drawable.img_rank_tab_2
    };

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

    RankPagerAdapter
            mPagerAdapter;

    boolean
            mAdRemoval, mIsOpendMenu;

    AdBase
            mADBanner;

    Toolbar
            toolbar;

    Activity
            mContext;

    /**
     * Selected tab position, 0 until the listener records another tab; setCurrentItem and
     * onActivityResult read it.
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

        tabContent.setText(mPagerAdapter.getPageTitle(index));
        tabContent.setSingleLine(true);
        tabContent.setEllipsize(TextUtils.TruncateAt.END);
        FontUtil.setFontSize(tabContent, 14);

        Drawable
                img = ContextCompat.getDrawable(mContext, TAB_ICON[index]);
        int
                margin = DisplayUtils.DPToPixel(mContext, 5);
        // Shrinks the icon by the 5 dp margin in width and height; setCompoundDrawables draws it
        // at these bounds.
        img.setBounds(0, 0, img.getMinimumWidth() - margin, img.getMinimumHeight() - margin);
        tabContent.setCompoundDrawables(null, img, null, null);

        TabLayout.Tab
                tab = tabLayout.getTabAt(index);

        tab.setCustomView(tabContent);
    }

    private void onCloseClicked(View view)
    {
        onBackPressed();
    }

    /**
     * Opens the rank screen for result with request code 1000 and CLEAR_TOP, with a fade
     * transition unless the low-system setting is on.
     */
    public static void open(Activity activity)
    {
        Intent
                intent = new Intent(activity, RankActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivityForResult(intent, 1000);
        if (!PreferenceUtil.readBoolean(activity, "SETTING_LOW_SYSTEM"))
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public void initLayout(Bundle savedInstanceState)
    {
        mAdRemoval = PreferenceUtil.readBoolean(mContext, "SETTING_AD_REMOVAL");
        // The banner is set up only when ad removal is off; otherwise mADBanner stays null and
        // pause and resume skip it.
        if (!mAdRemoval)
        {
            mADBanner = AdSwitcher.initBanner(mContext, getClass().getSimpleName(),
                    AdSwitcher.BannerSizeType.DEFAULT, (ViewGroup)layout_root);
        }

        btn_close.setOnClickListener(view -> onCloseClicked(view));

        mPagerAdapter = new RankPagerAdapter(this, getSupportFragmentManager(), mViewPager);
        mViewPager.setAdapter(mPagerAdapter);
        // For the three tabs added below, a limit of 2 keeps pages up to two positions away alive,
        // which covers every page from any selection.
        mViewPager.setOffscreenPageLimit(2);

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

        // Runs after setupWithViewPager so that each getTabAt finds a tab to customize.
        for (int i = 0; i < TAB_ICON.length; i++)
            addTab(i);

        // Selects the recorded page only after the custom views are in place; on first creation it
        // is 0.
        mViewPager.setCurrentItem(mVisibleFragmentIndex);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only request code 1000 is forwarded to the selected page's fragment, and only when one
        // is found; every result still reaches the superclass.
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

        LayoutUtils.setStatusBarTranslucent(this, true);
        // Set before initLayout, because the banner, the preference read and the tab icons use
        // mContext.
        mContext = this;
        setContentView(R.layout.activity_note);

        setup(this, true, false);

        initLayout(savedInstanceState);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (mADBanner != null)
            mADBanner.pause();

        // Only a visible root is faded; hideLayoutRoot hides it when the fade ends.
        if (layout_root != null && layout_root.getVisibility() == View.VISIBLE)
            ViewCompat.animate(layout_root)
                    .alpha(0)
                    .withEndAction(RankActivity.this::hideLayoutRoot)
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
            // Cancelling a fade still running from onPause keeps its end action from hiding the
            // root after resume.
            ViewCompat.animate(layout_root).cancel();
            layout_root.setAlpha(1f);
        }

        if (layout_root != null && layout_root.getVisibility() != View.VISIBLE)
            layout_root.setVisibility(View.VISIBLE);
    }

    private void hideLayoutRoot()
    {
        // Alpha is restored before hiding, so the layout is opaque once onResume sets it visible.
        layout_root.setAlpha(1f);
        layout_root.setVisibility(View.INVISIBLE);
    }
}
