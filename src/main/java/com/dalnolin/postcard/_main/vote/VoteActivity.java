/*
 * Shows one vote, chosen by the "tid" extra, as a paged list: a header item from getVoteDetail at
 * position 0, followed by reply rows from getVoteDetailReply fetched 20 at a time. The initial
 * load and every refresh run header first. getHeader's success calls addHeader, which inserts the
 * header and calls getList, and appendItems merges that result into the adapter while skipping ids
 * already shown. refreshList restarts this chain from offset 0; swipe-to-refresh, each resume
 * after the first, and the adapter's callback all lead to it.
 */
package com.dalnolin.postcard._main.vote;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.permissionui.PermissionActivity;
import app.util2.PreferenceUtil;
import app.network.ResponseCallback;
import app.network.ServiceFactory;
import app.ads.AdBase;
import app.ads.AdSwitcher;
import app.ads.SpaceItemDecoration;
import app.util.LayoutUtils;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.vote.adapter.VoteListAdapter;
import com.dalnolin.postcard._main.vote.j.VoteBase;
import com.dalnolin.postcard._main.vote.j.VoteDetail;
import com.dalnolin.postcard._main.vote.j.VoteSummary;
import com.dalnolin.postcard.application.Keys;
import com.dalnolin.postcard.common.custom.CustomSwipeRefreshLayout;
import com.dalnolin.postcard.common.custom.LoadingDialog;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class VoteActivity extends PermissionActivity {

    @CustomAnnontationInterface.FindView(id = R.id.list)
    protected RecyclerView mList;
    @CustomAnnontationInterface.FindView
    protected CustomSwipeRefreshLayout swipe;
    @CustomAnnontationInterface.FindView
    protected View layout_loading;
    @CustomAnnontationInterface.FindView
    protected View empty;
    @CustomAnnontationInterface.FindView
    LinearLayout layout_root;
    @CustomAnnontationInterface.FindView
    View layout_frame;
    @CustomAnnontationInterface.FindView(textsize = 13)
    TextView tv_title;
    @CustomAnnontationInterface.FindView(textsize = 14)
    View btn_close;

    Activity mContext;

    /**
     * The vote id sent with every request; it is saved in onSaveInstanceState so a recreated
     * activity asks for the same vote.
     */
    String mTID;
    /**
     * Turns true on the first page response, so the fade-out of layout_loading runs only once.
     */
    boolean mInitListLoading;
    /**
     * Set when a page request is sent and cleared in its response; while it is true, getList and
     * loadMore do nothing.
     */
    boolean mIsLoading;
    /**
     * Page size and current offset; LIST_SKIP goes 0, 20, 40 as pages load and returns to 0 in
     * refreshList.
     */
    int LIST_LIMIT = 20;
    int LIST_SKIP = 0;

    VoteListAdapter<VoteBase> mAdapter;
    boolean mIsCreated;

    AdBase mADBanner;
    boolean mAdRemoval;
    boolean mIsJoined;

    /**
     * Shows the blocking dialog, which getList's response or a header failure hides again;
     * needClearData is false because the adapter starts empty.
     */
    private void loadInitialData() {
        LoadingDialog.show(mContext, true);
        getHeader(false);
    }

    private void onRefreshRequested() {
        refreshList();
    }

    private void onCloseClick(View view) {
        onBackPressed();
    }

    /**
     * Given to the adapter as its callback: result code 11 goes back to the caller, which opened
     * this activity with request 1000, once this activity finishes, and the list reloads.
     */
    private void finishWithResult() {
        setResult(11);
        refreshList();
    }

    private void loadMore() {
        // only page further when the previous page came back full
        if(!mIsLoading && mAdapter.getItemCount() >= LIST_SKIP + LIST_LIMIT) {
            // Example: with LIST_SKIP 0 and LIST_LIMIT 20, the next request is sent once
            // getItemCount reaches 20 and asks for skip 20; the request after that needs a count
            // of 40.
            LIST_SKIP += LIST_LIMIT;
            getList(false, LIST_SKIP, LIST_LIMIT, false);
        }
    }

    private void onBackClick(View view) {
        onBackPressed();
    }

    /**
     * The low-system setting skips the fade transition.
     */
    public static void open(Activity activity, String tid) {

        Intent intent = new Intent(activity, VoteActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("tid", tid);
        activity.startActivityForResult(intent, 1000);

        if(PreferenceUtil.readBoolean(activity, "SETTING_LOW_SYSTEM") == false)
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

    }

    private void onSwipeRefresh() {
        // Posting delays the refresh until the swipe layout's current callback has returned.
        swipe.post(this::onRefreshRequested);
    }

    /**
     * End action of the fade in onPause: alpha goes back to 1 so that the later VISIBLE in
     * onResume shows the frame fully opaque.
     */
    private void hideFrame() {
        layout_frame.setAlpha(1.0f);
        layout_frame.setVisibility(View.INVISIBLE);
    }

    private void appendItems(List<VoteSummary> items, boolean needClearData, boolean isAppendFront, boolean isLastInsert) {
        if(items.size() > 0) {
            // Collects the ids already in the adapter once, before the loop. Ids added during this
            // batch are not recorded, so duplicates within one response pass, and items with a
            // null id are never treated as already shown.
            HashSet<String> tempMap = new HashSet<>();
            List<VoteBase> voteBases = mAdapter.getDataList();
            for(VoteBase item : voteBases) {
                if(item.get_id() != null)
                    tempMap.add(item.get_id());
            }

            ArrayList<VoteBase> tempList = new ArrayList<>();

            // The double cast reuses the list without copying; each element must be a VoteBase or
            // the loop throws ClassCastException.
            for (VoteBase item : (List<VoteBase>)(List<?>)items) {
                item.setType(1);
                if(isAppendFront) {
                    // inserted right below the header (or at the end), skipping items already shown
                    if(tempMap.contains(item.get_id()) == false) {
                        if(isLastInsert == false) mAdapter.add(1, item);
                        else mAdapter.add(item);
                    }
                    mAdapter.notifyDataSetChanged();
                }else {
                    // A cleared load keeps every item without the duplicate check; otherwise only
                    // unseen ids are collected for a single addAll.
                    if(needClearData) {
                        tempList.add(item);
                    }else {
                        if(tempMap.contains(item.get_id()) == false)	{
                            tempList.add(item);
                        }
                    }
                }
            }

            mAdapter.addAll(tempList);
            mAdapter.notifyDataSetChanged();

            tempMap.clear();

            // Only a cleared load jumps back to the top; posting waits until the list has laid out
            // the new data.
            if(needClearData) {
                mList.post(new Runnable() {

                    @Override
                    public void run() {
                        mList.scrollToPosition(0);
                    }
                });
            }
        }
    }

    private void addHeader(VoteDetail data, boolean needClearData) {

        // Clearing happens here, after the header request succeeds, so on a refresh the old rows
        // stay visible until new data arrives.
        if(needClearData) mAdapter.clear();

        mIsJoined = data.isJoined();

        data.setType(0);
        mAdapter.add(0, data);
        mAdapter.notifyDataSetChanged();

        // Uses the current LIST_SKIP, which refreshList has reset to 0; if a page request is still
        // pending, getList returns at once.
        getList(false, LIST_SKIP, LIST_LIMIT, false);
    }

    public void getHeader(boolean needClearData) {

        // On failure only the loading indicators are reset, so no reply page is requested.
        ServiceFactory.call().getVoteDetail(Keys.getAKey(mContext), mTID)
                .enqueue(new ResponseCallback<VoteDetail>(mContext, true) {
                    @Override
                    public void onResponse(boolean success, Call<VoteDetail> call, Response<VoteDetail> response, String message) {
                        super.onResponse(success, call, response, message);
                        if(success) {
                            addHeader(response.body(), needClearData);
                        }else {
                            LoadingDialog.show(VoteActivity.this.mContext, false);
                            layout_loading.setVisibility(View.GONE);
                            mAdapter.setLoadMoreLoading(false);
                            swipe.setRefreshing(false);
                        }
                    }
                });
    }

    public void getList(boolean needClearData, int skip, int limit, boolean isAppendFront, boolean isLastInsert) {

        if(mIsLoading) return;
        mIsLoading = true;



        ServiceFactory.call().getVoteDetailReply(Keys.getAKey(mContext), mTID, String.valueOf(skip), String.valueOf(limit))
                .enqueue(new ResponseCallback<List<VoteSummary>>(mContext, true) {

                    private void hideLoadingView() {
                        layout_loading.setVisibility(View.GONE);
                    }

                    @Override
                    public void onResponse(boolean success, Call<List<VoteSummary>> call, Response<List<VoteSummary>> response, String message) {
                        super.onResponse(success, call, response, message);
                        mIsLoading = false;
                        // Fades layout_loading over 100 ms and then sets it GONE, once per
                        // activity instance.
                        if(mInitListLoading == false) {
                            mInitListLoading = true;
                            ViewCompat.animate(layout_loading).alpha(0).withEndAction(this::hideLoadingView).setDuration(100);
                        }
                        LoadingDialog.show(VoteActivity.this.mContext, false);
                        // The adapter changes only on success, while the dialog, the load-more
                        // footer and the swipe indicator are reset either way.
                        if (success) appendItems(response.body(), needClearData, isAppendFront, isLastInsert);
                        mAdapter.setLoadMoreLoading(false);
                        swipe.setRefreshing(false);
                    }
                });
    }

    public void getList(boolean needClearData, int skip, int limit, boolean isAppendFront) {
        getList(needClearData, skip, limit, isAppendFront, false);
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        mContext = this;

        if(savedInstance == null) {
            mTID = getIntent().getStringExtra("tid");
        }else {
            mTID = savedInstance.getString("tid");
        }

        LayoutUtils.setStatusBarTranslucent(this, true);
        setContentView(R.layout.activity_vote_detail);
        setup(this, true, false);

        mAdRemoval = PreferenceUtil.readBoolean(mContext, "SETTING_AD_REMOVAL");
        if(mAdRemoval == false) {
            mADBanner = AdSwitcher.initBanner(mContext, getClass().getSimpleName(), AdSwitcher.BannerSizeType.DEFAULT, layout_root);
        }

        mList.setItemAnimator(new DefaultItemAnimator());
        mList.addItemDecoration(new SpaceItemDecoration(3));

        btn_close.setOnClickListener(this::onCloseClick);

        // Replaces the animator set above. DefaultItemAnimator is a SimpleItemAnimator, so the
        // cast holds, and turning off change animations stops rows flashing on each
        // notifyDataSetChanged.
        mList.setItemAnimator(new DefaultItemAnimator());
        ((SimpleItemAnimator) mList.getItemAnimator()).setSupportsChangeAnimations(false);

        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        mList.setLayoutManager(layoutManager);

        mAdapter = new VoteListAdapter<>(mContext, empty, null, this::finishWithResult);
        mList.setAdapter(mAdapter);

        // View type 0, the number addHeader gives the header, keeps no recycled views, so a header
        // view that scrolls away is not reused.
        mList.getRecycledViewPool().setMaxRecycledViews(0, 0);
        mAdapter.addBottomLoadMore(mList, layoutManager, this::loadMore);

        btn_close.setOnClickListener(this::onBackClick);

        swipe.setOnRefreshListener(this::onSwipeRefresh);

        loadInitialData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mADBanner != null) mADBanner.pause();
        // On leaving, the frame fades out and is hidden; onResume cancels that fade and restores
        // it.
        if(layout_frame != null && layout_frame.getVisibility() == View.VISIBLE)
            ViewCompat.animate(layout_frame).alpha(0).withEndAction(this::hideFrame).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(mADBanner != null) mADBanner.resume();

        if (layout_frame != null) {
            ViewCompat.animate(layout_frame).cancel();
            layout_frame.setAlpha(1f);
        }
        if(layout_frame != null && layout_frame.getVisibility() != View.VISIBLE) {
            layout_frame.setVisibility(View.VISIBLE);
        }

        // The first resume follows onCreate, which has already started loading, so only later
        // resumes reload.
        if(mIsCreated) refreshList();
        else mIsCreated = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("tid", mTID);
    }

    /**
     * Resets paging before requesting the header with clearing on, so the chain of addHeader and
     * getList rebuilds the list from offset 0.
     */
    public void refreshList() {
        swipe.startRefreshing();
        LIST_SKIP = 0;
        mAdapter.resetLoadMore();
        getHeader(true);
    }
}
