// Stand-in for MPAndroidChart's LineDataSet: line width, smoothing, point circles and fill of one line.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet extends DataSet<Entry> implements ILineDataSet {
    public enum Mode { CUBIC_BEZIER }

    public boolean cubic;
    public float cubicIntensity = 0.2f;
    public float lineWidth = 1f;
    public boolean drawCircles = true;
    public int circleColor = 0xff8ceaff;
    public int circleColorHole = 0xffffffff;
    public boolean drawFilled;

    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    public void setMode(Mode mode) {
        cubic = mode == Mode.CUBIC_BEZIER;
    }

    /**
     * Stored as given; MPAndroidChart clamps the intensity to between 0.05 and 1.
     */
    public void setCubicIntensity(float intensity) {
        cubicIntensity = intensity;
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public void setDrawCircles(boolean enabled) {
        drawCircles = enabled;
    }

    public void setCircleColor(int color) {
        circleColor = color;
    }

    public void setCircleColorHole(int color) {
        circleColorHole = color;
    }

    public void setDrawFilled(boolean filled) {
        drawFilled = filled;
    }
}
