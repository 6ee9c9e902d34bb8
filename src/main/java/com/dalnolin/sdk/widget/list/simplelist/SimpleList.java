package com.dalnolin.sdk.widget.list.simplelist;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical list built from plain child views. Each entry in mItems pairs an inflated view with its
 * data, in list order.
 */
public abstract class SimpleList extends LinearLayout {

    public class ItemObject<T> {

        public ItemObject(View pView, T pData) {
            view = pView;
            data = pData;
        }

        public T data;
        public View view;
    }

    private LayoutInflater mLayoutInflater;
    private List<ItemObject<?>> mItems;
    private View mEmptyLayout; // 아무 아이템도 없을때 표시할 뷰

    /**
     * The view is inflated without a parent. A null item returns null and adds nothing, but the
     * layout is still inflated first.
     */
    public <T> View addItem(int resourceID, T item) {

        View item_layout = mLayoutInflater.inflate(resourceID, null);

        if (item_layout == null || item == null)
            return null;

        ItemObject<T> container = new ItemObject<T>(item_layout, item);

        mItems.add(container);
        this.addView(item_layout);

        setItemlayout(container);
        return item_layout;

    }

    /**
     * 특정 위치에 아이템을 추가할때
     */
    public <T> View insertItem(int resourceID, int index, T item) {

        // An index at or past the end appends instead of inserting.
        if (mItems.size() <= index) {
            return addItem(resourceID, item);
        }

        // 아이템 뷰 생성해서 지정한 위치에 넣는다
        View item_layout = mLayoutInflater.inflate(resourceID, null);

        if (item_layout == null || item == null)
            return null;

        ItemObject<T> container = new ItemObject<T>(item_layout, item);

        mItems.add(index, container);
        this.addView(item_layout, index);

        setItemlayout(container);
        return item_layout;

    }

    /**
     * 아이템의 레이아웃 ID 를 변경한다 이 메서드 이후에 setItemlayout() 메서드를 직접 호출해야 한다
     */
    public <T> View changeItemLayout(int index, int resourceID) {
        // The layout is inflated and returned even when index is out of range.
        View item_layout = mLayoutInflater.inflate(resourceID, null);

        if (mItems.size() > index) {
            ItemObject<T> container = (ItemObject<T>) mItems.get(index);
            // 레이아웃만 바꾸고 데이터는 그대로 따르도록 한다
            removeView(container.view);
            container.view = item_layout;
            addView(item_layout, index);

            // 리스트 갱신
            mItems.set(index, container);
        }

        return item_layout;
    }

    /**
     * 뷰 아이템에 데이터 변경작업을 한다 주의사항 - 여기서 getView에서 만들어낸 오브젝트에 데이터를 대입한다.
     */
    public abstract <T> void setItemlayout(ItemObject<T> object);

    /**
     * 인덱스로 아이템을 삭제한다
     */
    public void remove(int index) {

        if (mItems.size() > index) {
            removeView(mItems.get(index).view);
            mItems.remove(index);
        }
    }

    /**
     * 해당 뷰 아이템을 삭제한다
     */
    public void remove(View view) {
        // The view is matched by identity, so an unknown view removes nothing.
        int idx = getIndex(view);
        if (idx >= 0) {
            removeView(view);
            mItems.remove(idx);
        }
    }

    public void removeAll() {
        mItems.clear();
        this.removeAllViews();
    }

    /**
     * 전체 아이템의 갯수를 리턴한다
     */
    public int getCount() {
        return mItems.size();
    }

    /**
     * 해당 뷰의 Index 값을 리턴한다
     *
     * @return 입력된 뷰가 리스트에 없을때 -1을 리턴한다
     */
    public int getIndex(View view) {

        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).view == view) {
                return i;
            }
        }

        return -1;
    }

    public View getView(int index) {
        if (mItems.size() > index) {
            return mItems.get(index).view;
        }

        return null;
    }

    public <T> View updateItem(int index, T item) {

        if (mItems.size() <= index)
            return null;
        ItemObject<T> container = (ItemObject<T>) mItems.get(index);
        // 교체
        container.data = item;
        mItems.set(index, container);
        setItemlayout(container);

        return container.view;
    }

    public <T> View updateItem(int index, T item, int layoutID) {

        if (mItems.size() <= index)
            return null;
        ItemObject<T> container = (ItemObject<T>) mItems.get(index);
        // 교체
        container.data = item;
        removeView(container.view);
        container.view = mLayoutInflater.inflate(layoutID, null);
        addView(container.view, index);
        mItems.set(index, container);
        setItemlayout(container);

        return container.view;
    }

    public <E> void setListData(List<E> list, int resourceID) {

        // The empty view is checked against the incoming list. Items are appended to any existing
        // ones, not replaced.
        checkEmpty(list);

        for (E t : list) {
            addItem(resourceID, t);
        }
    }

    /**
     * 리스트를 업데이트 한다 데이터 갯수가 달라진 상황에서도 작동하도록 구현한다
     */
    public <T> void updateList(List<T> list, int resourceID) {
        int i = 0;

        for (i = 0; i < list.size(); i++) {
            if (getView(i) == null) {
                addItem(resourceID, list.get(i));
            } else {
                updateItem(i, list.get(i));
            }
        }

        // 새 리스트보다 많은 나머지 아이템을 삭제한다
        for (; i < mItems.size(); ) {
            remove(i);
        }

        checkEmpty(list);
    }

    private <E> void checkEmpty(List<E> list) {
        // ===================
        // 특수 기능, 아이템이 없을때 특정 뷰를 표시해준다
        // ===================
        if (mEmptyLayout != null) {
            // The empty view is removed first, so repeated checks never attach it twice. It comes
            // back, after the items, only for an empty list.
            removeView(mEmptyLayout);

            if (list.size() < 1) {
                addView(mEmptyLayout);
                mEmptyLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 아이템이 없는 경우 특정 레이아웃을 표시하도록 한다
     */
    public View setEmptyView(int resourceID) {

        // The empty view stays hidden and unattached until checkEmpty sees an empty list.
        mEmptyLayout = mLayoutInflater.inflate(resourceID, null);
        mEmptyLayout.setVisibility(View.GONE);

        return mEmptyLayout;
    }

    /**
     * The constructor adds this view to parent, so constructing a list also places it on screen.
     */
    public SimpleList(Context context, ViewGroup parent) {
        super(context);

        this.setOrientation(VERTICAL);
        this.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL); // 자식의 가로 위치를 중앙으로 지정

        // get layout inflater
        this.mLayoutInflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mItems = new ArrayList<SimpleList.ItemObject<?>>();

        // 부모 뷰에 붙이기
        parent.addView(this);
    }

}
