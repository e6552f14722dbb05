/*
 * Draws one glyph as a Drawable centred in its bounds: the text of a string resource rendered with
 * the "icomoon.ttf" asset font. The constructor configures a single Paint and measures the text
 * once, and that measurement becomes the intrinsic width and height. draw, setAlpha and
 * setColorFilter all act on the same Paint. The Builder holds defaults and passes them to the
 * constructor, and it offers setters only for colour and text size.
 */
package app.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public class IconTextDrawable extends Drawable {
	private final Paint paint;
	private final String text;

	private final float textSize;
	private final int color;
	private final boolean antiAlias;
	private final boolean fakeBold;
	private final float shadowRadius;
	private final float shadowDx;
	private final float shadowDy;
	private final int shadowColor;
	/**
	 * Size of the glyph's tight text bounds, measured once at construction from the configured
	 * paint.
	 */
	private final int height;
	private final int width;

	public IconTextDrawable(final int icon, final float textSize, final int color, final boolean antiAlias,
			final boolean fakeBold, final float shadowRadius, final float shadowDx, final float shadowDy,
			final int shadowColor, final Context context) {
		// icon is a string resource id, and its text is what gets drawn.
		text = context.getResources().getString(icon);
		this.textSize = textSize;
		this.color = color;
		this.antiAlias = antiAlias;
		this.fakeBold = fakeBold;
		this.shadowRadius = shadowRadius;
		this.shadowDx = shadowDx;
		this.shadowDy = shadowDy;
		this.shadowColor = shadowColor;

		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(color);
		paint.setTextSize(textSize);
		// The typeface is loaded from assets on each construction, not shared between instances.
		final Typeface typeface = Typeface.createFromAsset(context.getAssets(), "icomoon.ttf");
		paint.setTypeface(typeface);

		paint.setAntiAlias(antiAlias);
		paint.setFakeBoldText(fakeBold);
		paint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);

		final Rect rect = new Rect();
		// getTextBounds returns the ink box of the glyph rather than the font's line height, so
		// the intrinsic size fits the glyph closely.
		paint.getTextBounds(text, 0, text.length(), rect);
		height = rect.height();
		width = rect.width();
	}

	@Override
	public void draw(final Canvas canvas) {
		// Align.CENTER makes x the horizontal centre of the text. y puts the baseline at the bottom
		// of the measured box, centred vertically within getBounds.
		final Rect bounds = getBounds();
		// For 48x48 bounds at the origin and a glyph 20 high, the text is drawn at x 24 with its
		// baseline at y 34.
		canvas.drawText(text, bounds.exactCenterX(), bounds.exactCenterY() + height / 2f, paint);
	}

	@Override
	public int getIntrinsicHeight() {
		return height;
	}

	@Override
	public int getIntrinsicWidth() {
		return width;
	}

	@Override
	public int getOpacity() {
		// Reported as translucent in every case, since only the glyph's pixels are painted within
		// the bounds.
		return PixelFormat.TRANSLUCENT;
	}

	// Set the opacity
	@Override
	public void setAlpha(final int alpha) {
		// Changes the shared paint, so the alpha applies to every later draw.
		paint.setAlpha(alpha);
	}

	// Set a color filter
	@Override
	public void setColorFilter(final ColorFilter cf) {
		paint.setColorFilter(cf);
	}
	/**
	 * Builder for {@link IconTextDrawable}
	 */
	public static class Builder {
		private Context context;
		private int iconResId;
		/**
		 * Defaults used when no setter is called: size 15, opaque grey, anti-aliasing on, no fake
		 * bold, and a shadow radius of 0, which removes the shadow layer.
		 */
		private float textSize = 15f;
		private int color = 0xFF888888;
		private boolean antiAlias = true;
		private boolean fakeBold = false;
		private float shadowRadius = 0f;
		private float shadowDx = 0f;
		private float shadowDy = 0f;
		private int shadowColor = 0xFFFFFFFF;

		public Builder(final Context context, final int iconResId) {
			this.context = context;
			this.iconResId = iconResId;
		}

		public IconTextDrawable build() {
			return new IconTextDrawable(iconResId, textSize, color, antiAlias, fakeBold, shadowRadius, shadowDx,
					shadowDy, shadowColor, context);
		}

		public Builder setColor(final int color) {
			this.color = color;
			return this;
		}

		public Builder setTextSize(final float textSize) {
			this.textSize = textSize;
			return this;
		}
	}
}
