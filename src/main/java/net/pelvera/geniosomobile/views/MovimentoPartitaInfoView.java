/*
 * Draws a status marker: a rectangle filled with the current colour and outlined in black. One of
 * four setters picks the fill from a ledger entry, a running-totals object, a priced item or a
 * type string. The colours are read from resources on first use and cached in nullable fields.
 * Nothing is drawn until a setter has chosen a non-zero colour. With a wrap_content width the
 * marker is square; otherwise the width follows the spec, with 15 px as the default.
 */
package net.pelvera.geniosomobile.views;

import app.invoice.PricedItem;
import app.invoice.LedgerEntry;
import app.invoice.RunningTotals;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import net.pelvera.geniosomobile.R;

import app.util.StringUtils;

public class MovimentoPartitaInfoView extends View
{
    /**
     * Each colour is an Integer so that null can mean "not yet loaded". The matching getter fills
     * it once.
     */
    private Integer colorMovimentoNormale;
    private Integer colorPartitaAperta;
    private Integer colorPartitaChiusa;
    private Integer colorScadenzaNormale;
    private Integer colorScadenzaScaduta;
    private Paint paint = new Paint();; // used to paint in real color
    /**
     * Stays null until one of the setters runs. onDraw returns early while it is null.
     */
    private Integer currentColor;

    public MovimentoPartitaInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private int getColorMovimentoNormale() {
        if (colorMovimentoNormale == null)
            colorMovimentoNormale = getResources().getColor(R.color.movimento_normale);
        return colorMovimentoNormale;
    }

    private int getColorPartitaAperta() {
        if (colorPartitaAperta == null)
            colorPartitaAperta = getResources().getColor(R.color.partita_aperta);
        return colorPartitaAperta;
    }

    private int getColorPartitaChiusa() {
        if (colorPartitaChiusa == null)
            colorPartitaChiusa = getResources().getColor(R.color.partita_chiusa);
        return colorPartitaChiusa;
    }

    private int getColorScadenzaNormale() {
        if (colorScadenzaNormale == null)
            colorScadenzaNormale = getResources().getColor(R.color.scadenza_normale);
        return colorScadenzaNormale;
    }

    private int getColorScadenzaScaduta() {
        if (colorScadenzaScaduta == null)
            colorScadenzaScaduta = getResources().getColor(R.color.scadenza_scaduta);
        return colorScadenzaScaduta;
    }


    @Override
    public void onDraw(Canvas myCanvas) {
        // A colour of 0 is fully transparent in ARGB, so skipping the draw in that case also skips
        // the black outline.
        if (currentColor == null || currentColor == 0)
            return;
        // The canvas clip bounds, inset by the view's padding on every side.
        Rect myFinalBounds = new Rect(
                myCanvas.getClipBounds().left + getPaddingLeft(),
                myCanvas.getClipBounds().top + getPaddingTop(),
                myCanvas.getClipBounds().right - getPaddingRight(),
                myCanvas.getClipBounds().bottom - getPaddingBottom());
        // draw rectangle
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(currentColor);
        myCanvas.drawRect(myFinalBounds, paint);
        // Second pass over the same rectangle draws a 2 px black outline on top of the fill.
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        myCanvas.drawRect(myFinalBounds, paint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Super runs first so that getMeasuredHeight has a value to build the width from.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // with wrap_content the indicator is a square as high as the measured height,
        // otherwise the width defaults to 15 pixels
        if (getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            // Example: a measured height of 40 gives a 40 × 40 square.
            setMeasuredDimension(getMeasuredHeight(), getMeasuredHeight());
        }
        else {
            // Examples: EXACTLY 30 gives 30. AT_MOST 10 gives 10. AT_MOST 100 gives 15.
            // UNSPECIFIED gives 15. The height always keeps the value measured by super.
            int defaultSize = 15;
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int finalWidth = defaultSize;
            if (widthMode == MeasureSpec.EXACTLY)
                finalWidth = widthSize;
            else if (widthMode == MeasureSpec.AT_MOST)
                finalWidth = Math.min(defaultSize, widthSize);
            setMeasuredDimension(finalWidth, getMeasuredHeight());
        }
    }

    public void setDivisione(RunningTotals divisione)
    {
        // A balanced total picks the partita_chiusa colour; otherwise partita_aperta is used.
        currentColor = divisione.isBalanced() ? getColorPartitaChiusa() : getColorPartitaAperta();
    }

    public void setMovimento(PricedItem movimento)
    {
        // Taxable items use a scadenza colour: scadenza_scaduta when discounted, scadenza_normale
        // otherwise. Items that are not taxable use movimento_normale.
        if (movimento.isTaxable())
            currentColor = movimento.isDiscounted() ? getColorScadenzaScaduta() : getColorScadenzaNormale();
        else
            currentColor = getColorMovimentoNormale();
    }

    public void setPartita(LedgerEntry partita)
    {
        // A zero total picks the partita_chiusa colour; any other total picks partita_aperta.
        currentColor = partita.isZeroTotal() ? getColorPartitaChiusa() : getColorPartitaAperta();
    }

    /**
     * Imposta il colore dell'indicatore in base al tipo di partita specificato.
     *
     * @param tipoPartita - il tipo di partita.
     */
    public void setTipoPartita(String tipoPartita)
    {
        // The closed-type string resource is checked first, then the open-type one. Any other
        // value falls through to movimento_normale.
        currentColor = StringUtils.compareNullable( tipoPartita, getResources().getString(R.string.tipo_partite_chiuse)) == 0 ?
                getColorPartitaChiusa() :
                StringUtils.compareNullable( tipoPartita, getResources().getString(R.string.tipo_partite_aperte)) == 0 ?
                    getColorPartitaAperta() :
                    getColorMovimentoNormale();
    }
}
