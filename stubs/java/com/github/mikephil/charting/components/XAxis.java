// Stand-in for MPAndroidChart's XAxis: labels drawn under the chart, one per granularity step.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    public enum XAxisPosition { BOTTOM }

    public float granularity = 1f;
    public boolean avoidFirstLastClipping;

    public void setPosition(XAxisPosition position) {
        // Labels are always drawn at the bottom.
    }

    public void setAvoidFirstLastClipping(boolean enabled) {
        avoidFirstLastClipping = enabled;
    }

    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }
}
