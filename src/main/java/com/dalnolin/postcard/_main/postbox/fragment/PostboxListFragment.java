/*
 * Shows one postbox list in a RecyclerView, filled page by page from getPostcardListV3 using a
 * cursor id, a compare operator and a limit. getList is the single loader: it sets the shared
 * mIsLoading guard, and its callback passes the rows to applyList, which merges them according to
 * the operator. ALL replaces the list, LT appends older rows, GT puts new rows on top and EQ
 * replaces one row. Floating-menu entries, swipe actions and activity results all lead back to
 * getList or resetAndReload. The filter choice is stored in preferences under keys suffixed with
 * mType, and nothing is loaded until setUserVisibleHint has first reported the fragment visible.
 */
package com.dalnolin.postcard._main.postbox.fragment;

import android.annotation.SuppressLint;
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

import app.ads.AdProvider;
import app.ads.AdSwitcher;
import app.ads.FloatingMenu;
import app.ads.NativeAdLoader;
import app.ads.SpaceItemDecoration;
import app.dialog.MessageBox;
import app.model.ApiConfig;
import app.network.BaseResponseCallback;
import app.network.ResponseCallback;
import app.network.ServiceFactory;
import app.util2.KeyboardUtil;
import app.util2.PreferenceUtil;
import app.util2.StringUtils;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.postbox.PostboxActivity;
import com.dalnolin.postcard._main.postbox.adapter.PostboxAdapter;
import com.dalnolin.postcard._main.postbox.adapter.SwipeActionHelper;
import com.dalnolin.postcard._main.postbox.message.PostboxMessage;
import com.dalnolin.postcard._main.stage.StageActivity;
import com.dalnolin.postcard._main.stamp_select.StampSelectActivity;
import com.dalnolin.postcard.application.AppConstants.CompareOp;
import com.dalnolin.postcard.application.Keys;
import com.dalnolin.postcard.common.custom.CustomSwipeRefreshLayout;
import com.dalnolin.postcard.common.custom.LoadingDialog;
import com.dalnolin.postcard.common.custom.SnackbarMenus;
import com.dalnolin.sdk.annontation.CustomAnnontation;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.ArrayList;
import java.util.List;

public class PostboxListFragment extends Fragment {

    /**
     * Host activity, cast in onCreateView; preference access, dialogs, server keys and
     * updateFavoriteList all go through it.
     */
    private PostboxActivity mContext;

    /**
     * Views marked FindView are bound by the CustomAnnontation call in onCreateView, so they are
     * null until then.
     */
    @CustomAnnontationInterface.FindView
    FrameLayout layout_fab;

    @CustomAnnontationInterface.FindView
    protected LinearLayout layout_loading;

    @CustomAnnontationInterface.FindView(id = R.id.list)
    RecyclerView mList;

    @CustomAnnontationInterface.FindView
    protected LinearLayout empty;

    @CustomAnnontationInterface.FindView
    CustomSwipeRefreshLayout swipe;

    /**
     * Built at the end of initLayout; setFabVisible and showFabWhenVisible null-check it because
     * visibility hints can arrive before the view exists.
     */
    FloatingMenu mFAB;
    private LinearLayoutManager mLayoutmanager;

    private PostboxAdapter<PostboxMessage> mAdapter;

    /**
     * Action names sent to the server: the first two by changePostcardStatus2 for a single card,
     * the rest by changeAllStatus for the whole list.
     */
    private final String TYPE_FAVORITE = "favorite";
    private final String TYPE_DELETE = "delete";
    private final String TYPE_READ_ALL = "read_all";
    private final String TYPE_DELETE_ALL = "delete_all";
    private final String TYPE_DELETE_READ = "delete_read";

    /**
     * List type from the "type" argument. 0 sends "N" to the list call and uses swipe mode 12, any
     * other value sends "Y" and mode 4. It also suffixes every filter preference key, so each list
     * type keeps its own filter.
     */
    int mType = -1;
    /**
     * Set by the first list response so the full-screen loading layer is faded out only once.
     */
    boolean mInitListLoading;

    final int INVALID_ITEM = -1;

