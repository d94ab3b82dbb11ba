/*
 * Adds one flag that both touch callbacks check before ViewPager sees the event; while it is set,
 * both return false.
 */
package com.norlelor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping setSwipeLocked turns off (true) and on again (false), so that a
 * gesture inside a page, such as one on a chart, does not turn the page.
 */
public class LockableViewPager extends ViewPager {

    /**
     * Starts false, so a new pager swipes normally.
     */
    private boolean swipeLocked;

    public LockableViewPager(Context context) {
        super(context);
    }

    public LockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeLocked(boolean swipeLocked) {
        this.swipeLocked = swipeLocked;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The short-circuit skips super entirely while locked, so ViewPager tracks none of the
        // gesture and it stays with the page's own views.
        return !swipeLocked && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !swipeLocked && super.onTouchEvent(event);
    }
}
