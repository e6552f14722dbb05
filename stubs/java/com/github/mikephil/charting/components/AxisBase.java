// Stand-in for MPAndroidChart's AxisBase: what the charts read to draw an axis' labels and range.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public abstract class AxisBase {
    public boolean enabled = true;
    public float textSize = 20f;
    public IAxisValueFormatter valueFormatter;
    public Float axisMinimum, axisMaximum;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Stored as given; MPAndroidChart clamps the size to 6–24 and converts it from dp.
     */
    public void setTextSize(float size) {
        textSize = size;
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public void setAxisMinimum(float min) {
        axisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        axisMaximum = max;
    }

    public String format(float value) {
        return valueFormatter != null ? valueFormatter.getFormattedValue(value, this) : String.valueOf(value);
    }
}
