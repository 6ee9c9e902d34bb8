/*
 * A SwipeRefreshLayout that, once startRefreshing is called, intercepts every touch so its
 * children get none. The block lasts until setRefreshing(false) or setOnRefreshListener clears it.
 * The spinner colors are set only by the attribute constructor.
 */
package com.dalnolin.postcard.common.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.util.LayoutUtils;

import com.dalnolin.postcard.R;

public class CustomSwipeRefreshLayout extends SwipeRefreshLayout {

    /**
     * Blocks child touches while true. Only startRefreshing sets it.
     */
    boolean mIsRefreshing;

    public CustomSwipeRefreshLayout(Context context) {
        super(context);
    }

    public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Scheme colors for animation
        setColorSchemeResources(R.color.white);
        setProgressBackgroundColorSchemeColor(LayoutUtils.getColor(context, R.color.colorAccent));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Claiming every event here keeps it from reaching the children during a refresh.
        if (mIsRefreshing) {
            return true;
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void setOnRefreshListener(OnRefreshListener listener) {
        super.setOnRefreshListener(listener);

        // Registering a listener also lifts any touch block.
        mIsRefreshing = false;
    }

    public void startRefreshing() {
        mIsRefreshing = true;
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        super.setRefreshing(refreshing);

        // Only false clears the flag; setRefreshing(true) does not block touches.
        if (!refreshing) {
            mIsRefreshing = false;
        }
    }
}
