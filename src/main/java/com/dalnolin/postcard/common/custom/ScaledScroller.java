/*
 * A Scroller that multiplies the duration of every startScroll by a factor, 1.0 by default.
 * CustomLockViewPager uses it to slow down or speed up page changes.
 */
package com.dalnolin.postcard.common.custom;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class ScaledScroller extends Scroller
{
    /**
     * Values above 1 lengthen scrolls; values below 1 shorten them.
     */
    private double mScrollFactor = 1.0;

    public ScaledScroller(Context context)
    {
        super(context);
    }

    public ScaledScroller(Context context, Interpolator interpolator)
    {
        super(context, interpolator);
    }

    public void setScrollDurationFactor(double scrollFactor)
    {
        mScrollFactor = scrollFactor;
    }

    // scroll 시간에 배율을 적용
    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration)
    {
        // The result is truncated to an int. For example, 250 ms with a factor of 2.5 gives 625
        // ms, and 255 ms with 0.5 gives 127 ms.
        super.startScroll(startX, startY, dx, dy, (int) (duration * mScrollFactor));
    }
}
