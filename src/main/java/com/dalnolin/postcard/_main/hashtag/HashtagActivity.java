/*
 * Lets the user pick a hashtag: it shows recommended tags while the search box is empty and paged
 * search results otherwise. A tapped tag goes back to the caller as result code 39 with the extra
 * "hashtag". Text changes from the EditTextHelper go to loadRecommend or refreshList,
 * swipe-to-refresh reruns the search, and reaching the bottom of the list asks loadMore for the
 * next page. Every request shares mIsLoading and mRequestSeq: each takes a new sequence number,
 * and its callback ignores the response unless that number is still current. Responses go through
 * applyResults, which merges them into the adapter and shows or hides the empty view.
 */
package com.dalnolin.postcard._main.hashtag;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ads.EditTextHelper;
import app.ads.SpaceItemDecoration;
import app.network.ServiceFactory;
import app.network.ResponseCallback;
import app.util.LayoutUtils;
import app.permissionui.PermissionActivity;
import app.util2.KeyboardUtil;
import app.util2.PreferenceUtil;
import app.util2.StringUtils;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.hashtag.adapter.HashtagAdapter;
import com.dalnolin.postcard._main.hashtag.model.HashtagItem;
import com.dalnolin.postcard.application.Keys;
import com.dalnolin.postcard.common.custom.CustomSwipeRefreshLayout;
import com.dalnolin.postcard.common.custom.LoadingDialog;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface;

import app.callback.ItemClickListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import retrofit2.Response;

public class HashtagActivity extends PermissionActivity {
    @CustomAnnontationInterface.FindView
    protected CustomSwipeRefreshLayout swipe;
    @CustomAnnontationInterface.FindView(id = R.id.list)
    protected RecyclerView mList;
    @CustomAnnontationInterface.FindView
    protected View layout_loading;
    @CustomAnnontationInterface.FindView
    protected View empty;

    @CustomAnnontationInterface.FindView(textsize = 14)
    EditText ed_search;

    @CustomAnnontationInterface.FindView(textsize = 14)
    View btn_close;

    Activity mContext;
    HashtagAdapter<HashtagItem> mAdapter;

    /**
     * Set by the first response that is not stale; only that one fades out the full-screen
     * layout_loading.
     */
    boolean mInitListLoading;

    boolean mIsLoading;
    boolean mIsCreated;
    /**
     * Incremented for every request. A callback whose captured seq no longer matches returns at
     * once, leaving the list, the flags and the refresh spinner to the newer request.
     */
    int mRequestSeq;

    EditTextHelper mEditWatcher;

    /**
     * Page size for search paging. LIST_SKIP is the offset of the last requested page and is reset
     * to 0 by loadRecommend and refreshList.
     */
    int LIST_LIMIT = 40;
    int LIST_SKIP = 0;

    private void loadRecommend() {
        swipe.startRefreshing();
        LIST_SKIP = 0;
        mAdapter.resetLoadMore();

        // Only one request runs at a time, shared with getList. A call made while another is in
        // flight is dropped, not queued, unless a search-text change supersedes it.
        if(mIsLoading) return;
        mIsLoading = true;
        final int seq = ++mRequestSeq;

        retrofit2.Call<List<HashtagItem>> call = ServiceFactory.call().getHashtagRecommend();
        call.enqueue(new ResponseCallback<List<HashtagItem>>(mContext, true) {

            @Override
            public void onResponse(boolean result, retrofit2.Call<List<HashtagItem>> call, Response<List<HashtagItem>> res, String error) {
                super.onResponse(result, call, res, error);

                // A newer request has started, so this response is dropped and mIsLoading is left
                // for the newer callback to clear.
                if(seq != mRequestSeq) return;
                mIsLoading = false;

                if(!mInitListLoading) {
                    mInitListLoading = true;
                    ViewCompat.animate(layout_loading)
                            .alpha(0F)
                            .withEndAction(() -> {
                                layout_loading.setVisibility(View.GONE);
                            })
                            .setDuration(100);
                }

                LoadingDialog.show(mContext, false);

                if(result) {
                    emptyView(false);
                    // Recommendations replace the current list outright, with clearList true and
                    // no insert mode.
                    applyResults(res.body(), true, 0, 100, false, false);
                }

                mAdapter.setLoadMoreLoading(false);
                swipe.setRefreshing(false);
            }
        });
    }

