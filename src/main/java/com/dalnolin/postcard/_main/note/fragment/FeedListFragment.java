/*
 * Shows a paged feed of NoteItem entries in a RecyclerView. Each page is fetched from the server
 * by skip and limit plus a filter type, then merged into a FeedAdapter, with pull-to-refresh and
 * bottom load-more. For the user's own feed, a floating menu offers writing and filtering: writing
 * checks a coconut balance and then runs image picker, CropActivity, upload, register and reload
 * in that order. The first load waits until setUserVisibleHint marks the fragment created, and the
 * mIsLoading flag lets only one list request run at a time. onActivityResult uses result codes
 * from other screens to remove a deleted item, refresh one item or upload a cropped image.
 */
package com.dalnolin.postcard._main.note.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.dialog.MessageBox;
import app.model.ApiConfig;
import app.ads.AdProvider;
import app.ads.AdSwitcher;
import app.ads.FloatingMenu;
import app.ads.NativeAdLoader;
import app.ads.SpaceItemDecoration;
import app.model.AdInfo;
import app.network.ErrorMessages;
import app.network.ImageUploader;
import app.network.ServiceFactory;
import app.network.BaseResponseCallback;
import app.network.ResponseCallback;
import app.util.BitmapUtils;
import app.util2.KeyboardUtil;
import app.util2.PreferenceUtil;
import app.util2.StringUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.features.ReturnMode;
import com.esafirm.imagepicker.model.Image;
import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.crop.CropActivity;
import com.dalnolin.postcard._main.note.adapter.FeedAdapter;
import com.dalnolin.postcard._main.note.model.NoteItem;
import com.dalnolin.postcard._main.stage.StageActivity;
import com.dalnolin.postcard.application.Keys;
import com.dalnolin.postcard.application.FileUtil;
import com.dalnolin.postcard.common.custom.CustomSwipeRefreshLayout;
import com.dalnolin.postcard.common.custom.LoadingDialog;
import com.dalnolin.postcard.common.custom.SnackbarMenus;
import com.dalnolin.postcard.common.custom.ToastHelper;
import com.dalnolin.sdk.annontation.CustomAnnontation;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Holds paging offsets, the filter type and the ad state for one feed list; all list changes go
 * through applyListResult or the single-item paths in getFeed and onActivityResult.
 */
public class FeedListFragment extends Fragment {

    /**
     * Filter values sent to the server as a string in getFeedListV3; getFilterIconRes maps them to
     * icons, and TYPE_ALL alone picks the neutral FAB tint.
     */
    public static final int TYPE_ALL = 0;
    public static final int TYPE_STAMP = 1;
    public static final int TYPE_SINGLE = 2;
    public static final int TYPE_BEST = 3;
    public static final int TYPE_MY_LIKE = 4;

    /**
     * These view fields are filled by the CustomAnnontation call in onCreateView, so they are null
     * until that call has run.
     */
    @CustomAnnontationInterface.FindView(id = R.id.list)
    RecyclerView mList;
    @CustomAnnontationInterface.FindView
    protected LinearLayout empty;

    @CustomAnnontationInterface.FindView
    FrameLayout layout_fab;

    @CustomAnnontationInterface.FindView
    CustomSwipeRefreshLayout swipe;

    @CustomAnnontationInterface.FindView
    protected LinearLayout layout_loading;

    /**
     * Host activity, captured in onCreateView and used as the Context for every dialog, toast and
     * network call.
     */
    Activity mContext;
    LinearLayoutManager mLayoutmanager;
    FeedAdapter mAdapter;

    View mLayout;
    /**
     * Thread or owner id read from the arguments and sent with every list request.
     */
    String mTID;
    /**
     * Set once, on the first visible hint; it gates the first load and makes onActivityResult
     * ignore non-picker results until then.
     */
    boolean mIsCreated;
    boolean mIsMy;
    int LOAD_LIST_COUNT;
    /**
     * Page size: every load-more asks for 5 items, and a cleared first page needs at least this
     * many items before an ad row is added.
     */
    int LIST_LIMIT = 5;
    /**
     * Offset of the next page: reloadList sets it to 0, loadMore adds LIST_LIMIT, and a deletion
     * sets it to the count of remaining feed items.
     */
    int LIST_SKIP = 0;
    int mFilterType;
    FloatingMenu mFAB;

