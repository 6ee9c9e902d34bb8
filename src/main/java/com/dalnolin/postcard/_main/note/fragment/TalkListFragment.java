/*
 * Shows a paged, pull-to-refresh list of talk notes fetched from the server, filtered by a numeric
 * type and an optional hashtag. onCreateView binds the views and calls initLayout, which wires the
 * adapter, swipe refresh, bottom load-more and a three-button floating menu. The first load waits
 * until the fragment is shown to the user, via setUserVisibleHint or initLayout. Full reloads go
 * through reloadList, which resets the offset and fetches the first page. getList lets one request
 * run at a time and passes results to loadTalks, which merges them into the adapter.
 */
package com.dalnolin.postcard._main.note.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.ads.FloatingMenu;
import app.ads.SpaceItemDecoration;
import app.network.ServiceFactory;
import app.network.ResponseCallback;
import app.util2.KeyboardUtil;
import app.util2.StringUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.hashtag.HashtagActivity;
import com.dalnolin.postcard._main.note.adapter.TalkAdapter;
import com.dalnolin.postcard._main.note.model.TalkNote;
import com.dalnolin.postcard._main.tutorial.TutorialActivity;
import com.dalnolin.postcard.application.Keys;
import com.dalnolin.postcard.common.custom.CustomSwipeRefreshLayout;
import com.dalnolin.postcard.common.custom.LoadingDialog;
import com.dalnolin.postcard.common.custom.SnackbarMenus;
import com.dalnolin.sdk.annontation.CustomAnnontation;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Response;

public class TalkListFragment extends Fragment
{
    /**
     * Filter values sent to the server as the type parameter; in this class only TYPE_ALL is
     * compared against.
     */
    public static final int TYPE_ALL = 0;
    public static final int TYPE_STAMP = 1;
    public static final int TYPE_SINGLE = 2;
    public static final int TYPE_BEST = 3;
    public static final int TYPE_MY_LIKE = 4;
    public static final int TYPE_MENTIONED = 5;

    Activity mContext;
    TalkAdapter<TalkNote> mAdapter;
    RequestManager mRequestManager;
    @CustomAnnontationInterface.FindView(id = R.id.list)
    RecyclerView mList;
    LinearLayoutManager mLayoutmanager;

    @CustomAnnontationInterface.FindView
    protected LinearLayout layout_loading;
    @CustomAnnontationInterface.FindView
    CustomSwipeRefreshLayout swipe;
    @CustomAnnontationInterface.FindView
    FrameLayout layout_fab;
    @CustomAnnontationInterface.FindView(textsize = 16)
    TextView tv_hashtag;
    @CustomAnnontationInterface.FindView
    View layout_hashtag;
    @CustomAnnontationInterface.FindView
    protected LinearLayout empty;

    String mTID;
    /**
     * Read from arguments and replaced by the filter menu; sent as a string with every list
     * request.
     */
    int mFilterType;
    View mLayout;
    FloatingMenu mFAB;

    String mHashtag;
    /**
     * Becomes true on the first response, so the full-screen loading layout fades out only once.
     */
    boolean mInitListLoading;
    /**
     * Set before a request and cleared in its callback, so getList ignores calls while a request
     * is pending.
     */
    boolean mIsLoading;

    /**
     * Page size; LIST_SKIP holds the offset of the last page loaded successfully, not the number
     * of loaded items.
     */
    int LIST_LIMIT = 20;
    int LIST_SKIP = 0;
    /**
     * Set after a local removal, so the next load-more refetches from the current item count
     * instead of jumping a full page.
     */
    boolean mLoadMoreReload;

