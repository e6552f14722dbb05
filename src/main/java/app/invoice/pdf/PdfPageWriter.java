/*
 * Renders a multi-page PDF with Android's PdfDocument and writes it to the path a subclass
 * supplies. generate resets the page count, calls onBegin, then repeats startPage, drawContent and
 * finishCurrentPage until isFinished reports true, so at least one page is always produced, and
 * finally writes the document out. Subclasses draw on the current page's canvas through the text,
 * shape and bitmap helpers, placing things against the content rectangle that startPage sets up.
 * Each finished page gets a footer along its left edge and, in demo sessions, a diagonal
 * watermark. A suppression flag lets callers run layout and measuring without painting.
 */
package app.invoice.pdf;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.pelvera.geniosomobile.PelveraMobile;

import app.server.ServerSession;
import app.util.StringUtils;

@TargetApi(19)
public abstract class PdfPageWriter {
    /**
     * Shared by all writers and keyed by asset file name; loadTypeface only ever stores four
     * distinct names, so the 12-entry limit is never reached.
     */
    private static LruCache<String,Typeface> fontCache = new LruCache<String, Typeface>(12);
    
    private final float bottomMargin;
    /**
     * Canvas of the open page, replaced by each startPage; the drawing helpers must not run before
     * the first startPage.
     */
    private Canvas canvas;
    private Rect clipBounds;
    protected final Context context;
    /**
     * Page clip bounds inset by the four margins; getLeft, getTop, getRight, getBottom, getWidth
     * and getHeight read it, so they too need startPage to have run.
     */
    private RectF contentRect;
    private final PdfDocument document;
    /**
     * When true, drawing helpers skip painting, but drawTextStyled still updates the last-text
     * metrics, so content can be laid out and measured without marks.
     */
    private boolean drawingSuppressed;
    private final float fontSize;
    private final float leftMargin;
    /**
     * Set by every non-blank drawTextStyled call as its y plus the laid-out height, letting
     * callers stack the next block below the previous one.
     */
    private float lastTextBottom;
    private float lastTextWidth;
    private float lastTextHeight;
    private Bitmap logo;
    protected final PdfDocument.PageInfo pageInfo;
    private int pageNumber;
    /**
     * Null whenever no page is open; finishCurrentPage checks it so that finishing twice is
     * harmless.
     */
    private PdfDocument.Page page;

    private final ShapePaint shapePaint;
    private final TextPaint textPaint;
    private final Typeface typeface;
    private final float rightMargin;
    private final float topMargin;

    protected PdfPageWriter(Context context) {
        this.context = context;
        // Margins are given in millimetres and converted to PDF points; 12 mm is about 34.0 pt and
        // 10 mm about 28.3 pt.
        this.leftMargin = PdfPageWriter.toPoints(12f);
        this.bottomMargin = PdfPageWriter.toPoints(10f);
        this.rightMargin = PdfPageWriter.toPoints(10f);
        this.topMargin = PdfPageWriter.toPoints(10f);

        this.document = new PdfDocument();
        // 595 by 842 points is the A4 size, and the whole document uses this single page size.
        this.pageInfo = new PdfDocument.PageInfo.Builder(595,842,1).create();

        this.shapePaint = new ShapePaint();
        this.textPaint = new TextPaint();
        this.typeface = loadTypeface(context, Typeface.NORMAL);
        this.fontSize = 10f;
    }

    public static float toPoints(float millimeters) {
        // A point is 1/72 inch and an inch is 25.4 mm, so the factor is 72 / 25.4; for example, 10
        // mm gives about 28.35 pt.
        return millimeters * 2.8346457f;
    }