    /**
     * Stamp id sent to the server only while mFilterType is 3; it is read from preferences or set
     * by result code 37.
     */
    String mTID;
    int mFilterType;

    /**
     * Guard shared by getList and both snackbar menus. While it is true, getList returns without
     * calling the server, so menu paths must clear it before reloading.
     */
    boolean mIsLoading;

    /**
     * LIST_LIMIT is the page size. LOAD_LIST_COUNT holds the size of the last batch applied, and
     * loadMoreList stops once it is 0.
     */
    private int LIST_LIMIT = 5, LOAD_LIST_COUNT;

    /**
     * True once the fragment has been reported visible. It gates the first load and the handling
     * of activity results.
     */
    private boolean mIsCreated;
    private ApiConfig mADNetwork;
    /**
     * Read from settings. It is also set when the user swipes the ad row, after which ALL loads
     * insert no ad.
     */
    private boolean mAdRemoval;

    /**
     * Native ad loader for the ad row; it is released before a replacement is created and again in
     * onDestroyView.
     */
    AdProvider mNative;
    View mLayout;

    private void setFabVisible(boolean show) {
        if (mFAB == null) return;

        if (!show)
            mFAB.hide();
        else mFAB.show();
    }

    /**
     * Preselects the stored filter for this list type and holds mIsLoading while the menu is open,
     * which blocks list loads and the edit menu.
     */
    private void showFilterMenu() {
        if (mIsLoading) return;

        mIsLoading = true;
        int pos = PreferenceUtil.readInteger(mContext, "FILTER_POSTCARD" + mType);

        SnackbarMenus.showPostcardFilterMenu(mContext, 0, pos, mLayout, new SnackbarMenus.MenuSelectListener() {

            String title, action_type;

            @Override
            public void OnSelected(int position) {
                // Negative positions are ignored; a real choice is applied 300 ms later through
                // the list's message queue.
                if (position > -1)
                    mList.postDelayed(() -> {
                        applyFilter(position);
                    }, 300);
            }

            private void applyFilter(int position) {
                // Position 3 opens stamp selection instead of filtering here. The chosen stamp
                // comes back through result code 37, which sets filter 3 and mTID.
                if (position == 3) {
                    StampSelectActivity.open(mContext);
                    mIsLoading = false;
                } else {
                    // The guard must be cleared before resetAndReload, otherwise getList would
                    // return at once and nothing would load.
                    mIsLoading = false;

                    mFilterType = position;
                    PreferenceUtil.write(mContext, "FILTER_POSTCARD" + mType, mFilterType);

                    resetAndReload();
                }
            }

            @Override
            public void OnClose() {
                mIsLoading = false;
            }
        });

    }


    /**
     * Offers whole-list actions (read all, delete read, delete all), each confirmed in a yes/no
     * box before changeAllStatus runs.
     */
    private void showEditMenu() {
        if (mIsLoading) return;

        mIsLoading = true;
        SnackbarMenus.showPostcardEditMenu(mContext, mLayout, new SnackbarMenus.MenuSelectListener() {

            String title, action_type;

            @Override
            public void OnSelected(int position) {
                if (position > -1)
                    mList.postDelayed(() -> {
                        applyEdit(position);
                    }, 300);
            }

            private void applyEdit(int position) {
                // Only positions 0 to 2 set title and action_type; any other position keeps the
                // values from the previous use of this listener, which start as null.
                if (position == 0) {
                    title = getString(R.string.msg_read_all);
                    action_type = TYPE_READ_ALL;
                } else if (position == 1) {
                    title = getString(R.string.msg_read_delete);
                    action_type = TYPE_DELETE_READ;

                } else if (position == 2) {
                    title = getString(R.string.msg_delete_all);
                    action_type = TYPE_DELETE_ALL;
                }

                MessageBox.open(mContext, title
                        , getString(R.string.yes)
                        , getString(R.string.no), new MessageBox.YesNoListener() {
                            @Override
                            public void OnNo() {
                                mIsLoading = false;
                                LoadingDialog.show(mContext, false);
                            }

                            // mIsLoading stays true here and is cleared only when the
                            // changeAllStatus response arrives.
                            @Override
                            public void OnYes() {
                                LoadingDialog.show(mContext, true, 0);
                                changeAllStatus(action_type);
                            }
                        });

            }

            @Override
            public void OnClose() {
                mIsLoading = false;
            }
        });

    }


