package com.github.ksoichiro.android.observablescrollview;

import android.view.MotionEvent;

/**
 * Part of the stand-in for Android-ObservableScrollView
 * (com.github.ksoichiro:android-observablescrollview; the served 1.6.0 is built on the old support
 * RecyclerView, not androidx): turns the touch events and scroll positions of one view into its
 * callbacks.
 */
final class ScrollTracker {

    private ObservableScrollViewCallbacks callbacks;
    private int scrollY;
    private boolean firstScroll;
    private boolean dragging;
    private ScrollState scrollState = ScrollState.STOP;

    void setCallbacks(ObservableScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    int getScrollY() {
        return scrollY;
    }

    void onTouchEvent(MotionEvent ev) {
        if (callbacks == null) {
            return;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                firstScroll = dragging = true;
                scrollState = ScrollState.STOP;
                callbacks.onDownMotionEvent();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                callbacks.onUpOrCancelMotionEvent(scrollState);
                break;
        }
    }

    /** Reports a new position; an unchanged one is not reported. */
    void onScrolled(int newScrollY) {
        if (newScrollY == scrollY) {
            return;
        }
        scrollState = (newScrollY > scrollY) ? ScrollState.UP : ScrollState.DOWN;
        scrollY = newScrollY;
        if (callbacks != null) {
            callbacks.onScrollChanged(newScrollY, firstScroll, dragging);
            firstScroll = false;
        }
    }
}
