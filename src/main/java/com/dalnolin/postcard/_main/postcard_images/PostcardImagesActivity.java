/*
 * Shows a paged list of postcard images loaded from the server and returns the tapped one to the
 * caller, or lets the user pick a new picture and crop it. Each page comes from getList, which
 * drops a call while another request is in flight and hands the response to applyListResult. The
 * first page and refreshes use mode ALL, while scrolling down uses LT with the last item's id as a
 * cursor. A tapped item finishes with result 33; a result 15 from a started screen is passed on as
 * 34, possibly after an interstitial ad.
 */
package com.dalnolin.postcard._main.postcard_images;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ads.AdSwitcher;
import app.ads.SpaceItemDecoration;
import app.callback.ItemClickListener;
import app.model.ApiConfig;
import app.network.ResponseCallback;
import app.network.ServiceFactory;
import app.permissionui.PermissionActivity;
import app.util.LayoutUtils;
import app.util2.PreferenceUtil;
import app.util2.StringUtils;

import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.features.ReturnMode;
import com.esafirm.imagepicker.model.Image;
import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.crop.CropActivity;
import com.dalnolin.postcard._main.postcard_images.adapter.PostcardImageAdapter;
import com.dalnolin.postcard._main.postcard_images.model.PostcardImage;
import com.dalnolin.postcard.application.AppConstants;
import com.dalnolin.postcard.application.FileUtil;
import com.dalnolin.postcard.application.Keys;
import com.dalnolin.postcard.common.custom.CustomSwipeRefreshLayout;
import com.dalnolin.postcard.common.custom.LoadingDialog;
import com.dalnolin.postcard.common.custom.ToastHelper;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Lists the user's postcard images. An image can be picked from the list, or a
 * new one can be chosen from the gallery and cropped.
 */
public class PostcardImagesActivity extends PermissionActivity
{
	@CustomAnnontationInterface.FindView(id = R.id.list)
	protected RecyclerView mList;
	@CustomAnnontationInterface.FindView
	protected View layout_loading, empty;
	@CustomAnnontationInterface.FindView
	protected CustomSwipeRefreshLayout swipe;

	PostcardImageAdapter<PostcardImage> mAdapter;
	ArrayList<String> mArray;
	Activity mContext;
	LinearLayoutManager mLayoutmanager;

	/**
	 * Page size sent with every request.
	 */
	int LIST_LIMIT = 5;
	/**
	 * mInitListLoading records that the loading layout has already been faded out; mIsLoading
	 * blocks overlapping requests in getList.
	 */
	boolean mInitListLoading, mIsLoading, mIsCreated;
	/**
	 * Size of the last page received; 0 makes loadNextPage stop asking for more.
	 */
	int LOAD_LIST_COUNT;
	final int INVALID_ITEM = -1;
	@CustomAnnontationInterface.FindView(textsize = 14)
	View btn_close;
	@CustomAnnontationInterface.FindView
	View btn_new;

	/**
	 * Scans the adapter linearly and skips null items, returning INVALID_ITEM (-1) when no id
	 * matches; id must not be null, since equals is called on it.
	 */
	private int indexOfItem(String id)
	{
		for (int i = 0; i < mAdapter.getDataCount(); i++)
		{
			PostcardImage item = mAdapter.getItem(i);
			if (item != null && id.equals(item.get_id()))
				return i;
		}
		return INVALID_ITEM;
	}

	private void loadFirstPage()
	{
		LoadingDialog.show(mContext, true);
		getList("", AppConstants.CompareOp.ALL, LIST_LIMIT);
	}

	private void reloadList()
	{
		refreshList();
	}

	private void loadNextPage()
	{
		// An empty last page ends paging. For example, with LIST_LIMIT 5, a first page of 5 items
		// leads to a request for items before the id at index 4; a short page of 3 still allows
		// one more request.
		if (LOAD_LIST_COUNT == 0)
			return;
		int count = mAdapter.getDataCount();
		if (count > 0)
			getList(((PostcardImage) mAdapter.getItem(count - 1)).get_id(), AppConstants.CompareOp.LT, LIST_LIMIT);
	}

	private void onCloseClicked(View v)
	{
		onBackPressed();
	}

	private void onSwipeRefresh()
	{
		// Posting defers the reload to the swipe view's queue, so it runs after the refresh
		// callback returns.
		swipe.post(() -> reloadList());
	}

	private void onNewClicked(View v)
	{
		openImagePicker();
	}

