package com.github.ksoichiro.android.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * Stand-in for ObservableListView of Android-ObservableScrollView
 * (com.github.ksoichiro:android-observablescrollview; the served 1.6.0 is built on the old support
 * RecyclerView, not androidx): this app uses it as a plain ListView, so it adds nothing.
 */
public class ObservableListView extends ListView {

    public ObservableListView(Context context) {
        super(context);
    }

    public ObservableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
