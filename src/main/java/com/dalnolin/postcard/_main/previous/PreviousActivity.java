/*
 * Shows a paged list of previous postbox messages for one thread id, with swipe refresh, load
 * more, an optional banner ad and a reply button. Every server fetch goes through getList, which
 * allows only one request at a time and passes successful results to updateList. The CompareOp
 * value picks how the rows change. ALL replaces the list, on the first load and on refresh. LT
 * appends the page after the last item's id, on load more. GT puts items after the first item's id
 * at the top, after a child screen returns. The thread id survives recreation through the saved
 * state.
 */
package com.dalnolin.postcard._main.previous;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.ads.AdBase;
import app.ads.AdSwitcher;
import app.ads.SpaceItemDecoration;
import app.network.ResponseCallback;
import app.network.ServiceFactory;
import app.push.PushReceiverActivity;
import app.util.LayoutUtils;
import app.util2.PreferenceUtil;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.postbox.message.PostboxMessage;
import com.dalnolin.postcard._main.previous.adapter.PreviousAdapter;
import com.dalnolin.postcard._main.special_bird.SpecialBirdReplyActivity;
import com.dalnolin.postcard._main.write.WriteActivity;
import com.dalnolin.postcard.application.AppConstants;
import com.dalnolin.postcard.application.Keys;
import com.dalnolin.postcard.common.custom.CustomSwipeRefreshLayout;
import com.dalnolin.postcard.common.custom.LoadingDialog;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

public class PreviousActivity extends PushReceiverActivity {

    Activity mContext;
    PreviousAdapter<PostboxMessage> mAdapter;
    /**
     * mInitListLoading turns true on the first response, so the full-screen loading layout fades
     * only once.
     */
    boolean mAdRemoval, mIsLoading, mInitListLoading;
    AdBase mADBanner;
    /**
     * Page size for the first load, refresh and load more.
     */
    int LIST_LIMIT = 5;
    /**
     * Size of the latest response; zero, including before any response arrives, makes onLoadMore
     * do nothing.
     */
    int LOAD_LIST_COUNT;

    LinearLayoutManager mLayoutmanager;

    @CustomAnnontationInterface.FindView
    View btn_close;

    @CustomAnnontationInterface.FindView
    protected LinearLayout empty, layout_loading;

    @CustomAnnontationInterface.FindView
    View btn_reply;

    @CustomAnnontationInterface.FindView
    CustomSwipeRefreshLayout swipe;

    @CustomAnnontationInterface.FindView(id = R.id.list)
    RecyclerView mList;

    @CustomAnnontationInterface.FindView
    View layout_root;

