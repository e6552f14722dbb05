// Stand-in for MPAndroidChart's LineChart: each data set drawn as a line in its colour, with circles and fill as set.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

public class LineChart extends Chart<LineData> {
    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawSeries(Canvas canvas) {
        for (int i = 0; i < data.getDataSets().size(); i++) {
            LineDataSet set = (LineDataSet)data.getSet(i);
            if (set.entries.isEmpty())
                continue;
            Path path = new Path();
            float lastX = 0, lastY = 0;
            for (Entry e : set.entries) {
                float x = px(e.getX()), y = py(e.getY());
                // Control points use only the horizontal gap to the previous point and keep its y
                // flat; MPAndroidChart's cubic mode also weighs the points before and after.
                if (path.isEmpty())
                    path.moveTo(x, y);
                else if (set.cubic)
                    path.cubicTo(lastX + (x - lastX) * set.cubicIntensity, lastY, x - (x - lastX) * set.cubicIntensity, y, x, y);
                else
                    path.lineTo(x, y);
                lastX = x;
                lastY = y;
            }
            if (set.drawFilled) {
                Path fill = new Path(path);
                fill.lineTo(lastX, content.bottom);
                fill.lineTo(px(set.entries.get(0).getX()), content.bottom);
                fill.close();
                // Fill uses the line colour at alpha 0x55; MPAndroidChart uses the set's separate
                // fill colour at that alpha.
                paint.setColor((set.getColor() & 0x00ffffff) | 0x55000000);
                canvas.drawPath(fill, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(set.lineWidth));
            paint.setColor(set.getColor());
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
            for (Entry e : set.entries) {
                if (!set.drawCircles)
                    break;
                paint.setColor(set.circleColor);
                canvas.drawCircle(px(e.getX()), py(e.getY()), dp(4), paint);
                paint.setColor(set.circleColorHole);
                canvas.drawCircle(px(e.getX()), py(e.getY()), dp(2), paint);
            }
        }
    }
}
