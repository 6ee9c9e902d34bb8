/*
 * Shows a ranked list of like-ranked users, either for the week or overall depending on the "week"
 * argument, and loads pages of 20 from getBestLikeUser. The first load starts once the fragment
 * first becomes visible to the user: from setUserVisibleHint if the view already exists, otherwise
 * from initLayout. Later pages come from the adapter's bottom load-more hook, and pull-to-refresh
 * restarts from the first page. getList sends each request, and its callback passes the page to
 * applyResult, which numbers ranks across pages using mRank and mLastSize.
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
import app.network.ServiceFactory;
import app.network.ResponseCallback;
import app.util2.KeyboardUtil;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.history.model.HistoryItem;
import com.dalnolin.postcard._main.rank.adapter.LikeRankAdapter;
import com.dalnolin.postcard.application.Keys;
import com.dalnolin.postcard.common.custom.CustomSwipeRefreshLayout;
import com.dalnolin.postcard.common.custom.LoadingDialog;
import com.dalnolin.sdk.annontation.CustomAnnontation;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class RankListFragment extends Fragment {
    Activity mContext;
    View mLayout;
    LinearLayoutManager mLayoutmanager;
    LikeRankAdapter<HistoryItem> mAdapter;
    int mLastSize;
    int mRank;
    /**
     * mIsCreated records that the first visible load was requested, and mInitListLoading records
     * that the first response has arrived; both outlive view recreation.
     */
    boolean mIsLoading, mInitListLoading, mIsCreated, mTypeWeek;
    int LIST_LIMIT = 20;
    int LIST_SKIP = 0;
    /**
     * Sent as the like-count threshold on every request.
     */
    int DEFAULT_GTE_LIKE_COUNT = 1;

    @CustomAnnontationInterface.FindView
    CustomSwipeRefreshLayout swipe;
    @CustomAnnontationInterface.FindView
    protected LinearLayout layout_loading, empty;
    @CustomAnnontationInterface.FindView(id = R.id.list)
    RecyclerView mList;

    public RankListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        mLayout = inflater.inflate(R.layout.layout_rank, container, false);

        new CustomAnnontation(mContext, this, mLayout);

        // 키보드가 열려 있을 때 다른 뷰를 누르는 경우 키보드 숨기기 위한 설정
        KeyboardUtil.setOutsideHideKeyboard(mContext, mLayout);

        // 파라메터 받기
        Bundle args = getArguments();
        mTypeWeek = args.getBoolean("week");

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
        // Runs once per fragment instance. If the view isn't attached yet, isVisible() is false
        // and initLayout performs the load instead, because mIsCreated is already set.
        if (isVisibleToUser && !mIsCreated) {
            mIsCreated = true;
            if (isVisible()) {
                startInitialLoad();
            }
        }
    }

    private void startInitialLoad() {
        LoadingDialog.show(mContext, true);
        reloadList();
    }

    private void loadMore() {
        // A page shorter than the limit means the server has nothing more. With skip 0 and limit
        // 20, 15 items stop here, while 20 items request skip 20.
        if (mAdapter.getItemCount() < LIST_SKIP + LIST_LIMIT)
            return;

        getList(false, LIST_SKIP + LIST_LIMIT, LIST_LIMIT);
    }

    private void onSwipeRefresh() {
        // Posting defers the reload until the refresh listener callback has returned.
        swipe.post(() -> {
            reloadAfterPost();
        });
    }

    private void reloadAfterPost() {
        reloadList();
    }

    private void reloadList() {
        // Resets the rank counters so numbering restarts at 1 for the first page.
        mRank = 1;
        mLastSize = -1;

        swipe.startRefreshing();
        LIST_SKIP = 0;
        // LIST_SKIP is reset here, but getList advances it only when a response succeeds.
        mAdapter.resetLoadMore();
        getList(true, LIST_SKIP, LIST_LIMIT);
    }

    private void applyResult(List<HistoryItem> list, boolean bClear, int nSkip, int nLimit) {
        if (list.size() < 1) {
            if (bClear) {
                mRank = 1;
                mLastSize = -1;

                mAdapter.clear();
                mAdapter.notifyDataSetChanged();
            }
            if (mAdapter.getItemCount() < 1) {
                emptyView(true);
            }
        } else {
            List<HistoryItem> listRet = new ArrayList<>();
            // Assigns dense ranks: the rank goes up only when the size drops below the previous
            // item's, so equal sizes share a rank. Sizes 10, 10, 7 get ranks 1, 1, 2. The counters
            // carry over to the next page, so a tie across a page boundary still shares its rank.
            for (HistoryItem vo : list) {
                if (vo.getSize() < mLastSize)
                    mRank++;
                vo.setRank(mRank);
                listRet.add(vo);

                mLastSize = vo.getSize();
            }

            // Cleared only after the new page is ready, so a refresh replaces the old rows in one
            // step.
            if (bClear)
                mAdapter.clear();

            mAdapter.addAll(listRet);

            if (mAdapter.getItemCount() < 1) {
                emptyView(true);
            }

            mAdapter.notifyDataSetChanged();
        }
    }

    public static RankListFragment newInstance(boolean typeWeek) {
        RankListFragment fragment = new RankListFragment();
        Bundle bun = new Bundle();
        bun.putBoolean("week", typeWeek);
        fragment.setArguments(bun);
        return fragment;
    }

    public void emptyView(boolean isEmpty) {
        empty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }

    public void getList(boolean bClear, int nSkip, int nLimit) {
        // A request made while another is in flight is dropped rather than queued.
        if (mIsLoading)
            return;

        mIsLoading = true;
        ServiceFactory.call().getBestLikeUser(Keys.getAKey(mContext), mTypeWeek ? "Y" : "N", String.valueOf(nSkip), String.valueOf(nLimit), String.valueOf(DEFAULT_GTE_LIKE_COUNT))
                .enqueue(new ResponseCallback<List<HistoryItem>>(mContext, true) {
                    @Override
                    public void onResponse(boolean succeed, Call<List<HistoryItem>> httpCall, Response<List<HistoryItem>> response, String errmsg) {
                        super.onResponse(succeed, httpCall, response, errmsg);

                        // Every response, success or failure, clears the loading flag, the
                        // load-more state and the refresh spinner, so later requests aren't
                        // blocked.
                        mIsLoading = false;
                        // Only the first response fades the full-screen loading layout out over
                        // 100 ms before hiding it.
                        if (!mInitListLoading) {
                            mInitListLoading = true;
                            ViewCompat.animate(layout_loading)
                                    .alpha(0)
                                    .withEndAction(() -> {
                                        hideLoading();
                                    })
                                    .setDuration(100);
                        }

                        LoadingDialog.show(mContext, false);

                        if (succeed) {
                            LIST_SKIP = nSkip;
                            // The empty view is hidden first, and applyResult shows it again if
                            // the adapter ends up with no rows.
                            emptyView(false);

                            applyResult(response.body(), bClear, nSkip, nLimit);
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
        // set layout manager
        mList.setItemAnimator(new DefaultItemAnimator());
        mList.addItemDecoration(new SpaceItemDecoration(3));
        ((SimpleItemAnimator) mList.getItemAnimator()).setSupportsChangeAnimations(false);
        mLayoutmanager = new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false);
        mList.setLayoutManager(mLayoutmanager);

        // set adapter
        mAdapter = new LikeRankAdapter<>(mContext, R.layout.item_list_best, empty, mTypeWeek, null);
        mAdapter.addBottomLoadMore(mList, mLayoutmanager, () -> {
            loadMore();
        });
        mList.setAdapter(mAdapter);

        // set listner
        swipe.setOnRefreshListener(() -> {
            onSwipeRefresh();
        });

        // When the view is recreated after the first response, the loading layout is hidden at
        // once instead of faded.
        if (mInitListLoading) {
            layout_loading.setVisibility(View.GONE);
        }

        // Covers the case where the fragment became visible before its view existed.
        if (mIsCreated) {
            startInitialLoad();
        }
    }
}
