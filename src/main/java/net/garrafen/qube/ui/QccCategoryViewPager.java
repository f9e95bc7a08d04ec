/*
 * A ViewPager whose swiping can be turned off at run time. While the flag is false, both touch
 * handlers return false without calling ViewPager, so drags neither get intercepted from the
 * children nor move the pages.
 */
package net.garrafen.qube.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

// 스와이핑 방지 변수추가, true 일경우에만 스와이핑 기능
public class QccCategoryViewPager extends ViewPager {
    /**
     * Starts true, so the pager behaves like a plain ViewPager until setEnable(false) is called.
     */
    private boolean swipeEnabled = true;

    public QccCategoryViewPager(Context context) {
        super(context);
    }

    public QccCategoryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (this.swipeEnabled) {
            return super.onInterceptTouchEvent(event);
        } else {
            return false;
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        if (this.swipeEnabled) {
            return super.onTouchEvent(event);
        } else {
            return false;
        }
    }

    /**
     * The new value applies from the next touch event; pages can still be changed from code while
     * swiping is off.
     */
    public void setEnable(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }
}
