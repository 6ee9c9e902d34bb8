/*
 * Shows a server-paged list of vote topics with swipe-to-refresh, bottom load-more and a floating
 * menu for writing a vote or choosing a filter. Every fetch goes through the six-argument getList,
 * whose callback hands the body to applyListResult to clear, append or insert into the adapter.
 * LIST_SKIP, mIsLoading, mLoadMoreReload and mFilterType are shared by the paging paths and decide
 * what the next request asks for. The first load starts either from setUserVisibleHint, after a
 * short delay, or from initLayout when the fragment was already marked visible before its view
 * existed.
 */
package com.dalnolin.postcard._main.note.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.network.ResponseCallback;
import app.network.ServiceFactory;
import app.dialog.MessageBox;
import app.model.AdInfo;
import app.ads.FloatingMenu;
import app.ads.SpaceItemDecoration;
import app.util2.KeyboardUtil;
import app.util2.PreferenceUtil;
import app.util2.StringUtils;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.note.activity.WriteVoteActivity;
import com.dalnolin.postcard._main.note.adapter.NoteListAdapter;
import com.dalnolin.postcard._main.note.model.NoteTopic;
import com.dalnolin.postcard.application.Keys;
import com.dalnolin.postcard.common.custom.CustomSwipeRefreshLayout;
import com.dalnolin.postcard.common.custom.ToastHelper;
import com.dalnolin.postcard.common.custom.LoadingDialog;
import com.dalnolin.postcard.common.custom.SnackbarMenus;
import com.dalnolin.sdk.annontation.CustomAnnontation;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Response;

