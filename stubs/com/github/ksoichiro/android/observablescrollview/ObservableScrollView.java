package com.github.ksoichiro.android.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * Stand-in for ObservableScrollView of Android-ObservableScrollView
 * (com.github.ksoichiro:android-observablescrollview; the served 1.6.0 is built on the old support
 * RecyclerView, not androidx): a ScrollView that reports its scrolling.
 */
public class ObservableScrollView extends ScrollView {

    private final ScrollTracker tracker = new ScrollTracker();

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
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
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        tracker.onScrolled(t);
    }
}
