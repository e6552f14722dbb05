// Stand-in for MPAndroidChart's DataSet: a labelled series of entries with its colours and value labels.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.IValueFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class DataSet<T extends Entry> {
    public final List<T> entries;
    public final String label;
    public List<Integer> colors = Collections.singletonList(0xff8ceaff);
    public boolean drawValues = true;
    public float valueTextSize = 20f;
    public int valueTextColor = 0xff000000;
    public IValueFormatter valueFormatter;

    public DataSet(List<T> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public T getEntryForIndex(int index) {
        return entries.get(index);
    }

    public int getEntryCount() {
        return entries.size();
    }

    public void setColor(int color) {
        colors = Collections.singletonList(color);
    }

    public void setColors(List<Integer> colors) {
        this.colors = new ArrayList<>(colors);
    }

    public int getColor() {
        return colors.get(0);
    }

    public int getColor(int index) {
        return colors.get(index % colors.size());
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    /**
     * Stored unconverted; MPAndroidChart takes the size in dp and converts it to pixels.
     */
    public void setValueTextSize(float size) {
        valueTextSize = size;
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    /**
     * Null clears the formatter here; MPAndroidChart keeps the old one.
     */
    public void setValueFormatter(IValueFormatter formatter) {
        valueFormatter = formatter;
    }
}
