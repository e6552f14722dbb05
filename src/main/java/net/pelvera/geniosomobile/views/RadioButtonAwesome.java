/*
 * RadioButton whose text is drawn with the icon font icomoon.ttf from the app's assets. The
 * Typeface is created once and cached in a static cache owned by this class, separate from the
 * other icon views. The layout editor shows a placeholder letter instead.
 */
package net.pelvera.geniosomobile.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.LruCache;
import android.widget.RadioButton;

public class RadioButtonAwesome extends RadioButton {

    private static LruCache<String, Typeface> fontCache = new LruCache<>(12);

    public RadioButtonAwesome(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        applyIconFont();
    }

    public void applyIconFont() {
        if (isInEditMode())
            setText("O");
        else {
            // A single fixed key is used, so the cache holds at most one Typeface. It is reloaded
            // only on first use or after eviction.
            Typeface tf = fontCache.get("FONTAWESOME");
            if (tf == null) {
                tf = Typeface.createFromAsset(getContext().getAssets(), "icomoon.ttf");
                fontCache.put("FONTAWESOME", tf);
            }
            setTypeface(tf);
        }
    }
}
