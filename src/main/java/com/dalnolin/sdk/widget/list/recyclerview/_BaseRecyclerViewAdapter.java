package com.dalnolin.sdk.widget.list.recyclerview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Base adapter with an optional header at adapter position 0 and an optional footer after the
 * data. When a header is set, adapter positions are one higher than data indexes.
 */
public abstract class _BaseRecyclerViewAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Adapter 타입을 결정하는 상수
     */
    public interface TYPE {
        int HEADER = 0;
        int ITEM = 1;
        int FOOTER = 2;
    }

    protected Context mContext;
    protected ArrayList<T> mArrayData;
    protected RecyclerViewFooter mFooterViews;
    protected RecyclerViewHeader mHeaderViews;

    //recyclerview full load more 변수
    private boolean isMoreLoading = false;
    /**
     * These are refreshed on every scroll event by the load-more listener and are only read there.
     */
    int firstVisibleItem, visibleItemCount, totalItemCount;
    private int visibleThreshold = 1;


    /**
     * Calls listener when the list end comes within visibleThreshold rows. It stays silent
     * afterwards until setLoadMoreLoading(false) or resetLoadMore() clears isMoreLoading.
     */
    public void addBottomLoadMore(RecyclerView listview, final LinearLayoutManager layoutManager, final OnLoadMoreListener listener) {
        listview.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recycle, int dx, int dy) {
                super.onScrolled(recycle, dx, dy);

                visibleItemCount = recycle.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                if (!isMoreLoading) {
                    // Example: 20 items, 5 children, first visible 14 gives 20 - 5 = 15 <= 14 + 1,
                    // so loading starts.
                    if (totalItemCount - visibleItemCount <= (firstVisibleItem + visibleThreshold)) {
                        isMoreLoading = true;
                        listener.onLoadMore();
                    }
                }
            }
        });
    }

    public interface OnItemCountListener {
        void onChangedItemCount();

        void onUpdateList();
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    public abstract static class RecyclerViewFooter extends RecyclerView.ViewHolder {
        public RecyclerViewFooter(View itemView) {
            super(itemView);
        }
    }

    public abstract static class RecyclerViewHeader extends RecyclerView.ViewHolder {
        public RecyclerViewHeader(View itemView) {
            super(itemView);
        }

    }

    public abstract static class BaseRecyclerViewItem extends RecyclerView.ViewHolder {
        public BaseRecyclerViewItem(View itemView) {
            super(itemView);
        }
    }

    public _BaseRecyclerViewAdapter(Context pContext) {
        mContext = pContext;
        mArrayData = new ArrayList<T>();
    }

    public void addFooterView(RecyclerViewFooter footerView) {
        mFooterViews = footerView;
    }

    public void addHeaderView(RecyclerViewHeader headerView) {
        mHeaderViews = headerView;
    }

    /**
     * 인자로 전달된 객체를 adapter 의 데이터 리스트에 추가 하기
     *
     * @param object 새로 추가 할 객체
     */
    public void add(T object) {
        mArrayData.add(object);
    }

    /**
     * 인자로 전달된 객체를 adapter 의 데이터 리스트의 지정된 위치로 삽입
     *
     * @param object   새로 추가 할 객체
     * @param position 삽입 할 위치
     */
    public void add(int position, T object) {
        mArrayData.add(position, object);
    }

    public void addAll(Collection<? extends T> collection) {
        mArrayData.addAll(collection);
    }

    public void addAll(T... objects) {
        Collections.addAll(mArrayData, objects);
    }

    public void set(int position, T object) {
        // Adapter position to data index, as in remove(int) and getItem.
        position = (mHeaderViews != null ? position - 1 : position);
        mArrayData.set(position, object);
    }


    /**
     * 인자로 전달된 객체를 adapter 의 데이터 리스트에서 삭제
     *
     * @param object 삭제할 객체
     */
    public void remove(T object) {
        mArrayData.remove(object);
    }

    public void removeAll(Collection<T> pCollection) {
        mArrayData.removeAll(pCollection);
    }

    /**
     * 지정된 위치의 아이템 삭제
     *
     * @param position 삭제할 위치
     */
    public void remove(int position) {
        // Converts an adapter position to a data index. With a header, position 0 becomes -1 and
        // nothing is removed.
        position = (mHeaderViews != null) ? position - 1 : position;
        if (position > -1) mArrayData.remove(position);
    }

    public void clear() {
        mArrayData.clear();
        // This swaps in a new list, so a list taken earlier from getDataList() no longer tracks
        // the adapter.
        mArrayData = new ArrayList<T>();
    }

    /**
     * RecyclerView에게 데이터의 아이템 개수를 알려주는 메소드
     */
    @Override
    public int getItemCount() {
        if (mArrayData == null) return 0;

        int count = mArrayData.size();
        // The header and footer each take one adapter slot.
        if (mHeaderViews != null) count++;
        if (mFooterViews != null) count++;

        return count;
    }

    public String getString(int pResId) {
        return mContext.getString(pResId);
    }

    /**
     * 지정된 위치에 생성 된 아이템의 타입을 알려 주는 메소드 (override)
     * 자식 클래스에서는 특별한 이유가 없는 한 이 메소드를 override 하지 않는다.
     *
     * @param position 아이템의 위치값
     * @return Adapter static 필드로 header, item, footer 중 하나의 값
     */
    @Override
    public int getItemViewType(int position) {

        if (mHeaderViews != null && position == 0) {
            return TYPE.HEADER;
        }

        // footer 레이아웃의 인덱스 결정하기
        if (mHeaderViews != null && mFooterViews != null && (position == (mArrayData.size() + 1))) {
            return TYPE.FOOTER;
        }
        if (mHeaderViews == null && mFooterViews != null && (position == mArrayData.size())) {
            return TYPE.FOOTER;
        }

        return TYPE.ITEM;
    }

    /**
     * 지정된 인덱스 번호의 데이터를 adapter 데이터 리스트에서 가져와서 반환해 주는 메소드
     *
     * @param position 아이템의 위치값
     * @return 지정한 인덱스 번호의 데이터, 범위를 벗어나면 null 반환
     */
    public T getItem(int position) {
        if (mArrayData == null) return null;
        // Positions outside the data, including the header slot, return null.
        if (mHeaderViews != null) position--;
        if (mArrayData.size() > position && position > -1)
            return mArrayData.get(position);
        return null;
    }

    /**
     * Takes a raw data index with no header offset or range check. An out-of-range index throws
     * IndexOutOfBoundsException.
     */
    public T getData(int position) {
        return mArrayData.get(position);
    }

    /**
     * 지정한 객체의 인덱스 값을 반환
     *
     * @param object 조회할 객체
     * @return 데이터 리스트에서 조회된 객체의 인덱스 값
     */
    public int getIndex(T object) {
        return mArrayData.indexOf(object);
    }

    /**
     * 데이터 리스트를 반환해주는 메소드
     *
     * @return 멤버필드 데이터 리스트
     */
    public ArrayList<T> getDataList() {
        return mArrayData;
    }

    /**
     * 데이터 리스트의 데이터 개수 변환
     *
     * @return 멤버필드 데이터 리스트의 개수
     */
    public int getDataCount() {
        return (mArrayData == null) ? 0 : mArrayData.size();
    }

    public boolean getIsLoadMoreLoading() {
        return isMoreLoading;
    }

    public void setLoadMoreLoading(boolean bo) {
        isMoreLoading = bo;
    }

    public void resetLoadMore() {
        isMoreLoading = false;
        visibleThreshold = 1;
    }

    /**
     * 화면에 갱신될 view 컴포넌트의 데이터를 세팅해 주기 위해 호출되는 메소드
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder's class, not the view type. Subclasses bind items in
        // onBindNormalItemView, and header and footer binding do nothing here.
        if (holder instanceof RecyclerViewHeader) {
            onBindHeaderView(holder, position);
        } else if (holder instanceof RecyclerViewFooter) {
            onBindFooterView(holder, position);
        } else {
            onBindNormalItemView(holder, position);
        }
    }

    public void onBindNormalItemView(RecyclerView.ViewHolder holder, int position) {

    }

    private void onBindHeaderView(RecyclerView.ViewHolder holder, int position) {
    }

    private void onBindFooterView(RecyclerView.ViewHolder holder, int position) {
    }

    /**
     * holder에 상태에 따른 View를 결정하는 메소드
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == TYPE.HEADER) {
            viewHolder = getHeaderViewHolder(parent);
        } else if (viewType == TYPE.FOOTER) {
            viewHolder = getFooterViewHolder(parent);
        } else {
            viewHolder = getNormalItemViewHolder(parent);
        }
        return viewHolder;
    }

    /**
     * Every call returns the single holder given to addFooterView. parent is not used.
     */
    public RecyclerViewFooter getFooterViewHolder(ViewGroup parent) {
        return mFooterViews;
    }

    public RecyclerViewHeader getHeaderViewHolder(ViewGroup parent) {
        return mHeaderViews;
    }

    /**
     * Returns null unless a subclass overrides it.
     */
    public BaseRecyclerViewItem getNormalItemViewHolder(ViewGroup parent) {
        return null;
    }
}
