package com.github.ksoichiro.android.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Stand-in for ObservableRecyclerView of Android-ObservableScrollView
 * (com.github.ksoichiro:android-observablescrollview; the served 1.6.0 is built on the old support
 * RecyclerView, not androidx): an androidx RecyclerView that reports its scrolling.
 */
public class ObservableRecyclerView extends RecyclerView {

    private final ScrollTracker tracker = new ScrollTracker();

    public ObservableRecyclerView(Context context) {
        super(context);
    }

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks listener) {
        tracker.setCallbacks(listener);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        tracker.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        tracker.onScrolled(computeVerticalScrollOffset());
    }
}
