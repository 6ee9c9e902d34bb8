/*
 * Shows a three-column grid of sender profiles for the id passed in as "tid", fetched in one
 * request, with a "count / max" label. The first load waits until the page is first visible. After
 * that, each later visibility, each activity result and each swipe-to-refresh reloads the whole
 * list with clearing. getList's mIsLoading flag drops calls made while a request is pending, and
 * the "my" argument decides whether the top bar is shown.
 */
package com.dalnolin.postcard._main.postbox.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.network.ResponseCallback;
import app.network.ServiceFactory;
import app.ads.SpaceItemDecoration;
import app.util2.KeyboardUtil;
import app.util2.PreferenceUtil;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.postbox.adapter.PostboxAdapter2;
import com.dalnolin.postcard._main.postbox.message.SenderProfile;
import com.dalnolin.postcard.application.Keys;
import com.dalnolin.postcard.common.custom.CustomSwipeRefreshLayout;
import com.dalnolin.postcard.common.custom.LoadingDialog;
import com.dalnolin.sdk.annontation.CustomAnnontation;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Response;

public class StampListFragment extends Fragment {

	Activity mContext;
	View mLayout;
	@CustomAnnontationInterface.FindView
	protected LinearLayout empty;

	String mTID;
	/**
	 * When true, the top bar stays and the root background is removed; when false, the top bar is
	 * hidden.
	 */
	boolean mIsMy;
	@CustomAnnontationInterface.FindView
	protected LinearLayout layout_loading;
	@CustomAnnontationInterface.FindView(textsize = 14)
	TextView tv_count;
	@CustomAnnontationInterface.FindView
	View layout_root;
	@CustomAnnontationInterface.FindView
	View layout_top;

	@CustomAnnontationInterface.FindView
	CustomSwipeRefreshLayout swipe;

	boolean mIsCreated;
	@CustomAnnontationInterface.FindView(id= R.id.list)
	RecyclerView mList;
	PostboxAdapter2 mAdapter;

	boolean mIsLoading;
	boolean mInitListLoading;

	@CustomAnnontationInterface.FindView(id=R.id.btn_filter,visible = View.GONE)
	FloatingActionButton mBtnAdd;

	/**
	 * Used for the first load. It shows the blocking dialog, which getList's callback hides, and
	 * appends without clearing.
	 */
	private void reloadListWithDialog() {
		LoadingDialog.show(mContext,true);
		getList(false);
	}

	/**
	 * Posting defers the reload until the refresh listener has returned.
	 */
	private void scheduleRefresh() {
		swipe.post(new Runnable() {
			@Override
			public void run() {
				doRefresh();
			}
		});
	}

	private void doRefresh() {
		refreshList();
	}

	private void refreshList() {
		swipe.startRefreshing();
		getList(true);
	}


	/**
	 * Adds the returned profiles to the adapter, clearing first only when bClear is set, and shows
	 * the empty view if nothing remains. The counter is refreshed from the stored maximum on every
	 * call, so 7 profiles with a maximum of 20 read "7 / 20".
	 */
	private void applyStampList(List<SenderProfile> list, boolean bClear) {
		if (list.size() < 1) {
			if (bClear) {
				mAdapter.clear();
				mAdapter.notifyDataSetChanged();
			}

			if (mAdapter.getItemCount() < 1) emptyView(true);

		} else {

			if (bClear) mAdapter.clear();

			ArrayList<SenderProfile> newList = new ArrayList<>();
			for (SenderProfile it : list) {
				mAdapter.add(it);
			}

			if (mAdapter.getItemCount() < 1) emptyView(true);
		}
		int nMax = PreferenceUtil.readInteger(mContext, "SETTING_STAMP_MAX");
		tv_count.setText(mAdapter.getDataCount() + " / "+nMax);
		mAdapter.notifyDataSetChanged();
	}


