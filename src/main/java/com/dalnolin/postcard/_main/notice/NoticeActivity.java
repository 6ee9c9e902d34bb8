/*
 * Shows a full-screen list of notices of one type, fetched from the server. The type arrives as
 * the "type" extra and is kept across recreation in saved state. onCreate stores the type and
 * context, calls setup, sets result code 11 and runs initLayout, which wires the close button, the
 * list and a NoticeAdapter before showLoadingAndFetch opens a loading dialog and calls getList.
 * getList blocks overlapping requests with mIsLoading. Its callback clears that flag, fades out
 * the inline loading layer on the first response only, hides the dialog and, on success, replaces
 * the adapter's contents. onPause fades and hides the root view, and onResume shows it again.
 */
package com.dalnolin.postcard._main.notice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.network.ResponseCallback;
import app.network.ServiceFactory;
import app.push.PushReceiverActivity;
import app.ads.SpaceItemDecoration;
import app.util.LayoutUtils;
import app.util2.PreferenceUtil;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.notice.adapter.NoticeAdapter;
import com.dalnolin.postcard._main.notice.model.Notice;
import com.dalnolin.postcard.application.Keys;
import com.dalnolin.postcard.common.custom.CustomSwipeRefreshLayout;
import com.dalnolin.postcard.common.custom.LoadingDialog;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class NoticeActivity extends PushReceiverActivity {

    @CustomAnnontationInterface.FindView
    View btn_close;
    @CustomAnnontationInterface.FindView
    View layout_root ;
    @CustomAnnontationInterface.FindView
    protected LinearLayout layout_loading;
    @CustomAnnontationInterface.FindView
    protected LinearLayout empty;
    @CustomAnnontationInterface.FindView
    CustomSwipeRefreshLayout swipe;

    @CustomAnnontationInterface.FindView(id = R.id.list)
    RecyclerView mList;

    /**
     * 이 리스트의 타입이다.
     */
    String mType;

    /**
     * 이 화면의 맥락전달을 위한 변수
     */
    Activity mContext;

    /**
     * 목록 로딩 여부
     */
    boolean mInitListLoading;
    /**
     * True while a getNoticeList request is pending. getList sets it before enqueueing, and
     * onResponse clears it whether or not the call succeeded.
     */
    boolean mIsLoading;

    /*
    *  로딩 전체타입 / 업데이트
    * */
    public static String TYPE_ALL = "0";
    public static String TYPE_GT = "1";


    /**
     * Created in initLayout. showNotices and the getList callback both use it, so initLayout must
     * run before any list load.
     */
    NoticeAdapter<Notice> mAdapter;


    /**
     * 로딩 레이어를 표시하고 필요 데이터를 조회한다.
     */
    private void showLoadingAndFetch() {

        // The dialog opened here stays up until getList's callback calls
        // LoadingDialog.show(mContext, false).
        LoadingDialog.show(mContext,true);

        getList();
    }



    private void onCloseClicked(View v) {
        onBackPressed();
    }


    private void restoreRootAlpha() {
        layout_root.setAlpha(1);
    }


    private void showNotices(List<Notice> travels) {
       // Replaces rather than appends. The adapter is cleared, refilled with every received notice
       // in order, then redrawn with one notifyDataSetChanged. An empty list leaves the adapter
       // empty.
       mAdapter.clear();

        for (int i = 0; i < travels.size(); i++) {
            Notice next = travels.get(i);
            mAdapter.add(next);
        }

        mAdapter.notifyDataSetChanged();
    }


    /**
     * Launches with request code 1000 and the given type. FLAG_ACTIVITY_CLEAR_TOP closes any
     * activities above an existing instance in the task. The fade transition is skipped when the
     * SETTING_LOW_SYSTEM preference is true.
     */
    public static void open(Activity context, String type) {

        Intent intent = new Intent(context, NoticeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("type", type);
        context.startActivityForResult(intent, 1000);

        if (!PreferenceUtil.readBoolean(context, "SETTING_LOW_SYSTEM")) {
            context.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }


    public void getList() {
        // region 로딩조건체크
        if (mIsLoading) {
            // A call made while a load is pending is dropped, not queued, so at most one request
            // is in flight.
            return;
        }

        this.mIsLoading = true;
        // endregion



        ServiceFactory.call().getNoticeList(Keys.getAKey(mContext), mType)
                .enqueue(new ResponseCallback<List<Notice>>(mContext, true) {

                    private void hideLoading() {
                        layout_loading.setVisibility(View.GONE);
                    };

                    @Override
                    public void onResponse(boolean success, Call<List<Notice>> call, Response<List<Notice>> response, String message) {
                        super.onResponse(success, call, response, message);

                        NoticeActivity.this.mIsLoading = false;

                        // mInitListLoading starts false. Only the first response fades the inline
                        // loading layer to alpha 0 over 100 ms and then sets it GONE; later
                        // responses leave it hidden.
                        if (!NoticeActivity.this.mInitListLoading) {

                            NoticeActivity.this.mInitListLoading = true;
                            ViewCompat.animate(layout_loading).alpha(0f).withEndAction(() -> hideLoading()).setDuration(100);
                        }

                        LoadingDialog.show(NoticeActivity.this.mContext, false);

                        // On failure the current list stays as it is, and only the loading
                        // indicators below are reset.
                        if (success) {
                            showNotices(response.body());
                        }

                        // Runs for success and failure alike, so the load-more footer and the
                        // swipe spinner never stay active after a response.
                        mAdapter.setLoadMoreLoading(false);
                        swipe.setRefreshing(false);
                    }
                });
    }



    /*
    * 화면 레이아웃 설정
    * */
    public void initLayout(Bundle savedInstanceState) {

        btn_close.setOnClickListener(v -> onCloseClicked(v));


        // 리스트 아이템 사이 간격
        mList.setItemAnimator(new DefaultItemAnimator());

        mList.addItemDecoration(new SpaceItemDecoration(3));
        ((SimpleItemAnimator) mList.getItemAnimator()).setSupportsChangeAnimations(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false);
        mList.setLayoutManager(layoutManager);

        // Handing over the empty view lets the adapter manage the empty state. No item click
        // listener is given.
        mAdapter = new NoticeAdapter<>(mContext,R.layout.item_list_notice, empty, null);
        mList.setAdapter(mAdapter);

        showLoadingAndFetch();
    }


    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutUtils.setStatusBarTranslucent(this, true);
        setContentView(R.layout.activity_list_base);

        /**
         * 이 리스트의 타입이다.
         */
        mType = (savedInstanceState == null) ? getIntent().getStringExtra("type") : savedInstanceState.getString("type");


        // Must be set before initLayout and getList, which pass mContext to the layout manager,
        // the adapter, Keys.getAKey and the response callback.
        mContext = this;

        setup(this, true ,false);

        // Set at creation, so the caller that used open() with request code 1000 receives 11
        // unless a later setResult changes it.
        setResult(11);


        // 레이아웃 초기화
        initLayout(savedInstanceState);

        // Pull-to-refresh is turned off, so swipe.setRefreshing(false) in the callback only resets
        // its state.
        swipe.setEnabled(false);
    }


    @Override
    protected void onPause() {
        super.onPause();

        // The root is marked INVISIBLE at once while the fade runs. The end action,
        // restoreRootAlpha, sets alpha back to 1 so the view is opaque when onResume makes it
        // VISIBLE again.
        if (layout_root != null && layout_root.getVisibility() == View.VISIBLE) {
            ViewCompat.animate(layout_root).alpha(0).withEndAction(()-> restoreRootAlpha()).start();
            layout_root.setVisibility(View.INVISIBLE);
        }
    }



    @Override
    protected void onResume() {
        super.onResume();

        if (layout_root != null && layout_root.getVisibility() != View.VISIBLE) {
            layout_root.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same "type" key that onCreate reads when savedInstanceState is
        // non-null.
        outState.putString("type", mType);
    }
}