    /**
     * Arguments start empty, so unless the caller adds them, "tid" reads as null and "type" as 0
     * (TYPE_ALL) in onCreateView.
     */
    public static TalkListFragment newInstance()
    {
        TalkListFragment fragment = new TalkListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mContext = getActivity();

        mLayout = inflater.inflate(R.layout.layout_note_list_2, container, false);
        // Must run before initLayout, which uses the FindView-annotated views right away.
        new CustomAnnontation(mContext, this, mLayout);
        KeyboardUtil.setOutsideHideKeyboard(mContext, mLayout);

        mTID = getArguments().getString("tid");
        mFilterType = getArguments().getInt("type");

        initLayout(savedInstanceState);

        return mLayout;
    }

    public void initLayout(Bundle savedInstanceState)
    {
        mRequestManager = Glide.with(this);

        DefaultItemAnimator animator = new DefaultItemAnimator();
        mList.setItemAnimator(animator);
        // Change animations are turned off on the next line so the frequent notifyDataSetChanged
        // calls don't cross-fade rows.
        mList.addItemDecoration(new SpaceItemDecoration(3));
        ((SimpleItemAnimator) mList.getItemAnimator()).setSupportsChangeAnimations(false);

        mLayoutmanager = new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false);
        mList.setLayoutManager(mLayoutmanager);

        // Allows up to 500 spare views for each of view types 0 and 1.
        mList.getRecycledViewPool().setMaxRecycledViews(0, 500);
        mList.getRecycledViewPool().setMaxRecycledViews(1, 500);

        // Items in the adapter can request a hashtag filter, which replaces the current one and
        // reloads.
        mAdapter = new TalkAdapter<TalkNote>(mContext, mRequestManager, empty, updateFilter ->
                setHashtagAndReload(updateFilter));

        layout_hashtag.setOnClickListener(this::clearHashtag);

        // The adapter calls loadMoreTalks when the list is scrolled to its bottom.
        mAdapter.addBottomLoadMore(mList, mLayoutmanager, this::loadMoreTalks);
        mList.setAdapter(mAdapter);

        swipe.setOnRefreshListener(this::onSwipeRefresh);

        layout_fab.setVisibility(View.VISIBLE);
        mFAB = new FloatingMenu(layout_fab, new int[]{R.drawable.btn_edit
                , R.mipmap.icon_filter, R.mipmap.icon_feed_hashtag});
        mFAB.setOnClickMenuListener(this::onFabMenuSelected);
        mFAB.setOnOpenMenuListener(this::onFabMenuOpened);

