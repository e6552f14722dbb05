// Stand-in for MPAndroidChart's BarChart: each entry drawn as a bar centred on its x, in its data set's colour.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;

public class BarChart extends Chart<BarData> {
    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected float xMargin() {
        return 0.5f;
    }

    @Override
    protected void drawSeries(Canvas canvas) {
        for (int i = 0; i < data.getDataSets().size(); i++) {
            DataSet<?> set = data.getSet(i);
            paint.setColor(set.getColor());
            for (Entry e : set.entries) {
                canvas.drawRect(px(e.getX() - data.barWidth / 2), py(Math.max(e.getY(), 0)),
                        px(e.getX() + data.barWidth / 2), py(Math.min(e.getY(), 0)), paint);
            }
        }
    }
}