public class VoteListFragment extends Fragment
{
	Activity mContext;
	View mLayout;
	@CustomAnnontationInterface.FindView(id=R.id.list)
	RecyclerView mList;
	@CustomAnnontationInterface.FindView
	CustomSwipeRefreshLayout swipe;
	@CustomAnnontationInterface.FindView
	protected LinearLayout empty;
	@CustomAnnontationInterface.FindView
	protected LinearLayout layout_loading;
    /**
     * Set by the first network response so the full-screen loading layout fades out just once.
     */
    boolean mInitListLoading;
	// paging : recyclerView
	int LIST_LIMIT = 20;
	/**
	 * Offset of the next page request: 0 after reloadFirstPage, raised by LIST_LIMIT in loadMore,
	 * and set to the item count after a removal.
	 */
	int LIST_SKIP = 0;
	// linear layout
	LinearLayoutManager mLayoutmanager;
	// loading progress
	boolean mIsLoading;
	boolean mAdRemoval;
	NoteListAdapter<NoteTopic> mAdapter;
	String mTID;
	/**
	 * Filter codes are sent to the server as strings, and any value other than TYPE_ALL tints the
	 * filter button in updateFabColor.
	 */
	public static final int TYPE_ALL = 0;
	public static final int TYPE_ADMIN = 1;
	public static final int TYPE_BEST = 2;
	public static final int TYPE_JOINED = 3;
	public static final int TYPE_MY = 4;
	int mFilterType = TYPE_ALL;
	@CustomAnnontationInterface.FindView
	FrameLayout layout_fab;
	FloatingMenu mFAB;
	/**
	 * True once the fragment has first been reported visible; initLayout checks it to decide
	 * whether to load right away.
	 */
	boolean mIsCreated;
	/**
	 * Set after a removal so the next loadMore refetches from the current LIST_SKIP instead of
	 * advancing it.
	 */
	boolean mLoadMoreReload;
    public static VoteListFragment newInstance()
    {
    	VoteListFragment f = new VoteListFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

	/**
	 * Linear scan of the adapter's data that returns the index whose id equals nid, or -1; nid
	 * must not be null.
	 */
	private int findPositionById(String nid)
	{
		for(int i=0; i < mAdapter.getDataCount(); i++) {
			NoteTopic items = mAdapter.getItem(i);
			if (items != null) {
				if (nid.equals(items.get_id()))
					return i;
			}
		}
		return -1;
	}

	@SuppressLint("CheckResult")
	@Override
	public void setUserVisibleHint(final boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
		// On the first visible hint the flag is set even when the view is not visible yet, so
		// initLayout does the load later. Any other hint, once created, only syncs the FAB after
		// 200 ms.
		if (isVisibleToUser && !mIsCreated)
		{
			mIsCreated = true;
			if(!isVisible())
				return;

			Completable.timer(250, TimeUnit.MILLISECONDS)
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(() -> {
						showFabOnVisible();
					});
		}
		else
		{
			if(!mIsCreated)
				return;
			Completable.timer(200, TimeUnit.MILLISECONDS)
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(() -> {
						updateFabVisibility();
					});
		}
	}
	private void showFabOnVisible() throws Exception
	{
		// Passes the reload to show as a callback, so when a menu exists the loading dialog and
		// fetch are left to FloatingMenu.
		if(mFAB != null)
			mFAB.show(() -> refreshWithLoading());
		else
			refreshWithLoading();
	}
	private void updateFabVisibility() throws Exception
	{
		if(mFAB == null)
			return;

		if(!isVisible())
			mFAB.hide();
		else
			mFAB.show();
	}
	private void refreshWithLoading()
	{
		LoadingDialog.show(mContext, true);
		reloadFirstPage();
	}
	private void loadMore()
	{
		if(mIsLoading)
			return;
		// A full last page means more may exist. With skip 0, limit 20 and 20 items, skip becomes
		// 20 and rows 20–39 are requested; with 15 items nothing is fetched.
		if((mAdapter.getItemCount() >= LIST_SKIP + LIST_LIMIT) || mLoadMoreReload)
		{
			if(mLoadMoreReload)
				mLoadMoreReload = false;
			else
				LIST_SKIP += LIST_LIMIT;

			getList(false, LIST_SKIP, LIST_LIMIT, false, false);
		}
	}
	private void onSwipeRefresh()
	{
		// Posting defers the reload to the layout's message queue instead of running it inside the
		// refresh callback.
		swipe.post(this::reloadList);
	}
	private void onFilterMenuClick(int which)
	{
		// Indices follow the icon order passed to FloatingMenu: 0 is the edit button, 1 is
		// the filter button.
		switch(which)
		{
			case 0:
				openWrite();
				break;
			case 1:
				showFilterMenu();
				break;
		}
	}
	private void onFabMenuOpen()
	{
		updateFabColor();
	}
	private void reloadList()
	{
		reloadFirstPage();
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Dispatches on resultCode alone; requestCode is ignored.
		switch(resultCode)
		{
			// remove item
			case 8:
				if(data != null)
				{
					String tid = data.getStringExtra("tid");
					if(StringUtils.isNotEmpty(tid))
					{
						int pos = findPositionById(tid);
						if(pos > -1)
						{
							mAdapter.remove(pos);
							mAdapter.notifyItemRemoved(pos);

							// After removing one of 40 loaded topics, skip becomes 39, so the next
							// load starts there and does not jump over the server row that moved
							// up.
							LIST_SKIP = mAdapter.getDataCount();
							mAdapter.resetLoadMore();

							mLoadMoreReload = true;
						}
					}
				}
				break;
			case 9:	// reload
				reloadFirstPage();
				break;
			case 11:	// refresh
				refreshExistingItems();
				break;
		}
	}
	private void reloadFirstPage()
	{
		// Shows the spinner, rewinds paging to offset 0, resets the footer, then fetches with
		// clear and scroll-to-top.
		swipe.startRefreshing();

		LIST_SKIP = 0;
		mAdapter.resetLoadMore();
		getList(true, true);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		mContext = getActivity();
		mLayout = inflater.inflate(R.layout.layout_note_list_3, container, false);
		// bind views
        new CustomAnnontation(mContext, this, mLayout);
        // setup keyboard hide
 		KeyboardUtil.setOutsideHideKeyboard(mContext, mLayout);
		// newInstance supplies an empty Bundle, so this is null unless the creator adds "tid".
		mTID = getArguments().getString("tid");
		// update layout
		initLayout(savedInstanceState);
		return mLayout;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView(); 
	}
	@Override
	public void onPause()
	{
		super.onPause();
	}
	public void initLayout(Bundle savedInstanceState) 
    {
		mAdRemoval = PreferenceUtil.readBoolean(mContext, "SETTING_AD_REMOVAL");
		mList.setItemAnimator(new DefaultItemAnimator());
		mList.addItemDecoration(new SpaceItemDecoration(3));
        ((SimpleItemAnimator) mList.getItemAnimator()).setSupportsChangeAnimations(false);
        
        mLayoutmanager = new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false);
		mList.setLayoutManager(mLayoutmanager);

		// list adapter
        mAdapter = new NoteListAdapter<NoteTopic>(mContext, R.layout.item_list_vote, empty, null);
        mAdapter.addBottomLoadMore(mList, mLayoutmanager, this::loadMore);
        mList.setAdapter(mAdapter);
		// refresh
		swipe.setOnRefreshListener(this::onSwipeRefresh);

		layout_fab.setVisibility(View.VISIBLE);

		// Icon order here sets the menu indices used by onFilterMenuClick and by setMenuColor(1,
		// ...).
		mFAB = new FloatingMenu(layout_fab, new int[] {R.drawable.btn_edit, R.mipmap.icon_filter});
		mFAB.setOnClickMenuListener(this::onFilterMenuClick);
		mFAB.setOnOpenMenuListener(this::onFabMenuOpen);

		// The fragment became visible before its view was built, so the FAB is shown and the first
		// page loaded now.
		if(mIsCreated)
		{
			if(mFAB != null)
				mFAB.show();

			refreshWithLoading();
		}
		else
		{
			if(mFAB != null)
				mFAB.hide();
		}
    }

