package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;

/**
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served on Maven Central):
 * only the members this app calls. Base of the charts: a plain view that draws the data it is
 * given; it takes no touch input and draws no description or legend.
 */
public abstract class Chart<T extends ChartData<?>> extends View {

    private final Description description = new Description();
    private final Legend legend = new Legend();
    private T data;

    /** Paint for the labels, sized and colored before each use. */
    protected final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Paint for bars, slices and lines. */
    protected final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Takes the data to draw; call invalidate to draw it. */
    public void setData(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    /** The stand-in takes no touch input, so this changes nothing. */
    public void setTouchEnabled(boolean enabled) {
    }

    /** The stand-in highlights nothing, so this changes nothing. */
    public void setHighlightPerTapEnabled(boolean enabled) {
    }

    /** Sets textPaint to a size in dp and a color. */
    protected void setText(float sizeDp, int color) {
        textPaint.setTextSize(dp(sizeDp));
        textPaint.setColor(color);
    }

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