    /**
     * Reloads from the top: rereads the stored stamp id, resets the adapter's load-more state and
     * requests the first page with an empty cursor. isRefresh is true, so an empty answer clears
     * the list.
     */
    private void resetAndReload() {
        this.mTID = PreferenceUtil.readString(mContext, "FILTER_POSTCARD_TID" + mType);

        swipe.startRefreshing();
        mAdapter.resetLoadMore();
        getList(true, "", CompareOp.ALL, LIST_LIMIT);
    }

    /**
     * Merges a server batch into the adapter according to op. Example for GT: if the batch item
     * has the same index as the existing row 4, row 4 is removed and the item is inserted at row
     * 0.
     */
    private void applyList(boolean isRefresh, List<PostboxMessage> list, CompareOp op) {

        // The batch size is recorded before any early return, so an empty batch makes loadMoreList
        // stop asking for older pages.
        LOAD_LIST_COUNT = list.size();
        boolean setAd = false;

        // ALL clears first, so even an empty ALL answer leaves an empty list.
        if (op == CompareOp.ALL) {
            mAdapter.clear();
            mAdapter.notifyDataSetChanged();
        }

        if (list.size() < 1) {
            if (isRefresh) {
                mAdapter.clear();
                mAdapter.notifyDataSetChanged();
            }

            if (mAdapter.getItemCount() < 1) emptyView(true);
            return;
        } else {
            int index;
            ArrayList<PostboxMessage> items = new ArrayList<>();

            for (int i = 0; i < list.size(); i++) {

                PostboxMessage data = list.get(i);

                switch (op) {

                    case GT:
                        // Only the first row with a matching index is removed before the loop
                        // breaks.
                        if (mAdapter.getDataCount() > 0) {
                            //중복데이터 제거
                            for (int j = 0; j < mAdapter.getDataCount(); j++) {
                                PostboxMessage d = mAdapter.getData(j);

                                if (d != null) {
                                    if (data != null && d.index.equals(data.index)) { // 동일 index 체크
                                        mAdapter.remove(j);
                                        mAdapter.notifyItemRemoved(j);
                                        break;
                                    }
                                }
                            }
                        }

                        if (data != null) {
                            //보관함 데이터 갱신시 목록의 위치 유지용
                            int pos = mLayoutmanager.findFirstVisibleItemPosition();
                            // Each item goes to row 0, so a multi-item GT batch ends up in reverse
                            // response order; the caller in onActivityResult asks for one item.
                            mAdapter.add(0, data); //데이터 위에 추가
                            mAdapter.notifyItemInserted(0);

                            if (pos == 0) mList.scrollToPosition(0);
                        }
                        break;

                    case LT:
                        // The data count before add is the new row's position, so it is captured
                        // first for the insert notification.
                        index = mAdapter.getDataCount();
                        mAdapter.add(data);
                        mAdapter.notifyItemInserted(index);
                        break;

                    case EQ:   //change status 2..  FAV, DEL
                        // An id that is not found gives -1, and the item is then added as a new
                        // row instead of replacing another one.
                        index = indexOfId(data._id);
                        if (index > -1) {
                            mAdapter.set(index, data);

                        } else {
                            mAdapter.add(data);
                        }
                        mAdapter.notifyDataSetChanged();
                        break;

                    // ALL rows are collected and added in one step after the loop so the ad row
                    // can be placed among them.
                    case ALL:
                        items.add(data);
                        break;
                }
            }

            if (items.size() > 0) {
                mAdapter.clear();

                // The ad placeholder becomes the second row, and only when ads are not removed and
                // at least two rows came back. Example: 5 rows give 6 adapter rows, with the ad at
                // index 1.
                if (!mAdRemoval && items.size() > 1) {
                    PostboxMessage ad = new PostboxMessage();
                    ad.type = PostboxMessage.MessageType.AD.ordinal();
                    items.add(1, ad);
                    setAd = true;

                    if (mNative != null) {
                        mNative.release();
                        mNative = null;
                    }

                }
                mAdapter.addAll(items);

                // A native ad is requested only when the placeholder was added, the StageActivity
                // flag allows it and the network key is not empty; the loaded ad reaches the
                // adapter through setNativeAd.
                if (setAd && StageActivity.bVisibleNativePostBox && StringUtils.isNotEmpty(mADNetwork.getKey()))
                    mNative = new NativeAdLoader(mContext, mADNetwork.getKey(), ad -> setNativeAd(ad));

                mAdapter.notifyDataSetChanged();
            }
        }

        if (mAdapter.getItemCount() < 1) emptyView(true);

    }

