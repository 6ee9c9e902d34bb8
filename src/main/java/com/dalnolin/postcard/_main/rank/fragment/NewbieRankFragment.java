/*
 * Shows the newbie ranking as a paged list. onCreateView binds the views and builds the adapter.
 * The first load starts when the page first becomes visible to the user, or at view creation if
 * that has already happened. getList requests a page by skip and limit, and its callback clears
 * the loading state, fades the initial loading layout once and hands the rows to applyResult.
 * Swipe refresh restarts from skip 0 and replaces the data, while scrolling to the bottom fetches
 * the next page only after a full one.
 */
package com.dalnolin.postcard._main.rank.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.ads.SpaceItemDecoration;
import app.network.ResponseCallback;
import app.network.ServiceFactory;
import app.util2.KeyboardUtil;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.history.model.HistoryItem;
import com.dalnolin.postcard._main.rank.adapter.NewbieRankAdapter;
import com.dalnolin.postcard.application.Keys;
import com.dalnolin.postcard.common.custom.CustomSwipeRefreshLayout;
import com.dalnolin.postcard.common.custom.LoadingDialog;
import com.dalnolin.sdk.annontation.CustomAnnontation;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * 	신규 회원 랭킹 화면 프래그먼트
 */
public class NewbieRankFragment extends Fragment {

	View						mLayout;
	Activity					mContext;
	NewbieRankAdapter<HistoryItem>		mAdapter;

	@CustomAnnontationInterface.FindView
	CustomSwipeRefreshLayout	swipe;

	@CustomAnnontationInterface.FindView(id = R.id.list)
	RecyclerView mList;
	@CustomAnnontationInterface.FindView
	protected LinearLayout	empty;
	@CustomAnnontationInterface.FindView
	protected LinearLayout	layout_loading;

	/**
	 * Set once on first visibility; a later view creation sees it and loads at once.
	 */
	boolean						mIsCreated;
	/**
	 * True while a request is in flight, from getList until its callback runs.
	 */
	boolean						mIsLoading;
	/**
	 * Reset in onCreateView, so the loading-layout fade runs once for each created view.
	 */
	boolean						mInitListLoading;

	/**
	 * Page size; LIST_SKIP holds the offset of the last page loaded successfully.
	 */
	int 						LIST_LIMIT							= 20;
	int 						LIST_SKIP							= 0;
	int							DEFAULT_GTE_LIKE_COUNT				= 1;

	LinearLayoutManager			mLayoutmanager;

	public static NewbieRankFragment newInstance() {
		NewbieRankFragment f = new NewbieRankFragment();
		Bundle args = new Bundle();
		f.setArguments(args);
		return f;
	}

	public void emptyView(boolean bShow) {
		empty.setVisibility(bShow ? View.VISIBLE : View.GONE);
	}

	private void showLoadingAndRefresh() {
		LoadingDialog.show(mContext, true);
		reloadList();
	}

	private void loadNextPage() {
		// Fetches more only when the previous page came back full: with skip 0 and limit 20, 20
		// items request skip 20, while 15 items stop paging.
		if(mAdapter.getItemCount() >= (LIST_SKIP + LIST_LIMIT)) {
			getList(false, LIST_SKIP + LIST_LIMIT, LIST_LIMIT);
		}
	}

	private void onSwipeRefresh() {
		// Posting defers the refresh until the swipe layout's current message has been handled.
		swipe.post( () -> {
			refresh();
		});
	}

	private void refresh() {
		reloadList();
	}

	private void reloadList() {
		// Resets the offset and the load-more state before requesting the first page with
		// clearing.
		swipe.startRefreshing();
		LIST_SKIP = 0;
		mAdapter.resetLoadMore();
		getList(true, LIST_SKIP, LIST_LIMIT);
	}

