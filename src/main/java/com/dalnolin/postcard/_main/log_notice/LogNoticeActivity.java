/*
 * Shows a paged, filterable list of notice log entries fetched from the server, with
 * pull-to-refresh, a filter button and an optional banner ad. onCreate wires the views and the
 * adapter, then calls loadInitialPage. Every load goes through the five-argument getList, which
 * checks mIsLoading, enqueues a Retrofit call with the current filter, skip and limit, and passes
 * the body to applyListResult. Paging state lives in LIST_SKIP and LIST_LIMIT: loadNextPage moves
 * the skip forward, and refreshList resets it to zero and replaces the rows. Every resume after
 * the first one also triggers a full refresh.
 */
package com.dalnolin.postcard._main.log_notice;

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
import app.util.LayoutUtils;
import app.ads.AdBase;
import app.ads.AdSwitcher;
import app.ads.SpaceItemDecoration;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.log_notice.adapter.LogNoticeAdapter;
import com.dalnolin.postcard._main.log_notice.model.NoticeItem;
import com.dalnolin.postcard.application.Keys;
import com.dalnolin.postcard.common.custom.CustomSwipeRefreshLayout;
import com.dalnolin.postcard.common.custom.LoadingDialog;
import com.dalnolin.postcard.common.custom.SnackbarMenus;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface.FindView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class LogNoticeActivity extends PermissionActivity {
  @FindView protected CustomSwipeRefreshLayout swipe;
  // 로그 리스트
  @FindView(id = R.id.list) protected RecyclerView mList;
  protected @FindView View layout_loading;
  protected @FindView View empty;
  LogNoticeAdapter<NoticeItem> mAdapter;

  boolean mIsCreated;
  Activity mContext;
  /**
   * Set to true when a request is enqueued and cleared in its callback. While it is true, getList
   * returns at once, so a page request, refresh or filter change issued during a request is
   * dropped rather than queued.
   */
  boolean mIsLoading; // 다음페이지 로딩메시지중에는 중복 없이
  /**
   * Becomes true on the first response, whether it succeeded or failed, so layout_loading fades
   * out once only.
   */
  boolean mInitListLoading; // 최초 시작시에만 사용

  AdBase mADBanner; // 광고
  boolean mAdRemoval; // 광고 제거 옵션
  @FindView LinearLayout layout_root;

  // 리스트 출력 개수
  int LIST_LIMIT = 40;
  /**
   * Offset of the last requested page. It starts at 0, grows by LIST_LIMIT in loadNextPage (0, 40,
   * 80, ...) and goes back to 0 in refreshList.
   */
  int LIST_SKIP = 0;
  // 메시지타입
  public static final int TYPE_NONE = 0; // 기본값
  public static final int TYPE_PROFILE = 1;
  public static final int TYPE_FEED = 2;
  public static final int TYPE_STAMP = 3;
  public static final int TYPE_TALK = 4;
  /**
   * Set from the position chosen in the filter menu and sent to the server as a string; it also
   * picks the filter button icon. The default of 0 matches TYPE_NONE.
   */
  int mFilterType;

  @FindView View layout_frame;

  @FindView(id = R.id.btn_filter) FloatingActionButton mBtnFilter;

  // 로딩 처리
  private void loadInitialPage() {
    // The dialog is closed in the getList callback, which calls LoadingDialog.show(mContext,
    // false) whether or not the request succeeded.
    LoadingDialog.show(mContext, true);
    getList(false);
  }

  private void onBackClicked(View view) {
    onBackPressed();
  }
  private void loadNextPage() {
    // A next page is requested only when the adapter holds at least skip + limit items. With skip
    // 0 and limit 40, 40 rows are needed. A short last page, for example 25 rows, never meets the
    // check, so reaching the bottom stops sending requests.
    if (!mIsLoading && mAdapter.getItemCount() >= LIST_SKIP + LIST_LIMIT) {
      // The skip moves forward before the call, so the second request asks for offset 40 with
      // limit 40.
      LIST_SKIP += LIST_LIMIT;
      getList(false, LIST_SKIP, LIST_LIMIT, false);
    }
  }
  // BACK
  private void onCloseClicked(View view) {
    onBackPressed();
  }

  // call
  public static void open(
      Activity activity) {
    Intent i = new Intent(activity, LogNoticeActivity.class);
    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // Starts this screen for a result with request code 1000; onCreate sets result code 11. The
    // fade transition is skipped when the low-system setting is on.
    activity.startActivityForResult(i, 1000);
    if (!PreferenceUtil.readBoolean(activity, "SETTING_LOW_SYSTEM")) {
      activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
  }
  // 새로고침 처리
  private void scheduleRefresh() {
    // Posting puts the refresh on the view's message queue, so it runs after the refresh listener
    // returns instead of inside it.
    swipe.post(this::onSwipeRefreshed);
  }
  private void onSwipeRefreshed() {
    refreshList();
  }

  // 필터
  private void showFilterMenu(View view) {
    SnackbarMenus.showLogNoticeFilterMenu(mContext, R.layout.snackbar_notice_log_filter_menu,
        mFilterType, mList, new SnackbarMenus.MenuSelectListener() {
          @Override public void OnClose() {
          }
          @Override public void OnSelected(int position) {
            // A negative position means nothing was chosen. Otherwise the loading dialog appears
            // and the filter is applied one second later.
            if (position > -1) {
              LoadingDialog.show(mContext, true, 0);
              mList.postDelayed(() -> {
                applyFilter(position);
              }, 1000);
            }
          }
          private void applyFilter(int position) {
            // The filter must be set before refreshList, because getList reads mFilterType when it
            // builds the request.
            mFilterType = position;
            // 필터 변경
            mBtnFilter.setImageResource(getFilterIconRes());
            // 업데이트
            refreshList();
          }
        });
  }
  private void refreshList() {
    // Goes back to the first page, resets the adapter's load-more state and asks getList to clear
    // the old rows before adding the result.
    swipe.startRefreshing();
    LIST_SKIP = 0;
    mAdapter.resetLoadMore();
    getList(true);
  }

  private void hideFrame() {
    layout_frame.setAlpha(1f);
    layout_frame.setVisibility(View.INVISIBLE);
  }

  /**
   * Merges one response into the adapter. The ids already shown are collected into a set. With
   * clearAll, the old rows are dropped and the whole response is added. Otherwise only items with
   * new ids are appended. With applyTop, each new item is inserted at index 0, so the response
   * order is reversed: [a, b] into an empty list gives [b, a]. With applyInsertLast as well, new
   * items are appended at the end instead.
   */
  private void applyListResult(List<NoticeItem> data, boolean clearAll, int skip, int limit,
      boolean applyTop, boolean applyInsertLast) {
    // An empty response clears the rows only during a refresh. An empty later page keeps the
    // existing rows and shows the empty view only if no rows remain.
    if (data.size() < 1) {
      if (clearAll) {
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();
      }
      if (mAdapter.getItemCount() < 1) {
        emptyView(true);
      }
      return;
    }
    HashSet<String> existList = new HashSet<>();
    for (NoticeItem item : mAdapter.getDataList()) {
      // Null ids are never added to the set, so an incoming item with a null id is never treated
      // as a duplicate.
      if (item.get_id() != null) {
        existList.add(item.get_id());
      }
    }
    // 데이터를 넣는다.
    List<NoticeItem> newList = new ArrayList<>();
    for (NoticeItem item : data) {
      // 최상단만 바로 업데이트
      if (applyTop) {
        if (!existList.contains(item.get_id())) {
          if (!applyInsertLast) {
            mAdapter.add(0, item);
          } else {
            mAdapter.add(item);
          }
        }
        mAdapter.notifyDataSetChanged();
        continue;
      }
      // 새로고침 작업일이 아닌경우
      if (!clearAll && existList.contains(item.get_id())) {
        continue;
      }
      // 여기까지 정상 처리면 신규항목
      newList.add(item);
    }
    if (!applyTop) {
      if (clearAll) {
        mAdapter.clear();
      }
      mAdapter.addAll(newList);
    }
    // Also reached after a refresh whose items were all filtered out, which leaves the list empty.
    if (mAdapter.getItemCount() < 1) {
      emptyView(true);
    }
    mAdapter.notifyDataSetChanged();
    existList.clear();
  }

  public void emptyView(boolean isEmpty) {
    empty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
  }

  // 필터 아이콘
  int getFilterIconRes() {
    int res;
    // Values 1 to 4 get their own icons. Any other value, including 0, falls back to the all-logs
    // icon.
    switch (mFilterType) {
      case LogNoticeActivity.TYPE_PROFILE:
        res = R.mipmap.icon_feed_best;
        break;
      case LogNoticeActivity.TYPE_FEED:
        res = R.mipmap.icon_log_feed;
        break;
      case LogNoticeActivity.TYPE_STAMP:
        res = R.mipmap.icon_log_stamp;
        break;
      case LogNoticeActivity.TYPE_TALK:
        res = R.mipmap.icon_log_talk;
        break;
      case LogNoticeActivity.TYPE_NONE:
      default:
        res = R.mipmap.icon_log_all;
        break;
    }
    return res;
  }

  public void getList(boolean isRefresh) {
    getList(isRefresh, LIST_SKIP, LIST_LIMIT, false);
  }
  public void getList(boolean isRefresh, int skip, int limit, boolean update) {
    getList(isRefresh, skip, limit, update, false);
  }
  /**
   * The callback captures skip, limit and the flags, so applyListResult sees the values this
   * request was sent with even if LIST_SKIP changes meanwhile. isRefresh becomes clearAll, update
   * becomes applyTop, and updateInsert becomes applyInsertLast.
   */
  public void getList(boolean isRefresh, int skip, int limit, boolean update, boolean updateInsert) {
    // 다음 페이지 로딩처리 메시지 표시중에는 실행하지 않는다.
    if (mIsLoading) {
      return;
    }
    mIsLoading = true;
    // Filter, skip and limit are sent as strings: filter 2, skip 40 and limit 40 become "2", "40"
    // and "40".
    ServiceFactory.call().getLogNoticeList(Keys.getAKey(mContext),
        String.valueOf(mFilterType), String.valueOf(skip), String.valueOf(limit))
        .enqueue(new ResponseCallback<List<NoticeItem>>(mContext, true) {
          @Override public void onResponse(boolean isSuccess, Call<List<NoticeItem>> call,
              Response<List<NoticeItem>> response, String errMessage) {
            super.onResponse(isSuccess, call, response, errMessage);
            // Cleared first, before any view work, so the next page or a refresh can start even
            // after a failed response.
            mIsLoading = false;
            if (!mInitListLoading) {
              mInitListLoading = true;
              // 초기 로딩화면 제거
              ViewCompat.animate(layout_loading)
                  .alpha(0)
                  .withEndAction(LogNoticeActivity.this::hideLoadingLayout)
                  .setDuration(100);
            }
            LoadingDialog.show(mContext, false);
            // On failure the rows and the empty view are left unchanged; only the indicators below
            // are stopped.
            if (isSuccess) {
              // 빈화면 숨기기
              emptyView(false);
              // apply to list
              applyListResult(response.body(), isRefresh, skip, limit, update, updateInsert);
            }
            // Both the load-more indicator and the swipe spinner are stopped on every response,
            // whether it succeeded or not.
            mAdapter.setLoadMoreLoading(false);
            swipe.setRefreshing(false);
          }
        });
  }
  private void hideLoadingLayout() {
    layout_loading.setVisibility(View.GONE);
  }

  @Override public void onBackPressed() {
    finish();
    // This fade is always applied, unlike the one in open, which depends on the low-system
    // setting.
    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
  }
  @FindView(textsize = 14) View btn_close;
  @FindView(textsize = 13) TextView tv_title;
  //--------------------------------------------------------------------------------------------
  // OVERRIDE
  //--------------------------------------------------------------------------------------------
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mContext = this;
    // 상태바
    LayoutUtils.setStatusBarTranslucent(this, true);
    setContentView(R.layout.activity_note_history);
    // view binding
    setup(this, true, false);
    mAdRemoval = PreferenceUtil.readBoolean(mContext, "SETTING_AD_REMOVAL");
    // The banner exists only when ad removal is off, which is why onPause and onResume check
    // mADBanner for null.
    if (!mAdRemoval) {
      mADBanner =
          AdSwitcher.initBanner(mContext, getClass().getSimpleName(), AdSwitcher.BannerSizeType.DEFAULT,
              layout_root);
    }
    // list 구성
    mList.setItemAnimator(new DefaultItemAnimator());
    mList.addItemDecoration(new SpaceItemDecoration(3));
    btn_close.setOnClickListener(v -> onBackClicked(v));
    // list 구성
    mList.setItemAnimator(new DefaultItemAnimator());
    ((SimpleItemAnimator) mList.getItemAnimator()).setSupportsChangeAnimations(false);
    LinearLayoutManager mLayoutManager = new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false);
    mList.setLayoutManager(mLayoutManager);
    // adapter
    mAdapter = new LogNoticeAdapter<>(mContext, R.layout.item_list_log_notice, empty, null);
    mList.setAdapter(mAdapter);
    // 하단 도달시 다음 페이지 로딩
    mAdapter.addBottomLoadMore(mList, mLayoutManager, this::loadNextPage);
    btn_close.setOnClickListener(v -> onCloseClicked(v));
    // 당기기
    swipe.setOnRefreshListener(this::scheduleRefresh);
    // 필터
    mBtnFilter.show();
    mBtnFilter.setOnClickListener(this::showFilterMenu);
    // 타이틀
    tv_title.setText(getString(R.string.msg_log_title));
    // 결과 처리
    setResult(11);
    // 아이콘 업데이트
    mBtnFilter.setImageResource(getFilterIconRes());
    // 첫로딩 작업 처리
    loadInitialPage();
  }

  //------------------------------------------------------------------------------------------------
  @Override protected void onDestroy() {
    super.onDestroy();
  }

  @Override protected void onPause() {
    super.onPause();
    if (mADBanner != null) {
      mADBanner.pause();
    }
    if (layout_frame != null && layout_frame.getVisibility() == View.VISIBLE) {
      // hideFrame restores alpha to 1 while hiding the frame, so the next onResume only has to
      // make it visible again.
      ViewCompat.animate(layout_frame).alpha(0).withEndAction(this::hideFrame).start();
    }
  }

  @Override protected void onResume() {
    super.onResume();
    if (mADBanner != null) {
      mADBanner.resume();
    }
    if (layout_frame != null) {
      // Cancelling an unfinished fade from onPause keeps its end action from hiding the frame
      // after it is shown again.
      ViewCompat.animate(layout_frame).cancel();
      layout_frame.setAlpha(1f);
    }
    if (layout_frame != null && layout_frame.getVisibility() != View.VISIBLE) {
      layout_frame.setVisibility(View.VISIBLE);
    }
    // The first onResume comes right after onCreate, which has already started the initial load.
    // So only later resumes refresh, and each return to this screen reloads from the first page.
    if (mIsCreated) {
      refreshList();
    } else {
      mIsCreated = true;
    }
  }
}
