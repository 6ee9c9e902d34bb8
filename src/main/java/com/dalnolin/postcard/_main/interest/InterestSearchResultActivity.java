/*
 * Shows the users that match a list of keyword indexes passed in the intent, fetched from the
 * server in pages of 20. onCreate takes the keywords from saved state if there is any, else from
 * the intent, then calls setup and initLayout. initLayout builds the title, wires the list and
 * adapter, and starts the first load. getList allows one request at a time, sends the keywords as
 * JSON with skip and limit, and in its callback clears the loading flags and hands the rows to
 * initList, which replaces the rows or appends to them. onPause fades the root view out and
 * onResume puts it back.
 */
package com.dalnolin.postcard._main.interest;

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

import app.push.PushReceiverActivity;
import app.ads.SpaceItemDecoration;
import app.network.ServiceFactory;
import app.network.ResponseCallback;
import app.util.LayoutUtils;
import app.util2.PreferenceUtil;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.interest.adapter.InterestResultAdapter;
import com.dalnolin.postcard._main.interest.model.UserProfile;
import com.dalnolin.postcard.application.Keys;
import com.dalnolin.postcard.common.custom.CustomSwipeRefreshLayout;
import com.dalnolin.postcard.common.custom.LoadingDialog;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface.FindView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class InterestSearchResultActivity extends PushReceiverActivity {

    /**
     * Set to this in onCreate before setup and initLayout run, and used for resources, dialogs and
     * requests.
     */
    Activity mContext;

    @FindView
    View layout_root;

    @FindView
    protected LinearLayout layout_loading;

    @FindView(id = R.id.list)
    RecyclerView mList;
    @FindView
    CustomSwipeRefreshLayout swipe;

    @FindView(textsize = 13)
    TextView tv_title;

    @FindView
    View btn_close;

    @FindView
    protected LinearLayout empty;

    /**
     * LIST_LIMIT is the page size; LIST_SKIP is the offset of the last page asked for, reset to 0
     * by refreshList and raised by LIST_LIMIT in loadMore.
     */
    int LIST_LIMIT = 20;
    int LIST_SKIP = 0;

    /**
     * True from the start of getList until its callback runs, so loadMore and refreshList cannot
     * overlap requests.
     */
    boolean mIsLoading;
    /**
     * Set on the first response so the full-screen loading layout fades out only once.
     */
    boolean mInitListLoading;

    InterestResultAdapter<UserProfile> mAdapter;
    ArrayList<Integer> mKeywords;
    LinearLayoutManager mLayoutmanager;

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public void emptyView(boolean isEmpty) {
        empty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }

    /**
     * The blocking dialog opened here is closed in the getList callback.
     */
    private void initialLoad() {
        LoadingDialog.show(mContext, true);
        refreshList();
    }

    /**
     * Rewinds paging and the adapter's load-more state, then asks for the first page with
     * isClearItem true so the old rows are replaced.
     */
    private void refreshList() {
        swipe.startRefreshing();
        LIST_SKIP = 0;
        mAdapter.resetLoadMore();
        getList(true, LIST_SKIP, LIST_LIMIT);
    }


    private void loadMore() {
        // Pages only when the last page came back full: with skip 0 and 20 items counted, 20 < 20
        // fails, so skip becomes 20 and rows 20 to 39 are asked for; with only 15 items, 15 < 20
        // stops it.
        if (mIsLoading || mAdapter.getItemCount() < LIST_SKIP + LIST_LIMIT) { return; }
        LIST_SKIP += LIST_LIMIT;
        getList(false, LIST_SKIP, LIST_LIMIT);
    }

    private void initList(boolean isClearItem, List<UserProfile> aResult, int skip, int limit) {
        // An empty page clears the rows only on a refresh, so an empty later page keeps what is
        // shown and the empty view appears only when the adapter has nothing.
        if (aResult.size() < 1) {
            if (isClearItem) {
                mAdapter.clear();
                mAdapter.notifyDataSetChanged();
            }
            if (mAdapter.getItemCount() < 1) {
                emptyView(true);
            }
            return;
        }

        ArrayList<UserProfile> aData = new ArrayList<>();
        for (UserProfile aInterest : aResult) {
            aData.add(aInterest);
        }

        if (isClearItem) mAdapter.clear();
        mAdapter.addAll(aData);
        if (mAdapter.getItemCount() < 1) {
            emptyView(true);
        }
        mAdapter.notifyDataSetChanged();
    }

    public void getList(final boolean isClearItem, final int skip, final int limit) {

        if(mIsLoading) return;
        mIsLoading = true;

        Gson gson = new Gson();
        // The keyword index list goes to the server as one JSON array string, for example [2,5].
        String jsonKeywordList = gson.toJson(mKeywords);

        ServiceFactory.call().getInterestSearch(Keys.getAKey(mContext), jsonKeywordList, String.valueOf(skip), String.valueOf(limit))
                .enqueue(new ResponseCallback<List<UserProfile>>(mContext, true) {
            @Override
            public void onResponse(boolean isAsync, final Call<List<UserProfile>> call, Response<List<UserProfile>> response, String errorMsg) {
                super.onResponse(isAsync, call, response, errorMsg);

                mIsLoading = false;

                // The loading layout fades out over 100 ms and is then set to GONE.
                if (!mInitListLoading) {
                    mInitListLoading = true;
                    ViewCompat.animate(layout_loading).alpha(0).withEndAction(() -> hideLoadingLayout()).setDuration(100);
                }

                LoadingDialog.show(mContext, false);

                // The empty view is hidden and the body applied only when isAsync is true;
                // otherwise just the loading state below is reset.
                if (isAsync) {
                    emptyView(false);
                    initList(isClearItem, response.body(), skip, limit);
                }
                // The load-more footer and the refresh indicator are stopped whatever the response
                // was.
                mAdapter.setLoadMoreLoading(false);
                swipe.setRefreshing(false);
            }
            private void hideLoadingLayout() {
                layout_loading.setVisibility(View.GONE);
            }
        });
    }

    public void initLayout(Bundle savedInstanceState) {

        // Each keyword index picks an entry of item_keywords, and the entries are joined with " /
        // " with the last separator cut off, so indexes [0,3] over entries A, B, C, D give "A /
        // D".
        String[] items = mContext.getResources().getStringArray(R.array.item_keywords);
        StringBuilder sb = new StringBuilder();
        for(int keyword : mKeywords) {
            sb.append(items[keyword]).append(" / ");
        }
        sb = new StringBuilder(sb.substring(0, sb.lastIndexOf(" / ")));

        tv_title.setText(sb.toString());


        btn_close.setOnClickListener(this::onCloseClicked);

        mList.setItemAnimator(new DefaultItemAnimator());
        mList.addItemDecoration(new SpaceItemDecoration(3));
        ((SimpleItemAnimator) mList.getItemAnimator()).setSupportsChangeAnimations(false);

        mLayoutmanager = new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false);
        mList.setLayoutManager(mLayoutmanager);
        // The adapter gets the searched keywords so each row can set its keyword list against
        // them.
        mAdapter = new InterestResultAdapter<>(mContext, R.layout.item_list_interest_search_result, mKeywords, empty, null);
        mAdapter.addBottomLoadMore(mList, mLayoutmanager, () -> loadMore());
        mList.setAdapter(mAdapter);

        initialLoad();
    }

    /**
     * Starts the screen for result with request code 1000 and skips the fade when the
     * SETTING_LOW_SYSTEM preference is true.
     */
    public static void open(Activity activity, ArrayList<Integer> aKeyword) {
        Intent nextintent = new Intent(activity, InterestSearchResultActivity.class);
        nextintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        nextintent.putIntegerArrayListExtra("keyword", aKeyword);
        activity.startActivityForResult(nextintent, 1000);
        if (!PreferenceUtil.readBoolean(activity, "SETTING_LOW_SYSTEM")) {
            activity.overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
        }
    }

    private void onCloseClicked(View view) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutUtils.setStatusBarTranslucent(this, true);
        setContentView(R.layout.activity_interest_result);
        mKeywords = savedInstanceState == null ? getIntent().getIntegerArrayListExtra("keyword") : savedInstanceState.getIntegerArrayList("keyword");
        // Assigned before setup and initLayout, which both use mContext.
        mContext = this;

        setup(this, true, false);

        // Result code 11 is set before any user action, so the caller gets it when this screen
        // finishes.
        setResult(11);

        initLayout(savedInstanceState);

        // Pull-to-refresh is turned off, so only initialLoad starts a refresh.
        swipe.setEnabled(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putIntegerArrayList("keyword", mKeywords);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The root is made INVISIBLE at once while its fade runs, and the end action puts alpha
        // back to 1 for the next show.
        if (layout_root != null && layout_root.getVisibility() == View.VISIBLE) {
            ViewCompat.animate(layout_root).alpha(0).withEndAction(this::resetRootAlpha).start();
            layout_root.setVisibility(View.INVISIBLE);
        }
    }

    private void resetRootAlpha() {
        layout_root.setAlpha(1.0f);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cancels any fade still pending from onPause and puts alpha back before the root is shown
        // again.
        if (layout_root != null) {
            ViewCompat.animate(layout_root).cancel();
            layout_root.setAlpha(1f);
        }
        if (layout_root != null && layout_root.getVisibility() != View.VISIBLE) {
            layout_root.setVisibility(View.VISIBLE);
        }
    }
}
