package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served on Maven Central):
 * only the members this app calls. The chart's legend; this stand-in draws none.
 */
public class Legend extends ComponentBase {
}
