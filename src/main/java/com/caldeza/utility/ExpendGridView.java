package com.caldeza.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * GridView that is as tall as all its rows, so it shows every item inside a scrolling parent
 * instead of scrolling by itself.
 */
public class ExpendGridView extends GridView {

    public ExpendGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Measures with the largest AT_MOST height, so the grid takes the height of all its rows. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST));
    }
}