    /**
     * Tints menu entry 0 (filter) one color for the default filter 0 and another for any active
     * filter.
     */
    private void updateFabColor() {
        if (mFilterType == 0)
            mFAB.setMenuColor(0, getResources().getColor(R.color.floatingSubButton));
        else mFAB.setMenuColor(0, getResources().getColor(R.color.mint1));
    }

    /**
     * Handles a swipe on a row. An ad row only sets mAdRemoval and sends nothing. Otherwise the
     * status is sent to the server; on failure the row is fetched again with EQ so it reverts to
     * the server's state.
     */
    private void changePostcardStatus2(PostboxMessage item, View v, String type) {
        if (item.type == PostboxMessage.MessageType.AD.ordinal()) {
            mAdRemoval = true;
            return;
        }

        ServiceFactory.call().changePostcardStatus(Keys.getAKey(mContext), item._id, type)
                .enqueue(new BaseResponseCallback(mContext, true) {
                    @Override
                    public void onResponse(boolean success, String code, String description) {
                        if (success) {
                            if (type.equals(TYPE_FAVORITE)) mContext.updateFavoriteList();
                        } else {
                            getList(false, item._id, CompareOp.EQ, 1);
                        }
                    }
                });

    }


    /**
     * Bulk status change. The response clears mIsLoading and the dialog before resetAndReload,
     * which getList needs in order to run.
     */
    private void changeAllStatus(String type) {
        ServiceFactory.call().changePostcardAllStatus(Keys.getAKey(mContext), type)
                .enqueue(new BaseResponseCallback() {
                    @Override
                    public void onResponse(boolean success, String code, String description) {
                        mIsLoading = false;
                        LoadingDialog.show(mContext, false);

                        if (success) resetAndReload();


                        mAdapter.setLoadMoreLoading(false);
                        swipe.setRefreshing(false);
                    }
                });

    }

    /**
     * Linear search of the data rows by _id, returning -1 when nothing matches. id is
     * dereferenced, so it must not be null.
     */
    private int indexOfId(String id) {
        for (int k = 0; k < mAdapter.getDataCount(); ++k) {
            PostboxMessage post = mAdapter.getItem(k);
            if (post != null && id.equals(post._id)) return k;
        }

        return INVALID_ITEM;
    }

    /**
     * First page with a blocking dialog; isRefresh is false, so an empty answer only shows the
     * empty view.
     */
    @SuppressLint("CheckResult")
    private void loadInitialList() {
        LoadingDialog.show(mContext, true);
        getList(false, "", CompareOp.ALL, LIST_LIMIT);
    }

    /**
     * Pages backwards: the last data row's _id is the cursor for LT. Nothing is requested when the
     * list is empty or the last batch was empty.
     */
    private void loadMoreList() {
        if (LOAD_LIST_COUNT == 0) return;

        int count = mAdapter.getDataCount();
        if (count > 0) {
            PostboxMessage lastItem = mAdapter.getItem(count - 1);
            getList(false, lastItem._id, CompareOp.LT, LIST_LIMIT);
        }

    }

    /**
     * The refresh is posted to the swipe layout's queue rather than run inside the listener.
     */
    private void scheduleRefresh() {
        swipe.post(() -> {
            refreshList();
        });
    }

    /**
     * The type goes into the arguments and is read into mType in onCreateView.
     */
    public static PostboxListFragment newInstance(int type) {
        PostboxListFragment f = new PostboxListFragment();
        Bundle b = new Bundle();
        b.putInt("type", type);
        f.setArguments(b);
        return f;
    }


