// Stand-in for MPAndroidChart's Legend: a circle in each series' (or slice's) colour and its label.
package com.github.mikephil.charting.components;

public class Legend {
    public enum LegendForm { CIRCLE }
    public enum LegendHorizontalAlignment { LEFT, RIGHT }
    public enum LegendVerticalAlignment { CENTER, BOTTOM }
    public enum LegendOrientation { HORIZONTAL, VERTICAL }

    public float formSize = 16f;
    public float textSize = 20f;
    public LegendHorizontalAlignment horizontalAlignment = LegendHorizontalAlignment.LEFT;
    public LegendVerticalAlignment verticalAlignment = LegendVerticalAlignment.BOTTOM;
    public LegendOrientation orientation = LegendOrientation.HORIZONTAL;

    /**
     * The argument is ignored; MPAndroidChart draws the form given here, a square by default.
     */
    public void setForm(LegendForm form) {
        // Circles are the only form drawn.
    }

    public void setFormSize(float size) {
        formSize = size;
    }

    public void setTextSize(float size) {
        textSize = size;
    }

    public void setHorizontalAlignment(LegendHorizontalAlignment alignment) {
        horizontalAlignment = alignment;
    }

    public void setVerticalAlignment(LegendVerticalAlignment alignment) {
        verticalAlignment = alignment;
    }

    public void setOrientation(LegendOrientation orientation) {
        this.orientation = orientation;
    }
}
