// Stand-in for MPAndroidChart's Chart: the base View of the three charts (legend, axes, value labels, tap to select).
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;

public abstract class Chart<T extends ChartData<?>> extends View {
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final RectF content = new RectF();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis leftAxis = new YAxis();
    private final YAxis rightAxis = new YAxis();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    protected T data;
    protected Entry selected;
    private OnChartValueSelectedListener listener;
    private int gridBackgroundColor;
    protected float xMin, xMax, yMin, yMax;

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Legend getLegend() {
        return legend;
    }

    /**
     * The argument is ignored here and no description is drawn, whereas MPAndroidChart stores the
     * description and draws it on the chart.
     */
    public void setDescription(Description description) {
    }

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    public T getData() {
        return data;
    }

    /**
     * The given highlights are ignored and the only effect is to clear the selection;
     * MPAndroidChart instead highlights the values passed and clears the highlight only for null.
     */
    public void highlightValues(Highlight[] highlights) {
        selected = null;
        invalidate();
    }

    public void animateY(int durationMillis) {
        // Drawn at once, without animation.
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxis(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.LEFT ? leftAxis : rightAxis;
    }

    public void fitScreen() {
        // Never zoomed: the whole data is always on screen.
    }

    public void setGridBackgroundColor(int color) {
        gridBackgroundColor = color;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    protected float px(float x) {
        return content.left + (x - xMin) / (xMax - xMin) * content.width();
    }

    protected float py(float y) {
        return content.bottom - (y - yMin) / (yMax - yMin) * content.height();
    }

    protected String valueText(DataSet<?> set, float value, Entry entry, int dataSetIndex) {
        return set.valueFormatter != null ? set.valueFormatter.getFormattedValue(value, entry, dataSetIndex, viewPortHandler) : String.valueOf(value);
    }

    /** Legend items: one per data set, in its colour. */
    protected void collectLegend(List<String> labels, List<Integer> colors) {
        for (int i = 0; i < data.getDataSets().size(); i++) {
            labels.add(data.getSet(i).label);
            colors.add(data.getSet(i).getColor());
        }
    }

    /** Lays out legend, axes and plot area for the current size and data; draws when canvas is not null. */
    protected void layout(Canvas canvas) {
        float pad = dp(8);
        content.set(pad, pad, getWidth() - pad, getHeight() - pad);
        List<String> labels = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        collectLegend(labels, colors);
        boolean vertical = legend.orientation == Legend.LegendOrientation.VERTICAL;
        float line = legend.textSize * 1.5f, width = 0;
        paint.setTextSize(legend.textSize);
        float[] widths = new float[labels.size()];
        for (int i = 0; i < widths.length; i++) {
            widths[i] = legend.formSize + dp(12) + paint.measureText(String.valueOf(labels.get(i)));
            width = vertical ? Math.max(width, widths[i]) : width + widths[i];
        }
        float height = vertical ? line * widths.length : line;
        float x = legend.horizontalAlignment == Legend.LegendHorizontalAlignment.RIGHT ? content.right - width : content.left;
        float y = legend.verticalAlignment == Legend.LegendVerticalAlignment.BOTTOM ? content.bottom - height : content.centerY() - height / 2;
        for (int i = 0; canvas != null && i < widths.length; i++) {
            paint.setColor(colors.get(i));
            canvas.drawCircle(x + legend.formSize / 2, y + line / 2, legend.formSize / 2, paint);
            paint.setColor(0xff000000);
            canvas.drawText(String.valueOf(labels.get(i)), x + legend.formSize + dp(4), y + line / 2 + legend.textSize / 3, paint);
            if (vertical)
                y += line;
            else
                x += widths[i];
        }
        if (vertical && legend.horizontalAlignment == Legend.LegendHorizontalAlignment.RIGHT)
            content.right -= width;
        else if (vertical)
            content.left += width;
        else
            content.bottom -= height;
        layoutData(canvas);
    }

    /** Line and bar charts: value ranges, axis labels and grid background; the series are drawn by drawSeries. */
    protected void layoutData(Canvas canvas) {
        xMin = Float.MAX_VALUE;
        xMax = -Float.MAX_VALUE;
        yMin = 0;
        yMax = 0;
        for (int i = 0; i < data.getDataSets().size(); i++) {
            for (Entry e : data.getSet(i).entries) {
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                yMin = Math.min(yMin, e.getY());
                yMax = Math.max(yMax, e.getY());
            }
        }
        if (xMin > xMax)
            return;
        float margin = xMargin();
        XAxis xAxis = getXAxis();
        xMin = xAxis.axisMinimum != null ? xAxis.axisMinimum : xMin - margin;
        xMax = xAxis.axisMaximum != null ? xAxis.axisMaximum : xMax + margin;
        if (xMax == xMin)
            xMax = xMin + 1;
        if (yMax == yMin)
            yMax = yMin + 1;
        if (xAxis.enabled)
            content.bottom -= xAxis.textSize * 1.5f;
        for (YAxis axis : new YAxis[] { leftAxis, rightAxis }) {
            if (!axis.enabled)
                continue;
            paint.setTextSize(axis.textSize);
            float width = 0;
            for (int k = 0; k <= 4; k++)
                width = Math.max(width, paint.measureText(axis.format(yMin + (yMax - yMin) * k / 4)));
            if (axis == leftAxis)
                content.left += width + dp(4);
            else
                content.right -= width + dp(4);
        }
        if (canvas == null)
            return;
        paint.setColor(gridBackgroundColor);
        canvas.drawRect(content, paint);
        paint.setColor(0xff000000);
        for (YAxis axis : new YAxis[] { leftAxis, rightAxis }) {
            if (!axis.enabled)
                continue;
            paint.setTextSize(axis.textSize);
            for (int k = 0; k <= 4; k++) {
                String text = axis.format(yMin + (yMax - yMin) * k / 4);
                float left = axis == leftAxis ? content.left - dp(4) - paint.measureText(text) : content.right + dp(4);
                canvas.drawText(text, left, py(yMin + (yMax - yMin) * k / 4) + axis.textSize / 3, paint);
            }
        }
        if (xAxis.enabled) {
            paint.setTextSize(xAxis.textSize);
            float first = (float)Math.ceil(xMin), widest = 0;
            int count = (int)Math.floor((xMax - first) / xAxis.granularity) + 1;
            for (int k = 0; k < count; k++)
                widest = Math.max(widest, paint.measureText(xAxis.format(first + k * xAxis.granularity)));
            int skip = Math.max(1, (int)Math.ceil(count * (widest + dp(4)) / content.width()));
            for (int k = 0; k < count; k += skip) {
                String text = xAxis.format(first + k * xAxis.granularity);
                float left = px(first + k * xAxis.granularity) - paint.measureText(text) / 2;
                if (xAxis.avoidFirstLastClipping)
                    left = Math.max(0, Math.min(left, getWidth() - paint.measureText(text)));
                canvas.drawText(text, left, content.bottom + xAxis.textSize * 1.2f, paint);
            }
        }
        drawSeries(canvas);
        if (selected != null) {
            paint.setColor(0xff555555);
            paint.setStrokeWidth(dp(1));
            canvas.drawLine(px(selected.getX()), content.top, px(selected.getX()), content.bottom, paint);
        }
        for (int i = 0; i < data.getDataSets().size(); i++) {
            DataSet<?> set = data.getSet(i);
            if (!set.drawValues)
                continue;
            paint.setTextSize(set.valueTextSize);
            paint.setColor(set.valueTextColor);
            for (Entry e : set.entries) {
                String text = valueText(set, e.getY(), e, i);
                canvas.drawText(text, px(e.getX()) - paint.measureText(text) / 2, py(e.getY()) - dp(4), paint);
            }
        }
    }

    protected float xMargin() {
        return 0;
    }

    protected void drawSeries(Canvas canvas) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data != null)
            layout(canvas);
    }

    /** A tap selects the entry nearest in x (then in y) and tells the listener; a second tap on it, or a tap on nothing, deselects. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (data == null || listener == null)
            return false;
        if (event.getAction() != MotionEvent.ACTION_UP)
            return true;
        layout(null);
        Entry best = null;
        int bestSet = -1;
        float bestDx = Float.MAX_VALUE, bestDy = Float.MAX_VALUE;
        for (int i = 0; i < data.getDataSets().size(); i++) {
            for (Entry e : data.getSet(i).entries) {
                float dx = Math.abs(px(e.getX()) - event.getX()), dy = Math.abs(py(e.getY()) - event.getY());
                if (dx < bestDx - 0.5f || (dx <= bestDx + 0.5f && dy < bestDy)) {
                    best = e;
                    bestSet = i;
                    bestDx = dx;
                    bestDy = dy;
                }
            }
        }
        if (best == null || best == selected) {
            selected = null;
            listener.onNothingSelected();
        } else {
            selected = best;
            listener.onValueSelected(best, new Highlight(bestSet));
        }
        invalidate();
        return true;
    }
}