    /**
     * Indices follow the icon array given to FloatingMenu in initLayout: 0 is filter, 1 is edit.
     */
    private void onFabMenuClick(int index) {
        switch (index) {
            case 0:
                showFilterMenu();
                break;

            case 1:
                showEditMenu();
                break;

        }
    }

    private void onFabOpened() {
        updateFabColor();
    }

    private void refreshList() {
        resetAndReload();
    }

    private void onFabAddClick() {
        loadInitialList();
    }

    private void setNativeAd(UnifiedNativeAd ad) {
        mAdapter.setNativeGoogleView(ad);
    }

    /**
     * Shows the floating menu and passes a callback that starts the first list load.
     */
    private void showFabWhenVisible() {
        if (mFAB != null) mFAB.show(() -> {
            onFabAddClick();
        });
    }


    public void emptyView(boolean empty) {
        this.empty.setVisibility(empty ? View.VISIBLE : View.GONE);
    }


    /**
     * Loads one batch. An empty id means the first page; otherwise id is the cursor that op
     * compares against. The stamp id is sent only with filter 3. The call does nothing while
     * mIsLoading is set.
     */
    public void getList(boolean isRefresh, String id, CompareOp op, int limit) {
        if (mIsLoading) return;
        mIsLoading = true;

        ServiceFactory.call().getPostcardListV3(Keys.getAKey(mContext)
                , mType == 0 ? "N" : "Y"
                , String.valueOf(mFilterType)
                , mFilterType == 3 ? mTID : null
                , id
                , String.valueOf(op.ordinal())
                , String.valueOf(limit)
                , "0").enqueue(new ResponseCallback<List<PostboxMessage>>(mContext, true) {
            @Override
            public void onResponse(boolean success,
                                   final retrofit2.Call<List<PostboxMessage>> call,
                                   final retrofit2.Response<List<PostboxMessage>> response, String errorCode) {
                super.onResponse(success, call, response, errorCode);

                mIsLoading = false;

                // Only the first response fades out the full-screen loading layer; later loads use
                // the dialog or the swipe spinner.
                if (!mInitListLoading) {
                    mInitListLoading = true;
                    ViewCompat.animate(layout_loading)
                            .alpha(0f)
                            .withEndAction(() -> hideLoading())
                            .setDuration(100);
                }

                LoadingDialog.show(mContext, false);

                // On failure the list is left as it was, but the load-more and refresh spinners
                // are still stopped below.
                if (success) {
                    emptyView(false);
                    applyList(isRefresh, response.body(), op);
                }

                mAdapter.setLoadMoreLoading(false);
                swipe.setRefreshing(false);

            }
        });
    }

    private void hideLoading() {
        layout_loading.setVisibility(View.GONE);
    }


    /**
     * Requires the FindView fields and mType to be set. The stored filter and ad settings are read
     * before the adapter is built, and the list is loaded here only if the fragment was already
     * reported visible.
     */
    public void initLayout(Bundle savedInstanceState) {
        MobileAds.initialize(mContext);

        mADNetwork = AdSwitcher.getSwitchKey(mContext, "PostboxFragment1", AdSwitcher.AdType.NATIVE);
        mAdRemoval = PreferenceUtil.readBoolean(mContext, "SETTING_AD_REMOVAL");
        mFilterType = PreferenceUtil.readInteger(mContext, "FILTER_POSTCARD" + mType);
        this.mTID = PreferenceUtil.readString(mContext, "FILTER_POSTCARD_TID" + mType);

        mList.setItemAnimator(new DefaultItemAnimator());
        mList.addItemDecoration(new SpaceItemDecoration(3));

        ((SimpleItemAnimator) mList.getItemAnimator()).setSupportsChangeAnimations(false);

        mLayoutmanager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        mList.setLayoutManager(mLayoutmanager);

        mAdapter = new PostboxAdapter<>(mContext, R.layout.item_list_postbox, empty, mADNetwork, null);
        mAdapter.addBottomLoadMore(mList, mLayoutmanager, () -> loadMoreList());
        mList.setAdapter(mAdapter);

        swipe.setOnRefreshListener(() -> scheduleRefresh());

        // The swipe mode passed to SwipeActionHelper depends on the list type. A left swipe
        // deletes and a right swipe marks a favorite.
        int type = mType == 0 ? 12 : 4;
        new SwipeActionHelper(mContext, mAdapter, mList, type, new SwipeActionHelper.SwipeListener() {
            @Override
            public void OnLeft(PostboxMessage data) {
                changePostcardStatus2(data, mList, TYPE_DELETE);

            }

            @Override
            public void OnRight(PostboxMessage data) {
                changePostcardStatus2(data, mList, TYPE_FAVORITE);

            }
        });


        // Covers a visibility hint that arrived before the view existed: mIsCreated is already
        // true, but the floating menu that would start the load had not been built.
        if (mIsCreated) loadInitialList();

        mFAB = new FloatingMenu(layout_fab, new int[]{R.mipmap.icon_filter, R.mipmap.ic_notification});
        mFAB.setOnClickMenuListener(index ->
        {
            onFabMenuClick(index);
        });

        mFAB.setOnOpenMenuListener(() -> {
            onFabOpened();
        });

    }


