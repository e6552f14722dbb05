// Stand-in for MPAndroidChart's ChartData: the data sets of a chart; value-label settings go to every set present.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.IValueFormatter;

import java.util.List;

public abstract class ChartData<T> {
    private final List<T> dataSets;

    public ChartData(List<T> dataSets) {
        this.dataSets = dataSets;
    }

    public List<T> getDataSets() {
        return dataSets;
    }

    public DataSet<?> getSet(int index) {
        return (DataSet<?>)dataSets.get(index);
    }

    /**
     * A null formatter is passed on to each set; MPAndroidChart's ChartData ignores null.
     */
    public void setValueFormatter(IValueFormatter formatter) {
        for (T set : dataSets)
            ((DataSet<?>)set).setValueFormatter(formatter);
    }

    public void setValueTextSize(float size) {
        for (T set : dataSets)
            ((DataSet<?>)set).setValueTextSize(size);
    }

    public void setValueTextColor(int color) {
        for (T set : dataSets)
            ((DataSet<?>)set).setValueTextColor(color);
    }

    public void setDrawValues(boolean enabled) {
        for (T set : dataSets)
            ((DataSet<?>)set).setDrawValues(enabled);
    }
}