        // mIsCreated is set by setUserVisibleHint; if the hint came before this view existed, the
        // first load starts here, otherwise the menu stays hidden until the hint arrives.
        if (mIsCreated)
        {
            if (mFAB != null)
                mFAB.show();

            showLoadingAndReload();
        }
        else
        {
            if (mFAB != null)
                mFAB.hide();
        }
    }

    private void showLoadingAndReload()
    {
        LoadingDialog.show(mContext, true);
        reloadList();
    }

    private void onSwipeRefresh()
    {
        // Posted so the reload runs after the refresh gesture's own handling finishes.
        swipe.post(() -> reloadList());
    }

    private void onFabMenuSelected(int index)
    {
        // Index follows the drawable array in initLayout: 0 edit, 1 filter, 2 hashtag.
        switch (index)
        {
            case 0:
                mAdapter.openWrite(null, null, () -> false);
                break;
            case 1:
                showFilterMenu();
                break;
            case 2:
                HashtagActivity.open(mContext);
                break;
        }
    }

    private void onFabMenuOpened()
    {
        updateFabColor();
    }

    private void updateFabColor()
    {
        // The filter button (index 1) is tinted mint while any filter other than TYPE_ALL is
        // active.
        mFAB.setMenuColor(1, mFilterType == TYPE_ALL ? getResources().getColor(R.color.floatingSubButton)
                : getResources().getColor(R.color.mint1));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Dispatches on resultCode, not requestCode. Codes 9 and 39 reload the list, and 39 may
        // first replace the hashtag; code 8 removes one note locally without refetching.
        switch (resultCode)
        {
            case 9:
            case 39:
            {
                if (resultCode == 39 && data != null)
                    mHashtag = data.getStringExtra("hashtag");

                reloadList();
            }
            break;
            case 8:
            {
                if (data == null)
                    return;

                String tid = data.getStringExtra("tid");
                if(StringUtils.isNotEmpty(tid))
                {
                    int position = findPosition(tid);
                    if(position > -1)
                    {
                        mAdapter.remove(position);
                        mAdapter.notifyItemRemoved(position);

                        // Example: 40 items loaded, one removed, so LIST_SKIP becomes 39; with
                        // mLoadMoreReload set, the next load-more requests skip 39, limit 20, so
                        // no note is skipped.
                        LIST_SKIP = mAdapter.getDataCount();
                        mAdapter.resetLoadMore();
                        mLoadMoreReload = true;
                    }
                }
            }
            break;
        }
    }

    /**
     * Linear scan by id; returns -1 when no loaded note matches.
     */
    private int findPosition(String tid)
    {
        for (int position = 0; position < mAdapter.getDataCount(); position++)
        {
            TalkNote item = mAdapter.getItem(position);
            if (item != null && tid.equals(item.get_id()))
                return position;
        }
        
        return -1;
    }

    private void loadMoreTalks()
    {
        // Fetches more only if the last page appeared full or a removal is pending. Example:
        // LIST_SKIP 20 and 40 items gives skip 40; with 35 items nothing is requested.
        if (mAdapter.getItemCount() >= LIST_SKIP + LIST_LIMIT || mLoadMoreReload)
        {
            getList(false, mLoadMoreReload ? LIST_SKIP : LIST_SKIP + LIST_LIMIT, LIST_LIMIT);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    boolean mIsCreated;
    @SuppressLint("CheckResult")
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        // On the first visible hint the flag is set even if the view isn't visible yet; initLayout
        // then performs the load.
        if (isVisibleToUser && !mIsCreated)
        {
            mIsCreated = true;
            if (!isVisible()) return;

            TutorialActivity.openOnce(mContext, TutorialActivity.TutorialType.TALK);

            // A short delay before showing the menu and starting the first load.
            Completable.timer(250, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(() ->
            {
                showFabWhenReady();
            });
        }
        else if (mIsCreated)
        {
            // On later hint changes, the menu is shown or hidden after a short delay to match the
            // fragment's visibility.
            Completable.timer(200, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(() ->
            {
                syncFabVisibility();
            });
        }
    }

    private void showFabWhenReady() throws Exception
    {
        // The reload is handed to the menu's show call; without a menu it starts directly.
        if (mFAB != null)
            mFAB.show(this::showLoadingAndReload);
        else
            showLoadingAndReload();
    }

    private void syncFabVisibility() throws Exception
    {
        if (mFAB != null)
        {
            if (!isVisible())
                mFAB.hide();
            else
                mFAB.show();
        }
    }

    private void showFilterMenu()
    {
        SnackbarMenus.showTalkFilterMenu(mContext, R.layout.snackbar_talk_filter_menu, mFilterType,
                mLayout, new SnackbarMenus.MenuSelectListener()
                {
                    @Override
                    public void OnSelected(int type)
                    {
                        // A negative type means no choice was made; otherwise the loading dialog
                        // covers a one-second delay before the filter is applied.
                        if(type > -1)
                        {
                            LoadingDialog.show(mContext, true, 0);

                            mList.postDelayed(() -> applyFilter(type), 1000);
                        }
                    }

                    @Override
                    public void OnClose()
                    {

                    }

                    void applyFilter(int type)
                    {
                        mFilterType = type;
                        reloadList();
                    }
                });
    }

    public void emptyView(boolean isEmpty)
    {
        empty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }

    private void reloadList()
    {
        // The hashtag bar shows "#tag" only when a hashtag is set.
        if (StringUtils.isNotEmpty(mHashtag))
        {
            tv_hashtag.setText("#" + mHashtag);
            layout_hashtag.setVisibility(View.VISIBLE);
        }
        else
            layout_hashtag.setVisibility(View.GONE);

        swipe.startRefreshing();

        // Offset and load-more state are reset so paging restarts from the first page.
        LIST_SKIP = 0;
        mAdapter.resetLoadMore();
        getList(true, LIST_SKIP, LIST_LIMIT);
    }

    public void getList(final boolean bClear, int nSkip, int nLimit)
    {
        // A call made while a request is pending returns without fetching.
        if (mIsLoading)
            return;

        mIsLoading = true;

        ServiceFactory
                .call()
                .getTalkList(Keys.getAKey(mContext), mHashtag, String.valueOf(mFilterType), String.valueOf(nSkip), String.valueOf(nLimit))
                .enqueue(new ResponseCallback<List<TalkNote>>(mContext, true)
                {
                    void hideLoading(){layout_loading.setVisibility(View.GONE);}

                    @Override
                    public void onResponse(boolean success, Call<List<TalkNote>> call, Response<List<TalkNote>> response, String message)
                    {
                        super.onResponse(success, call, response, message);
                        
                        mIsLoading = false;

                        // The initial loading layout fades out over 100 ms and is then set to
                        // GONE.
                        if (!mInitListLoading)
                        {
                            mInitListLoading = true;
                            ViewCompat.animate(layout_loading).alpha(0).withEndAction(() -> hideLoading()).setDuration(100);
                        }

                        LoadingDialog.show(mContext, false);
                        if (success)
                        {
                            emptyView(false);

                            // LIST_SKIP changes only on success, so a failed load-more is retried
                            // at the same offset.
                            LIST_SKIP = nSkip;
                            // Once a load-more succeeds after a removal, later load-mores advance
                            // by full pages again.
                            if (!bClear)
                                mLoadMoreReload = false;

                            loadTalks(response.body(), bClear, nSkip, nLimit);
                        }

                        // Runs on both success and failure so the load-more and swipe spinners
                        // always stop.
                        mAdapter.setLoadMoreLoading(false);
                        swipe.setRefreshing(false);
                    }
                });
    }

    private void loadTalks(List<TalkNote> list, boolean bClear, int nSkip, int nLimit)
    {
        // An empty page clears the list only on a reload; the empty view appears only if nothing
        // remains.
        if (list.size() < 1)
        {
            if (bClear)
            {
                mAdapter.clear();
                mAdapter.notifyDataSetChanged();
            }

            if (mAdapter.getItemCount() < 1)
                emptyView(true);
            return;
        }

        List<TalkNote> newNotes = new ArrayList<>();
        for (TalkNote note : list)
        {
            // Membership uses TalkNote's equals, so a note already in the adapter is not added
            // again when pages overlap.
            if (mAdapter != null && mAdapter.getDataList().size() > 0)//중복 추가 방지.
                if (mAdapter.getDataList().contains(note))
                    continue;

            newNotes.add(note);

            // Each new note's image is preloaded into Glide's caches with disk caching for all
            // variants.
            mRequestManager
                    .asBitmap()
                    .load(note.getPIDURI())
                    .apply(new RequestOptions()
                            .fitCenter()
                            .diskCacheStrategy(DiskCacheStrategy.ALL))
                    .preload();
        }

        if (bClear)
            mAdapter.clear();

        mAdapter.addAll(newNotes);

        // After a reload with results, the list jumps back to the top.
        if (mAdapter.getItemCount() < 1)
            emptyView(true);
        else if (bClear)
            mList.scrollToPosition(0);

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Used by the adapter callback; the hashtag bar is refreshed by reloadList.
     */
    private void setHashtagAndReload(String hashtag)
    {
        mHashtag = hashtag;
        reloadList();
    }

    /**
     * Dropping the hashtag makes the next request unfiltered by tag.
     */
    private void clearHashtag(View v)
    {
        layout_hashtag.setVisibility(View.GONE);
        mHashtag = null;
        reloadList();
    }
}
