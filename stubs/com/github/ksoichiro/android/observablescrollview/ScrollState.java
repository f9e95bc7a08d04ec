package com.github.ksoichiro.android.observablescrollview;

/**
 * Stand-in for ScrollState of Android-ObservableScrollView
 * (com.github.ksoichiro:android-observablescrollview; the served 1.6.0 is built on the old support
 * RecyclerView, not androidx): the direction of the last scroll.
 */
public enum ScrollState {
    /** No scroll since the gesture began. */
    STOP,
    /** The content moved up: the scroll position grew. */
    UP,
    /** The content moved down: the scroll position shrank. */
    DOWN
}
