// Stand-in for MPAndroidChart's PieChart: one slice per entry in the data set's colours, values and legend per slice.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieEntry;

import java.util.List;

public class PieChart extends Chart<PieData> {
    private boolean usePercentValues;
    private boolean drawEntryLabels = true;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    public void setDrawEntryLabels(boolean enabled) {
        drawEntryLabels = enabled;
    }

    @Override
    protected void collectLegend(List<String> labels, List<Integer> colors) {
        DataSet<?> set = data.getSet(0);
        for (int i = 0; i < set.entries.size(); i++) {
            labels.add(((PieEntry)set.entries.get(i)).getLabel());
            colors.add(set.getColor(i));
        }
    }

    @Override
    protected void layoutData(Canvas canvas) {
        if (canvas == null)
            return;
        DataSet<?> set = data.getSet(0);
        float total = 0;
        for (int i = 0; i < set.entries.size(); i++)
            total += set.entries.get(i).getY();
        float radius = Math.min(content.width(), content.height()) / 2;
        RectF oval = new RectF(content.centerX() - radius, content.centerY() - radius, content.centerX() + radius, content.centerY() + radius);
        float angle = 270;
        for (int i = 0; i < set.entries.size(); i++) {
            PieEntry entry = (PieEntry)set.entries.get(i);
            float sweep = total != 0 ? entry.getY() / total * 360 : 0;
            paint.setColor(set.getColor(i));
            // Each slice is drawn as a full wedge; MPAndroidChart's PieChart draws a centre hole
            // of half the radius by default.
            canvas.drawArc(oval, angle, sweep, true, paint);
            double middle = Math.toRadians(angle + sweep / 2);
            float x = content.centerX() + (float)Math.cos(middle) * radius * 0.65f;
            float y = content.centerY() + (float)Math.sin(middle) * radius * 0.65f;
            paint.setColor(set.valueTextColor);
            // The size is used as pixels, whereas MPAndroidChart converts it from dp when it is
            // set.
            paint.setTextSize(set.valueTextSize);
            if (set.drawValues) {
                String text = valueText(set, usePercentValues && total != 0 ? entry.getY() / total * 100 : entry.getY(), entry, 0);
                canvas.drawText(text, x - paint.measureText(text) / 2, y, paint);
            }
            if (drawEntryLabels && entry.getLabel() != null)
                canvas.drawText(entry.getLabel(), x - paint.measureText(entry.getLabel()) / 2, y + set.valueTextSize * 1.2f, paint);
            angle += sweep;
        }
    }
}
