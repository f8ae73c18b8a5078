/*
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which no registry reachable here
 * serves. Only the members the app calls; a chart keeps the data it is given and draws nothing.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;

public abstract class Chart<T extends ChartData<?>> extends View {

    private final Description description = new Description();
    private final XAxis xAxis = new XAxis();
    private T data;

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only keeps the reference; MPAndroidChart's setData also sets up default value formatters and
     * calls notifyDataSetChanged.
     */
    public void setData(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }

    public Description getDescription() {
        return description;
    }

    public XAxis getXAxis() {
        return xAxis;
    }
}