    // ad
    boolean mAdRemoval;

    /**
     * Becomes true on the first list response, so the full-screen loading overlay fades out only
     * once.
     */
    boolean mInitListLoading;

    ApiConfig mADNetwork;
    /**
     * Native ad loader for the current ad row; it is released before a new one is made and in
     * onDestroyView.
     */
    AdProvider mNative;

    /**
     * Set before a list request is sent and cleared in its callback; getList returns at once while
     * it is set, and loadMore checks it as well.
     */
    boolean mIsLoading;

    /**
     * Menu index 1 is the filter button, tinted mint whenever a filter other than TYPE_ALL is
     * active; it is called each time the menu opens, so the tint follows mFilterType.
     */
    private void updateFabColor(){
        if (mFilterType == TYPE_ALL){
            mFAB.setMenuColor(1, getResources().getColor(R.color.floatingSubButton));
        }
        else{
            mFAB.setMenuColor(1, getResources().getColor(R.color.mint1));
        }
    }

    /**
     * Indices match the icon array given to FloatingMenu in initLayout: 0 is edit, 1 is filter.
     */
    private void onFabMenuClick(int n){
        switch (n){
            case 0:
                openWrite();
                break;
            case 1:
                showFilterMenu();
                break;
        }
    }

    private void onFabOpen(){
        updateFabColor();
    }