    /**
     * Branches on resultCode, not requestCode, and ignores results until the fragment has been
     * shown.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (!mIsCreated) return;

        int index;
        String _id, tid;

        switch (resultCode) {

            // Asks for one row newer than the current top row; with no rows, reloads the whole
            // list.
            case 9:
                if (mAdapter.getDataCount() > 0) {
                    PostboxMessage d = mAdapter.getItem(0);
                    getList(false, d._id, CompareOp.GT, 1);
                } else {
                    resetAndReload();
                }
                break;

            // Under filter 1 the matching row is dropped; under any other filter it is marked
            // replied and read.
            case 25:
            case 26:
                if (data == null) break;
                _id = data.getStringExtra("_id");

                if (StringUtils.isNotEmpty(_id)) {
                    index = indexOfId(_id);
                    if (index > -1) {
                        if (mFilterType == 1) {
                            mAdapter.remove(index);
                            mAdapter.notifyItemRemoved(index);
                        } else {
                            PostboxMessage d = mAdapter.getItem(index);
                            d.reply = true;
                            d.read = true;

                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Removes the row whose _id equals the returned tid.
            case 8:
                if (data == null) break;
                tid = data.getStringExtra("tid");

                if (StringUtils.isNotEmpty(tid)) {
                    index = indexOfId(tid);
                    if (index > -1) {
                        mAdapter.remove(index);
                        mAdapter.notifyItemRemoved(index);
                    }
                }
                break;

            // Switches to the stamp filter. Both values are stored before resetAndReload, because
            // it rereads the stamp id from preferences.
            case 37:
                if (data == null) break;
                tid = data.getStringExtra("tid");

                if (StringUtils.isNotEmpty(tid)) {
                    this.mFilterType = 3;
                    this.mTID = tid;

                    PreferenceUtil.write(mContext, "FILTER_POSTCARD_TID" + mType, this.mTID);
                    PreferenceUtil.write(mContext, "FILTER_POSTCARD" + mType, mFilterType);
                    resetAndReload();
                }
                break;
        }
    }


    /**
     * Order matters: mContext is set before inflating, fields are bound before use, and mType is
     * read before initLayout builds its preference keys.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.mContext = (PostboxActivity) getActivity();

        mLayout = inflater.inflate(R.layout.layout_postbox_list, container, false);
        new CustomAnnontation(mContext, this, mLayout);
        KeyboardUtil.setOutsideHideKeyboard(mContext, mLayout);

        this.mType = getArguments().getInt("type", 0);

        initLayout(savedInstanceState);
        return mLayout;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mNative != null) {
            mNative.release();
            mNative = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The first visible hint sets mIsCreated and, if the view is shown, displays the floating
     * menu, whose callback loads the list. Later hints only show or hide the menu.
     */
    @Override
    @SuppressLint("CheckResult")
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser && !mIsCreated) { //Pager 시 fragment 동시 생성방지 + visible
            mIsCreated = true;

            if (isVisible())
                mContext.runOnUiThread(() -> {
                    showFabWhenVisible();
                });

        } else if (mIsCreated)
            mContext.runOnUiThread(() -> {
                setFabVisible(isVisibleToUser);
            });
    }

}