    String mTID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_previous);
        LayoutUtils.setStatusBarTranslucent(this, true);
        mContext = this;
        setup(this, true, false);
        // Result 11 goes back to the caller unless onActivityResult replaces it with 26.
        setResult(11);
        initLayout(savedInstanceState);

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mADBanner != null) mADBanner.pause();

        if (layout_root != null && layout_root.getVisibility() == View.VISIBLE) {
            // The root is hidden right away and fades to zero alpha; onResume cancels the fade and
            // resets alpha, so the screen is fully visible again even if the fade had not
            // finished.
            ViewCompat.animate(layout_root).alpha(0).withEndAction(() -> restoreRootAlpha()).start();
            layout_root.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mADBanner != null) mADBanner.resume();
        if (layout_root != null) {
            ViewCompat.animate(layout_root).cancel();
            layout_root.setAlpha(1f);
        }
        if (layout_root != null && layout_root.getVisibility() != View.VISIBLE)
            layout_root.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("tid", mTID);
    }

    /**
     * @param savedInstanceState 앱 부활을 위한 정보
     */
    public void initLayout(Bundle savedInstanceState) {

        // The first creation reads the launching intent, and recreation reads the "tid" key
        // written in onSaveInstanceState.
        mTID = savedInstanceState == null ? getIntent().getStringExtra("tid") : savedInstanceState.getString("tid");

        mAdRemoval = PreferenceUtil.readBoolean(mContext, "SETTING_AD_REMOVAL");
        // With ad removal on, mADBanner stays null, which the pause and resume null checks allow
        // for.
        if (!mAdRemoval)
            mADBanner = AdSwitcher.initBanner(mContext, getClass().getSimpleName(), AdSwitcher.BannerSizeType.DEFAULT, (ViewGroup) layout_root);

        btn_close.setOnClickListener(this::onCloseClicked);

        mList.setItemAnimator(new DefaultItemAnimator());
        mList.addItemDecoration(new SpaceItemDecoration(3));
        ((SimpleItemAnimator) mList.getItemAnimator()).setSupportsChangeAnimations(false);

        mLayoutmanager = new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false);
        mList.setLayoutManager(mLayoutmanager);
        mAdapter = new PreviousAdapter<>(mContext, R.layout.item_list_previous_me, empty, null);
        mAdapter.addBottomLoadMore(mList,mLayoutmanager, this::onLoadMore);
        mList.setAdapter(mAdapter);

        swipe.setOnRefreshListener(this::onSwipeRefresh);

        btn_reply.setOnClickListener(this::onReplyClicked);
        loadInitialList();

    }

    private void loadInitialList() {
        LoadingDialog.show(mContext, true);
        // An empty id with ALL asks for the first page; getList's callback hides this loading
        // dialog.
        getList(false, "", AppConstants.CompareOp.ALL, LIST_LIMIT);
    }

    private void onLoadMore() {

        if (LOAD_LIST_COUNT == 0)
            return;

        // Example: with 5 items loaded, item 4's id is the anchor, and LT asks for up to 5 items
        // past it.
        int total = mAdapter.getDataCount();
        if (total > 0) {
            PostboxMessage item = mAdapter.getItem(total - 1);
            getList(false, item._id, AppConstants.CompareOp.LT, LIST_LIMIT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // For result 25 or 26 with data, the returned _id is passed up with result 26 and this
        // screen closes. With no data and a non-empty list, at most one item past the current
        // first item is fetched with GT.
        if (resultCode == 25 || resultCode == 26) {
            if (data != null) {
                String mId = data.getStringExtra("_id");
                Intent mIntent = new Intent();
                mIntent.putExtra("_id", mId);
                setResult(26, mIntent);
                finish();
            } else if (mAdapter.getDataCount() > 0)
                getList(false, mAdapter.getItem(0)._id, AppConstants.CompareOp.GT, 1);
        }

    }

    private void onSwipeRefresh() {
        // Posting defers the refresh to the swipe layout's message queue instead of running it
        // inside the listener.
        swipe.post(this::onRefreshTriggered);
    }

    private void onCloseClicked(View view) {
        onBackPressed();
    }

    private void onReplyClicked(View view) {
        if (mAdapter.getDataCount() > 0) {
            PostboxMessage msg = mAdapter.getItem(0);
            // If the newest message is the user's own or already a reply, the reply screen opens
            // for the thread; otherwise the write screen opens for that message. An empty list
            // always opens the reply screen.
            if (msg.isMy || msg.reply) {
                SpecialBirdReplyActivity.open(mContext, mTID);
            } else {
                WriteActivity.open(mContext, msg);
            }
        } else {
            SpecialBirdReplyActivity.open(mContext, mTID);
        }

    }

    public static void open(Activity activity, String tid) {
        Intent mIntent = new Intent(activity, PreviousActivity.class);
        mIntent.putExtra("tid", tid);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing instance in the task,
        // and request code 1000 routes the result back to the caller.
        activity.startActivityForResult(mIntent, 1000);
        // The opening fade is skipped when the low-system preference is set; closing through
        // onBackPressed always fades.
        if (!PreferenceUtil.readBoolean(activity, "SETTING_LOW_SYSTEM"))
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void onRefreshTriggered() {
        refreshList();
    }

    private void restoreRootAlpha() {
        layout_root.setAlpha(1.0f);
    }

    private void refreshList() {
        swipe.startRefreshing();
        // Load more is reset before the request, so the bottom loader can fire again after a
        // refresh.
        mAdapter.resetLoadMore();
        getList(true, "", AppConstants.CompareOp.ALL, LIST_LIMIT);
    }

    private void updateList(boolean isRefresh, List<PostboxMessage> response, AppConstants.CompareOp type) {

        // An empty page sets this to zero, which stops load more until a later response is
        // non-empty.
        LOAD_LIST_COUNT = response.size();

        // ALL clears first, so a refresh replaces the rows instead of appending to them.
        if (type == AppConstants.CompareOp.ALL) {
            mAdapter.clear();
            mAdapter.notifyDataSetChanged();
        }

        if (response.size() < 1) {

            if (isRefresh) {
                mAdapter.clear();
                mAdapter.notifyDataSetChanged();
            }

            if (mAdapter.getItemCount() < 1)
                emptyView(true);

        } else {

            ArrayList<PostboxMessage> newMsgList = new ArrayList<>();

            int inserted;
            for (int i = 0; i < response.size(); i++) {

                PostboxMessage item = response.get(i);

                switch (type) {
                    case ALL:
                    case LT:
                        // Each item is appended at the current end, and only that index is
                        // notified.
                        inserted = mAdapter.getDataCount();
                        mAdapter.add(item);
                        mAdapter.notifyItemInserted(inserted);
                        break;

                    case GT:
                        // The first visible position is read before inserting, so the list follows
                        // new items only if the user was already at the top. Each GT item goes to
                        // index 0, so a response [a, b] leaves b above a.
                        int firstVisiblePosition = mLayoutmanager.findFirstVisibleItemPosition();
                        mAdapter.add(0, item);
                        mAdapter.notifyItemInserted(0);
                        if (firstVisiblePosition == 0)  mList.scrollToPosition(0);
                        break;
                }

            }

            if (newMsgList.size() > 0) {
                mAdapter.clear();
                mAdapter.addAll(newMsgList);
                mAdapter.notifyDataSetChanged();
            }

            emptyView(mAdapter.getItemCount() < 1);

        }
    }

    public void emptyView(boolean isEmpty) {
        empty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }

    public void getList(final boolean isRefresh, String _id, final AppConstants.CompareOp type, int limit) {

        // A call made while another is in flight is dropped, not queued.
        if (mIsLoading)
            return;

        mIsLoading = true;

        // The CompareOp is sent as its ordinal, so reordering the enum constants changes the
        // values the server receives.
        ServiceFactory.call().getPostcardPreviousListV2(Keys.getAKey(mContext), mTID, _id, String.valueOf(type.ordinal()), String.valueOf(limit)).enqueue(new ResponseCallback<List<PostboxMessage>>(mContext, true) {

            @Override
            public void onResponse(boolean success, retrofit2.Call<List<PostboxMessage>> call, Response<List<PostboxMessage>> response, String errorMsg) {

                super.onResponse(success, call, response, errorMsg);

                // Cleared first, so a failed response does not block later fetches.
                mIsLoading = false;

                if (!mInitListLoading) {
                    mInitListLoading = true;
                    ViewCompat.animate(layout_loading).alpha(0).withEndAction(() -> hideLoadingLayout()).setDuration(100L);
                }

                LoadingDialog.show(mContext, false);

                // On failure the rows stay unchanged, but the loaders below are still reset.
                if (success) {
                    updateList(isRefresh, response.body(), type);
                }

                // The load-more footer and the swipe spinner stop after every response, success or
                // failure.
                mAdapter.setLoadMoreLoading(false);
                swipe.setRefreshing(false);
            }
        });

    }

    private void hideLoadingLayout() {
        layout_loading.setVisibility(View.GONE);
    }

}