	public static void open(Activity activity)
	{
		Intent intent = new Intent(activity, PostcardImagesActivity.class);
		// Request code 1000 lets the caller match this screen's result.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivityForResult(intent, 1000);
		// The fade transition is skipped when the low system setting is true.
		if(!PreferenceUtil.readBoolean(activity, "SETTING_LOW_SYSTEM"))
			activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LayoutUtils.setStatusBarTranslucent(this, true);
		setContentView(R.layout.activity_postcard_images);
		mContext = this;
		setup(this, true, false);

		mAdapter = new PostcardImageAdapter<PostcardImage>(this, R.layout.item_list_postbox_image, empty, new ItemClickListener()
		{
			@Override
			public void onLongClick(int pos, Object obj)
			{

			}

			@Override
			public void onClick(int pos, Object obj)
			{
				// The caller receives the tapped image's picture under the key data, with result
				// code 33.
				Intent intent = new Intent();
				intent.putExtra("data", ((PostcardImage) obj).getPic());
				setResult(33, intent);
				finish();
			}
		});

		mList.setItemAnimator(new DefaultItemAnimator());
		mList.addItemDecoration(new SpaceItemDecoration(3));
		mList.setLayoutManager(mLayoutmanager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
		mList.setAdapter(mAdapter);
		// Reaching the bottom of the list triggers loadNextPage.
		mAdapter.addBottomLoadMore(mList, mLayoutmanager, () -> loadNextPage());

		// Listeners
		btn_close.setOnClickListener(v -> onCloseClicked(v));
		swipe.setOnRefreshListener(() -> onSwipeRefresh());
		// Runs after the adapter and listeners are attached, so the first response has a list to
		// fill.
		loadFirstPage();
		btn_new.setOnClickListener(v -> onNewClicked(v));

		// Initialize the ads SDK
		mList.postDelayed(() -> initAds(), 300);
	}

	/**
	 * Called 300 ms after onCreate through mList.postDelayed.
	 */
	private void initAds()
	{
		MobileAds.initialize(mContext);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (mIsCreated)
			refreshList();
	}

	private void refreshList()
	{
		swipe.startRefreshing();
		// Load-more state is reset before the ALL request replaces the whole list.
		mAdapter.resetLoadMore();
		getList("", AppConstants.CompareOp.ALL, LIST_LIMIT);
	}

	@Override
	public void onBackPressed()
	{
		finish();
		// Unlike open, this fades regardless of the low system setting.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	private void finishWithAd()
	{
		ApiConfig switchKey = AdSwitcher.getSwitchKey(mContext, getClass().getSimpleName(), AdSwitcher.AdType.INTERSTITIAL);
		// With an empty switch key, the screen finishes at once. Otherwise a dialog shows while
		// the ad loads, and the screen finishes when the ad fails to load or is closed. The result
		// set before this call is kept either way.
		if (StringUtils.isNotEmpty(switchKey.getKey()))
		{
			LoadingDialog.show(mContext, true, 0);
			InterstitialAd interstitialAd = new InterstitialAd(this);
			interstitialAd.setAdUnitId(switchKey.getKey());
			interstitialAd.setAdListener(new AdListener()
			{
				@Override
				public void onAdLoaded()
				{
					LoadingDialog.show(mContext, false);
					interstitialAd.show();
				}

				@Override
				public void onAdFailedToLoad(int i)
				{
					LoadingDialog.show(mContext, false);
					finish();
				}

				@Override
				public void onAdOpened()
				{

				}

				@Override
				public void onAdLeftApplication()
				{
					LoadingDialog.show(mContext, false);
				}

				@Override
				public void onAdClosed()
				{
					finish();
				}
			});
			interstitialAd.loadAd(new AdRequest.Builder().build());
		}
		else
		{
			finish();
		}
	}

	private void openImagePicker()
	{
		ImagePicker.create(mContext)
				.returnMode(ReturnMode.ALL)
				.folderMode(true) // folder mode
				.toolbarFolderTitle(getString(R.string.title_choose_folder)) // folder selection title
				.toolbarImageTitle(getString(R.string.title_choose_photo)) // image selection title
				.toolbarArrowColor(Color.WHITE) // Toolbar 'up' arrow color
				.theme(R.style.AppTheme)
				.showCamera(true) // show camera
				.single().showCamera(true) // single selection, show camera
				.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// finish with an interstitial ad
		if (resultCode == 15)
		{
			// The data received is passed on unchanged under result 34.
			setResult(34, data);
			finishWithAd();
		}
		else if (resultCode == 51)
		{
			// Result 51 reopens the picker instead of finishing.
			openImagePicker();
		}
		else
		{
			if (ImagePicker.shouldHandle(requestCode, resultCode, data))
			{
				// The picker runs in single mode, so only the first image is used.
				Image result = ImagePicker.getFirstImageOrNull(data);

				if (result == null)
				{
					LoadingDialog.show(mContext, false);
					ToastHelper.show(mContext, getResources().getString(R.string.error_load_failed));
					return;
				}

				// delete a stale temporary file
				File file = new File(FileUtil.getImagesPath(mContext), "postcard_temp");
				if (file.exists())
					file.delete();

				// The crop screen is started with request code 1 and the picked file path.
				CropActivity.open(mContext, result.getPath(), 1);
			}
			else
			{
				LoadingDialog.show(mContext, false);
			}
		}
	}

	/**
	 * Applies one page according to mode. ALL clears the list first. LT and ALL append, GT
	 * prepends, and EQ replaces an item. The page size is saved into LOAD_LIST_COUNT for
	 * loadNextPage.
	 */
	private void applyListResult(List<PostcardImage> result, AppConstants.CompareOp mode)
	{
		// Remember the page size; 0 stops loading more.
		LOAD_LIST_COUNT = result.size();

		// clear list
		if (mode == AppConstants.CompareOp.ALL)
		{
			mAdapter.clear();
			mAdapter.notifyDataSetChanged();
		}

		// added becomes false only when both the page and the list are empty, and the empty view
		// is shown there; otherwise it is shown again below if the list is still empty after the
		// loop.
		boolean added = true;
		// process new items
		if (result.size() < 1 && mAdapter.getItemCount() < 1)
		{
			added = false;
			emptyView(true);
		}
		else
			for (int i = 0; i < result.size(); i++)
			{
				PostcardImage block = result.get(i);

				switch (mode)
				{
					case LT:
					case ALL:

						// Index of the new item
						int index = mAdapter.getDataCount();

						mAdapter.add(block);
						mAdapter.notifyItemInserted(index);
						break;
					case GT:

						// Each GT item goes to index 0, so a page [a, b] ends up as b, a at the
						// top. The list jumps to the top only if it was already there, so a
						// scrolled reader keeps their place.
						int position = mLayoutmanager.findFirstVisibleItemPosition();
						mAdapter.add(0, block);
						mAdapter.notifyItemInserted(0);

						// Scroll the list to top so new changes is visible.
						if (position == 0)
							mList.scrollToPosition(0);

						break;
					case EQ:

						// When the id is not found, index_ is -1 and Math.max turns it into 0, so
						// the first item is overwritten.
						int index_ = indexOfItem(block.get_id());

						// Replace the matching item (or the first one), or add it to an empty list
						if (mAdapter.getDataCount() > 0)
							mAdapter.set(Math.max(index_, 0), block);
						else
							mAdapter.add(block);

						mAdapter.notifyDataSetChanged();
						break;
				}
			}

		if (added && mAdapter.getItemCount() < 1)
			emptyView(true);
	}

	public void emptyView(boolean val)
	{
		empty.setVisibility(val ? View.VISIBLE : View.GONE);
	}

	/**
	 * op is sent as its ordinal, so reordering CompareOp changes the request. A call made while a
	 * request is running is dropped, not queued.
	 */
	public void getList(String before_id, AppConstants.CompareOp op, int limit)
	{
		// Return if still loading...
		if (mIsLoading)
			return;

		// Remember is loading
		mIsLoading = true;

		// Load postcard images
		ServiceFactory.call().getPostcardImages(Keys.getAKey(mContext), before_id, String.valueOf(op.ordinal()), String.valueOf(limit)).enqueue(new ResponseCallback<List<PostcardImage>>(mContext, true)
		{

			@Override
			public void onResponse(boolean success, Call<List<PostcardImage>> call, Response<List<PostcardImage>> response, String errormsg)
			{
				super.onResponse(success, call, response, errormsg);
				// Cleared before anything else, on success and failure alike, so later calls are
				// not blocked.
				mIsLoading = false;

				// Fade out the loading layout
				if (!mInitListLoading)
				{
					// The fade runs once, on the first response, whether or not it succeeded.
					mInitListLoading = true;

					ViewCompat.animate(layout_loading).alpha(0f).withEndAction(new Runnable()
					{

						@Override
						public void run()
						{
							layout_loading.setVisibility(View.GONE);
						}
					}).setDuration(100);
				}

				// Dismiss loading dialog
				LoadingDialog.show(mContext, false);

				// Result
				if (success)
				{
					// Apply
					emptyView(false);
					// emptyView(false) runs first, and applyListResult shows the empty view again
					// if the list stays empty.
					applyListResult(response.body(), op);
				}

				// Finish loading
				mAdapter.setLoadMoreLoading(false);
				// The load-more spinner and swipe spinner stop after every response, including
				// failures.
				swipe.setRefreshing(false);
			}
		});
	}
}