	private void showFilterMenu()
	{
		SnackbarMenus.showVoteFilterMenu(mContext, R.layout.snackbar_vote_filter_menu, mFilterType, mLayout, new SnackbarMenus.MenuSelectListener() {
			@Override
			public void OnSelected(int nMode) {
				// Only non-negative modes apply a filter; the reload runs after a one-second delay
				// while the loading dialog is shown.
				if(nMode > -1) {
					LoadingDialog.show(mContext, true, 0);
					mList.postDelayed(() -> applyFilter(nMode), 1000);
				}
			}

			@Override
			public void OnClose() {

			}

			private void applyFilter(int nMode)
			{
				mFilterType = nMode;
				reloadFirstPage();
			}
		});
	}

	/**
	 * Three modes. bInsert adds each unseen topic at the top, or at the end with bLastInsert.
	 * bClear replaces the whole list. Otherwise unseen topics are appended.
	 */
	private void applyListResult(List<NoteTopic> data, boolean bClear, int nSkip, int nLimit, boolean bInsert, boolean bLastInsert, boolean bScrollUp)
	{
		NoteTopic temp;
		// An empty result clears the list only on a full reload; the empty view shows whenever the
		// adapter ends up with no items.
		if(data.size() < 1) {
			if(bClear) {
				mAdapter.clear();
				mAdapter.notifyDataSetChanged();
			}
			if(mAdapter.getItemCount() < 1)
				emptyView(true);
		}
		else {
			// Ids already in the adapter, used to drop duplicates, for example a topic that
			// shifted into the next page after an insert on the server.
			Set<String> ids = new HashSet<>();
			for(int i=0; i<mAdapter.getDataList().size(); i++)
			{
				temp = mAdapter.getDataList().get(i);
				if(temp.get_id() != null)
					ids.add(temp.get_id());
			}

			ArrayList<NoteTopic> insertList = new ArrayList<>();
			boolean bExists;
			for (NoteTopic news : data)
			{
				if(bInsert) {
					bExists = ids.contains(news.get_id());
					if (!bExists) {
						if (!bLastInsert)
							mAdapter.add(0, news);
						else
							mAdapter.add(news);	// insert at last position
					}
					mAdapter.notifyDataSetChanged();
					// continue to next position
					continue;
				}
				// When clearing, duplicates are kept because the old items are about to be
				// discarded.
				if(!bClear) {
					if(ids.contains(news.get_id()))
						continue;
				}
				insertList.add(news);
			}

			if(!bInsert) {
				if(bClear)
					mAdapter.clear();
				mAdapter.addAll(insertList);
			}

			if(mAdapter.getItemCount() < 1)
				emptyView(true);

			mAdapter.notifyDataSetChanged();

			// Scrolling is posted so it runs after the adapter change has been laid out.
			if(bScrollUp) {
				mList.post(new Runnable() {
					@Override
					public void run() {
						mList.scrollToPosition(0);
					}
				});
			}
			ids.clear();
			ids = null;
		}
	}
	public void getList(boolean bClear, boolean bScrollUp)
	{
		getList(bClear, LIST_SKIP, LIST_LIMIT, false, bScrollUp);
	}
	public void getList(boolean bClear, int nSkip, int nLimit, boolean bInsert, boolean bScrollUp)
	{
		getList(bClear, nSkip, nLimit, bInsert, false, bScrollUp);
	}
	/**
	 * A call made while another request is pending is dropped, not queued, so callers such as
	 * loadMore simply retry on a later scroll.
	 */
	public void getList(final boolean bClear, final int nSkip, final int nLimit, final boolean bInsert, final boolean bLastInsert, final boolean bScrollUp)
    {
		if(mIsLoading) // 데이타 로딩중인 경우는 빠져나감
			return;
		
		mIsLoading = true;

		ServiceFactory.call()
			.getVoteList(Keys.getAKey(mContext), String.valueOf(mFilterType), String.valueOf(nSkip), String.valueOf(nLimit))
			.enqueue(new ResponseCallback<List<NoteTopic>>(mContext, true)
		{
			@Override
			public void onResponse(boolean bResult, Call<List<NoteTopic>> call, Response<List<NoteTopic>> response, String resString)
			{
				super.onResponse(bResult, call, response, resString);
				mIsLoading = false;
				LoadingDialog.show(mContext, false);

				// The first response, success or not, fades the initial loading overlay to
				// transparent over 100 ms and then removes it from layout.
				if(!mInitListLoading) {
					mInitListLoading = true;
					ViewCompat.animate(layout_loading).alpha(0.0f).withEndAction(new Runnable() {
						@Override
						public void run() {
							hideLoading();
						}
					}).setDuration(100);
				}

				// A failed response shows the empty view but leaves the current items in place.
				if(bResult) {
					emptyView(false);
					applyListResult(response.body(), bClear, nSkip, nLimit, bInsert, bLastInsert, bScrollUp);
				}
				else
					emptyView(true);

				// Both the load-more footer and the swipe spinner are stopped after every
				// response, success or failure.
				mAdapter.setLoadMoreLoading(false);
				swipe.setRefreshing(false);
			}
			private void hideLoading()
			{
				layout_loading.setVisibility(View.GONE);
			}
		});
	}
	public void emptyView(boolean view)
	{
		empty.setVisibility(view ? View.VISIBLE : View.GONE);
	}
	/**
	 * Asks the server for the user's coconut count, shows it in a yes/no box, and on yes opens
	 * WriteVoteActivity only when the count is at least 1; a failed request shows the server
	 * message as a toast.
	 */
	public void openWrite()
	{
		LoadingDialog.show(mContext, true, 0);

		ServiceFactory.call()
			.getCoconut(Keys.getAKey(mContext))
			.enqueue(new ResponseCallback<AdInfo>(mContext, false) {
				@Override
				public void onResponse(boolean bResult, Call<AdInfo> call, Response<AdInfo> response, String resString) {
					super.onResponse(bResult, call, response, resString);
					
					LoadingDialog.show(mContext, false);

					if(bResult) {
						AdInfo res = response.body();
						if(res != null) {
							final int coconut = res.coco;
							MessageBox.open(mContext, getString(R.string.msg_coconut_use) + coconut, getString(R.string.yes), getString(R.string.no), R.drawable.img_coupon_coconut_fill, new MessageBox.YesNoListener() {
								@Override
								public void OnYes() {
									if (coconut < 1)
										MessageBox.openSingle(mContext, getString(R.string.error_coconut_min), R.drawable.img_coconut_help, null);
									else
										WriteVoteActivity.open(mContext);
								}

								@Override
								public void OnNo() {

								}
							});
						}
					}
					else
						ToastHelper.showWithImage(mContext, R.drawable.img_coupon_coconut_fill, resString);
				}
			});
	}
	private void updateFabColor()
	{
		// Tints the filter button (index 1) mint whenever a filter other than TYPE_ALL is active.
		mFAB.setMenuColor(1, mFilterType == TYPE_ALL ? getResources().getColor(R.color.floatingSubButton) : getResources().getColor(R.color.mint1));
	}

	/**
	 * Refetches every loaded row in one request and replaces them: with 37 items this is
	 * getList(true, 0, 37, false, false). LIST_SKIP is left unchanged, so paging continues from
	 * where it was.
	 */
	private void refreshExistingItems()
	{
		swipe.startRefreshing();
		mAdapter.resetLoadMore();
		if(mAdapter != null && mAdapter.getDataCount() > 0)
			getList(true, 0, mAdapter.getDataCount(), false, false);
	}
}
