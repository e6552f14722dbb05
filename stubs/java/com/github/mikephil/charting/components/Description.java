// Stand-in for MPAndroidChart's Description (the chart's description text; the app passes null, so none is drawn).
package com.github.mikephil.charting.components;

public class Description {
}
