package com.github.ksoichiro.android.observablescrollview;

/**
 * Stand-in for ObservableScrollViewCallbacks of Android-ObservableScrollView
 * (com.github.ksoichiro:android-observablescrollview; the served 1.6.0 is built on the old support
 * RecyclerView, not androidx): what the observable views report.
 */
public interface ObservableScrollViewCallbacks {

    /** The vertical scroll position changed; firstScroll is the first change of a gesture. */
    void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

    /** A finger touched the view. */
    void onDownMotionEvent();

    /** The gesture ended, with the direction of its last scroll. */
    void onUpOrCancelMotionEvent(ScrollState scrollState);
}
