/*
 * TextView that renders its text with the icon font icomoon.ttf loaded from the app's assets. A
 * static cache shared by the instances of this class keeps the Typeface, so the asset is read only
 * once. In the layout editor a placeholder letter is shown.
 */
package net.pelvera.geniosomobile.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.LruCache;
import android.widget.TextView;

public class TextAwesome extends TextView {

    private static LruCache<String, Typeface> fontCache = new LruCache<>(12);

    public TextAwesome(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        applyIconFont();
    }

    public void applyIconFont() {
        if (isInEditMode())
            setText("O");
        else {
            // A lookup under the single fixed key. A miss, on first use or after eviction, loads
            // the asset again and stores the result.
            Typeface tf = fontCache.get("FONTAWESOME");
            if (tf == null) {
                tf = Typeface.createFromAsset(getContext().getAssets(), "icomoon.ttf");
                fontCache.put("FONTAWESOME", tf);
            }
            setTypeface(tf);
        }
    }
}
