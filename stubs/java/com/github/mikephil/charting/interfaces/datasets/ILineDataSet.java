// Stand-in for MPAndroidChart's ILineDataSet.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet {
    /**
     * MPAndroidChart's interface declares many more members than these two.
     */
    Entry getEntryForIndex(int index);

    int getEntryCount();
}