    private void setupSearchWatcher() {
        // Each delayed text change from the helper chooses between recommendations and search.
        mEditWatcher.addTextDelayListener(keyword -> onSearchTextChanged(keyword));
    }

    private void onSearchTextChanged(String keyword) {
        // Clearing the flag lets the new request pass the mIsLoading gate while an older one is
        // still in flight. The older response is then thrown away by its sequence check.
        mIsLoading = false;
        if (StringUtils.isEmpty(keyword)) {
            loadRecommend();
        }
        else {
            refreshList();
        }

        mAdapter.notifyDataSetChanged();
    }

    private void reloadList() {
        refreshList();
    }
    private void loadMore() {
        // Pages further only when the list holds at least one full page past the current offset,
        // meaning the last page came back full. Example: 40 items with LIST_SKIP 0 gives 40 >= 40,
        // so LIST_SKIP becomes 40 and items 40 to 79 are requested. With 25 items, 25 < 40 and
        // nothing is fetched.
        if(!mIsLoading && (mAdapter.getItemCount()) >= LIST_SKIP+LIST_LIMIT) {
            LIST_SKIP += LIST_LIMIT;
            getList(false, LIST_SKIP, LIST_LIMIT, false);
        }
    }

    private void onCloseClicked(View view) {
        onBackPressed();
    }

    private void onSwipeRefresh() {
        // Posting puts the reload on the swipe view's message queue instead of running it inside
        // the refresh callback.
        swipe.post(() -> {
            reloadList();
        });
    }