    /**
     * Adds the watermark and footer to the open page and hands it to the document; with no open
     * page it does nothing, which lets startPage and generate both call it without tracking state.
     */
    private void finishCurrentPage() {
        if (document != null && page != null) {
            // Paired with the restoreState near the end, so the stroke and antialias settings
            // changed for the watermark are bracketed for the rest of the page drawing.
            textPaint.saveState();
            if (ServerSession.getInstance().isDemo()) {
                saveCanvas(31);
                Typeface typeface = loadTypeface(context, Typeface.BOLD);
                textPaint.setStrokeWidth(2);
                textPaint.setStrokeJoin(Paint.Join.MITER);
                textPaint.setAntiAlias(false);
                // Measured with the same style as the drawing and widened by the stroke width, so
                // the layout below gets enough room to keep the watermark on one line.
                float width = measureWidthWithStyle(this.getWatermarkText(), typeface, 60, Paint.Style.FILL_AND_STROKE) +
                        textPaint.getStrokeWidth();
                LayoutSize size = layoutTextStyled(this.getWatermarkText(), typeface, 60f, Paint.Style.FILL_AND_STROKE, width,
                        Layout.Alignment.ALIGN_NORMAL);
                // canvas.getWidth() and getHeight() return ints, so the halves are integer
                // divisions; a width of 595 gives 297.
                float hCenter = canvas.getWidth() / 2;
                float vCenter = canvas.getHeight() / 2;

                // Rotating about the page centre and then drawing the text centred on that point
                // keeps the watermark centred on the diagonal.
                canvas.rotate(-45f, hCenter, vCenter);

                this.drawTextStyled(this.getWatermarkText(), hCenter - (width / 2f),
                        vCenter - (size.getHeight() / 2f), Color.argb(40, 0, 0, 0),
                        typeface, 60f, Paint.Style.FILL_AND_STROKE, width, Layout.Alignment.ALIGN_NORMAL);

                restoreCanvas();
            }

            // footer text, rotated to run upwards along the left margin
            saveCanvas(31);
            // A -90 degree turn makes the text's x axis point up the page, so the footer reads
            // upward from the bottom margin, using the content height as its line length.
            canvas.rotate(-90f,getLeft() - toPoints(2f), getBottom());
            LayoutSize sizeF = layoutTextAligned(this.getFooterText(), this.getTypeface(), this.getFontSize(), this.getHeight(),
                    Layout.Alignment.ALIGN_NORMAL);
            this.drawTextWidth(this.getFooterText(), this.getLeft() - toPoints(2f), this.getBottom() - sizeF.getHeight(),
                    Color.BLACK, this.getTypeface(), this.getFontSize(), this.getHeight());

            restoreCanvas();

            textPaint.restoreState();
            // The page must be finished before another startPage call or before writeTo in
            // writeFile.
            document.finishPage(page);
            page = null;
        }
    }

    /**
     * Maps a Typeface style constant to a bundled font asset, with any other value falling back to
     * the regular face, and loads each asset at most once while it stays in the shared cache.
     */
    public static Typeface loadTypeface(Context context, int style) {
        String assetName = null;
        if (style == Typeface.BOLD_ITALIC) {
            assetName = "LiberationSans-BoldItalic.ttf";
        } else if (style == Typeface.BOLD) {
            assetName = "LiberationSans-Bold.ttf";
        } else if (style == Typeface.ITALIC) {
            assetName = "LiberationSans-Italic.ttf";
        } else {
            assetName = "LiberationSans-Regular.ttf";
        }
        Typeface tf = fontCache.get(assetName);
        if (tf == null) {
            tf = Typeface.createFromAsset(context.getAssets(), assetName);
            fontCache.put(assetName, tf);
        }
        return tf;
    }

    public float getBottomMargin() {
        return this.bottomMargin;
    }

    public Context getContext() {
        return context;
    }

