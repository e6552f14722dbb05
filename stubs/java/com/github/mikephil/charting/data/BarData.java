// Stand-in for MPAndroidChart's BarData: the bar series of a BarChart, their bar width and grouping.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarData extends ChartData<IBarDataSet> {
    public float barWidth = 0.85f;

    public BarData(List<IBarDataSet> dataSets) {
        super(dataSets);
    }

    public void setBarWidth(float width) {
        barWidth = width;
    }

    /** Puts the sets' i-th bars side by side in group i, groups of width sets * (barWidth + barSpace) + groupSpace from fromX. */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        int count = getDataSets().size();
        float slot = barWidth + barSpace, groupWidth = count * slot + groupSpace;
        for (int k = 0; k < count; k++) {
            List<? extends Entry> entries = getSet(k).entries;
            for (int i = 0; i < entries.size(); i++)
                entries.get(i).setX(fromX + i * groupWidth + groupSpace / 2 + k * slot + slot / 2);
        }
    }
}
