/*
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which no registry reachable here
 * serves. Only the members the app calls; a chart keeps the data it is given and draws nothing.
 */
package com.github.mikephil.charting.formatter;

public abstract class ValueFormatter {

    /** The text shown for a value. */
    public String getFormattedValue(float value) {
        return String.valueOf(value);
    }
}
