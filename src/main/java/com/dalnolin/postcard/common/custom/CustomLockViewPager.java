/*
 * A ViewPager whose swipe handling can be switched off. Its page-change scroll time can be scaled
 * by swapping, through reflection, its private scroller for a ScaledScroller. Call
 * postInitViewPager before setScrollDurationFactor, because mScroller stays null until that swap
 * succeeds. Locking only blocks touch input.
 */
package com.dalnolin.postcard.common.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

public class CustomLockViewPager extends ViewPager {

    private boolean mIsLock;

    private ScaledScroller mScroller = null;

    public CustomLockViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomLockViewPager(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While locked, this neither intercepts touches nor handles them, so swipes cannot change
        // the page.
        if (mIsLock) {
            return false;
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mIsLock) {
            return false;
        }

        return super.onTouchEvent(ev);
    }

    public void setLock(boolean isLock) {
        mIsLock = isLock;
    }

    //scroll time 조절
    public void postInitViewPager() {
        try {
            Class<?> viewpager = ViewPager.class;
            // Reads ViewPager's private mScroller and static sInterpolator fields. The new
            // scroller keeps the stock interpolator and changes only the duration. Any reflection
            // failure is swallowed and leaves mScroller null.
            Field scroller = viewpager.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            Field interpolator = viewpager.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);

            // sInterpolator is static, so it is read with a null instance.
            mScroller = new ScaledScroller(getContext(), (Interpolator) interpolator.get(null));

            scroller.set(this, mScroller);

        } catch (Exception e) {
        }
    }

    /**
     * Works only after postInitViewPager has installed the scroller.
     */
    public void setScrollDurationFactor(double scrollFactor) {
        mScroller.setScrollDurationFactor(scrollFactor);
    }

}