    protected String getFooterText() {
        if (ServerSession.getInstance().isDemo()) {
            return String.format("Elaborato con %s - http://www.vendor.example", PelveraMobile.getAppName(), ServerSession.getInstance().getCompanyName());
        } else {
            return String.format("Elaborato con %s presso %s", PelveraMobile.getAppName(), ServerSession.getInstance().getCompanyName());
        }
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public float getFontSize() {
        return this.fontSize;
    }

    protected String getWatermarkText() {
        return String.format("COPIA DIMOSTRATIVA");
    }

    /**
     * Returns the width of the text as a single unwrapped line, using the plain fill style.
     */
    public float measureWidth(String text, Typeface typeface, float fontSize) {
        return measureWidthWithStyle(text, typeface, fontSize, Paint.Style.FILL);
    }

    public float measureWidthWithStyle(String text, Typeface typeface, float fontSize, Paint.Style style) {
        // Blank text measures 0 without touching the paint.
        if (StringUtils.isBlank(text)) {
            return 0;
        }

        textPaint.saveState();
        textPaint.setTypeface(typeface);
        textPaint.setTextSize(fontSize);
        textPaint.setStyle(style);
        textPaint.setLinearText(true);
        textPaint.setSubpixelText(true);

        // The text is parsed as HTML, so tags change styling and are not counted as characters.
        float result = Layout.getDesiredWidth(Html.fromHtml(text),textPaint);

        textPaint.restoreState();

        return result;
    }

    public float getLastTextBottom() {
        return this.lastTextBottom;
    }

    public float getLastTextHeight() {
        return this.lastTextHeight;
    }

    public float getLeftMargin() {
        return this.leftMargin;
    }

    public int getPageNumber() {
        return this.pageNumber;
    }

    public abstract String getOutputPath();

    public float getRightMargin() {
        return this.rightMargin;
    }

    public float getTopMargin() {
        return this.topMargin;
    }

    protected void resetPageNumber() {
        pageNumber = 0;
    }

    protected abstract boolean isFinished();

    /**
     * Text layout helpers apply the same paint settings as drawTextStyled so that the measured
     * height matches what is later drawn.
     */
    public LayoutSize layoutText(String text, Typeface typeface, float fontSize, float width)
    {
        return layoutTextStyled(text, typeface, fontSize, Paint.Style.FILL, width, Layout.Alignment.ALIGN_NORMAL);
    }

    public LayoutSize layoutTextAligned(String text, Typeface typeface, float fontSize, float width,
                                        Layout.Alignment alignment)
    {
        return layoutTextStyled(text, typeface, fontSize, Paint.Style.FILL, width, alignment);
    }

    public LayoutSize layoutTextStyled(String text, Typeface typeface, float fontSize, Paint.Style style, float width,
                                       Layout.Alignment alignment) {
        // Blank text reports a zero size, matching drawTextStyled, which draws nothing for it.
        if (StringUtils.isBlank(text)) {
            return new LayoutSize(0,0);
        }

        textPaint.saveState();
        textPaint.setTypeface(typeface);
        textPaint.setTextSize(fontSize);
        textPaint.setStyle(style);
        textPaint.setLinearText(true);
        textPaint.setSubpixelText(true);

        // The width is truncated to an int, so 100.7 wraps at 100; line spacing is exactly the
        // font's, with no extra spacing and no padding.
        StaticLayout layout = new StaticLayout(Html.fromHtml(text),textPaint,
                (int) width, alignment, 1f, 0f, false);

        textPaint.restoreState();
        return new LayoutSize(layout.getWidth(),layout.getHeight());
    }

    /**
     * Entry point for producing the file; subclasses decide the page count through isFinished,
     * which is checked after each page is finished.
     */
    public void generate() {
        resetPageNumber();
        onBegin();

        do {
            startPage();
            drawContent();
            finishCurrentPage();
        } while (! isFinished());

        writeFile();
    }

    protected abstract void drawContent();

    /**
     * Returns the save count from canvas.save(); each call must be matched by restoreCanvas.
     */
    public int saveCanvas(int flags) {
        return canvas.save();
    }

    public void disableDrawing() {
        this.drawingSuppressed = true;
    }

    protected abstract void onBegin();

    /**
     * A call made while a page is open finishes that page first, so a subclass can break to a new
     * page in the middle of drawContent.
     */
    public void startPage() {
        finishCurrentPage();
        this.page = this.document.startPage(pageInfo);
        this.canvas = this.page.getCanvas();
        this.clipBounds = canvas.getClipBounds();

        this.contentRect = new RectF(clipBounds.left + getLeftMargin(), clipBounds.top + getTopMargin(),
                clipBounds.right - getRightMargin(), clipBounds.bottom - getBottomMargin());

        // Counting starts from 0 after resetPageNumber, so the first page is number 1.
        this.pageNumber++;
    }

    // Scales the bitmap into the given box keeping its aspect ratio, then aligns it inside the box.
    public RectF fitBitmapRect(Bitmap bitmap, float sourceLeft, float sourceTop, float sourceRight, float sourceBottom,
                                 Layout.Alignment hAlignment, Layout.Alignment vAlignment)
    {
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        float sourceWidth = sourceRight - sourceLeft;
        float sourceHeight = sourceBottom - sourceTop;
        float destWidth;
        float destHeight;

        // A bitmap proportionally wider than the box takes the full box width, and its height
        // follows from width alone. For example, a 200x100 bitmap in a 100x100 box gives 100x50,
        // and centring moves it down by 25.
        if (bitmapWidth * sourceHeight > bitmapHeight * sourceWidth) {
            destWidth = sourceWidth;
            destHeight = bitmapHeight / (bitmapWidth / sourceWidth);
        } else if (bitmapHeight * sourceWidth > bitmapWidth * sourceHeight) {
            destWidth = bitmapWidth / (bitmapHeight / sourceHeight);
            destHeight = sourceHeight;
        } else {
            destWidth = sourceWidth;
            destHeight = sourceHeight;
        }

        float x = sourceLeft;
        float y = sourceTop;

        // ALIGN_OPPOSITE pushes the image to the right or bottom, ALIGN_CENTER splits the spare
        // space, and any other value leaves it at the left or top edge.
        if (hAlignment == Layout.Alignment.ALIGN_OPPOSITE) {
            x += sourceWidth - destWidth;
        } else if (hAlignment == Layout.Alignment.ALIGN_CENTER) {
            x += (sourceWidth - destWidth) / 2;
        }

        if (vAlignment == Layout.Alignment.ALIGN_OPPOSITE) {
            y += sourceHeight - destHeight;
        } else if (vAlignment == Layout.Alignment.ALIGN_CENTER) {
            y += (sourceHeight - destHeight) / 2;
        }

        return new RectF(x, y, x + destWidth, y + destHeight);
    }

    public void clipRect(float left, float top, float right, float bottom) {
        canvas.clipRect(left, top, right, bottom);
    }

    public RectF drawBitmap(Bitmap bitmap, float sourceLeft, float sourceTop, float sourceRight, float sourceBottom,
                                 Layout.Alignment hAlignment, Layout.Alignment vAlignment)
    {
        // The fitted rectangle is returned even when painting is suppressed, so callers can
        // reserve the space the image would take.
        RectF boundingRect = fitBitmapRect(bitmap, sourceLeft, sourceTop, sourceRight, sourceBottom, hAlignment, vAlignment);

        if (! drawingSuppressed) {
            canvas.drawBitmap(bitmap, null, boundingRect, shapePaint);
        }

        return boundingRect;
    }

    public void fillRect(float left, float top, float right, float bottom,
                         int color) {
        if (drawingSuppressed) {
            return;
        }

        shapePaint.saveState();
        shapePaint.setColor(color);
        shapePaint.setStyle(Paint.Style.FILL);

        canvas.drawRect(left, top, right, bottom, shapePaint);

        shapePaint.restoreState();

    }

    public void drawLine(float startX, float startY, float endX, float endY,
                         int color, float strokeWidth) {
        if (drawingSuppressed) {
            return;
        }

        shapePaint.saveState();
        shapePaint.setColor(color);
        shapePaint.setStrokeWidth(strokeWidth);

        canvas.drawLine(startX, startY, endX, endY, shapePaint);

        shapePaint.restoreState();
    }

    public void strokeRect(float left, float top, float right, float bottom,
                           int color, float strokeWidth) {
        if (drawingSuppressed) {
            return;
        }

        shapePaint.saveState();
        shapePaint.setColor(color);
        shapePaint.setStrokeWidth(strokeWidth);
        shapePaint.setStyle(Paint.Style.STROKE);

        canvas.drawRect(left, top, right, bottom, shapePaint);

        shapePaint.restoreState();
    }

    /**
     * Wraps at the full canvas width measured from x, not at the content width.
     */
    public void drawText(String text, float leftMargin, float topMargin, int color, Typeface typeface, float fontSize) {
        drawTextStyled(text,leftMargin,topMargin,color,typeface,fontSize,Paint.Style.FILL,canvas.getWidth(), Layout.Alignment.ALIGN_NORMAL);
    }

    public void drawTextWidth(String text, float leftMargin, float topMargin, int color, Typeface typeface, float fontSize,
                              float width) {
        drawTextStyled(text,leftMargin,topMargin,color,typeface,fontSize, Paint.Style.FILL,width, Layout.Alignment.ALIGN_NORMAL);
    }

    public void drawTextAligned(String text, float leftMargin, float topMargin, int color, Typeface typeface, float fontSize,
                              float width, Layout.Alignment alignment) {
        drawTextStyled(text,leftMargin,topMargin,color,typeface,fontSize, Paint.Style.FILL,width, alignment);
    }


    /**
     * Lays out HTML-formatted text at a given width and draws it with its top-left corner at x, y;
     * blank text is skipped and leaves the last-text metrics unchanged.
     */
    public void drawTextStyled(String text, float x, float y, int color, Typeface typeface, float fontSize,
                               Paint.Style style, float width, Layout.Alignment alignment) {
        if (StringUtils.isBlank(text)) {
            return;
        }

        textPaint.saveState();
        textPaint.setTypeface(typeface);
        textPaint.setTextSize(fontSize);
        textPaint.setColor(color);
        textPaint.setStyle(style);
        textPaint.setLinearText(true);
        textPaint.setSubpixelText(true);

        StaticLayout layout = new StaticLayout(Html.fromHtml(text),textPaint,
                (int) width, alignment, 1f, 0f, false);

        // The translation is undone by the restore below, so callers' canvas state stays as it
        // was.
        canvas.save();
        canvas.translate(x, y);

        if (! drawingSuppressed) {
            layout.draw(canvas);
        }

        lastTextHeight = layout.getHeight();
        lastTextWidth = layout.getWidth();
        lastTextBottom = y + lastTextHeight;

        canvas.restore();
        textPaint.restoreState();
    }

    public void restoreCanvas() {
        canvas.restore();
    }

    public void enableDrawing() {
        this.drawingSuppressed = false;
    }

    /**
     * Writes the whole document to the subclass's output path, closing the document and then the
     * stream even when the write fails, and rethrows any IOException unchecked.
     */
    protected void writeFile() {
        try {
            File file = new File(getOutputPath());
            FileOutputStream os = new FileOutputStream(file);

            try {
                document.writeTo(os);
            } finally {
                document.close();
                os.close();
            }
        } catch (IOException ioex) {
            throw new RuntimeException("Error generating file",ioex);
        }
    }

    public float getBottom() {
        return this.contentRect.bottom;
    }

    public float getHeight() {
        return contentRect.height();
    }

    public float getLeft() {
        return this.contentRect.left;
    }

    public float getRight() {
        return this.contentRect.right;
    }

    public float getTop() {
        return this.contentRect.top;
    }

    public float getWidth() {
        return contentRect.width();
    }

    public Bitmap getLogo() {
        // The logo is fetched on first use and kept for this writer; a null result is fetched
        // again on the next call.
        if (logo == null) {
            logo = ServerSession.getInstance().loadCompanyLogo(ServerSession.getInstance().getCompanyId());
        }

        return logo;
    }

    /**
     * Carries only the laid-out height; the width passed to the constructor is not kept.
     */
    public class LayoutSize {
        private final float height;

        public LayoutSize(float width, float height) {
            this.height = height;
        }

        public float getHeight() {
            return height;
        }
    }
}
