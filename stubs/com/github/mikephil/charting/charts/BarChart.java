/*
 * Lays out and draws the whole chart again on each onDraw from the current data and axis settings;
 * unlike the library's BarChart, it has no zooming, scrolling, animation or highlighting.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

/**
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served on Maven Central):
 * only the members this app calls. Draws the bars it is given, their value labels, the left axis
 * and the x axis labels.
 */
public class BarChart extends Chart<BarData> {

    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final XAxis xAxis = new XAxis();
    private boolean drawBarShadow;
    /**
     * The grid background is on by default here, while the library's bar-line charts leave it off
     * until setDrawGridBackground(true) is called.
     */
    private boolean drawGridBackground = true;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    /** The stand-in never draws a right axis. */
    public YAxis getAxisRight() {
        return axisRight;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    /** Draws a full-height grey bar behind each bar. */
    public void setDrawBarShadow(boolean enabled) {
        drawBarShadow = enabled;
    }

    /** Fills the plot area light grey. */
    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    /** The stand-in takes no touch input, so this changes nothing. */
    public void setPinchZoom(boolean enabled) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        BarData data = getData();
        if (data == null || data.getDataSets().isEmpty()) {
            return;
        }
        float half = data.getBarWidth() / 2;
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = 0f;
        for (BarDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry entry = set.getEntryForIndex(i);
                minX = Math.min(minX, entry.getX() - half);
                maxX = Math.max(maxX, entry.getX() + half);
                maxY = Math.max(maxY, entry.getY());
            }
        }
        if (minX > maxX) {
            return;
        }
        float minY = (axisLeft.getAxisMinimum() != null) ? axisLeft.getAxisMinimum() : 0f;
        // 10 % head room above the highest bar, like the library's default.
        maxY = Math.max(maxY, minY + axisLeft.getGranularity()) * 1.1f;
        float yStep = step(axisLeft, maxY - minY);
        String widest = axisLeft.getValueFormatter().getFormattedValue(maxY);

        setText(axisLeft.getTextSize(), axisLeft.getTextColor());
        float left = getPaddingLeft() + (axisLeft.isEnabled() ? textPaint.measureText(widest) + dp(6) : dp(4));
        float right = getWidth() - getPaddingRight() - dp(4);
        float top = getPaddingTop() + dp(data.getDataSets().get(0).getValueTextSize()) + dp(4);
        setText(xAxis.getTextSize(), xAxis.getTextColor());
        float xLabelHeight = xAxis.isEnabled() ? textPaint.getTextSize() + dp(4) : 0f;
        boolean xAtBottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float bottom = getHeight() - getPaddingBottom() - dp(2) - (xAtBottom ? xLabelHeight : 0f);
        if (!xAtBottom) {
            top += xLabelHeight;
        }
        float scaleX = (right - left) / (maxX - minX);
        float scaleY = (bottom - top) / (maxY - minY);

        if (drawGridBackground) {
            shapePaint.setStyle(Paint.Style.FILL);
            shapePaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(left, top, right, bottom, shapePaint);
        }
        shapePaint.setStrokeWidth(dp(1));
        if (axisLeft.isEnabled()) {
            setText(axisLeft.getTextSize(), axisLeft.getTextColor());
            textPaint.setTextAlign(Paint.Align.RIGHT);
            for (float y = minY; y <= maxY; y += yStep) {
                float py = bottom - (y - minY) * scaleY;
                canvas.drawText(axisLeft.getValueFormatter().getFormattedValue(y), left - dp(4),
                        py + textPaint.getTextSize() / 3, textPaint);
                if (axisLeft.isDrawGridLinesEnabled()) {
                    shapePaint.setColor(axisLeft.getGridColor());
                    canvas.drawLine(left, py, right, py, shapePaint);
                }
            }
            shapePaint.setColor(axisLeft.getAxisLineColor());
            canvas.drawLine(left, top, left, bottom, shapePaint);
        }
        if (xAxis.isEnabled()) {
            setText(xAxis.getTextSize(), xAxis.getTextColor());
            textPaint.setTextAlign(Paint.Align.CENTER);
            float xStep = step(xAxis, maxX - minX);
            float labelY = xAtBottom ? bottom + textPaint.getTextSize() + dp(2) : top - dp(4);
            for (float x = (float) Math.ceil(minX / xStep) * xStep; x <= maxX; x += xStep) {
                float px = left + (x - minX) * scaleX;
                canvas.drawText(xAxis.getValueFormatter().getFormattedValue(x), px, labelY, textPaint);
                if (xAxis.isDrawGridLinesEnabled()) {
                    shapePaint.setColor(xAxis.getGridColor());
                    canvas.drawLine(px, top, px, bottom, shapePaint);
                }
            }
            shapePaint.setColor(xAxis.getAxisLineColor());
            canvas.drawLine(left, xAtBottom ? bottom : top, right, xAtBottom ? bottom : top, shapePaint);
        }

        shapePaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
        for (BarDataSet set : data.getDataSets()) {
            setText(set.getValueTextSize(), set.getValueTextColor());
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry entry = set.getEntryForIndex(i);
                float barLeft = left + (entry.getX() - half - minX) * scaleX;
                float barRight = left + (entry.getX() + half - minX) * scaleX;
                // A value below the axis start is clamped to it, so a negative value with the
                // start at 0 gives a bar of no height (barTop equals bottom), whereas the library
                // draws negative bars downward from zero.
                float barTop = bottom - (Math.max(entry.getY(), minY) - minY) * scaleY;
                if (drawBarShadow) {
                    shapePaint.setColor(Color.rgb(215, 215, 215));
                    canvas.drawRect(barLeft, top, barRight, bottom, shapePaint);
                }
                shapePaint.setColor(set.getColor(i));
                canvas.drawRect(barLeft, barTop, barRight, bottom, shapePaint);
                if (set.isDrawValuesEnabled()) {
                    canvas.drawText(set.getValueFormatter().getFormattedValue(entry.getY()),
                            (barLeft + barRight) / 2, barTop - dp(2), textPaint);
                }
            }
        }
    }

    /** The label step of an axis over range: a round number, at least its granularity. */
    private static float step(AxisBase axis, float range) {
        double raw = range / Math.max(1, axis.getLabelCount());
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double round = Math.ceil(raw / magnitude) * magnitude;
        return (float) Math.max(axis.getGranularity(), round);
    }
}
