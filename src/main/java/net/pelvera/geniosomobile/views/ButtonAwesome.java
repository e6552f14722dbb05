/*
 * Button that draws its text with the icon font icomoon.ttf from the app's assets. The Typeface is
 * created once and kept in a static cache shared by all instances of this class. In the layout
 * editor a placeholder letter is shown instead, and no asset is loaded.
 */
package net.pelvera.geniosomobile.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.LruCache;
import android.widget.Button;

public class ButtonAwesome extends Button {

    private static LruCache<String, Typeface> fontCache = new LruCache<>(12);

    public ButtonAwesome(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        applyIconFont();
    }

    public void applyIconFont() {
        if (isInEditMode())
            setText("O");
        else {
            // The cache uses a single fixed key, so only one entry is ever stored. A miss happens
            // on first use or after eviction.
            Typeface tf = fontCache.get("FONTAWESOME");
            if (tf == null) {
                tf = Typeface.createFromAsset(getContext().getAssets(), "icomoon.ttf");
                fontCache.put("FONTAWESOME", tf);
            }
            setTypeface(tf);
        }
    }
}
