/*
 * Shows a paged list of postcards in a vertical RecyclerView. It fetches pages of LIST_LIMIT items
 * from the server at a skip offset and merges each response into the adapter through
 * applyListResult. The first load waits until the page becomes visible. Swipe-to-refresh resets
 * the offset to zero and reloads, and reaching the bottom requests the next page. Swiping an item
 * left changes its status on the server, and results from launched screens remove, re-fetch or
 * mark single items. Every request goes through one getList, whose mIsLoading flag drops any call
 * made while another request is pending.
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

import app.network.BaseResponseCallback;
import app.network.ResponseCallback;
import app.network.ServiceFactory;
import app.ads.SpaceItemDecoration;
import app.util2.KeyboardUtil;
import app.util2.PreferenceUtil;
import app.util2.StringUtils;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.postbox.PostboxActivity;
import com.dalnolin.postcard._main.postbox.adapter.PostboxAdapter;
import com.dalnolin.postcard._main.postbox.adapter.SwipeActionHelper;
import com.dalnolin.postcard._main.postbox.message.PostboxMessage;
import com.dalnolin.postcard.application.Keys;
import com.dalnolin.postcard.common.custom.CustomSwipeRefreshLayout;
import com.dalnolin.postcard.common.custom.LoadingDialog;
import com.dalnolin.sdk.annontation.CustomAnnontation;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Response;

public class PostcardListFragment extends Fragment {

    PostboxActivity mContext;
    View mLayout;
    @CustomAnnontationInterface.FindView
    protected LinearLayout empty;

    /**
     * Holds -1 until onCreateView reads the "type" argument. The value is appended to the
     * preference keys for the filter settings and decides the swipe setting.
     */
    int mType = -1;
    int mFilterType;
    String mTID;

    @CustomAnnontationInterface.FindView(visible = View.GONE)
    FrameLayout layout_fab;

    @CustomAnnontationInterface.FindView
    protected LinearLayout layout_loading;

    @CustomAnnontationInterface.FindView
    CustomSwipeRefreshLayout swipe;

    /**
     * Set the first time the page becomes visible. Until then initLayout starts no load and
     * activity results are ignored.
     */
    boolean mIsCreated;
    @CustomAnnontationInterface.FindView(id = R.id.list)
    RecyclerView mList;
    PostboxAdapter<PostboxMessage> mAdapter;

    /**
     * Page size and the offset of the last requested page. With a limit of 5, the second page is
     * requested at skip 5 and the third at skip 10.
     */
    int LIST_LIMIT = 5;
    int LIST_SKIP = 0;
    /**
     * mIsLoading is true while a list request is in flight. mInitListLoading becomes true once the
     * first response has faded out the loading placeholder.
     */
    private boolean mIsLoading;
    private boolean mInitListLoading;

    final String TYPE_FAVORITE = "favorite";
    final String TYPE_DELETE = "delete";



    /**
     * Sends the new status for the item. On success it requests one item at an offset equal to the
     * current data count and appends it if it is not already shown, which keeps the list filled. A
     * favorite change also makes the activity refresh its favorite list. On failure the page at
     * the current offset is fetched again without clearing.
     */
    private void updateStatus(PostboxMessage item, View view, String type) {
        ServiceFactory.call().changePostcardStatus(Keys.getAKey(mContext), item._id, type).enqueue(new BaseResponseCallback(mContext, true) {
            @Override
            public void onResponse(boolean result, String code, String message) {
                if (result) {
                    getList(false, mAdapter.getDataCount(),1,true, true);
                    if (type.equals(TYPE_FAVORITE)) {
                        mContext.updateFavoriteList();
                    }
                } else {
                    getList(false);
                }
            }
        });
    }

    /**
     * Returned by findPositionById when no item matches; callers test pos > INVALID_ITEM.
     */
    final int INVALID_ITEM = -1;
    /**
     * Scans the loaded items in order, skipping null entries, and returns the first index whose
     * _id equals id. id must be non-null because equals is called on it.
     */
    private int findPositionById(String id) {
        for (int i=0; i<mAdapter.getDataCount(); i++) {
            PostboxMessage item = mAdapter.getItem(i);
            if (item == null) continue;
            if (id.equals(item._id)) return i;
        }
        return INVALID_ITEM;
    }

    /**
     * Shows the blocking loading dialog, which getList's callback hides when the response arrives,
     * then loads the current page without clearing.
     */
    @SuppressLint("CheckResult")
    private void reloadList() {
        LoadingDialog.show(mContext,true);
        getList(false);
    }

    /**
     * Requests the next page only when no request is pending and the adapter holds at least skip +
     * limit items, meaning the last page came back full. With skip 0 and 5 items the offset moves
     * to 5; with 3 items nothing happens.
     */
    private void loadMore() {
        if (!mIsLoading && mAdapter.getItemCount()>=LIST_SKIP+LIST_LIMIT) {
            LIST_SKIP += LIST_LIMIT;
            getList(false, LIST_SKIP, LIST_LIMIT, false);
        }
    }

    /**
     * Posting defers the reset until the refresh listener callback has returned.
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
        resetAndReload();
    }

    public static PostcardListFragment newInstance(int nType) {
        PostcardListFragment f = new PostcardListFragment();

        Bundle args = new Bundle();
        args.putInt("type", nType);
        f.setArguments(args);

        return f;
    }


    /**
     * Fetches one item at offset data count + 1 and appends it if its id is new. With 9 items
     * loaded, the request is skip 10, limit 1.
     */
    private void insertNewItem() {
        getList(false, mAdapter.getDataCount() + 1, 1, true, true);
    }

    /**
     * Re-reads the stored filter id and shows the refresh indicator. It then moves the offset back
     * to zero and re-arms bottom load-more before fetching the first page with clearing.
     */
    private void resetAndReload() {
        mTID = PreferenceUtil.readString(mContext, "FILTER_POSTCARD_TID" + mType);
        swipe.startRefreshing();

        LIST_SKIP = 0;
        mAdapter.resetLoadMore();
        getList(true);
    }

    /**
     * Merges a server page into the adapter. An empty page clears the list only when bClear is
     * set, and shows the empty view if nothing remains. In insert mode, each item whose id is not
     * already loaded is added at the top, or at the end when bLastInsert is set. Otherwise the
     * whole page is appended without checking ids, after clearing when bClear is set.
     */
    private void applyListResult(List<PostboxMessage> list, boolean bClear, int nSkip, int nLimit, boolean bInsert,boolean bLastInsert) {
        if (list.size() < 1) {
            if (bClear) {
                mAdapter.clear();
                mAdapter.notifyDataSetChanged();
            }

            if (mAdapter.getItemCount() < 1) emptyView(true);

        } else {
            // Ids of the items already shown, so that insert mode never adds a duplicate.
            HashSet<String> set = new HashSet<>();
            for (PostboxMessage it : mAdapter.getDataList()) {
                if (it.get_id() !=null) set.add(it.get_id());
            }


            ArrayList<PostboxMessage> newList = new ArrayList<>();
            for (PostboxMessage it : list) {

                if (bInsert) {
                    if(!set.contains(it.get_id())) {
                        if(!bLastInsert) mAdapter.add(0, it);
                        else mAdapter.add(it);
                    }
                    mAdapter.notifyDataSetChanged();
                } else {
                    newList.add(it);
                }
            }

            if (!bInsert ) {
                if (bClear) mAdapter.clear();
                mAdapter.addAll(newList);
            }

            if (mAdapter.getItemCount() < 1) emptyView(true);

            mAdapter.notifyDataSetChanged();
            set.clear();
        }
    }

    public void emptyView(boolean show) {
        empty.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Loads the page at the current offset. The shorter overloads default to plain append mode
     * and, in insert mode, to adding at the top.
     */
    public void getList(boolean bClear) {
        getList(bClear, LIST_SKIP, LIST_LIMIT,false);
    }

    public void getList(boolean bClear, int nSkip, int nLimit,boolean bInsert) {
        getList(bClear, nSkip, nLimit, bInsert,false);
    }

    public void getList(boolean bClear, int nSkip, int nLimit,boolean bInsert,boolean bLastInsert) {
        // Returns at once if a request is already pending, so a call made in the meantime is
        // dropped rather than queued.
        if (mIsLoading) return;
        mIsLoading = true;

        ServiceFactory.call().getPostcardListV3(Keys.getAKey(mContext), "Y", null, null, null, null, String.valueOf(nLimit), String.valueOf(nSkip)).enqueue(new ResponseCallback<List<PostboxMessage>>(mContext, true) {
            @Override
            public void onResponse(boolean result, Call<List<PostboxMessage>> call, Response<List<PostboxMessage>> responseHttp, String body) {
                super.onResponse(result, call, responseHttp, body);
                mIsLoading = false;

                // The first response fades the full-screen placeholder out over 100 ms and then
                // removes it from the layout.
                if (!mInitListLoading) {
                    mInitListLoading = true;
                    ViewCompat.animate(layout_loading).alpha(0f).withEndAction(() -> hideLoadingView()).setDuration(100);
                }
                // The loading dialog, the load-more footer and the refresh spinner are cleared
                // whether or not the request succeeded; the list itself changes only on success.
                LoadingDialog.show(mContext,false);
                if (result) {

                    emptyView(false);
                    applyListResult(responseHttp.body(), bClear, nSkip, nLimit, bInsert,bLastInsert);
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
     * Reads this type's filter settings, then builds the list, its adapter and the bottom
     * load-more trigger, and wires swipe-to-refresh and swipe actions. It uses the annotated
     * views, so it must run after they are bound in onCreateView.
     */
    public void initLayout(Bundle savedInstanceState) {

        mFilterType = PreferenceUtil.readInteger(mContext, "FILTER_POSTCARD" + mType);
        mTID = PreferenceUtil.readString(mContext, "FILTER_POSTCARD_TID" + mType);

        mList.setItemAnimator(new DefaultItemAnimator());
        mList.addItemDecoration(new SpaceItemDecoration(3));
        ((SimpleItemAnimator) mList.getItemAnimator()).setSupportsChangeAnimations(false);
        LinearLayoutManager lm = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        mList.setLayoutManager(lm);
        mAdapter = new PostboxAdapter<>(mContext, R.layout.item_list_postbox, empty, null, null);
        mAdapter.addBottomLoadMore(mList, lm, () -> loadMore());
        mList.setAdapter(mAdapter);

        swipe.setOnRefreshListener(() -> scheduleRefresh());

        // Type 0 passes 12 to the swipe helper, and every other type passes 4.
        int swipeDir = mType == 0 ? 12 : 4;
        SwipeActionHelper listHelper = new SwipeActionHelper(mContext, mAdapter, mList, swipeDir, new SwipeActionHelper.SwipeListener() {
            @Override
            public void OnRight(PostboxMessage item) {

            }

            // A left swipe sends the delete status for the swiped item; a right swipe does nothing
            // here.
            @Override
            public void OnLeft(PostboxMessage item) {
                updateStatus(item, mList, TYPE_DELETE);
            }
        });

        // If the page was already made visible before this view existed, the first load starts
        // here, because setUserVisibleHint will not start it again.
        if (mIsCreated)  reloadList();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (!mIsCreated) return;

        // Result code 8 removes the item named by the "tid" extra, 9 reloads from the start, and
        // 25 and 26 update the item named by the "_id" extra.
        switch (resultCode) {
            case 8: {
                if (data != null) {
                    String tid = data.getStringExtra("tid");
                    if (StringUtils.isNotEmpty(tid)) {

                        int pos = findPositionById(tid);
                        if (pos > INVALID_ITEM) {

                            mAdapter.remove(pos);
                            mAdapter.notifyItemRemoved(pos);

                            if (mAdapter.getDataList().size() < 1) emptyView(true);
                        }
                    }
                }
            }
            break;
            case 9: {
                // Replaces the list with the first data count + 1 items in one request. For
                // example, 12 loaded items give a request of skip 0, limit 13, and LIST_SKIP stays
                // where it was.
                getList(true, 0, mAdapter.getDataCount() + 1, false);
            }
            break;

            case 25:
            case 26:
                if (data != null) {
                    String _id = data.getStringExtra("_id");
                    if (StringUtils.isNotEmpty(_id)) {

                        int pos = findPositionById(_id);
                        if (pos > INVALID_ITEM) {
                            // Under filter type 1, the item leaves the list and a replacement is
                            // fetched after 2 seconds. Under other filters it stays and is marked
                            // as replied and read.
                            if (mFilterType == 1) {
                                mAdapter.remove(pos);
                                mAdapter.notifyItemRemoved(pos);
                                mList.postDelayed(()-> {
                                    insertNewItem();
                                }, 2000);
                            } else {
                                PostboxMessage item = mAdapter.getItem(pos);
                                item.reply = true;
                                item.read = true;
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }

                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a PostboxActivity, or this cast throws.
        mContext = (PostboxActivity) getActivity();
        mLayout = inflater.inflate(R.layout.layout_postbox_list, container, false);
        // Binds the annotated view fields from the inflated layout. initLayout uses them, so this
        // must come first.
        new CustomAnnontation(mContext, this, mLayout);
        KeyboardUtil.setOutsideHideKeyboard(mContext, mLayout);

        // Read before initLayout, which builds preference keys and the swipe setting from it; a
        // missing argument gives 0.
        mType = getArguments().getInt("type", 0);
        initLayout(savedInstanceState);
        return mLayout;
    }

    @Override
    @SuppressLint("CheckResult")
    public void setUserVisibleHint(boolean isFragmentVisible_) {
        super.setUserVisibleHint(isFragmentVisible_);
        // Only the first visible call acts. If the view is already shown, the load starts after
        // 250 ms; the timer completes off the main thread, so the reload is posted back through
        // the list view. If the view does not exist yet, initLayout starts the load instead.
        if (isFragmentVisible_ && !mIsCreated) {
            mIsCreated = true;
            if (this.isVisible()) {
                Completable
                        .timer(250, TimeUnit.MILLISECONDS)
                        .observeOn(Schedulers.io())
                        .subscribe(() -> mList.post(() -> reloadList()));
            }
        }
    }
}