	private void applyResult(List<HistoryItem> list, boolean bClear, int nSkip, int nLimit) {
		// The old rows are cleared only once the new rows arrive, so they stay visible until then.
		// An empty result clears the list only on a reload. The empty view appears whenever the
		// adapter ends up with no items.
		if(list.size() >= 1) {
			ArrayList<HistoryItem> datas = new ArrayList<HistoryItem>();
			for(HistoryItem item : list) {
				datas.add(item);
			}
			if(bClear)
				mAdapter.clear();
			mAdapter.addAll(datas);

			if(mAdapter.getItemCount() < 1)
				emptyView(true);
			mAdapter.notifyDataSetChanged();
		} else {
			if(bClear) {
				mAdapter.clear();
				mAdapter.notifyDataSetChanged();
			}
			if(mAdapter.getItemCount() < 1)
				emptyView(true);
		}
	}

	public NewbieRankFragment() { }

	public void getList(final boolean bClear, final int nSkip, int nLimit) {
		// A call made while a request is in flight is dropped, not queued.
		if(mIsLoading)
			return;
		mIsLoading = true;

		ServiceFactory.call()
				.getNewbieList(Keys.getAKey(mContext), String.valueOf(nSkip), String.valueOf(nLimit))
				.enqueue(new ResponseCallback<List<HistoryItem>>(mContext, true) {
			@Override
			public void onResponse(boolean bSuccess, Call<List<HistoryItem>> call, Response<List<HistoryItem>> response, String errmsg) {
				super.onResponse(bSuccess, call, response, errmsg);

				mIsLoading = false;

				if(!mInitListLoading) {
					mInitListLoading = true;
					// Fades the initial loading layout over 100 ms and then removes it from the
					// layout.
					ViewCompat.animate(layout_loading).alpha(0f).withEndAction( () -> {
						hideLoadingView();
					}).setDuration(100);
				}

				LoadingDialog.show(mContext, false);

				// LIST_SKIP advances only on success, so a failed next page is retried from the
				// same offset. On failure the list is left as is, but the dialog, the load-more
				// flag and the swipe indicator are still reset.
				if(bSuccess) {
					emptyView(false);
					LIST_SKIP = nSkip;
					applyResult(response.body(), bClear, nSkip, nLimit);
				}
				mAdapter.setLoadMoreLoading(false);
				swipe.setRefreshing(false);
			}
		});
	}

	/**
	 * 레이아웃 초기화
	 */
	public void initLayout(Bundle save) {
		mList.setItemAnimator(new DefaultItemAnimator());
		mList.addItemDecoration(new SpaceItemDecoration(3));
		((SimpleItemAnimator)mList.getItemAnimator()).setSupportsChangeAnimations(false);
		// The layout manager is kept because the bottom load-more uses it to detect the end of the
		// list.
		mList.setLayoutManager(mLayoutmanager = new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
		// Built with no item click callback; the empty view is handed to the adapter as well.
		mAdapter = new NewbieRankAdapter<>(mContext, R.layout.item_list_newbie, empty, null);
		mAdapter.addBottomLoadMore(mList, mLayoutmanager, () -> {
			loadNextPage();
		});
		mList.setAdapter(mAdapter);

		swipe.setOnRefreshListener(this::onSwipeRefresh);

		// True only when the page was already shown before this view was created, for example when
		// the view is recreated.
		if(mIsCreated) {
			showLoadingAndRefresh();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContext = getActivity();
		mLayout = inflater.inflate(R.layout.layout_rank, container, false);
		mInitListLoading = false;
		new CustomAnnontation(mContext,  this, mLayout);
		KeyboardUtil.setOutsideHideKeyboard(mContext, mLayout);
		initLayout(savedInstanceState);
		return mLayout;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// Loads only on the first visibility. If the view is not yet visible, initLayout starts
		// the load instead once the view is created.
		if(isVisibleToUser) {
			if(!mIsCreated) {
				mIsCreated = true;
				if(isVisible()) {
					showLoadingAndRefresh();
				}
			}
		}
	}

	private void hideLoadingView() {
		layout_loading.setVisibility(View.GONE);
	}
}
