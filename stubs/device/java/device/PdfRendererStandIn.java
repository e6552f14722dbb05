// Stand-in for the device's PDF renderer (android.graphics.pdf.PdfDocument), which Robolectric lacks: each page gets a
// canvas that keeps the texts and bitmaps drawn on it, and writeTo writes the finished pages as a small PDF, one text run
// a line. Registered for every Robolectric run in src/test/resources/robolectric.properties.
package device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowNativePaint;
import org.robolectric.shadows.ShadowPaint;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class PdfRendererStandIn {
	private PdfRendererStandIn() {
	}

	/** A page's canvas: draws as any canvas does and keeps, in drawing order, the text runs and bitmaps drawn on it. */
	static class PageCanvas extends Canvas {
		final List<String> texts = new ArrayList<>();
		final List<String> bitmaps = new ArrayList<>();

		PageCanvas(Bitmap bitmap) {
			super(bitmap);
		}

		@Override
		public void drawTextRun(char[] text, int index, int count, int contextIndex, int contextCount, float x, float y,
				boolean isRtl, Paint paint) {
			texts.add(new String(text, index, count));
			super.drawTextRun(text, index, count, contextIndex, contextCount, x, y, isRtl, paint);
		}

		@Override
		public void drawTextRun(CharSequence text, int start, int end, int contextStart, int contextEnd, float x, float y,
				boolean isRtl, Paint paint) {
			texts.add(text.subSequence(start, end).toString());
			// As a String, so that a spanned text doesn't draw itself back through the char[] run above and is kept once.
			super.drawTextRun(text.toString(), start, end, contextStart, contextEnd, x, y, isRtl, paint);
		}

		@Override
		public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
			bitmaps.add("Bitmap at (" + dst.left + "," + dst.top + ") " + dst.width() + "x" + dst.height());
			super.drawBitmap(bitmap, src, dst, paint);
		}
	}

	@Implements(PdfDocument.class)
	public static class ShadowPdfDocument {
		/** Documents made and not closed yet: while there is one, text is measured for its pages. */
		static int open;
		private final List<PdfDocument.Page> pages = new ArrayList<>();

		@Implementation
		protected void __constructor__() {
			open++;
		}

		@Implementation
		protected void close() {
			open--;
		}

		@Resetter
		public static void reset() {
			open = 0;
		}

		@Implementation
		protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
			Canvas canvas = new PageCanvas(Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888));
			return ReflectionHelpers.callConstructor(PdfDocument.Page.class, ClassParameter.from(Canvas.class, canvas),
					ClassParameter.from(PdfDocument.PageInfo.class, info));
		}

		@Implementation
		protected void finishPage(PdfDocument.Page page) {
			pages.add(page);
		}

		@Implementation
		protected void writeTo(OutputStream out) throws IOException {
			List<String> objects = new ArrayList<>();
			objects.add("<< /Type /Catalog /Pages 2 0 R >>");
			StringBuilder kids = new StringBuilder();
			for (int i = 0; i < pages.size(); i++)
				kids.append(3 + 2 * i).append(" 0 R ");
			objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
			for (PdfDocument.Page page : pages) {
				PageCanvas canvas = (PageCanvas) page.getCanvas();
				// The bitmaps drawn (the logo) as comments, then one text run a line.
				StringBuilder content = new StringBuilder();
				for (String bitmap : canvas.bitmaps)
					content.append("% ").append(bitmap).append('\n');
				content.append("BT /F1 8 Tf 10 TL 20 830 Td");
				for (String text : canvas.texts)
					content.append("\n(").append(text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '");
				content.append("\nET");
				objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + page.getInfo().getPageWidth() + " " + page.getInfo().getPageHeight()
						+ "] /Resources << /Font << /F1 " + (3 + 2 * pages.size()) + " 0 R >> >> /Contents " + (objects.size() + 2) + " 0 R >>");
				objects.add("<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream");
			}
			objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
			ByteArrayOutputStream pdf = new ByteArrayOutputStream();
			pdf.write("%PDF-1.4\n".getBytes(StandardCharsets.ISO_8859_1));
			StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
			for (int i = 0; i < objects.size(); i++) {
				xref.append(String.format("%010d 00000 n \n", pdf.size()));
				pdf.write(((i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n").getBytes(StandardCharsets.ISO_8859_1));
			}
			xref.append("trailer\n<< /Size " + (objects.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + pdf.size() + "\n%EOF\n");
			pdf.write(xref.toString().getBytes(StandardCharsets.ISO_8859_1));
			pdf.writeTo(out);
		}
	}

	/**
	 * Robolectric's legacy graphics give text lines 35 units, too tall for a page: while a document is open, lines get the 12
	 * units of the PDF's 10-point text. Native graphics measure for real.
	 */
	@Implements(value = Paint.class, shadowPicker = SizedPaintPicker.class)
	public static class ShadowSizedPaint extends ShadowPaint {
		@Implementation
		protected static int nGetFontMetricsInt(long paint, Paint.FontMetricsInt metrics, boolean useLocale) {
			if (ShadowPdfDocument.open == 0)
				return ShadowPaint.nGetFontMetricsInt(paint, metrics, useLocale);
			if (metrics != null) {
				metrics.top = metrics.ascent = -9;
				metrics.bottom = metrics.descent = 3;
			}
			return 12;
		}
	}

	public static class SizedPaintPicker extends GraphicsShadowPicker<Object> {
		public SizedPaintPicker() {
			super(ShadowSizedPaint.class, ShadowNativePaint.class);
		}
	}
}
