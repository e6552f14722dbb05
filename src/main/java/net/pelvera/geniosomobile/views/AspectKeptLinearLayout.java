/*
 * A LinearLayout whose height follows its width by a fixed ratio (height / width, default 1). The
 * ratio is read once from a styled attribute when the view is inflated. Each measure pass turns
 * the offered width into an exact width and derives an exact height from it. Only a width of
 * match_parent or 0 combined with a height of wrap_content is supported; any other combination
 * throws.
 */
package net.pelvera.geniosomobile.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.server.StyleIds;

public class AspectKeptLinearLayout extends LinearLayout {
    private float aspectRatio = 1f;                       // Contains (height / width)
    private ViewGroup.LayoutParams cachedLayoutParams = null;

    public AspectKeptLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray attributes = context.obtainStyledAttributes(attrs, StyleIds.ATTRS_SINGLE);
        // Index 0 of the single-attribute array. When the attribute is absent the ratio is 1,
        // giving a square.
        aspectRatio = attributes.getFloat(0, 1f);
        attributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The layout params are captured on the first measure and reused after that, so later
        // calls to setLayoutParams are not seen here.
        if (cachedLayoutParams == null)
            cachedLayoutParams = getLayoutParams();
        if ((cachedLayoutParams.width == ViewGroup.LayoutParams.MATCH_PARENT || cachedLayoutParams.width == 0)
                && cachedLayoutParams.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            int newWidth = View.MeasureSpec.getSize(widthMeasureSpec);
            // Example: width 600 and ratio 0.5 give height 300. The int cast truncates, so 333 ×
            // 0.5 gives 166.
            int newHeight = (int) (newWidth * aspectRatio);
            super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
        }
        else
            throw new UnsupportedOperationException(
                    "width=" + cachedLayoutParams.width + " height=" + cachedLayoutParams.height);
    }
}
