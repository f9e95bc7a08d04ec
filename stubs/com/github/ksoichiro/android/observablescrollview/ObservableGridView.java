package com.github.ksoichiro.android.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;

/**
 * Stand-in for ObservableGridView of Android-ObservableScrollView
 * (com.github.ksoichiro:android-observablescrollview; the served 1.6.0 is built on the old support
 * RecyclerView, not androidx): a GridView that reports its scrolling. The position assumes rows of
 * equal height.
 */
public class ObservableGridView extends GridView {

    private final ScrollTracker tracker = new ScrollTracker();

    public ObservableGridView(Context context) {
        this(context, null);
    }

    public ObservableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                View first = getChildAt(0);
                if (first != null) {
                    int row = firstVisibleItem / Math.max(1, getNumColumns());
                    tracker.onScrolled(row * first.getHeight() - first.getTop() + getPaddingTop());
                }
            }
        });
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks listener) {
        tracker.setCallbacks(listener);
    }

    /** The last reported vertical scroll position in pixels. */
    public int getCurrentScrollY() {
        return tracker.getScrollY();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        tracker.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }
}
