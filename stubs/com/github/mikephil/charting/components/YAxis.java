package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served on Maven Central):
 * only the members this app calls. A vertical axis of a bar chart.
 */
public class YAxis extends AxisBase {
}
