/*
 * Keyword-picking screen with two modes chosen by the "my" extra. In my mode it loads the user's
 * saved interest ids into the selection, allows up to 30 and saves them as JSON, returning result
 * 52. Otherwise it starts with an empty selection, allows up to 5 and opens a search result screen
 * with the picks. Both modes share mArrayInterest; each chip tap adds or removes an id and then
 * refreshes the count in the title. KeywordListAdapter builds the chips into a FlexboxLayout and
 * sends taps to the toggle method passed to setKeywordList.
 */
package com.dalnolin.postcard._main.interest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;

import app.ads.KeywordListAdapter;
import app.network.BaseResponseCallback;
import app.network.ResponseCallback;
import app.network.ServiceFactory;
import app.permissionui.PermissionActivity;
import app.util.LayoutUtils;
import app.util.ViewAnimations;
import app.util2.BundleUtil;
import app.util2.PreferenceUtil;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.log_notice.adapter.LogNoticeAdapter;
import com.dalnolin.postcard._main.log_notice.model.NoticeItem;
import com.dalnolin.postcard.application.Keys;
import com.dalnolin.postcard.common.custom.LoadingDialog;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface;
import com.google.android.flexbox.FlexboxLayout;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class InterestActivity extends PermissionActivity {

	Activity mContext;

	@CustomAnnontationInterface.FindView(textsize = 14)
	Button btn_close;
	@CustomAnnontationInterface.FindView(textsize = 14)
	Button btn_save;
	@CustomAnnontationInterface.FindView(textsize = 13)
	TextView tv_title;

	@CustomAnnontationInterface.FindView
	LinearLayout layout_root;

	@CustomAnnontationInterface.FindView
	protected View empty;

	@CustomAnnontationInterface.FindView
	protected View layout_loading;

	/**
	 * Selected keyword ids in the order they were picked; the toggles check contains before
	 * adding, but showInterests appends server ids without a check.
	 */
	ArrayList<Integer> mArrayInterest;
	/**
	 * 30 in my mode; onCreate lowers it to 5 for search before the title and toggles read it.
	 */
	int MAX_INTEREST_SIZE = 30;

	KeywordListAdapter mKeywordManager;

	/**
	 * my액션시 true
	 */
	boolean mIsMy;

	@CustomAnnontationInterface.FindView
	protected FlexboxLayout layout_list_keyword;

	@CustomAnnontationInterface.FindView
	View layout_frame;

	/**
	 * Stops a second list request while one is in flight.
	 */
	boolean mIsLoading;
	/**
	 * Makes the loading overlay fade out only on the first response.
	 */
	boolean mInitListLoading;
	LogNoticeAdapter<NoticeItem> mAdapter;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;

		// Stored again under the same key in onSaveInstanceState.
		mIsMy = BundleUtil.getBoolean(this, savedInstanceState, "my");

		mArrayInterest = new ArrayList<>();

		LayoutUtils.setStatusBarTranslucent(this, true);
		setContentView(R.layout.activity_interest);

		//[BASE START]----------------------------------------------------
		setup(this, true, false);
		//[BASE END]------------------------------------------------------


		if (!mIsMy) {
			MAX_INTEREST_SIZE = 5;
			btn_save.setText(getString(R.string.btn_search));
		}
		// The later setOnClickListener call on btn_close replaces this one; both end in
		// onBackPressed.
		btn_close.setOnClickListener(view -> onBackClick(view));

		// The chip manager is built once, before either load method uses it.
		if (mKeywordManager == null) {
			mKeywordManager = new KeywordListAdapter<>(mContext, layout_list_keyword, R.layout.item_list_keyword_selector, false, 14);
		}

		btn_close.setOnClickListener(view -> onCancelClick(view));
		btn_save.setOnClickListener(view -> onSaveClick(view));


		updateTitle();

		if (mIsMy) {
			loadMyInterests();
		} else {
			loadSearchKeywords();
		}

	}


	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("my", mIsMy);

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Fades the frame out, then hideLayoutFrame hides it and restores its alpha.
		if (layout_frame != null && layout_frame.getVisibility() == View.VISIBLE) {
			ViewCompat.animate(layout_frame).alpha(0).withEndAction(() -> hideLayoutFrame()).start();
		}
	}


	@Override
	protected void onResume() {
		super.onResume();

		if (layout_frame != null) {
			// Cancelling first keeps the pending fade's end action from hiding the frame after it
			// is shown again.
			ViewCompat.animate(layout_frame).cancel();
			layout_frame.setAlpha(1f);
		}
		if (layout_frame != null && layout_frame.getVisibility() != View.VISIBLE) {
			layout_frame.setVisibility(View.VISIBLE);
		}

	}

	private void onBackClick(View v) {
		onBackPressed();
	}

	private void getList() {
		if (mIsLoading) return;
		mIsLoading = true;


		ServiceFactory.call().getMyInterestKewords(Keys.getAKey(mContext)).enqueue(new ResponseCallback<List<Integer>>(mContext, true) {


			@Override
			public void onResponse(boolean success, Call<List<Integer>> call, Response<List<Integer>> aResp, String msg) {
				super.onResponse(success, call, aResp, msg);


				// Cleared before the null-body return so later calls are not blocked.
				mIsLoading = false;

				if (!mInitListLoading) {
					mInitListLoading = true;
					// hideLoading then takes the overlay out of layout with GONE.
					ViewCompat.animate(layout_loading).alpha(0).withEndAction(() -> hideLoading()).setDuration(100);
				}
				LoadingDialog.show(InterestActivity.this.mContext, false);

				// A failed or empty response leaves the selection empty but still hides the
				// loading UI.
				if (aResp == null || aResp.body() == null) return;
				final List<Integer> results = aResp.body();
				showInterests(results);
			}

			private void hideLoading() {
				layout_loading.setVisibility(View.GONE);

			}

		});

	}


	private void onCancelClick(View v) {
		onBackPressed();
	}

	private void onSaveClick(View v) {
		if (!mIsMy) {
			searchInterests();
		} else {
			saveMyInterests();
		}
	}

	private void hideLayoutFrame() {
		layout_frame.setAlpha(1.0f);
		// Alpha goes back to 1 so that a frame shown again later is fully opaque.
		layout_frame.setVisibility(View.INVISIBLE);
	}

	private void toggleMyInterest(int keyword_id, View v) {
		final View layout_frame = v.findViewById(R.id.layout_frame);
		final TextView tv_text = (TextView) v.findViewById(R.id.tv_text);


		if (mArrayInterest.contains(keyword_id)) {
			// Boxing picks List.remove(Object); with [7, 3], removing keyword 3 drops the value 3,
			// while remove(3) on the int would treat 3 as an index past the end.
			mArrayInterest.remove(Integer.valueOf(keyword_id));
			layout_frame.getBackground().clearColorFilter();
			tv_text.setTextColor(LayoutUtils.getColor(mContext, R.color.defaultTextColor));
		} else {
			// At the cap the activity's own layout_frame field shakes, not the chip's local view,
			// and nothing changes.
			if (mArrayInterest.size() >= MAX_INTEREST_SIZE) {
				ViewAnimations.makeShake(this.layout_frame);
				return;
			}
			mArrayInterest.add(Integer.valueOf(keyword_id));
			LayoutUtils.setLayoutColor(mContext, layout_frame, R.color.blue3);
			tv_text.setTextColor(LayoutUtils.getColor(mContext, R.color.white));
		}

		updateTitle();
	}

	/**
	 * Same add/remove and cap logic as toggleMyInterest, passed as the search mode's chip
	 * callback.
	 */
	private void toggleSearchInterest(int keyword_id, View v) {
		final View layout_frame = v.findViewById(R.id.layout_frame);
		final TextView tv_text = (TextView) v.findViewById(R.id.tv_text);


		if (mArrayInterest.contains(keyword_id)) {
			mArrayInterest.remove(Integer.valueOf(keyword_id));
			layout_frame.getBackground().clearColorFilter();
			tv_text.setTextColor(LayoutUtils.getColor(mContext, R.color.defaultTextColor));
		} else {
			if (mArrayInterest.size() >= MAX_INTEREST_SIZE) {
				ViewAnimations.makeShake(this.layout_frame);
				return;
			}
			mArrayInterest.add(Integer.valueOf(keyword_id));
			LayoutUtils.setLayoutColor(mContext, layout_frame, R.color.blue3);
			tv_text.setTextColor(LayoutUtils.getColor(mContext, R.color.white));
		}

		updateTitle();
	}


	/**
	 * 내 관심사 저장
	 */
	private void saveMyInterests() {
		LoadingDialog.show(mContext, true, 0);

		// For a selection of 4 and 12 this produces "[4,12]".
		final String json = new Gson().toJson(mArrayInterest);

		ServiceFactory.call().setMyInterestKewords(Keys.getAKey(mContext), json).enqueue(new BaseResponseCallback(mContext, true) {
			@Override
			public void onResponse(boolean isSuccess, String message, String param2) {
				LoadingDialog.show(InterestActivity.this.mContext, false);
				// The result code and finish happen whether or not isSuccess is true.
				setResult(52);
				finish();
			}
		});
	}

	private void searchInterests() {
		// With nothing selected the frame shakes and no search opens.
		if (mArrayInterest.size() < 1) {
			ViewAnimations.makeShake(layout_frame);
			return;
		}

		InterestSearchResultActivity.open(mContext, mArrayInterest);


	}

	private void showInterests(List<Integer> items) {
		// Saved ids become the starting selection, so tapping one of them deselects it.
		mArrayInterest.addAll(items);

		mKeywordManager.setKeywordList(items, (keyword_id, view) -> toggleMyInterest(keyword_id, view));


		updateTitle();

	}

	private void loadSearchKeywords() {
		mKeywordManager.setKeywordList(null, (keyword_id, view) -> toggleSearchInterest(keyword_id, view));
	}

	private void updateTitle() {
		if (!mIsMy) {
			// Both strings get the current selection count and the cap, e.g. 2 and 5 after two
			// picks in search mode.
			tv_title.setText(String.format(getString(R.string.desc_interest_search), mArrayInterest.size(), MAX_INTEREST_SIZE));
		} else {
			tv_title.setText(String.format(getString(R.string.desc_interest), mArrayInterest.size(), MAX_INTEREST_SIZE));
		}
	}

	private void loadMyInterests() {
		// getList's callback hides this dialog.
		LoadingDialog.show(mContext, true);
		getList();
	}


	public static void open(Activity activity, boolean isMy) {
		Intent intent = new Intent(activity, InterestActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("my", isMy);
		// Request code 1000; callers can check result 52 after a save in my mode.
		activity.startActivityForResult(intent, 1000);
		if (!PreferenceUtil.readBoolean(activity, "SETTING_LOW_SYSTEM")) {
			activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}

}
