package com.cymelix.tb.sangihe.app.utils;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.List;

/**
 * Shows the label at the x value's index, and nothing for an x outside the labels.
 */
public class IndexAxisValueFormatter extends ValueFormatter {

    private final List<String> labels;

    public IndexAxisValueFormatter(List<String> labels) {
        this.labels = labels;
    }

    @Override
    public String getFormattedValue(float value) {
        int index = Math.round(value);
        if (labels == null || index < 0 || index >= labels.size()) return "";
        return labels.get(index);
    }
}
