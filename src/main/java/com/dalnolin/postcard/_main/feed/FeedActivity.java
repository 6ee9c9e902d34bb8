/*
 * Shows a paged list of feed replies for the id passed in as the "tid" extra, and lets the user
 * post a reply when the server allows it. onCreate wires the views and the optional ad banner,
 * then calls validateWrite first; its response sets the write button's visibility and only then
 * calls refreshList, so the list loads after the write check. Swipe, the adapter's refresh
 * callback, loadMore and a successful reply all end in getList, which uses mIsLoading and
 * mRequestSeq to drop or supersede overlapping requests. Each accepted response is merged into the
 * adapter by applyListResult, and LIST_SKIP records the skip of the last successful page for
 * loadMore to step from.
 */
package com.dalnolin.postcard._main.feed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.ads.AdBase;
import app.ads.AdSwitcher;
import app.ads.AdSwitcher.BannerSizeType;
import app.ads.SpaceItemDecoration;
import app.network.BaseResponseCallback;
import app.network.ResponseCallback;
import app.network.ServiceFactory;
import app.permissionui.PermissionActivity;
import app.util.LayoutUtils;
import app.util2.KeyboardUtil;
import app.util2.PreferenceUtil;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.feed.adapter.FeedReplyAdapter;
import com.dalnolin.postcard._main.feed.model.FeedItem;
import com.dalnolin.postcard.application.Keys;
import com.dalnolin.postcard.common.custom.CustomSwipeRefreshLayout;
import com.dalnolin.postcard.common.custom.DialogHelper;
import com.dalnolin.postcard.common.custom.LoadingDialog;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import okhttp3.ResponseBody;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class FeedActivity extends PermissionActivity {
    // 변수 선언 부
    Activity mContext;

    @CustomAnnontationInterface.FindView(textsize = 14)
    View btn_close;
    @CustomAnnontationInterface.FindView(textsize = 13)
    TextView tv_title;

    @CustomAnnontationInterface.FindView
    protected View layout_loading;

    @CustomAnnontationInterface.FindView
    protected View empty;

    @CustomAnnontationInterface.FindView
    LinearLayout layout_root;

    /**
     * Stays null when the ad-removal preference is set, which is why onPause and onResume
     * null-check it.
     */
    AdBase mADBanner;
    boolean mAdRemoval;


    @CustomAnnontationInterface.FindView
    View layout_frame;

    /**
     * Set by the first accepted list response so the full-screen loading overlay is faded out only
     * once.
     */
    boolean mInitListLoading;

    @CustomAnnontationInterface.FindView
    protected CustomSwipeRefreshLayout swipe;

    /**
     * Page size sent with every list request and used by loadMore to judge whether the last page
     * was full.
     */
    int LIST_LIMIT = 20;
    /**
     * Skip of the last successfully loaded page; refreshList resets it to 0 and getList updates it
     * only on success.
     */
    int LIST_SKIP = 0;
    @CustomAnnontationInterface.FindView(id=R.id.list)
    protected RecyclerView mList;
    FeedReplyAdapter<FeedItem> mAdapter;
    /**
     * True while the latest list request is pending; non-clearing getList calls are dropped while
     * it is set.
     */
    boolean mIsLoading;
    /**
     * Incremented per list request; a response whose captured number no longer matches is ignored.
     */
    int mRequestSeq;

    @CustomAnnontationInterface.FindView(id=R.id.btn_filter, visible=8)
    FloatingActionButton mBtnAdd;
    /**
     * Restored from the saved state when present, so it survives recreation even if the intent
     * changes.
     */
    String mTID;

    // 함수 선언 부
    public static void open(Activity activity, String title) {
        Intent intent = new Intent(activity, FeedActivity.class);
        // With CLEAR_TOP, an existing instance higher in the task is reused rather than stacked.
        // Results come back under request code 1000; this activity sets result 11 when its list
        // was refreshed by the adapter or a reply was posted.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("tid", title);
        activity.startActivityForResult(intent, 1000);

        // The fade transition is skipped when the low-system setting is on.
        if (!PreferenceUtil.readBoolean(activity, "SETTING_LOW_SYSTEM")) {
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes directly instead of calling super, so the fade transition is applied on every
        // back press.
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 데이터 초기화 부
        mContext = this;
        // Prefers the saved state over the intent extra, since onSaveInstanceState writes the
        // current mTID.
        mTID = (savedInstanceState == null) ? getIntent().getStringExtra("tid") : savedInstanceState.getString("tid");

        // 화면 초기화 부
        LayoutUtils.setStatusBarTranslucent(this, true);
        setContentView(R.layout.activity_feed_reply);

        // Runs after setContentView and before the first use of an annotated view field, starting
        // with mBtnAdd on the next line.
        setup(this, true, false);

        mBtnAdd.setImageResource(R.mipmap.icon_plus);

        this.mAdRemoval = PreferenceUtil.readBoolean(this.mContext, "SETTING_AD_REMOVAL");
        if (!mAdRemoval) {
            mADBanner = AdSwitcher.initBanner(this.mContext, getClass().getSimpleName(), BannerSizeType.DEFAULT, layout_root);
        }

        // 이벤트 등록 부
        this.btn_close.setOnClickListener(e -> onCloseClicked(e));

        mList.setItemAnimator(new DefaultItemAnimator());
        mList.addItemDecoration(new SpaceItemDecoration(3));
        ((SimpleItemAnimator) mList.getItemAnimator()).setSupportsChangeAnimations(false);

        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        mList.setLayoutManager(layoutManager);
        mAdapter = new FeedReplyAdapter<>(mContext, empty, null, () -> onListRefreshRequested());
        mList.setAdapter(mAdapter);
        // A pool size of 0 for view type 0 means those holders are discarded instead of being kept
        // for reuse.
        mList.getRecycledViewPool().setMaxRecycledViews(0, 0);
        // Scrolling near the bottom calls loadMore, which pages forward only when the last page
        // came back full.
        mAdapter.addBottomLoadMore(mList, layoutManager, () -> loadMore());

        // Replaces the close listener set a few lines above; both end in onBackPressed.
        this.btn_close.setOnClickListener(e -> onBackClicked(e));
        this.swipe.setOnRefreshListener(()-> onSwipeRefresh());

        mBtnAdd.setOnClickListener(e -> onWriteClicked(e));

        // Shows the loading dialog and starts the write check; the first list load happens only
        // from that check's response.
        validateWriteWithLoading();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mADBanner != null) {
            mADBanner.pause();
        }

        // Fades the frame out while paused; the end action hides it and restores its alpha.
        if (layout_frame != null && layout_frame.getVisibility() == View.VISIBLE) {
            ViewCompat.animate(layout_frame).alpha(0).withEndAction(()-> hideFrame()).start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mADBanner != null) {
            mADBanner.resume();
        }

        if (layout_frame != null) {
            // Cancelling the fade started in onPause stops its end action, so hideFrame cannot
            // hide the frame after resume.
            ViewCompat.animate(layout_frame).cancel();
            layout_frame.setAlpha(1f);
        }
        if (layout_frame != null && layout_frame.getVisibility() != View.VISIBLE) {
            layout_frame.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps mTID so onCreate can restore it ahead of the intent extra.
        outState.putString("tid", mTID);
    }

    public void emptyView(boolean visible) {
        this.empty.setVisibility((visible) ? View.VISIBLE : View.GONE);
    }

    /**
     * Merges one page into the adapter. With statusInsert, items whose id is already present are
     * skipped and the rest are added one by one at the end (isAppend) or the front; otherwise the
     * whole page is appended, after an optional clear, without a duplicate check. Example: adapter
     * holds a,b and the page is b,c; with statusInsert and isAppend false the result is c,a,b, and
     * with statusInsert false and clear it becomes b,c.
     */
    private void applyListResult(List<FeedItem> list, boolean clear, int listSkip, int listLimit, boolean statusInsert, boolean isAppend) {
        // An empty page clears the adapter only on a clearing call; a failed or empty load-more
        // leaves the current items in place.
        if (list.size() < 1) {
            if (clear) {
                this.mAdapter.clear();
                this.mAdapter.notifyDataSetChanged();
            }

            if (this.mAdapter.getItemCount() < 1) {
                this.emptyView(true);
            }
        } else {
            // Null ids are never added, so an incoming item with a null id never matches and is
            // always inserted.
            HashSet<String> hash = new HashSet<String>();
            for (FeedItem item : (List<FeedItem>) this.mAdapter.getDataList()) {
                if (item.get_id() != null) {
                    hash.add(item.get_id());
                }
            }

            ArrayList<FeedItem> appendList = new ArrayList<FeedItem>();
            for (FeedItem item : list) {
                if (statusInsert) {
                    if (!hash.contains(item.get_id())) {
                        if (isAppend) {
                            this.mAdapter.add(item);
                        } else {
                            // Inserting each new item at index 0 reverses their order: new items x
                            // then y end up as y,x at the head.
                            this.mAdapter.add(0, item);
                        }
                    }
                    this.mAdapter.notifyDataSetChanged();
                    continue;
                }
                appendList.add(item);
            }

            if (!statusInsert) {
                if (clear) {
                    this.mAdapter.clear();
                }

                this.mAdapter.addAll(appendList);
            }

            // The empty view is shown only when nothing is left after the merge, since getList hid
            // it before this call.
            if (this.mAdapter.getItemCount() < 1) {
                this.emptyView(true);
            }

            this.mAdapter.notifyDataSetChanged();
            hash.clear();
        }
    }

    private void hideFrame() {
        // Resets alpha so the frame is fully opaque when onResume makes it visible again;
        // INVISIBLE keeps its layout space.
        layout_frame.setAlpha(1.0f);
        layout_frame.setVisibility(View.INVISIBLE);
    }

    public void getList(final boolean clear, final int listSkip, final int listLimit, final boolean statusInsert) {
        // Defaults bLastInsert to false, so status inserts go to the front of the list.
        getList(clear, listSkip, listLimit, statusInsert, false);
    }

    public void getList(final boolean bClear, final int nSkip, final int nLimit, final boolean bInsert, boolean bLastInsert) {
        // A non-clearing call made while another request is in flight is dropped, not queued. A
        // clearing call supersedes the request in flight, whose response is then ignored. The flag
        // is cleared only in the latest request's onResponse.
        if (mIsLoading && !bClear) {
            return;
        }

        mIsLoading = true;
        // Captured by the callback below so only the most recent request's response is applied.
        final int seq = ++mRequestSeq;
        Call<List<FeedItem>> request = ServiceFactory.call().getFeedReply(Keys.getAKey(this.mContext), mTID, String.valueOf(nSkip), String.valueOf(nLimit));
        request.enqueue(new ResponseCallback<List<FeedItem>>(this.mContext, true) {
            @Override
            public void onResponse(boolean success, Call<List<FeedItem>> call, Response<List<FeedItem>> response, String errorString) {
                super.onResponse(success, call, response, errorString);
                // A superseded response returns before touching mIsLoading, which stays set for
                // the newer request.
                if (seq != mRequestSeq) {
                    return;
                }
                mIsLoading = false;

                if (!mInitListLoading) {
                    mInitListLoading = true;
                    ViewCompat.animate(layout_loading)
                            .alpha(0)
                            .withEndAction(()-> hideLoading()).setDuration(100);
                }

                // Closes the loading dialog opened by validateWriteWithLoading or submitReply.
                LoadingDialog.show(mContext, false);

                if (success) {
                    // Advancing only on success means a failed load-more leaves LIST_SKIP
                    // unchanged, so the next attempt asks for the same page again.
                    LIST_SKIP = nSkip;
                    emptyView(false);
                    applyListResult(response.body(), bClear, nSkip, nLimit, bInsert, bLastInsert);
                }

                // Runs whether or not the request succeeded, so the spinners always stop once the
                // latest response arrives.
                mAdapter.setLoadMoreLoading(false);
                swipe.setRefreshing(false);
            }

            private void hideLoading() {
                layout_loading.setVisibility(View.GONE);
            }
        });
    }

    public void refreshList() {
        // A clearing getList supersedes any request in flight, so a refresh is never dropped by an
        // ongoing load-more.
        swipe.startRefreshing();
        this.LIST_SKIP = 0;
        this.mAdapter.resetLoadMore();
        getList(true, this.LIST_SKIP, this.LIST_LIMIT, false);
    }

    public void validateWrite() {
        Call<ResponseBody> request = ServiceFactory.call().getValidateWriteFeedReply(Keys.getAKey(mContext), mTID);
        request.enqueue(new ResponseCallback<ResponseBody>(this.mContext, false) {
            @Override
            public void onResponse(boolean success, Call<ResponseBody> call, Response<ResponseBody> response, String errorString) {
                super.onResponse(success, call, response, errorString);
                LoadingDialog.show(mContext, false);

                // The write button is shown only when the server accepts the check; on failure it
                // stays hidden.
                mBtnAdd.setVisibility(
                        (success ? View.VISIBLE : View.GONE)
                );

                // Called whether the check succeeded or not, so the list loads either way.
                refreshList();
            }
        });
    }

    /* * * * * * * * * * * * * * * * * * * * *
     * 이벤트 호출 부
     * * * * * * * * * * * * * * * * * * * * */

    private void onListRefreshRequested() {
        // Result 11 tells the opener that the list changed.
        this.setResult(11);
        refreshList();
    }

    private void onSwipeRefresh() {
        // Posting defers the refresh until the swipe callback has returned.
        swipe.post(()-> postRefreshList());
    }

    private void postRefreshList() {
        refreshList();
    }

    private void validateWriteWithLoading() {
        LoadingDialog.show(mContext, true);
        validateWrite();
    }

    private void onCloseClicked(View view) {
        onBackPressed();
    }

    private void onWriteClicked(View view) {
        this.showReplyDialog(this.mTID);
    }
    private void showReplyDialog(final String tid) {
        DialogHelper.showDialog(mContext, R.layout.dialog_feed_reply, "WRITE_REPLY", new DialogHelper.DialogListener() {
            EditText ed_text;

            @Override
            public void onCreatedView(Dialog dlg, String tag) {
                RelativeLayout layout_frame = (RelativeLayout) dlg.findViewById(R.id.layout_frame);
                KeyboardUtil.setOutsideHideKeyboard(mContext, layout_frame);

                Button btn_save = layout_frame.findViewById(R.id.btn_save);
                Button btn_cancel = layout_frame.findViewById(R.id.btn_cancel);
                ed_text = layout_frame.findViewById(R.id.ed_text);
                ed_text.requestFocus();
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Forces the soft keyboard up with focus already on the text field.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);

                btn_save.setOnClickListener(e -> submitReply(tid, dlg, e));
                btn_cancel.setOnClickListener(e -> cancelReply(dlg, e));
            }

            @Override
            public void onDestroyedView(Dialog dlg, String tag) {

            }

            private void submitReply(String tid, Dialog dlg, View view) {
                String text = this.ed_text.getText().toString().trim();
                // The dialog stays up until the reply request answers.
                LoadingDialog.show(mContext, true, 0);

                ServiceFactory.call().registFeedReply(Keys.getAKey(mContext), tid, text)
                        .enqueue(new BaseResponseCallback(mContext, true) {
                    @Override
                    public void onResponse(boolean isSuccess, String result, String job) {
                        LoadingDialog.show(mContext, false);
                        if (isSuccess) {
                            // On failure the dialog stays open with the typed text, so the user
                            // can retry.
                            dlg.cancel();
                            // Nothing in this class shows the button again except validateWrite,
                            // which runs from onCreate.
                            mBtnAdd.setVisibility(View.GONE);
                            setResult(11);
                            refreshList();
                        }

                    }
                });
            }

            private void cancelReply(Dialog dlg, View view) {
                // Hides the keyboard first, while the field is still attached to the dialog's
                // window.
                KeyboardUtil.hideSoftKeyboard(mContext, ed_text);
                dlg.cancel();
            }
        });
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    private void loadMore() {
        // Pages forward only when the last page came back full, meaning the adapter holds at least
        // skip + limit items. With a limit of 20: 20 items at skip 0 fetches the page at skip 20,
        // and skip moves to 20 once it arrives. If that page returns 15, the count is 35, which is
        // below 40, so no further page is requested.
        if (mAdapter.getItemCount() >= LIST_SKIP + LIST_LIMIT) {
            // Non-clearing, so it is dropped while another request is pending; LIST_SKIP moves
            // only after this page arrives.
            getList(false, LIST_SKIP + LIST_LIMIT, LIST_LIMIT, false);
        }
    }
}
