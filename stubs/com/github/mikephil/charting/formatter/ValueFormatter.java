package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.data.PieEntry;

/**
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served on Maven Central):
 * only the members this app calls. Turns values into the text of axis and value labels.
 */
public abstract class ValueFormatter {

    /** The text of an axis label or a bar's value label. */
    public String getFormattedValue(float value) {
        return String.valueOf(value);
    }

    /** The text of a slice's value label (a percentage when the chart uses percent values). */
    public String getPieLabel(float value, PieEntry pieEntry) {
        return getFormattedValue(value);
    }
}
