package com.caldeza.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager that the user cannot swipe: pages change only through setCurrentItem, as the main
 * screen's tab buttons do.
 */
public class NonSwipeableViewPager extends ViewPager {

    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Never takes touches from the pages, so their own views still get them. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }

    /** Ignores drags that reach the pager itself. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
