/*
 * Hosts a tabbed pager whose pages NoteTabAdapter builds from a tid taken from the launching
 * intent or from saved state. onCreate sets the layout and calls initLayout, which may attach a
 * banner ad, links the pager to the tab bar, and then gives each tab a custom icon-and-title view.
 * The selected tab index is tracked so that results for request code 1000 can be forwarded to that
 * tab's fragment. onPause fades the root view out and hides it, and onResume cancels the fade and
 * shows the root again.
 */
package com.dalnolin.postcard._main.note;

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

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import app.push.PushReceiverActivity;
import app.ads.AdBase;
import app.ads.AdSwitcher;
import app.util.DisplayUtils;
import app.util.LayoutUtils;
import app.util2.PreferenceUtil;
import app.font.FontUtil;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.note.adapter.NoteTabAdapter;
import com.dalnolin.postcard._main.tutorial.TutorialActivity;
import com.dalnolin.postcard.common.custom.CustomLockViewPager;
import com.dalnolin.postcard.common.custom.SnackbarMenus;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface.FindView;
import com.google.android.material.tabs.TabLayout;

public class NoteActivity extends PushReceiverActivity {

    /**
     * Icons in tab order. Its length sets how many tabs get a custom view, so the tab bar must
     * have at least this many tabs, or getTabAt returns null in setupTabView.
     */
    final int[] TAB_ICON = new int[] { R.drawable.img_feed, R.drawable.img_talk_tab, R.drawable.img_vote };

    Activity mContext;

    /**
     * Index of the selected tab, updated by the tab listener. It starts at 0 and is not saved in
     * state, so a recreated screen opens on the first tab.
     */
    int mVisibleFragmentIndex;

    @FindView(textsize = 14)
    View btn_close;

    @FindView
    View layout_root;

    @FindView(id = R.id.layout_tab)
    TabLayout tabLayout;

    @FindView(id = R.id.layout_pager)
    CustomLockViewPager mViewPager;

    NoteTabAdapter mPagerAdapter;

    String mTID;

    boolean mIsOpendMenu;

    AdBase mADBanner;

    boolean mAdRemoval;
    Toolbar toolbar;

    private void onCloseClicked(View v) {
        onBackPressed();
    }

    /**
     * Resets alpha to 1 while hiding the view, so onResume only has to flip the visibility back.
     */
    private void hideRootLayout() {
        layout_root.setAlpha(1f);
        layout_root.setVisibility(View.INVISIBLE);
    }

    /**
     * Puts the adapter's title for position i on one ellipsized line and places the icon above the
     * text. The icon is shrunk by IMG_PADDING in each dimension: if IMG_PADDING comes out as 15, a
     * 72x72 icon gets bounds of 57x57.
     */
    private void setupTabView(int i) {
        LinearLayout tabStrip = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_tab, null);
        TextView tabTextView = tabStrip.findViewById(R.id.tabContent);
        tabTextView.setText(mPagerAdapter.getPageTitle(i));
        tabTextView.setSingleLine(true);
        tabTextView.setEllipsize(TextUtils.TruncateAt.END);
        FontUtil.setFontSize(tabTextView, 14);

        Drawable drawable = ContextCompat.getDrawable(mContext, TAB_ICON[i]);
        int IMG_PADDING = DisplayUtils.DPToPixel(mContext, 5.0F);
        // Bounds are required because setCompoundDrawables draws using the drawable's own bounds,
        // unlike the WithIntrinsicBounds variant.
        drawable.setBounds(0, 0, drawable.getMinimumWidth() - IMG_PADDING, drawable.getMinimumHeight() - IMG_PADDING);
        tabTextView.setCompoundDrawables(null, drawable, null, null);
        tabLayout.getTabAt(i).setCustomView(tabTextView);
    }

    /**
     * Starts the screen with request code 1000 and the tid extra. CLEAR_TOP closes any activities
     * above an existing instance in the task. The fade transition is skipped when
     * SETTING_LOW_SYSTEM is set.
     */
    public static void open(Activity activity, String tid) {

        Intent intent = new Intent(activity, NoteActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("tid", tid);
        activity.startActivityForResult(intent, 1000);

        if (!PreferenceUtil.readBoolean(activity, "SETTING_LOW_SYSTEM"))
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public void initLayout(Bundle savedInstanceState) {

        // A fresh start reads tid from the intent; after recreation it comes from the state
        // written in onSaveInstanceState.
        if (savedInstanceState == null) mTID = getIntent().getStringExtra("tid");
        else mTID = savedInstanceState.getString("tid");

        mAdRemoval = PreferenceUtil.readBoolean(mContext, "SETTING_AD_REMOVAL");

        if (!mAdRemoval) {
            mADBanner = AdSwitcher.initBanner(mContext, getClass().getSimpleName(), AdSwitcher.BannerSizeType.DEFAULT, (ViewGroup) layout_root);
        }

        btn_close.setOnClickListener(this::onCloseClicked);

        mPagerAdapter = new NoteTabAdapter(this, getSupportFragmentManager(), mViewPager, mTID);

        mViewPager.setAdapter(mPagerAdapter);
        // Keeps up to three pages on each side alive, so switching tabs does not rebuild their
        // fragments.
        mViewPager.setOffscreenPageLimit(3);
        // Must run before setupTabView, because it creates the tabs that getTabAt returns.
        tabLayout.setupWithViewPager(mViewPager);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                mVisibleFragmentIndex = tab.getPosition();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        setSupportActionBar(toolbar);

        // set tab view
        for (int i = 0; i < TAB_ICON.length; i++)
            setupTabView(i);

        // Selects the tab held in mVisibleFragmentIndex, which is 0 on a new instance.
        mViewPager.setCurrentItem(mVisibleFragmentIndex);

        TutorialActivity.openOnce(mContext, TutorialActivity.TutorialType.FEED);
    }

    /**
     * For request code 1000, the result is forwarded to the fragment on the tab last recorded as
     * selected, if getPagerFragment finds one. The superclass handling runs afterwards for every
     * code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 1000) {
            Fragment fragment = getPagerFragment(mViewPager, mVisibleFragmentIndex);
            if (fragment != null) fragment.onActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The screen finishes, with a fade, only when SnackbarMenus.closeSnackBar() returns true. When
     * it returns false, the back press is used up and the screen stays open.
     */
    @Override
    public void onBackPressed() {

        if (SnackbarMenus.closeSnackBar()) {
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * mContext must be set and the layout inflated before initLayout, which uses both.
     * setResult(11) makes 11 the caller's result unless it is replaced later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutUtils.setStatusBarTranslucent(this, true);

        mContext = this;
        setContentView(R.layout.activity_note);
        setup(this, true,false);
        setResult(11);

        initLayout(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Pauses the banner and fades a visible root to transparent. The end action then hides it and
     * restores alpha.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (mADBanner != null)
            mADBanner.pause();

        if (layout_root != null && layout_root.getVisibility() == View.VISIBLE)
            ViewCompat.animate(layout_root).alpha(0f).withEndAction(this::hideRootLayout).start();
    }

    /**
     * Cancels any fade still running from onPause, so its end action cannot hide the view after it
     * is shown. Then it forces full opacity and visibility.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (layout_root != null) {
            ViewCompat.animate(layout_root).cancel();
            layout_root.setAlpha(1f);
        }
        if (layout_root != null && layout_root.getVisibility() != View.VISIBLE)
            layout_root.setVisibility(View.VISIBLE);

        if (mADBanner != null)
            mADBanner.resume();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("tid", mTID);
    }
}
