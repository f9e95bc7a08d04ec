package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

/**
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served on Maven Central):
 * only the members this app calls. Draws the slices it is given, clockwise from the top, each
 * with its value label and entry label.
 */
public class PieChart extends Chart<PieData> {

    private boolean usePercentValues;
    private boolean drawHole = true;
    private int entryLabelColor = Color.WHITE;
    private float entryLabelTextSize = 13f;
    private float[] drawAngles = new float[0];

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Also works out each slice's angle, which getDrawAngles then gives. */
    @Override
    public void setData(PieData data) {
        super.setData(data);
        PieDataSet set = data.getDataSet();
        float total = total(set);
        drawAngles = new float[set.getEntryCount()];
        for (int i = 0; i < drawAngles.length; i++) {
            drawAngles[i] = (total == 0f) ? 0f : 360f * Math.abs(set.getEntryForIndex(i).getValue()) / total;
        }
    }

    /** The angle in degrees of each slice, in entry order. */
    public float[] getDrawAngles() {
        return drawAngles;
    }

    /** Labels show each slice's share in percent instead of its value. */
    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    /** The stand-in never has a center text, so this changes nothing. */
    public void setDrawCenterText(boolean enabled) {
    }

    /** Leaves the middle of the pie empty, as a ring. */
    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    /** The stand-in takes no touch input, so this changes nothing. */
    public void setRotationEnabled(boolean enabled) {
    }

    public void setEntryLabelColor(int color) {
        entryLabelColor = color;
    }

    /** The entry labels' size in dp. */
    public void setEntryLabelTextSize(float size) {
        entryLabelTextSize = size;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getData() == null) {
            return;
        }
        PieDataSet set = getData().getDataSet();
        float total = total(set);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.min(width, height) / 2 - dp(4);
        float centerX = getPaddingLeft() + width / 2;
        float centerY = getPaddingTop() + height / 2;
        if (radius <= 0) {
            return;
        }
        RectF oval = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        shapePaint.setStyle(Paint.Style.FILL);
        float angle = 270f;
        for (int i = 0; i < drawAngles.length; i++) {
            shapePaint.setColor(set.getColor(i));
            canvas.drawArc(oval, angle, drawAngles[i], true, shapePaint);
            angle += drawAngles[i];
        }
        if (drawHole) {
            shapePaint.setColor(Color.WHITE);
            canvas.drawCircle(centerX, centerY, radius / 2, shapePaint);
        }

        textPaint.setTextAlign(Paint.Align.CENTER);
        float labelRadius = drawHole ? radius * 0.75f : radius * 0.6f;
        angle = 270f;
        for (int i = 0; i < drawAngles.length; i++) {
            PieEntry entry = set.getEntryForIndex(i);
            double middle = Math.toRadians(angle + drawAngles[i] / 2);
            float x = centerX + (float) (labelRadius * Math.cos(middle));
            float y = centerY + (float) (labelRadius * Math.sin(middle));
            angle += drawAngles[i];
            float value = (usePercentValues && total != 0f) ? entry.getValue() / total * 100f : entry.getValue();
            String valueText = set.getValueFormatter().getPieLabel(value, entry);
            if (set.isDrawValuesEnabled() && valueText != null && !valueText.isEmpty()) {
                setText(set.getValueTextSize(), set.getValueTextColor());
                canvas.drawText(valueText, x, y, textPaint);
                y += textPaint.getTextSize();
            }
            if (entry.getLabel() != null && !entry.getLabel().isEmpty()) {
                setText(entryLabelTextSize, entryLabelColor);
                canvas.drawText(entry.getLabel(), x, y, textPaint);
            }
        }
    }

    private static float total(PieDataSet set) {
        float total = 0f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            total += Math.abs(set.getEntryForIndex(i).getValue());
        }
        return total;
    }
}