    public static void open(Activity v) {
        Intent intent = new Intent(v, HashtagActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Uses request code 1000; the picked tag reaches the caller's onActivityResult with result
        // code 39.
        v.startActivityForResult(intent, 1000);

        // The fade transition is skipped when the "SETTING_LOW_SYSTEM" preference is true.
        if (!PreferenceUtil.readBoolean(v, "SETTING_LOW_SYSTEM")) {
            v.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        // Closing applies the fade with no preference check.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Merges a response into the adapter. In insert mode (scrollToBottomAfterNewListAdded), each
     * tag not already shown is added directly: at index 0, or appended when scrollToTopAfterAdding
     * is set. Otherwise, tags already shown are dropped unless clearList is set; with clearList
     * the whole response replaces the list. Example: with [a, b] shown and a response of [b, c],
     * append mode gives [a, b, c] and clear mode gives [b, c].
     */
    private void applyResults(List<HashtagItem> res, boolean clearList, int skip, int limit, boolean scrollToBottomAfterNewListAdded, boolean scrollToTopAfterAdding) {
        // An empty response clears the list only when clearList is set. The empty view appears
        // only if nothing is left showing.
        if (res.size() < 1) {
            if (clearList) {
                mAdapter.clear();
                mAdapter.notifyDataSetChanged();
            }
            if (mAdapter.getItemCount() < 1)
                emptyView(true);
        }
        else {
            // Holds the tags already shown so duplicates can be dropped; null tags are not
            // collected.
            HashSet<String> notAllowedTags = new HashSet<>();

            ArrayList<HashtagItem> mergedList = mAdapter.getDataList();
            // Get the tags from the already loaded.
            for (HashtagItem item : mergedList) {
                if (item.getTag() != null) {
                    notAllowedTags.add(item.getTag());
                }
            }

            ArrayList<HashtagItem> acceptedItems = new ArrayList<>();

            // Process the newly received results to remove the already loaded ones
            for (HashtagItem tag : res) {
                if (scrollToBottomAfterNewListAdded) {
                    if (!notAllowedTags.contains(tag.getTag())) {
                        if (!scrollToTopAfterAdding)
                            mAdapter.add(0, tag);
                        else
                            mAdapter.add(tag);
                    }

                    mAdapter.notifyDataSetChanged();
                } else if (!clearList && notAllowedTags.contains(tag.getTag())) {
                    // Already loaded; skip it.
                } else {
                    acceptedItems.add(tag);
                }
            }

            if (!scrollToBottomAfterNewListAdded) {
                if (clearList) {
                    mAdapter.clear();
                }

                mAdapter.addAll(acceptedItems);
            }

            if (mAdapter.getItemCount() < 1)
                emptyView(true);

            mAdapter.notifyDataSetChanged();

            notAllowedTags.clear();
        }
    }

    private void refreshList() {
        // Starts the search at offset 0 with clearList set, so the response replaces whatever is
        // shown.
        swipe.startRefreshing();
        LIST_SKIP = 0;
        mAdapter.resetLoadMore();

        getList(true);
    }

    public void emptyView(boolean _f) {
            empty.setVisibility(_f ? View.VISIBLE : View.GONE);
    }

    public void getList(boolean clearList) {
        getList(clearList, LIST_SKIP, LIST_LIMIT, false);
    }

    public void getList(boolean clearList, int skip, int limit, boolean scrollToBottomAfterNewListAdded) {
        getList(clearList, skip, limit, scrollToBottomAfterNewListAdded, false);
    }

    public void getList(boolean bClear, int nSkip, int nLimit, boolean bInsert, boolean bLastInsert) {
        // Uses the same single-request gate as loadRecommend.
        if(mIsLoading) return;
        mIsLoading = true;
        final int seq = ++mRequestSeq;

        // The search text is trimmed and every '#' is removed, so "#foo" and "foo" send the same
        // keyword.
        String keyword = ed_search.getText().toString().trim();
        keyword = keyword.replace("#", "");

        // Offset and limit are sent to the service as strings.
        retrofit2.Call<List<HashtagItem>> call = ServiceFactory.call().getHashtagSearchResult(Keys.getAKey(mContext), keyword, String.valueOf(nSkip), String.valueOf(nLimit));
        call.enqueue(new ResponseCallback<List<HashtagItem>>(mContext, true) {

            @Override
            public void onResponse(boolean result, retrofit2.Call<List<HashtagItem>> call, Response<List<HashtagItem>> res, String error) {
                super.onResponse(result, call, res, error);

                if(seq != mRequestSeq) return;
                mIsLoading = false;

                if(!mInitListLoading) {
                    mInitListLoading = true;
                    ViewCompat.animate(layout_loading)
                            .alpha(0F)
                            .withEndAction(() -> {
                                layout_loading.setVisibility(View.GONE);
                            })
                            .setDuration(100);
                }

                LoadingDialog.show(mContext, false);

                if(result) {
                    emptyView(false);
                    applyResults(res.body(), bClear, nSkip, nLimit, bInsert, bLastInsert);
                }

                // Ends the load-more footer state and the swipe spinner whether or not the request
                // succeeded; a stale response never reaches this point.
                mAdapter.setLoadMoreLoading(false);
                swipe.setRefreshing(false);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutUtils.setStatusBarTranslucent(this, true);
        setContentView(R.layout.activity_hashtag);
        mContext = HashtagActivity.this;
        setup(this, true, false);

        mEditWatcher = new EditTextHelper(mContext, ed_search);

        // A tap returns the raw tag in the "hashtag" extra with result code 39 and then closes;
        // the adapter only prepends '#' for display.
        mAdapter = new HashtagAdapter<>(this, R.layout.item_list_hashtag, new ItemClickListener() {
            @Override
            public void onClick(int position, Object o) {
                HashtagItem item = (HashtagItem) o;

                Intent intent = new Intent();
                intent.putExtra("hashtag", item.getTag());
                setResult(39, intent);
                onBackPressed();
            }

            @Override
            public void onLongClick(int position, Object o) {

            }
        });
        mList.setItemAnimator(new DefaultItemAnimator());
        mList.addItemDecoration(new SpaceItemDecoration(3));

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);

        mList.setLayoutManager(mLayoutManager);
        mList.setAdapter(mAdapter);

        // The same LinearLayoutManager given to the list is passed here; the callback runs
        // loadMore.
        mAdapter.addBottomLoadMore(mList, (LinearLayoutManager)mLayoutManager, () -> {
            loadMore();
        });

        btn_close.setOnClickListener(view -> onCloseClicked(view));
        swipe.setOnRefreshListener(() -> onSwipeRefresh());

        setupSearchWatcher();

        // The first load shows recommendations, and its response hides layout_loading.
        loadRecommend();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Hides any soft keyboard left open from ed_search as the screen goes away.
        KeyboardUtil.hideKeyboard(mContext);
    }

    /* end class */
}
