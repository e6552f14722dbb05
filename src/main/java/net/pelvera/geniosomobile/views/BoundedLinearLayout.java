/*
 * Caps a LinearLayout's size with a maximum width and height read from a two-entry styled
 * attribute array. Before measuring, any spec whose size exceeds its cap is rebuilt with the cap
 * as its size while keeping the parent's mode. A cap of 0, which is the default when the attribute
 * is absent, disables that dimension's limit.
 */
package net.pelvera.geniosomobile.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import app.server.StyleIds;

public class BoundedLinearLayout extends LinearLayout {

    private final int maxWidth;
    private final int maxHeight;

    @SuppressWarnings("UnusedDeclaration")
    public BoundedLinearLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        TypedArray customAttributes = context.obtainStyledAttributes(attributeSet, StyleIds.ATTRS_PAIR);
        // In the pair array, index 1 holds the width cap and index 0 holds the height cap.
        maxWidth = customAttributes.getDimensionPixelSize(1, 0);
        maxHeight = customAttributes.getDimensionPixelSize(0, 0);
        customAttributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int specWidthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        // Example: maxWidth 400 and a parent offer of AT_MOST 720 give AT_MOST 400. An offer of
        // 300 is left unchanged.
        if (maxWidth > 0 && maxWidth < specWidthSize) {
            int specWidthMode = View.MeasureSpec.getMode(widthMeasureSpec);
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxWidth, specWidthMode);
        }
        int specHeightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        if (maxHeight > 0 && maxHeight < specHeightSize) {
            int specHeightMode = View.MeasureSpec.getMode(heightMeasureSpec);
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxHeight, specHeightMode);
        }
        super.onMeasure(widthMeasureSpec,heightMeasureSpec);
    }

}
