/*
 * Hosts the postbox screen: a locked three-page ViewPager with custom tab views, a close button
 * and, unless ad removal is set, a banner ad. onCreate sets the content view and calls setup
 * before initLayout, which uses the view fields to build the pager adapter and tabs. initLayout
 * also records the selected tab in mVisibleFragmentIndex. onActivityResult routes request 1000
 * results to the page at that index, while isForeground and updateFavoriteList send request 1000
 * with result 9 straight to pages 0 and 1.
 */
package com.dalnolin.postcard._main.postbox;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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
import app.ads.AdCounter;
import app.util.DisplayUtils;
import app.util.LayoutUtils;
import app.font.FontUtil;
import app.util2.PreferenceUtil;
import app.util2.StringUtils;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.postbox.adapter.PostboxPagerAdapter;
import com.dalnolin.postcard._main.tutorial.TutorialActivity;
import com.dalnolin.postcard.common.custom.CustomLockViewPager;
import com.dalnolin.postcard.common.custom.SnackbarMenus;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface;
import com.google.android.material.tabs.TabLayout;

public class PostboxActivity extends PushReceiverActivity {

	/**
	 * Starts the screen for a result with request code 1000, the same code this activity forwards
	 * to its pages. CLEAR_TOP clears anything above an existing instance instead of stacking a new
	 * one. The fade transition is skipped when the low-system preference is set.
	 */
	public static void open(Activity activity) {
		Intent i = new Intent(activity, PostboxActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivityForResult(i, 1000);
		if (!PreferenceUtil.readBoolean(activity, "SETTING_LOW_SYSTEM")) {
			activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}

	Toolbar toolbar;
	@CustomAnnontationInterface.FindView
	View layout_root;

	AdBase mADBanner;

	@CustomAnnontationInterface.FindView(id = R.id.layout_pager)
	CustomLockViewPager mViewPager;

	@CustomAnnontationInterface.FindView(id = R.id.layout_tab)
	TabLayout tabLayout;
	/**
	 * Position of the selected tab, set by the tab listener and 0 until a tab is selected; it
	 * decides which page receives forwarded results.
	 */
	int mVisibleFragmentIndex;

	PostboxPagerAdapter mPagerAdapter;
	Activity mContext;

	@CustomAnnontationInterface.FindView(textsize = 14)
	View btn_close;

	boolean mAdRemoval;

	@Override
	protected void onPause() {
		super.onPause();

		if (mADBanner != null)
			mADBanner.pause();

		// Fades the root out and then hides it. hideLayoutRoot puts alpha back to 1; onResume
		// cancels a fade still running, restores alpha and makes it visible again.
		if (layout_root != null && layout_root.getVisibility() == View.VISIBLE) {
			ViewCompat.animate(layout_root).alpha(0.0f).withEndAction(() -> hideLayoutRoot()).start();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (mADBanner != null)
			mADBanner.resume();

		if (layout_root != null) {
			ViewCompat.animate(layout_root).cancel();
			layout_root.setAlpha(1.0f);
		}

		if (layout_root != null && layout_root.getVisibility() != View.VISIBLE)
			layout_root.setVisibility(View.VISIBLE);

		AdCounter.updateCount(this,0,true);
	}

	/**
	 * INVISIBLE keeps the root's layout space, so making it visible again in onResume doesn't
	 * re-layout the screen.
	 */
	private void hideLayoutRoot() {
		layout_root.setAlpha(1.0f);
		layout_root.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LayoutUtils.setStatusBarTranslucent(this, true);

		mContext = this;

    setContentView(R.layout.activity_postbox);

		setup(this, true, false);
		// Nothing else in this class changes the result, so the caller of open gets 11 however the
		// screen closes.
		setResult(11);

		initLayout(savedInstanceState);
	}

	@Override
	protected boolean isForeground(String user_cid, String type) {
		// An empty cid returns true at once. Cids "1" to "4" send request 1000 with result 9 to
		// page 0, and other cids forward nothing; every path returns true.
		super.isForeground(user_cid, type);

		if (StringUtils.isEmpty(user_cid)) {
			return true;
		}

		Fragment fragment;
		// For example, cid "3" selects page 0, while "5" leaves fragment null, so nothing is
		// forwarded.
		if(user_cid.equals("4")
				||user_cid.equals("3")
				||user_cid.equals("1")
				||user_cid.equals("2"))
			fragment =  getPagerFragment(mViewPager, 0);
		else
			fragment =  null;

		if (fragment != null)
			fragment.onActivityResult(1000, 9, null);

		return true;
	}

	public void initLayout(Bundle savedInstanceState) {

		// AD
		mAdRemoval = PreferenceUtil.readBoolean(mContext, "SETTING_AD_REMOVAL");
		// mADBanner stays null when ad removal is on, which is why onPause and onResume null-check
		// it.
		if (!mAdRemoval) {
			mADBanner = AdSwitcher.initBanner(mContext, getClass().getSimpleName(),
					AdSwitcher.BannerSizeType.DEFAULT, (ViewGroup) layout_root);
		}

		btn_close.setOnClickListener( view->onCloseClick(view));

		mPagerAdapter = new PostboxPagerAdapter(PostboxActivity.this, getSupportFragmentManager(), mViewPager);
		mViewPager.setAdapter(mPagerAdapter);
		// Keeps pages within two of the current one attached, which with three pages means all of
		// them.
		mViewPager.setOffscreenPageLimit(2);
		mViewPager.setCurrentItem(0);
		mViewPager.setLock(true);

		// ViewPager, TabLayout 연결
		tabLayout.setupWithViewPager(mViewPager);
        // Only selection is tracked, because the stored position alone decides where request 1000
        // results go.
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

		// 툴바 연결
		setSupportActionBar(toolbar);

		mViewPager.setCurrentItem(mVisibleFragmentIndex);

		// Custom tab views must come after setupWithViewPager, since getTabAt only returns the
		// tabs it created from the adapter's three titles.
		addTabItem(0);
		addTabItem(1);
		addTabItem(2);

		TutorialActivity.openOnce(mContext, TutorialActivity.TutorialType.POSTBOX);

	}

	/**
	 * Sets the tab's custom view to the tabContent text: the adapter's title at size 14, with the
	 * TAB_ICON drawable above it shrunk by 5dp per side. Index must be 0 to 2 to match TAB_ICON
	 * and the tabs; if 5dp converts to 15 px, a 48x48 icon is bounded to 33x33.
	 */
	private void addTabItem(int index) {
		LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_tab, null);

		TextView tv_title = layout.findViewById(R.id.tabContent);
		tv_title.setText(mPagerAdapter.getPageTitle(index));
		FontUtil.setFontSize(tv_title, 14);

		Drawable d = ContextCompat.getDrawable(mContext, TAB_ICON[index]);
		int px = DisplayUtils.DPToPixel(mContext, 5.0f);

		// setCompoundDrawables uses the bounds exactly as set, so they must be given before the
		// call.
		d.setBounds(0, 0, d.getMinimumWidth() - px, d.getMinimumHeight() - px);
		tv_title.setCompoundDrawables(null, d, null, null);
		tabLayout.getTabAt(index).setCustomView(tv_title);
	}

    /**
     * Sends request 1000 with result 9 to page 1; nothing happens when getPagerFragment returns
     * null.
     */
    public void updateFavoriteList() {
        Fragment fragement = getPagerFragment(mViewPager, 1);
        if (fragement != null){
            fragement.onActivityResult(1000, 9, null);
        }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request 1000 is forwarded, and only to the selected tab's page; the superclass
		// still receives every result afterwards.
		if (requestCode == 1000) {
			Fragment fragement = getPagerFragment(mViewPager, mVisibleFragmentIndex);
			if (fragement != null) {
				fragement.onActivityResult(requestCode, resultCode, data);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Closes only when closeSnackBar returns true, otherwise the press is consumed. The close
		// button takes this same path.
		if (SnackbarMenus.closeSnackBar()) {

			finish();
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}

  // ------------ Event Handler ----------------------------

	private void onCloseClick(View view) {
			onBackPressed();
	}

	// ------------ Variable ----------------------------
	final int[] TAB_ICON = {R.drawable.img_postcard, R.drawable.img_storage, R.drawable.img_stamp_tab};

	int nCountAlphaCount;
}