    /**
     * The keys "tid", "my" and "type" must match the reads in onCreateView, which expects these
     * arguments to exist.
     */
    public static FeedListFragment newInstance(boolean isMy, int filterType, String tid) {
        FeedListFragment fragment = new FeedListFragment();
        Bundle args = new Bundle();
        args.putString("tid", tid);
        args.putBoolean("my", isMy);
        args.putInt("type", filterType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Deletes any old "feed_temp" file first, then starts a single-image picker with the camera
     * enabled; the pick comes back through onActivityResult and ImagePicker.shouldHandle.
     */
    private void openImagePicker() {
        File image = new File(FileUtil.getImagesPath(mContext), "feed_temp");
        if (image.exists())
            image.delete();

        ImagePicker.create(FeedListFragment.this)
                .returnMode(ReturnMode.ALL)
                .folderMode(true)
                .toolbarFolderTitle(getString(R.string.title_choose_folder))
                .toolbarImageTitle(getString(R.string.title_choose_photo))
                .toolbarArrowColor(0xFFFFFFFF)
                .theme(R.style.AppTheme)
                .single()
                .showCamera(true)
                .start();
    }

    private void reload(){
        reloadList();
    }

    /**
     * Posting to the swipe view runs the reload after the current refresh event has finished being
     * handled.
     */
    private void onSwipeRefresh(){
        swipe.post(() -> {
            reload();
        });
    }

    /**
     * Passed as the FloatingMenu show callback on the first visible hint, so the first load starts
     * from that callback.
     */
    private void onFabOpenShow(){
        loadList();
    }

    private void loadList() {
        loadInitialList();
    }

    // ad
    private void setNativeAd(UnifiedNativeAd ad){
        mAdapter.setNativeGoogleView(ad);
    }

    /**
     * Starts the refresh spinner, rewinds paging to offset 0, resets the adapter's load-more
     * state, and then asks for a page that replaces the list and scrolls to the top.
     */
    private void reloadList(){
        swipe.startRefreshing();
        LIST_SKIP = 0;
        mAdapter.resetLoadMore();
        getList(true, true);
    }

    /**
     * Linear scan of the adapter data comparing ids; items with a null id, such as the ad row, are
     * skipped, and -1 means not found.
     */
    private int findPositionById(String tid){
        for (int i = 0; i < mAdapter.getDataCount(); i++){
            NoteItem item = (NoteItem) mAdapter.getItem(i);
            if (item != null){
                if (tid.equals(item.get_id()))
                    return i;
            }
        }
        return -1;
    }

    /**
     * Shows a blocking dialog, then fetches AdInfo to read the coconut balance. The confirm box
     * shows that count, and Yes opens the picker only when the count is at least 1. A failed call
     * shows the server message in a toast; a success with an empty body just closes the dialog.
     */
    private void openWrite() {
        LoadingDialog.show(mContext, true, 0);
        ServiceFactory.call().getCoconut(Keys.getAKey(mContext))
                .enqueue(new ResponseCallback<AdInfo>(mContext, false){
                    @Override
                    public void onResponse(boolean state, Call<AdInfo> call, Response<AdInfo> response, String msg) {
                        super.onResponse(state, call, response, msg);
                        LoadingDialog.show(mContext, false);
                        if (state){
                            AdInfo o = response.body();
                            if (o != null){
                                int coconut = o.coco;
                                String s = getString(R.string.msg_coconut_use) + coconut;
                                MessageBox.open(mContext, s, getString(R.string.yes), getString(R.string.no),
                                        R.drawable.img_coupon_coconut_fill, new MessageBox.YesNoListener() {
                                            @Override
                                            public void OnNo() {

                                            }
                                            @Override
                                            public void OnYes() {
                                                if (coconut < 1){
                                                    MessageBox.openSingle(mContext, getString(R.string.error_coconut_min),
                                                            R.drawable.img_coconut_help, null);
                                                }
                                                else{
                                                    openImagePicker();
                                                }
                                            }
                                        });

                            }
                        }
                        else{
                            ToastHelper.showWithImage(mContext, R.drawable.img_coupon_coconut_fill, msg);
                        }
                    }
                });
    }

    /**
     * A selection of -1 or less is ignored; otherwise a loading dialog is shown and the filter is
     * applied one second later. The dialog is closed by the list response in getList.
     */
    private void showFilterMenu() {

        SnackbarMenus.showFeedFilterMenu(mContext,
                R.layout.snackbar_feed_filter_menu, mFilterType,
                mLayout,
                new SnackbarMenus.MenuSelectListener() {
                    @Override
                    public void OnClose() {

                    }

                    @Override
                    public void OnSelected(int nMenu) {
                        if (nMenu > -1){
                            LoadingDialog.show(mContext, true, 0);
                            mList.postDelayed(() -> {
                                applyFilter(nMenu);
                            }, 1000);

                        }
                    }
                });

    }

    /**
     * The selected menu index becomes mFilterType directly, and reloadList then requests offset 0
     * with that filter.
     */
    private void applyFilter(int filter) {
        mFilterType = filter;
        reloadList();
    }

    /**
     * Gets a new object id asynchronously; the upload runs only once that id arrives.
     */
    private void uploadBitmap(Bitmap bmp){
        ServiceFactory.getObjectId(mContext, objectId -> uploadFeed(bmp, objectId));

    }

    /**
     * Sends the bitmap as JPEG at quality 90 under objectId, then registers the feed with the same
     * id and reloads. The upload callback does all its UI work through runOnUiThread. A null or
     * zero-width bitmap is reported as a save failure. A failed upload shows the server error
     * mapped through ErrorMessages.
     */
    private void uploadFeed(Bitmap bitmap, String objectId) {
        new ImageUploader(mContext).PUT_FEED(objectId,
                BitmapUtils.getByteImage(bitmap, Bitmap.CompressFormat.JPEG, 90),
                new BaseResponseCallback(){
                    @Override
                    public void onResponse(boolean state, String result, String msg) {
                        if (bitmap == null || bitmap.getWidth() < 1){
                            mContext.runOnUiThread(() -> {
                                LoadingDialog.show(mContext, false);
                                ToastHelper.show(mContext, getString(R.string.error_save_failed));
                            });
                        }
                        else{
                            mContext.runOnUiThread(() -> {
                                if (state){
                                    // Registration is a second call, made only after the image
                                    // upload succeeds, that links objectId to a feed entry.
                                    ServiceFactory.call().registFeed(Keys.getAKey(mContext), objectId)
                                            .enqueue(new BaseResponseCallback(){
                                                @Override
                                                public void onResponse(boolean state, String s, String msg) {
                                                    LoadingDialog.show(mContext, false);
                                                    if (!state){
                                                        ToastHelper.show(mContext, msg);
                                                    }

                                                    // Reloads whether or not registration succeeded, so
                                                    // the list matches the server either way.
                                                    reloadList();
                                                }
                                            });
                                }
                                else{
                                    LoadingDialog.show(mContext, false);
                                    ToastHelper.show(mContext, ErrorMessages.get(mContext, msg));
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Must run before initLayout, because FeedAdapter is built with mADNetwork; it chooses the
     * native ad key for "NoteFragment1" and reads the ad-removal setting.
     */
    private void initAds() {
        MobileAds.initialize(mContext);
        mADNetwork = AdSwitcher.getSwitchKey(mContext, "NoteFragment1", AdSwitcher.AdType.NATIVE);
        mAdRemoval = PreferenceUtil.readBoolean(mContext, "SETTING_AD_REMOVAL");
    }

    /**
     * Fetches one item again and replaces it in place at the position of its id, with a single
     * notifyItemChanged instead of a full reload.
     */
    public void getFeed(final String tid){
        LoadingDialog.show(mContext, true);
        ServiceFactory.call().getFeed(Keys.getAKey(mContext), tid)
                .enqueue(new ResponseCallback<NoteItem>(mContext, false){
                    @Override
                    public void onResponse(boolean state, Call<NoteItem> call, Response<NoteItem> response, String msg) {
                        super.onResponse(state, call, response, msg);
                        LoadingDialog.show(mContext, false);
                        if (state){
                            NoteItem n = response.body();
                            if (n != null){
                                int pos = findPositionById(tid);
                                mAdapter.set(pos, n);
                                mAdapter.notifyItemChanged(pos);
                            }
                        }
                    }
                });
    }

    /**
     * Uses the current LIST_SKIP and LIST_LIMIT and appends rather than inserts.
     */
    public void getList(boolean bClear, boolean bScrollUp){
        getList(bClear, LIST_SKIP, LIST_LIMIT, false, false, bScrollUp);
    }

    public void getList(boolean bClear, int nSkip, int nLimit, boolean bInsert, boolean bScrollUp){
        getList(bClear, nSkip, nLimit, bInsert, false, bScrollUp);
    }

    /**
     * Main loader, and only one request runs at a time because of mIsLoading. On the first
     * response the loading overlay fades to zero over 100 ms and is then set to GONE. A successful
     * response hides the empty view and is merged by applyListResult. The load-more spinner and
     * the swipe spinner are cleared whatever the outcome.
     */
    public void getList(final boolean bClear, final int nSkip, final int nLimit, final boolean bInsert, final boolean bLastInsert, final boolean bScrollUp){
        if (mIsLoading){
            return;
        }
        mIsLoading = true;

        ServiceFactory.call().getFeedListV3(Keys.getAKey(mContext), mTID,
                String.valueOf(mFilterType), String.valueOf(nSkip), String.valueOf(nLimit))
                .enqueue(new ResponseCallback<List<NoteItem>>(mContext, true){
                    @Override
                    public void onResponse(boolean b, Call<List<NoteItem>> call, Response<List<NoteItem>> response, String msg) {
                        super.onResponse(b, call, response, msg);

                        mIsLoading = false;

                        if (!mInitListLoading){
                            mInitListLoading = true;
                            ViewCompat.animate(layout_loading)
                                    .alpha(0)
                                    .withEndAction(() -> hideLoading()).setDuration(100);
                        }

                        LoadingDialog.show(mContext, false);

                        if (b){
                            emptyView(false);
                            applyListResult(response.body(), bClear, nSkip, nLimit, bInsert, bLastInsert, bScrollUp);
                        }

                        mAdapter.setLoadMoreLoading(false);
                        swipe.setRefreshing(false);
                    }
                });
    }

    private void hideLoading(){
        layout_loading.setVisibility(View.GONE);
    }

    /**
     * Merges one page into the adapter. An id set of the current rows is used to drop duplicates:
     * in insert mode unseen items go to the top, or to the end when bLastInsert is set. Otherwise
     * unseen items are appended, or the whole list is replaced when bClear is set. An empty page
     * clears the list only when bClear is set, and shows the empty view if nothing remains.
     */
    private void applyListResult(List<NoteItem> result, boolean bClear, int nSkip, int nLimit, boolean bInsert, boolean bLastInsert, boolean bScrollUp) {
        if (result.size() >= 1){
            boolean isAdded = false;

            // keep latest idlist
            ArrayList<NoteItem> dataList = (ArrayList<NoteItem>) mAdapter.getDataList();
            HashSet<String> idList = new HashSet<>();

            for (NoteItem d : dataList){
                if (d.get_id() != null)
                    idList.add(d.get_id());
            }

            ArrayList<NoteItem> newList = new ArrayList<>();
            for (NoteItem d : result){
                if (bInsert){
                    if (!idList.contains(d.get_id())){
                        if (!bLastInsert)
                            mAdapter.add(0, d);
                        else
                            mAdapter.add(d);
                    }
                    mAdapter.notifyDataSetChanged();
                }
                else{
                    // On a clear, every returned item is kept even if its id is already present,
                    // because the old rows are about to be dropped.
                    if (bClear || !idList.contains(d.get_id())){
                        newList.add(d);
                    }
                }
            }

            if (!bInsert){
                if (bClear){
                    mAdapter.clear();
                    if (!mAdRemoval){
                        // With LIST_LIMIT 5, a first page of 4 items gets no ad row, and a page of
                        // 5 becomes 6 rows with the ad placeholder at index 0.
                        if (newList.size() >= LIST_LIMIT){
                            // The placeholder is a blank NoteItem flagged as an ad, with no id, so
                            // findPositionById and the deletion count skip it.
                            NoteItem item = new NoteItem();
                            item.setAD(true);
                            newList.add(0, item);
                            isAdded = true;

                            // The old loader is released before the ad row is rebuilt, so only one
                            // loader is active at a time.
                            if (mNative != null){
                                mNative.release();
                                mNative = null;
                            }
                        }
                    }
                }

                mAdapter.addAll(newList);

                if (isAdded){
                    // A loader is started only if the StageActivity flag allows native feed ads
                    // and the ad key is not empty; the loaded ad reaches the adapter through
                    // setNativeAd.
                    if (StageActivity.bVisibleNativeFeed){
                        if (StringUtils.isNotEmpty(mADNetwork.getKey())){
                            mNative = new NativeAdLoader(mContext, mADNetwork.getKey(), ad -> {
                                setNativeAd(ad);
                            });
                        }
                    }
                }
            }

            if (mAdapter.getItemCount() < 1){
                emptyView(true);
            }

            mAdapter.notifyDataSetChanged();

            // The scroll is posted so it runs after the adapter change above has been applied to
            // the RecyclerView.
            if (bScrollUp){
                mList.post(new Runnable() {
                    @Override
                    public void run() {
                        mList.scrollToPosition(0);
                    }
                });
            }

            idList.clear();
        }
        else {
            if (bClear){
                mAdapter.clear();
                mAdapter.notifyDataSetChanged();
            }
            if (mAdapter.getItemCount() < 1){
                emptyView(true);
            }
        }
    }

    public void emptyView(boolean show){
        empty.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the blocking dialog and requests the first page with clear set and no scroll; the
     * dialog is closed in the getList callback.
     */
    private void loadInitialList() {
        LoadingDialog.show(mContext, true);
        getList(true, false);
    }

    /**
     * Loads only when no request is running and the last page seems full, or when a reload is due
     * after a deletion. Example: skip 0 and limit 5 with 5 rows loaded gives 5 >= 0+5, so the skip
     * becomes 5 and items 5 to 9 are requested. After a deletion, the recomputed skip is used as
     * it is, with no advance.
     */
    private void loadMore() {
        if (!mIsLoading && (mAdapter.getItemCount() >= LIST_SKIP + LIST_LIMIT || mLoadMoreReload)){
            if (mLoadMoreReload){
                mLoadMoreReload = false;
            }
            else
                LIST_SKIP += LIST_LIMIT;

            getList(false, LIST_SKIP, LIST_LIMIT, false, false);
        }
    }

    /**
     * Order matters: the view is inflated, its fields are bound, the arguments are read, ads are
     * set up and then the layout is built, because initLayout uses the bound views and mADNetwork.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        mLayout = inflater.inflate(R.layout.layout_note_list_1, container, false);

        new CustomAnnontation(mContext, this, mLayout);
        KeyboardUtil.setOutsideHideKeyboard(mContext, mLayout);

        // getArguments is assumed to be non-null, so the fragment is expected to be made through
        // newInstance.
        mTID = getArguments().getString("tid");
        mIsMy = getArguments().getBoolean("my");
        mFilterType = getArguments().getInt("type");

        initAds();
        initLayout(savedInstanceState);

        return mLayout;
    }

    /**
     * Maps the current filter to an icon resource; an unknown value returns 0.
     */
    int getFilterIconRes(){
        switch (mFilterType){
            case TYPE_ALL:
                return R.mipmap.icon_feed_all;
            case TYPE_BEST:
                return R.mipmap.icon_feed_best;
            case TYPE_STAMP:
                return R.mipmap.icon_feed_stamp;
            case TYPE_SINGLE:
                return R.mipmap.icon_feed_my;
            case TYPE_MY_LIKE:
                return R.mipmap.icon_heart_full_white;
        }

        return 0;
    }

    /**
     * Sets up the list, adapter, refresh and FAB. If the fragment was already marked created, for
     * example because the hint came before this view existed, it loads at once; otherwise it waits
     * for setUserVisibleHint.
     */
    public void initLayout(Bundle savedInstanceState){
        getFilterIconRes();

        // Change animations are turned off, so the in-place replacement in getFeed redraws without
        // a crossfade.
        mList.setItemAnimator(new DefaultItemAnimator());
        mList.addItemDecoration(new SpaceItemDecoration(3));
        ((SimpleItemAnimator) mList.getItemAnimator()).setSupportsChangeAnimations(false);

        mLayoutmanager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        mList.setLayoutManager(mLayoutmanager);

        // The adapter is given the empty view and the ad config; its bottom load-more trigger
        // calls loadMore.
        mAdapter = new FeedAdapter(mContext, R.layout.item_list_feed, empty, mADNetwork, null);
        mAdapter.addBottomLoadMore(mList, mLayoutmanager, () -> loadMore());
        mList.setAdapter(mAdapter);

        swipe.setOnRefreshListener(() -> onSwipeRefresh());

        // init
        if (mIsMy){
            layout_fab.setVisibility(View.VISIBLE);
            mFAB = new FloatingMenu(layout_fab, new int[]{R.drawable.btn_edit, R.mipmap.icon_filter});
            mFAB.setOnClickMenuListener(n -> onFabMenuClick(n));
            mFAB.setOnOpenMenuListener(() -> onFabOpen());
        }
        else {
            layout_fab.setVisibility(View.GONE);
        }

        if (mIsCreated){
            if (mFAB != null)
                mFAB.show();
            loadInitialList();
        }
        else{
            if (mFAB != null)
                mFAB.hide();
        }
    }

    /**
     * Set after a deletion, so the next loadMore asks again from the recomputed LIST_SKIP instead
     * of moving past it.
     */
    boolean mLoadMoreReload;

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * On the first visible hint the fragment is marked created. If the view is already showing,
     * the FAB is shown and the load starts from its callback, or the load starts directly when
     * there is no FAB. Later hints only show or hide the FAB to match isVisible.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser && !mIsCreated){
            mIsCreated = true;
            if (isVisible()){
                if (mFAB != null){
                    mFAB.show(() -> onFabOpenShow());
                }
                else {
                    loadInitialList();
                }
            }
        }
        else if(mIsCreated){
            if (mFAB != null) {
                if (!isVisible()) {
                    mFAB.hide();
                }
                else {
                    mFAB.show();
                }
            }
        }
    }

    /**
     * Picker results are handled first, before the mIsCreated check; every other result is ignored
     * until the fragment has been made visible. After that, result code 8 removes an item by tid,
     * 11 refreshes the adapter's last opened feed, 15 uploads a cropped image, and 51 reopens the
     * picker.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (ImagePicker.shouldHandle(requestCode, resultCode, data)){

            // Get the selected image
            Image selectedImage = ImagePicker.getFirstImageOrNull(data);
            // No image means the pick failed, so the loading dialog is closed and an error toast
            // is shown.
            if (selectedImage == null){
                LoadingDialog.show(mContext, false);
                ToastHelper.show(mContext, getResources().getString(R.string.error_load_failed));
                return;
            }

            File image = new File(FileUtil.getImagesPath(mContext), "feed_temp");
            if (image.exists())
                image.delete();

            // The picked path goes to the crop screen; the cropped file returns later with result
            // code 15.
            CropActivity.open(mContext, selectedImage.getPath(), 2);
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
        if (!mIsCreated){
            return;
        }
        switch (resultCode){
            case 8:
                if (data != null){
                    String tid = data.getStringExtra("tid");
                    if (StringUtils.isNotEmpty(tid)){
                        int pos = findPositionById(tid);
                        if (pos > -1){
                            mAdapter.remove(pos);
                            mAdapter.notifyItemRemoved(pos);

                            // After a removal the skip becomes the number of feed items left, not
                            // counting the ad row. Example:
                            // 10 loaded, one deleted, so the next load-more asks from skip 9 and
                            // does not step past an item the server has shifted down.
                            int count = 0;
                            for (int i = 0; i < mAdapter.getDataCount(); i++){
                                NoteItem item = (NoteItem) mAdapter.getItem(i);
                                if (item != null && item.get_id() != null)
                                    count++;
                            }
                            // Worked example: if 10 feed items plus an ad row were loaded and one
                            // item is deleted, the 9 remaining items with ids give a skip of 9,
                            // and the ad row is not counted.
                            LIST_SKIP = count;
                            // The adapter's load-more state is reset so the bottom trigger can
                            // fire again from the new offset.
                            mAdapter.resetLoadMore();
                            mLoadMoreReload = true;
                        }
                    }
                }
                break;
            case 11:
                getFeed(mAdapter.mLastFeedID);
                break;
            case 15: // cropped from crop activity
                // The "data" extra holds the path of the cropped image; an empty path stops the
                // flow before anything is uploaded.
                String img = data.getStringExtra("data");
                if (StringUtils.isEmpty(img)){
                    ToastHelper.show(mContext, getString(R.string.error_save_failed));
                    return;
                }

                LoadingDialog.show(mContext, true, 0);
                // The image is decoded for a 500 by 500 target with the disk cache off, so the
                // current file is always read and not a cached copy.
                RequestOptions option = new RequestOptions().override(500).diskCacheStrategy(DiskCacheStrategy.NONE);
                Glide.with(mContext).asBitmap().load(img).apply(option).listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        LoadingDialog.show(mContext, false);
                        ToastHelper.show(mContext, getString(R.string.error_save_failed));
                        // Returning false lets Glide go on with its normal handling after the
                        // error toast.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        // upload feed
                        uploadBitmap(resource);
                        // Upload starts from here, and the loading dialog opened above stays up
                        // until the upload callbacks close it.
                        return false;
                    }
                }).submit();
                break;
            case 51: // imagepicker
                openImagePicker();
                break;
        }
    }

    /**
     * The native ad loader is released before the view is torn down, so it does not outlive the
     * view it fills.
     */
    @Override
    public void onDestroyView() {
        if (mNative != null){
            mNative.release();
            mNative = null;
        }
        super.onDestroyView();
    }
}