	public static StampListFragment newInstance(boolean bMy,String tid) {
		StampListFragment f = new StampListFragment();

		Bundle args = new Bundle();
		args.putString("tid",tid);
		args.putBoolean("my",bMy);
		f.setArguments(args);

		return f;
	}


	public void emptyView(boolean show) {
		empty.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Fetches the full list for mTID with no paging. It returns at once while a request is
	 * pending, so a refresh that arrives in the meantime is dropped.
	 */
	public void getList(boolean bClear) {
		if (mIsLoading) return;
		mIsLoading = true;

		ServiceFactory.call().getStampList(Keys.getAKey(mContext),mTID).enqueue(new ResponseCallback<List<SenderProfile>>(mContext, true) {
			@Override
			public void onResponse(boolean result, Call<List<SenderProfile>> call, Response<List<SenderProfile>> responseHttp, String body) {
				super.onResponse(result, call, responseHttp, body);
				mIsLoading = false;

				// The first response fades the placeholder out over 100 ms and then removes it.
				// The dialog and the refresh spinner are cleared even when the request fails.
				if (!mInitListLoading) {
					mInitListLoading = true;
					ViewCompat.animate(layout_loading).alpha(0f).withEndAction(() -> hideLoadingView()).setDuration(100);
				}
				LoadingDialog.show(mContext,false);
				if (result) {

					emptyView(false);
					applyStampList(responseHttp.body(), bClear);
				}

				mAdapter.setLoadMoreLoading(false);
				swipe.setRefreshing(false);
			}
		});
	}

	private void hideLoadingView() {
		layout_loading.setVisibility(View.GONE);
	}

	/**
	 * Builds a grid with no load-more trigger, since the list is fetched whole. If the page was
	 * already visible before this view existed, the first load starts here.
	 */
	public void initLayout(Bundle savedInstanceState) {
		mList.setItemAnimator(new DefaultItemAnimator());
		mList.addItemDecoration(new SpaceItemDecoration(3));
		((SimpleItemAnimator) mList.getItemAnimator()).setSupportsChangeAnimations(false);
		GridLayoutManager lm = new GridLayoutManager(mContext,3, RecyclerView.VERTICAL, false);
		mList.setLayoutManager(lm);
		mAdapter = new PostboxAdapter2<>(mContext,R.layout.item_list_stamp,empty,false,null);
		mList.setAdapter(mAdapter);

		swipe.setOnRefreshListener(() -> scheduleRefresh());

		if (!mIsMy) layout_top.setVisibility(View.GONE);
		else layout_root.setBackgroundResource(0);

		if (mIsCreated)  reloadListWithDialog();
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any result from a launched screen reloads the list with clearing, but only after the
		// first visible load.
		if (!mIsCreated) return;

		refreshList();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContext = getActivity();
		mLayout = inflater.inflate(R.layout.layout_stamp_list, container, false);
		new CustomAnnontation(mContext, this, mLayout);
		KeyboardUtil.setOutsideHideKeyboard(mContext, mLayout);

		// Read before initLayout, which uses mIsMy to set up the top bar.
		mTID = getArguments().getString("tid");
		mIsMy = getArguments().getBoolean("my");
		initLayout(savedInstanceState);
		return mLayout;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
    @SuppressLint("CheckResult")
	public void setUserVisibleHint(boolean isFragmentVisible_) {
		super.setUserVisibleHint(isFragmentVisible_);
		// The first visible call loads after 250 ms, posting the reload from the timer's
		// background thread back through the swipe layout. If the view is not shown yet,
		// initLayout starts the load instead. Each later visible call refreshes with clearing.
		if (isFragmentVisible_ && !mIsCreated) {
			mIsCreated = true;
			if (this.isVisible()) {
				Completable
						.timer(250, TimeUnit.MILLISECONDS)
						.observeOn(Schedulers.io())
						.subscribe(() -> swipe.post(() -> reloadListWithDialog()));
			}
		} else if(isFragmentVisible_ && mIsCreated){
			refreshList();
		}
	}
}
