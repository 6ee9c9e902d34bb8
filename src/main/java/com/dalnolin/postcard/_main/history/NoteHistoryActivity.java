/*
 * Shows a paged four-column grid of history entries, fetched from the server for the type code and
 * optional target id in the launching intent, and deletes an entry after a long press and
 * confirmation. onCreate wires the adapter, bottom load-more and pull-to-refresh, then starts the
 * first page. Every page response passes from getList into mergeResults, which replaces, appends
 * or inserts items and skips cids already shown. mIsLoading is shared by getList and removeNote,
 * so a new request is dropped while one is pending. LIST_SKIP is the shared paging offset:
 * loadMore advances it, refreshList resets it and removeNote decrements it.
 */
package com.dalnolin.postcard._main.history;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ads.AdBase;
import app.ads.AdSwitcher;
import app.ads.SpaceItemDecoration;
import app.callback.ItemClickListener;
import app.dialog.MessageBox;
import app.network.BaseResponseCallback;
import app.network.ResponseCallback;
import app.network.ServiceFactory;
import app.permissionui.PermissionActivity;
import app.util.LayoutUtils;
import app.util2.PreferenceUtil;
import app.util2.StringUtils;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.history.adapter.HistoryListAdapter;
import com.dalnolin.postcard._main.history.model.HistoryItem;
import com.dalnolin.postcard._main.profile_viewer.ProfileViewerActivity;
import com.dalnolin.postcard.application.Keys;
import com.dalnolin.postcard.common.custom.CustomSwipeRefreshLayout;
import com.dalnolin.postcard.common.custom.LoadingDialog;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class NoteHistoryActivity extends PermissionActivity {

    /**
     * Type codes arrive in the type extra and are sent unchanged to the server; onCreate compares
     * against them to choose the title, and HISTORY_STAMP selects the stamp wording of the delete
     * prompt.
     */
    public static String HISTORY_LIKES = "0";
    public static String HISTORY_STAMP = "1";
    public static String HISTORY_FEED_LIKES = "2";
    public static String HISTORY_TALK_LIKES = "3";
    public static String HISTORY_WEEK_LIKES = "4";
    public static String HISTORY_FEED_REPLY = "5";

    @CustomAnnontationInterface.FindView(textsize=14)		View btn_close;
    @CustomAnnontationInterface.FindView(textsize=13)		TextView tv_title;
    @CustomAnnontationInterface.FindView(id=R.id.list)		protected RecyclerView mList;
    @CustomAnnontationInterface.FindView					protected View	empty;
    @CustomAnnontationInterface.FindView					protected CustomSwipeRefreshLayout swipe;
    @CustomAnnontationInterface.FindView					protected View layout_loading;
    @CustomAnnontationInterface.FindView					View layout_root;
    HistoryListAdapter<HistoryItem> mAdapter;
    Activity mContext;
    /**
     * Stays null when ad removal is set, which is why onResume and onPause check it before use.
     */
    AdBase mADBanner;

    /**
     * LIST_LIMIT is the page size and LIST_SKIP the offset of the next page requested, e.g. 0 for
     * the first page, 40 after one loadMore.
     */
    int LIST_LIMIT = 40;
    int LIST_SKIP = 0;
    /**
     * mIsCreated lets the first onResume skip a reload, and mInitListLoading makes the loading
     * overlay fade out only on the first response.
     */
    boolean mIsLoading, mIsCreated, mAdRemoval, mInitListLoading;

    String mTID, mType;

    //=================================================================================================================
    //Override
    //=================================================================================================================
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        // Restoring from the saved bundle keeps the same query after recreation;
        // onSaveInstanceState writes the same two keys.
        if (savedInstanceState == null) {
            mTID = getIntent().getStringExtra("tid");
            mType = getIntent().getStringExtra("type");
        } else {
            mTID = savedInstanceState.getString("tid");
            mType = savedInstanceState.getString("type");
        }

        LayoutUtils.setStatusBarTranslucent(this, true);
        setContentView(R.layout.activity_note_history);
        setup(this, true, false);
        // Default result for the caller, replaced by 11 once removeNote succeeds.
        setResult(27);

        mAdRemoval = PreferenceUtil.readBoolean(mContext, "SETTING_AD_REMOVAL");
        if (!mAdRemoval) {
            mADBanner = AdSwitcher.initBanner(mContext, getClass().getSimpleName(), AdSwitcher.BannerSizeType.DEFAULT, (ViewGroup) layout_root);
        }

        // For the likes types the title is hidden when a target id is given or the type is weekly;
        // the other like and reply types always hide it, and every remaining type gets the stamp
        // title.
        if (mType.equals(HISTORY_LIKES) || mType.equals(HISTORY_WEEK_LIKES)) {
            if (StringUtils.isNotEmpty(mTID) || mType.equals(HISTORY_WEEK_LIKES))
                tv_title.setVisibility(View.GONE);
            else
                tv_title.setText(getString(R.string.title_history_likes));
        } else if (mType.equals(HISTORY_TALK_LIKES) || mType.equals(HISTORY_FEED_LIKES) || mType.equals(HISTORY_FEED_REPLY)) {
            tv_title.setVisibility(View.GONE);
        } else {
            tv_title.setText(getString(R.string.title_history_stamp));
        }

        // The casts below require the adapter to pass a String to onClick and a HistoryItem to
        // onLongClick.
        mAdapter = new HistoryListAdapter<HistoryItem>(this, R.layout.item_list_note_history, empty, StringUtils.isEmpty(mTID), new ItemClickListener() {
            @Override
            public void onClick(int position, Object clickItem) {
                ProfileViewerActivity.open(mContext, (String) clickItem);

            }

            @Override
            public void onLongClick(final int position, Object longClickItem) {
                final HistoryItem sItem = (HistoryItem) longClickItem;
                // The prompt appends the nickname in brackets; only Yes leads to removeNote.
                MessageBox.open(mContext, getString(mType.equals(HISTORY_STAMP)?R.string.msg_delete_history_stamp:R.string.msg_delete_history_like) + "\n\n[ " +
                        sItem.getNick() + " ]", getString(R.string.yes), getString(R.string.no), new MessageBox.YesNoListener() {
                    @Override
                    public void OnYes() {
                        removeNote(sItem);
                    }

                    @Override
                    public void OnNo() {

                    }
                });
            }
        });

        mList.setItemAnimator(new DefaultItemAnimator());
        mList.addItemDecoration(new SpaceItemDecoration(3));
        GridLayoutManager glm = new GridLayoutManager(mContext, 4, RecyclerView.VERTICAL, false);
        mList.setLayoutManager(glm);
        mList.setAdapter(mAdapter);
        // Called when the grid scrolls to the bottom; loadMore decides whether a further page
        // exists.
        mAdapter.addBottomLoadMore(mList, glm, ()->loadMore());

        btn_close.setOnClickListener(v-> onCloseClicked(v));

        swipe.setOnRefreshListener(this::scheduleRefresh);

        startInitialLoad();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mADBanner != null) mADBanner.resume();


        // Cancels the fade started in onPause and undoes resetRootLayout, so the screen is fully
        // shown again.
        if (layout_root != null) {
            ViewCompat.animate(layout_root).cancel();
            layout_root.setAlpha(1f);
        }
        if (layout_root != null && layout_root.getVisibility() != View.VISIBLE)
            layout_root.setVisibility(View.VISIBLE);

        // The first resume follows onCreate, whose initial load is already under way, so it only
        // sets the flag; every later resume reloads the first page.
        if (mIsCreated) refreshList();
        else mIsCreated = true;

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mADBanner != null) mADBanner.pause();

        // On completion resetRootLayout restores alpha but leaves the root invisible until
        // onResume.
        if (layout_root != null && layout_root.getVisibility() == View.VISIBLE)
            ViewCompat.animate(layout_root).alpha(0f).withEndAction(()->resetRootLayout()).start();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("tid", mTID);
        outState.putString("type", mType);
    }

    //=================================================================================================================
    //Private
    //=================================================================================================================
    private int indexOfCid(String cid) {
        // Linear scan by cid; returns -1 when no shown item matches.
        for (int i=0; i<mAdapter.getDataCount(); i++) {
            HistoryItem item = mAdapter.getItem(i);
            if (item != null && cid.equals(item.getCid())) {
                return i;
            }
        }
        return -1;
    }

    private void startInitialLoad() {
        LoadingDialog.show(mContext, true);
        // subscribeOn(Schedulers.io()) runs loadInitial, and so the enqueue of the first request,
        // on an io thread; the list argument itself is not used.
        Observable.just(mList)
                .subscribeOn(Schedulers.io())
                .subscribe(this::loadInitial);
    }

    private void loadInitial(RecyclerView list) throws Exception {
        getList(false);
    }

    private void refresh() {
        refreshList();
    }

    private void loadMore() {
        // A new page is requested only when the shown count reaches skip+limit, i.e. the last page
        // came back full: with skip 0, limit 40 and 40 items the next request uses skip 40, while
        // 25 items request nothing.
        if (!mIsLoading && mAdapter.getItemCount() >= LIST_SKIP+LIST_LIMIT){
            LIST_SKIP += LIST_LIMIT;
            getList(false, LIST_SKIP, LIST_LIMIT, false);
        }
    }

    private void onCloseClicked(View v) {
        onBackPressed();
    }

    /**
     * Starts the screen for result with request code 1000, clearing activities above it; the fade
     * is skipped when the low-system setting is on.
     */
    public static void open(Activity activity, String type, String tid){
        Intent intent = new Intent(activity, NoteHistoryActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("tid", tid);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivityForResult(intent, 1000);
        if (!PreferenceUtil.readBoolean(activity, "SETTING_LOW_SYSTEM"))
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void scheduleRefresh() {
        // Posting defers the reload until the swipe layout's current message has been handled.
        swipe.post(()->refresh());
    }

    private void refreshList() {
        // Resets the offset and load-more state, then requests the first page with the clear flag
        // so mergeResults replaces the list.
        swipe.startRefreshing();
        LIST_SKIP = 0;
        mAdapter.resetLoadMore();
        getList(true);
    }

    private void resetRootLayout() {
        layout_root.setAlpha(1f);
        layout_root.setVisibility(View.INVISIBLE);
    }

    private void removeNote(HistoryItem note) {
        // Shares the loading guard with getList, so a delete is ignored while any request is
        // pending.
        if (mIsLoading) return;
        mIsLoading = true;
        LoadingDialog.show(mContext, true);
        ServiceFactory.call().removeOtherUserNoteAction(Keys.getAKey(mContext), note.getCid(), mType)
                .enqueue(new BaseResponseCallback(mContext, true) {
                    @Override
                    public void onResponse(boolean success, String code, String message) {
                        mIsLoading = false;
                        LoadingDialog.show(mContext, false);
                        if (success) {
                            setResult(11);
                            // The position is looked up by cid at response time, since the list
                            // may have changed while the request ran.
                            int idx = indexOfCid(note.getCid());
                            mAdapter.remove(idx);
                            mAdapter.notifyItemRemoved(idx);
                            // The server list shifts by one, so the next page starts one earlier.
                            LIST_SKIP--;
                        }
                    }
                });

    }

    private void mergeResults(List<HistoryItem> notes, boolean isInitList
                                , int skip, int limit, boolean insert, boolean lastInsert) {
        // An empty page clears the list only on a refresh; a paging call that returns nothing
        // leaves the shown items.
        if (notes.size() < 1) {
            if (isInitList) {
                mAdapter.clear();
                mAdapter.notifyDataSetChanged();
            }
            if (mAdapter.getItemCount() < 1)
                emptyView(true);
        } else {
            // Cids already shown, used to drop duplicates from the incoming page.
            HashSet<String> cids = new HashSet<>();

            for (HistoryItem note : mAdapter.getDataList()) {
                if (note.getCid() != null) cids.add(note.getCid());
            }
            List<HistoryItem> gcms = new ArrayList<>();

            for (HistoryItem note : notes) {
                if (insert) {
                    // Insert mode: unseen items go to the top, or to the end when lastInsert is set
                    if (!cids.contains(note.getCid())) {
                        if (!lastInsert) {
                            mAdapter.add(0, note);
                        }else{
                            mAdapter.add(note);
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                } else {
                    // In append mode notes with a known cid are skipped, unless this is a refresh,
                    // which clears the list anyway: with shown {a,b} and page [b,c] only c is
                    // appended, while a refresh keeps both b and c.
                    if (!isInitList && cids.contains(note.getCid())) continue;
                    gcms.add(note);
                }
            }

            if (!insert) {
                // Clearing just before addAll swaps old items for the new page in one step.
                if (isInitList) {
                    mAdapter.clear();
                }
                mAdapter.addAll(gcms);
            }
            if (mAdapter.getItemCount() < 1)
                emptyView(true);

            mAdapter.notifyDataSetChanged();

            cids.clear();
        }
    }

    //=================================================================================================================
    //Public
    //=================================================================================================================
    public void emptyView(boolean visible) {
        empty.setVisibility(visible?View.VISIBLE:View.GONE);
    }

    /**
     * Fills in the current offset and page size, with insert and lastInsert both false.
     */
    public void getList(boolean initList)
    {
        getList(initList, LIST_SKIP, LIST_LIMIT, false);
    }

    public void getList(boolean initList, int skip, int limit, boolean insert)
    {
        getList(initList, skip, limit, insert, false);
    }

    public void getList(boolean bClear, int nSkip, int nLimit, boolean bInsert, boolean bLastInsert){
        // Only one request at a time; the flag is cleared in the response callback.
        if (mIsLoading) return;
        mIsLoading = true;

        // Offset and limit are sent as decimal strings.
        ServiceFactory.call().getNoteHisotry(Keys.getAKey(mContext), mTID, mType, String.valueOf(nSkip), String.valueOf(nLimit))
                .enqueue(new ResponseCallback<List<HistoryItem>>(mContext, true) {
                    private void hideLoadingView() {
                        layout_loading.setVisibility(View.GONE);
                    }

                    @Override
                    public void onResponse(boolean success, Call<List<HistoryItem>> httpCall
                                            , Response<List<HistoryItem>> apiResponse, String message) {
                        super.onResponse(success, httpCall, apiResponse, message);

                        mIsLoading = false;

                        // Fades the full-screen loading overlay on the first response only, then
                        // hides it.
                        if (!mInitListLoading) {
                            mInitListLoading = true;
                            ViewCompat.animate(layout_loading).alpha(0)
                                    .withEndAction(()->hideLoadingView())
                                    .setDuration(100);
                        }

                        LoadingDialog.show(mContext, false);
                        // On failure the list stays as it was, but the dialog, load-more footer
                        // and refresh spinner are still cleared.
                        if (success) {
                            emptyView(false);
                            // bClear becomes isInitList, so a refresh replaces the list and paging
                            // appends to it.
                            mergeResults(apiResponse.body(), bClear, nSkip, nLimit, bInsert, bLastInsert);
                        }
                        mAdapter.setLoadMoreLoading(false);
                        swipe.setRefreshing(false);
                    }

                });
    }

}
