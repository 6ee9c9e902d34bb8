/*
 * An activity that shows a three-column grid of items fetched from a remote service, and returns
 * the tapped item's "tid" string to the caller with result code 37. onCreate sets a default result
 * of 0x26 and binds the views, then initLayout builds the grid and adapter and calls reload.
 * reload shows a loading dialog and calls getList, whose callback hides the indicators and passes
 * the response body to applyStampList. mIsLoading stops requests from overlapping. Pull-to-refresh
 * is disabled once setup is done, so refreshList runs only if the swipe layout is enabled again.
 */
package com.dalnolin.postcard._main.stamp_select;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.push.PushReceiverActivity;
import app.ads.SpaceItemDecoration;
import app.network.ServiceFactory;
import app.network.ResponseCallback;
import app.util.LayoutUtils;
import app.util2.PreferenceUtil;
import app.util2.StringUtils;
import app.callback.ItemClickListener;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.postbox.adapter.PostboxAdapter2;
import com.dalnolin.postcard._main.postbox.message.SenderProfile;
import com.dalnolin.postcard.application.Keys;
import com.dalnolin.postcard.common.custom.CustomSwipeRefreshLayout;
import com.dalnolin.postcard.common.custom.LoadingDialog;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class StampSelectActivity extends PushReceiverActivity {
	/**
	 * Set while a getList request is in flight; a second call returns at once until the callback
	 * clears the flag.
	 */
	boolean mIsLoading;
	/**
	 * Becomes true on the first response, so the full-screen loading layout fades out only once.
	 */
	boolean mInitListLoading;
	Activity mContext;

	/**
	 * Sent with every getStampList request along with the API key.
	 */
	String mTID;

	@CustomAnnontationInterface.FindView protected LinearLayout layout_loading;
	@CustomAnnontationInterface.FindView protected LinearLayout empty;
	@CustomAnnontationInterface.FindView View layout_root;
	@CustomAnnontationInterface.FindView View btn_close;
	@CustomAnnontationInterface.FindView CustomSwipeRefreshLayout swipe;
	@CustomAnnontationInterface.FindView(id= R.id.list)
	RecyclerView mList;
	PostboxAdapter2 mAdapter;

	private void reload() {
		LoadingDialog.show(mContext, true);
		getList(true);
	}

	private void onCloseClick(View v) {
		onBackPressed();
	}

	/**
	 * Posting defers the refresh to a later turn of the UI message queue instead of running it
	 * inside the refresh listener.
	 */
	private void onSwipeRefresh() {
		swipe.post(()->{ refreshNow();});
	}


	private void refreshNow() {
		refreshList();
	}

	private void resetRootAlpha() {
		layout_root.setAlpha(1);
	}

	/**
	 * Uses request code 0x03e8 (1000). The caller gets result 37 with a "tid" extra after a pick,
	 * or 0x26 (38) if the screen is closed without one. The fade is skipped when the
	 * SETTING_LOW_SYSTEM preference is true.
	 */
	public static void open(Activity activity) {
		Intent intent = new Intent(activity, StampSelectActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivityForResult(intent, 0x03e8);

		if (!PreferenceUtil.readBoolean(activity, "SETTING_LOW_SYSTEM")) {
			activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}

	/**
	 * With bClear the adapter is replaced; without it, items are appended. In both branches the
	 * empty view is shown only if the adapter ends up with no items. For example, an empty
	 * response appended to 5 existing items leaves those 5 on screen and the empty view hidden.
	 */
	private void applyStampList(List<SenderProfile> arr, boolean bClear) {
		int size = arr.size();
		if (size < 1) {
			if (bClear) {
				mAdapter.clear();
				mAdapter.notifyDataSetChanged();
			}

			if (mAdapter.getItemCount() < 1) {
				emptyView(true);
			}
		} else {
			if (bClear) {
				mAdapter.clear();
			}
			List<Integer> arrId = new ArrayList<>();
			for (SenderProfile item : arr) {
				mAdapter.add(item);
			}

			if (mAdapter.getItemCount() < 1) {
				emptyView(true);
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Resets the adapter's load-more state so paging starts over, and shows the swipe indicator,
	 * which the getList callback turns off again.
	 */
	private void refreshList() {
		swipe.startRefreshing();
		mAdapter.resetLoadMore();
		LoadingDialog.show(mContext, true);
		getList(true);
	}

	public void emptyView(boolean visible) {
		empty.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void getList(final boolean bClear) {
		if (mIsLoading)
			return;
		mIsLoading = true;

		String apikey = Keys.getAKey(mContext);
		// ResponseCallback reports success as a flag, so this single onResponse handles both
		// outcomes.
		ServiceFactory.call().getStampList(apikey,mTID).enqueue(new ResponseCallback<List<SenderProfile>>(mContext, true) {
			@Override
			public void onResponse(boolean success, Call<List<SenderProfile>> call, Response<List<SenderProfile>> response, String message) {
				super.onResponse(success, call, response, message);
				mIsLoading = false;
				// The first response fades the loading layout over 100 ms, then hideLoading
				// removes it from layout.
				if (!mInitListLoading) {
					mInitListLoading= true;
					ViewCompat.animate(layout_loading).alpha(0).withEndAction(() -> hideLoading()).setDuration(100);
				}
				LoadingDialog.show(mContext, false);
				// On failure the current list is kept; only the loading indicators below are
				// reset.
				if (success) {
					emptyView(false);
					applyStampList(response.body(),bClear);
				}
				mAdapter.setLoadMoreLoading(false);
				swipe.setRefreshing(false);
			}

			private void hideLoading() {
				layout_loading.setVisibility(View.GONE);
			}
		});
	}

	public void initLayout(Bundle savedInstanceState) {
		btn_close.setOnClickListener(v -> onCloseClick(v));
		mList.setItemAnimator(new DefaultItemAnimator());
		mList.addItemDecoration(new SpaceItemDecoration(3));
		((SimpleItemAnimator)mList.getItemAnimator()).setSupportsChangeAnimations(false);
		GridLayoutManager mLayoutManager = new GridLayoutManager(mContext, 3, RecyclerView.VERTICAL,false);
		mList.setLayoutManager(mLayoutManager);
		// The click callback receives the item's tid as a String. A non-empty tid becomes the
		// result extra and closes the screen; null or empty values are ignored.
		mAdapter = new PostboxAdapter2(mContext, R.layout.item_list_stamp, empty, true, new ItemClickListener() {
			@Override
			public void onClick(int type, Object obj) {
				String tid = (String) obj;
				if (StringUtils.isNotEmpty(tid)) {
					Intent i = new Intent();
					i.putExtra("tid", tid);
					setResult(37, i);
					onBackPressed();
				}
			}

			@Override
			public void onLongClick(int type, Object obj) {

			}
		});
		mList.setAdapter(mAdapter);

		swipe.setOnRefreshListener(() -> onSwipeRefresh());
		// First load; it runs as soon as the adapter is attached.
		reload();
	}

	@Override
	public void onBackPressed() {
		// super is not called, so whichever result was last set (0x26 by default, 37 after a pick)
		// is the one delivered.
		finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutUtils.setStatusBarTranslucent(this, true);
		setContentView(R.layout.activity_list_base);
		mContext = this;
		setup(this, true, false);
		// This default result reaches the caller whenever no item is picked.
		setResult(0x26);
		initLayout(savedInstanceState);
		// The refresh listener is registered in initLayout, but disabling here keeps the pull
		// gesture from firing it.
		swipe.setEnabled(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Hides the root while paused. resetRootAlpha restores full opacity when the fade ends, so
		// the view is not left transparent.
		if (layout_root != null && layout_root.getVisibility() == View.VISIBLE) {
			ViewCompat.animate(layout_root).alpha(0).withEndAction(() -> resetRootAlpha()).start();
			layout_root.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (layout_root != null) {
			// Cancels any fade still running from onPause before forcing full opacity, so its end
			// action cannot interfere.
			ViewCompat.animate(layout_root).cancel();
			layout_root.setAlpha(1f);
		}
		if (layout_root != null && layout_root.getVisibility() != View.VISIBLE) {
			layout_root.setVisibility(View.VISIBLE);
		}
	}
}
