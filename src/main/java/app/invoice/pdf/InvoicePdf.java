/*
 * Lays out one invoice as PDF pages using drawing helpers inherited from PdfPageWriter. For each
 * page, drawContent draws the header from the top. It then draws the totals, due dates, VAT table
 * and note boxes upward from the bottom, and fills the gap between them with item rows. The header
 * leaves its bottom in tableTop and the totals block leaves its top in tableHeight; the items
 * table is built from both on first use and then kept. rowIndex carries the next item row from
 * page to page. The inner Table keeps a vertical cursor driven by startRow, drawHeader, addRow,
 * drawFooter, drawBorders and reset, in that order.
 */
package app.invoice.pdf;

import app.invoice.CompanyInfo;
import app.invoice.DueDocument;
import app.invoice.InvoiceDocument;
import app.invoice.MovementRow;
import app.invoice.VatSummary;

import app.server.ServerSession;
import app.util.DocumentFormatter;
import app.util.MoneyUtils;
import app.util.StringUtils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout.Alignment;
import android.text.format.DateFormat;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Renders an invoice document as PDF pages: header with company and customer data,
 * totals with due dates and VAT summary at the bottom, item rows in between.
 */
@TargetApi(19)
public class InvoicePdf extends PdfPageWriter {
    
    /**
     * Index of the next item row to draw: -1 until buildItemsTable runs, then 0, then advanced by
     * drawItemRows across pages, counting skipped rows as well. isFinished compares it with the
     * row count.
     */
    private int rowIndex = -1;
    /**
     * Top y of the items table, written by drawHeader as the lowest header element plus
     * toPoints(5).
     */
    private float tableTop;
    /**
     * Holds a y coordinate rather than a height: the items table's bottom, written by drawTotals
     * as the VAT table top minus toPoints(5) and passed as the bottom argument of the Table
     * constructor.
     */
    private float tableHeight;
    /**
     * Created once by buildItemsTable, so its top and bottom stay those computed while drawing the
     * first page.
     */
    private Table itemsTable;
    /**
     * Created once by buildTotalsTable, anchored 5 units above the highest due-date or total line.
     */
    private Table totalsTable;
    private final InvoiceDocument invoice;
    private final CompanyInfo company;
    /**
     * Cached measurements, null until the matching getter first runs and then kept for the life of
     * the object.
     */
    private Float totalLabelWidth;
    private Float amountWidth;
    private Float amountHeight;
    /**
     * Built once in the constructor by expanding the bracket tokens of the name pattern against
     * the invoice.
     */
    private final String fileName;
    
    /**
     * The company is read from the ServerSession singleton here and used for all amount, price and
     * quantity formatting; drawHeader fetches it again for the printed company data.
     */
    public InvoicePdf(Context context, InvoiceDocument invoice) {
        super(context);
        
        this.invoice = invoice;
        this.company = ServerSession.getInstance().getCompany();
        this.fileName = DocumentFormatter.expandBrackets("[caudoc]-[nrdoc]-[dd.gg].[dd.mm].[dd.yyyy].pdf", invoice, true);
    }

    /**
     * Builds the VAT summary grid: five heading columns and four footer cells with document
     * totals. The flexible title column gets the table width minus the %IVA and three amount
     * widths. The flexible footer label gets the width minus only the three amount widths, which
     * equals the title plus %IVA width, so the three footer amounts stand under the three amount
     * columns. With measure true the table sizes to its content (autoHeight), which the measuring
     * pass relies on; with false the footer is pinned to the given bottom.
     */
    private Table createTotalsTable(float left, float top, float width, float height, boolean measure) {
        Table grid = new Table(left, top, left +width, top +height);
        grid.setRowPaddingTop(0);
        grid.setAutoHeight(measure);
        
        grid.addCell(new Cell(Cell.VAT_TITLE, "Codice IVA"));
        grid.addCell(new Cell(Cell.TAX_PERCENT, "%IVA", toPoints(10), Alignment.ALIGN_OPPOSITE));
        grid.addCell(new Cell(Cell.TAXABLE_AMOUNT, "Imponibile", toPoints(20), Alignment.ALIGN_OPPOSITE));
        grid.addCell(new Cell(Cell.EXEMPT_AMOUNT, "di cui esente", toPoints(20), Alignment.ALIGN_OPPOSITE));
        grid.addCell(new Cell(Cell.TAX_AMOUNT, "Imposta", toPoints(20), Alignment.ALIGN_OPPOSITE));
        
        grid.addFooterCell(new Cell(Alignment.ALIGN_OPPOSITE), "Totali: ");
        grid.addFooterCell(new Cell(toPoints(20), Alignment.ALIGN_OPPOSITE), company.formatAmount(invoice.getDocTotImpSco()));
        grid.addFooterCell(new Cell(toPoints(20), Alignment.ALIGN_OPPOSITE), company.formatAmount(invoice.getTotaleIva()));
        grid.addFooterCell(new Cell(toPoints(20), Alignment.ALIGN_OPPOSITE), company.formatAmount(invoice.getDocTotIvaSco()));
        
        // Layout must run before drawing: it assigns every column's x position and gives flexible
        // columns their computed width, which otherwise stays -1.
        grid.layout(true);
        return grid;
    }
    
    /**
     * Height of a two-line sample, a date over a large amount, wrapped at the due-date column
     * width; used as the row pitch of the due-date grid in drawTotals.
     */
    private float getAmountHeight() {
        if (amountHeight == null) {
            amountHeight = layoutText("99/99/9999<br/>999.999.999,99", getTypeface(), getFontSize(), getAmountWidth()).getHeight();
        }
        
        return amountHeight;
    }
    
    /**
     * Width of the widest expected amount with one space on each side; each due-date column is
     * this wide.
     */
    private float getAmountWidth() {
        if (amountWidth == null) {
            amountWidth = measureWidth(" 999.999.999,99 ", getTypeface(), getFontSize());
        }
        
        return amountWidth;
    }
    
    /**
     * Width of the widest total label that drawTotals will actually print. The Caparra and Netto
     * conditions mirror those in drawTotals, so a line that is not printed does not widen the
     * label column. The value column then starts this width plus toPoints(2) right of the totals
     * box left.
     */
    private float getTotalLabelWidth() {
        if (totalLabelWidth == null) {
            totalLabelWidth = 0f;
            
            if (invoice.getTotaleCaparre().compareTo(BigDecimal.ZERO) != 0) {
                totalLabelWidth = Math.max(totalLabelWidth, measureWidth("<big>Caparra: </big>", getTypeface(), getFontSize()));
            }

            totalLabelWidth = Math.max(totalLabelWidth, measureWidth("<big><b>Totale documento: </b></big>", getTypeface(), getFontSize()));
            
            if (invoice.getDocTotale().compareTo(invoice.getDocTotalePag()) != 0) {
                totalLabelWidth = Math.max(totalLabelWidth, measureWidth("<big><b>Netto a pagare: </b></big>", getTypeface(), getFontSize()));
            }
        }
        
        return totalLabelWidth;
    }
    
    @Override
    public String getOutputPath() {
        return new File(getOutputDir(), fileName).getAbsolutePath();
    }
    
    /**
     * The early return keeps the first-built table for all pages. tableTop and tableHeight must
     * already hold values from drawHeader and drawTotals, which drawContent guarantees by calling
     * them first.
     */
    private void buildItemsTable() {
        if (itemsTable != null) {
            return;
        }
        
        itemsTable = new Table(getLeft(), tableTop, getRight(), tableHeight);
        
        // Only the description column has no fixed width, so distributeWidths gives it all the
        // width left over by the other seven.
        itemsTable.addCell(new Cell(Cell.PRODUCT_ID_DETAIL, "Codice", toPoints(25)));
        itemsTable.addCell(new Cell(Cell.ITEM_DESCRIPTION, "Descrizione"));
        itemsTable.addCell(new Cell(Cell.UM, "UM", toPoints(8), Alignment.ALIGN_CENTER));
        itemsTable.addCell(new Cell(Cell.QUANTITY, "Quantità", toPoints(16), Alignment.ALIGN_OPPOSITE));
        itemsTable.addCell(new Cell(Cell.PRICE, "Prezzo", toPoints(23), Alignment.ALIGN_OPPOSITE));
        itemsTable.addCell(new Cell(Cell.DISCOUNT_SUMMARY, "Sconti", toPoints(21)));
        itemsTable.addCell(new Cell(Cell.TOTAL, "Totale", toPoints(23), Alignment.ALIGN_OPPOSITE));
        itemsTable.addCell(new Cell(Cell.VAT_ID, "IVA", toPoints(10), Alignment.ALIGN_CENTER));
        
        // The footer cells repeat the column widths and alignments one for one, so the footer gets
        // the same column grid. Every footer text starts null; only index 6 is set later, by
        // drawItemRows.
        itemsTable.addFooterCell(new Cell(toPoints(25), Alignment.ALIGN_NORMAL), null);
        itemsTable.addFooterCell(new Cell(Alignment.ALIGN_NORMAL), null);
        itemsTable.addFooterCell(new Cell(toPoints(8), Alignment.ALIGN_CENTER), null);
        itemsTable.addFooterCell(new Cell(toPoints(16), Alignment.ALIGN_OPPOSITE), null);
        itemsTable.addFooterCell(new Cell(toPoints(23), Alignment.ALIGN_OPPOSITE), null);
        itemsTable.addFooterCell(new Cell(toPoints(21), Alignment.ALIGN_NORMAL), null);
        itemsTable.addFooterCell(new Cell(toPoints(23), Alignment.ALIGN_OPPOSITE), null);
        itemsTable.addFooterCell(new Cell(toPoints(10), Alignment.ALIGN_CENTER), null);
        
        // The setters after this line style the footer only: no footer separator (and none counted
        // in the footer height), footer fill from oddRowFillColor, footer text colour from
        // evenRowFillColor, and the body font in place of the bold cell font. setCellFont also
        // clears the cached footer height so it is remeasured with the new font.
        itemsTable.setShowSeparators(false);
        itemsTable.setCellBorderColor(itemsTable.getOddRowFillColor());
        itemsTable.setCellTextColor(itemsTable.getEvenRowFillColor());
        itemsTable.setCellFont(itemsTable.getBodyFont());
        itemsTable.layout(true);
        
        // Setting 0 here is what lets isFinished become true once all rows are drawn.
        rowIndex = 0;
    }
    
    /**
     * Two passes. First, a throwaway table spanning the full page height is drawn with drawing
     * disabled, to measure its natural height. Then the real table is created with that height, at
     * least toPoints(23), so that its bottom sits on the given bottom. The early return keeps the
     * first page's position for later pages.
     */
    private void buildTotalsTable(float widgetWidth, float bottom) {
        if (totalsTable != null) {
            return;
        }
        
        float height = Math.max(measureTableHeight(createTotalsTable(getLeft(), getTop(), widgetWidth, getHeight(), true)), toPoints(23));
        totalsTable = createTotalsTable(getLeft(), bottom - height, widgetWidth, height, false);
    }
    
    private float measureTableHeight(Table table) {
        return layoutTable(table, true);
    }
    
    /**
     * Runs the full draw sequence over the invoice's VAT summaries and returns the distance from
     * the table top to its content bottom. In measure mode drawing is switched off and the table
     * auto-sizes, so the result is its natural height; drawing is switched back on at the end.
     * Null and zero summaries are skipped but still advance rowIndex, so row shading follows list
     * position. A false from addRow ends the loop, leaving later summaries undrawn.
     */
    private float layoutTable(Table table, boolean measure) {
        if (measure) {
            disableDrawing();
            table.setAutoHeight(true);
        }
        
        // One slot per column, reused for every row and filled in column order to match the
        // indexing in addRow.
        String[] text = new String[table.size()];
        int rowIndex = 0;
        table.startRow();
        table.drawHeader();
        
        for (VatSummary summary : invoice.getRiepilogoIva()) {
            if ((summary != null) && !summary.isZero()) {
                int cellIndex = 0;
                
                for (Cell cell : table) {
                    text[cellIndex] = cell.getTaxText(summary);
                    ++cellIndex;
                }
                
                if (!table.addRow(rowIndex, text)) {
                    break;
                }
            }
            
            ++rowIndex;
        }
        
        // The order matters: drawFooter sets the body bounds that drawBorders reads, and reset
        // returns the cursor to its idle state afterwards.
        table.drawFooter();
        table.drawBorders();
        table.reset();
        
        if (measure) {
            enableDrawing();
        }
        
        // In measure mode the content bottom is where the footer ended. In draw mode it is the
        // fixed bottom, so the result is simply the table's given height.
        return table.getContentBottom() -table.getTop();
    }

    /**
     * Draws as many item rows as fit on the current page, starting at rowIndex, and leaves
     * rowIndex on the first row not drawn so the next page resumes there. Null rows and rows
     * flagged no-print are skipped but counted. addRow refuses a row that would pass the footer
     * once a row has been drawn on this page; the loop then stops without advancing.
     */
    private void drawItemRows() {
        buildItemsTable();
        
        String[] text = new String[itemsTable.size()];
        itemsTable.startRow();
        itemsTable.drawHeader();
        
        while (rowIndex < invoice.getRighe().size()) {
            MovementRow row = invoice.getRiga(rowIndex);
            
            if ((row != null) && !row.isNoPrint()) {
                int cellIndex = 0;
                
                for (Cell cell : itemsTable) {
                    text[cellIndex] = cell.getLineText(row);
                    ++cellIndex;
                }
                
                if (!itemsTable.addRow(rowIndex, text)) {
                    break;
                }
            }
            
            ++rowIndex;
        }
        
        // footer column under "Totale"
        itemsTable.setFooterText(6, (isFinished()) ? (null) : ("Segue..."));
        itemsTable.drawFooter();
        itemsTable.drawBorders();
        itemsTable.reset();
    }
    
    /**
     * Builds the page's bottom block upward from getBottom(): total lines at the right, the
     * due-date grid at the left, the VAT table above those, and two note boxes beside the VAT
     * table. y follows the topmost used coordinate; smaller values are higher on the page. The
     * method ends by storing the items table bottom in tableHeight.
     */
    private void drawTotals() {
        float lineWidth = toPoints(0.1f);
        float spacing = toPoints(1);
        float padding = toPoints(1);
        float widgetWidth = toPoints(112);
        
        // The totals box uses the page width left after widgetWidth and a 2-unit gap, and is
        // aligned to the page's right edge.
        float totalBoxWidth = getWidth() - widgetWidth - toPoints(2);
        float totalBoxLeft = getRight() -totalBoxWidth;
        float valueLeft = totalBoxLeft + getTotalLabelWidth() + toPoints(2);
        float valueWidth = totalBoxWidth - (getTotalLabelWidth() + toPoints(2));
        
        // Height of one line of large text, used as the vertical pitch of the total lines.
        float lineHeight = layoutText("<big>,W</big>", getTypeface(), getFontSize(), totalBoxWidth).getHeight();
        float bottom = getBottom();
        float y = bottom;
        boolean isFirst = true;
        
        // The amount to pay is printed only when it differs from the document total, and then
        // takes the bottom line.
        if (invoice.getDocTotalePag().compareTo(invoice.getDocTotale()) != 0) {
            y = bottom -lineHeight;
        
            drawText("<big><b>Netto a pagare: </b></big>", totalBoxLeft, y, Color.BLACK, getTypeface(), getFontSize());
            drawTextAligned(String.format("<big><b>%s</b></big>", company.formatAmount(invoice.getDocTotalePag(), true)), valueLeft, y, Color.BLACK, getTypeface(), getFontSize(), valueWidth, Alignment.ALIGN_OPPOSITE);
            isFirst = false;
        }
        
        // The 1-unit gap is added only when a line was already drawn below; otherwise Totale
        // documento itself sits on the bottom line.
        if (!isFirst) {
            y -= toPoints(1);
        }
        
        y -= lineHeight;
        drawText("<big><b>Totale documento: </b></big>", totalBoxLeft, y, Color.BLACK, getTypeface(), getFontSize());
        drawTextAligned(String.format("<big><b>%s</b></big>", company.formatAmount(invoice.getDocTotale(), true)), valueLeft, y, Color.BLACK, getTypeface(), getFontSize(), valueWidth, Alignment.ALIGN_OPPOSITE);
    
        // A nonzero deposit goes one line and a 1-unit gap above Totale documento.
        if (invoice.getTotaleCaparre().compareTo(BigDecimal.ZERO) != 0) {
            y -= toPoints(1) +lineHeight;
            drawText("<big>Caparra: </big>", totalBoxLeft, y, Color.BLACK, getTypeface(), getFontSize());
            drawTextAligned(String.format("<big>%s</big>", company.formatAmount(invoice.getTotaleCaparre(), true)), valueLeft, y, Color.BLACK, getTypeface(), getFontSize(), valueWidth, Alignment.ALIGN_OPPOSITE);
        }
        
        int dueCount = invoice.getScadenze().size();
        
        if (dueCount > 0) {
            float scadWidth = Math.max(getAmountWidth(), widgetWidth);
            // Example, taking toPoints(2) as 2: scadWidth 112, amount width 30 and 3 due dates
            // give (112 − 2·2) / 30 = 3.6, truncated to 3 columns. The gap term uses one gap per
            // due date after the first. The max keeps at least one column when the dates are wider
            // than the box.
            int columnCount = Math.max(1, (int)((scadWidth -toPoints(2) *(dueCount -1)) / getAmountWidth()));
            // With several columns the row count is the integer quotient plus one, e.g. 3 dates in
            // 3 columns give 2 rows. With one column there is one row per date.
            int scadRows = (columnCount > 1) ? ((dueCount / columnCount) + 1) : (dueCount);
            float topMargin = layoutText("<small>Scadenze:</small>", getTypeface(), getFontSize(), scadWidth).getHeight() +spacing +toPoints(1);
            float boxHeight = topMargin +(scadRows *getAmountHeight()) +(scadRows *toPoints(1));
            // The box reaches at least as high as its rows need and at least as high as the
            // topmost total line, whichever is higher.
            float top = Math.min(y, bottom -boxHeight);
            
            strokeRect(getLeft(), top, getLeft() +scadWidth, bottom, Color.DKGRAY, lineWidth);
            drawText("<small>Scadenze:</small>", getLeft() +padding, top +spacing, Color.BLACK, getTypeface(), getFontSize());
        
            float textTop = top +topMargin;
            float textLeft = getLeft() +toPoints(2);
            // i is the 1-based position within the current grid line; after columnCount entries x
            // returns to the left margin and y drops by one amount height plus 1.
            int i = 1;
            
            // due dates are laid out in a grid, columnCount per line
            for (DueDocument scad : invoice.getScadenze()) {
                drawTextAligned(String.format("%s<br/>%s", DateFormat.format("dd/MM/yyyy", scad.getDueDate()), company.formatAmount(scad.getDueTotal())), textLeft, textTop, Color.BLACK, getTypeface(), getFontSize(), getAmountWidth(), Alignment.ALIGN_CENTER);
                ++i;
                textLeft += getAmountWidth() +toPoints(2);
                
                if (i > columnCount) {
                    i = 1;
                    textLeft = getLeft() +toPoints(2);
                    textTop += getAmountHeight() +toPoints(1);
                }
            }
            
            // Raising y to the box top makes the VAT table sit above both the due dates and the
            // total lines.
            y = Math.min(y, top);
        }
        
        // The VAT table's bottom is placed 5 units above the highest element drawn so far.
        buildTotalsTable(widgetWidth, y -toPoints(5));
        layoutTable(totalsTable, false);
        
        // The note boxes run from 2 units right of the VAT table to the page's right edge. They
        // split the table height, minus a 2-unit gap, into two equal halves.
        float dataLeft = totalsTable.getRight() +toPoints(2);
        float rectHeight = (totalsTable.getBottom() - totalsTable.getTop() - toPoints(2)) / 2f;
        float top = totalsTable.getTop();
        
        strokeRect(dataLeft, top, getRight(), totalsTable.getTop() +rectHeight, Color.DKGRAY, lineWidth);
        drawText("<small>Annotazioni:</small>", dataLeft +padding, top +spacing, Color.BLACK, getTypeface(), getFontSize());
        top += rectHeight +toPoints(2);
        strokeRect(dataLeft, top, getRight(), totalsTable.getBottom(), Color.DKGRAY, lineWidth);
        drawText("<small>Firma del destinatario:</small>", dataLeft +padding, top +spacing, Color.BLACK, getTypeface(), getFontSize());
        // The item rows may reach down to 5 units above the VAT table.
        tableHeight = totalsTable.getTop() -toPoints(5);
    }
    
    /**
     * Draws the header top-down and stores in tableTop the y where item rows may start. Company
     * data fills a 90-unit left column: logo, name and address, then labelled values placed side
     * by side. Customer data fills the remaining width at the right. Below the lower of the two
     * come the title line with the page number, then the payment and bank details. Each block
     * moves a local bottom down by the drawn height, read back through getLastTextBottom and
     * getLastTextHeight.
     */
    private void drawHeader() {
        float top = getTop();
        float companyWidth = toPoints(90);
        Bitmap logo = getLogo();
        
        // A logo at most 1 pixel wide counts as absent. Otherwise it is fitted into a 90 by 50
        // box, and the company text starts 5 units below the logo's drawn bottom.
        if (logo.getWidth() > 1) {
            top = Math.max(top, drawBitmap(logo, getLeft(), getTop(), getLeft() +companyWidth, getTop() +toPoints(50), Alignment.ALIGN_CENTER, Alignment.ALIGN_NORMAL).bottom +toPoints(5));
        }
        
        CompanyInfo company = ServerSession.getInstance().getCompany();
        
        // CRLF pairs in the stored address become the <br/> breaks used by every markup string in
        // this method.
        drawTextWidth(String.format("<b><big>%s</big></b><br/>%s", company.getDescription(), company.getAddressText().replace("\r\n", "<br/>")), getLeft(), top, Color.BLACK, getTypeface(), getFontSize(), companyWidth);
        float bottom = Math.max(top, getLastTextBottom());
        float measuredWidth;
        float left = getLeft();
        // right is a remaining width, not an x coordinate: it starts at the column width and
        // shrinks as items are placed side by side.
        float right = companyWidth;
        // valueTop collects the tallest item on the current line and is added to bottom once the
        // line is complete.
        float valueTop = 0f;
        boolean isFirst = true;
        String textToDraw = (!StringUtils.isBlank(company.getVatNumber())) ? (String.format("<small>Partita IVA:</small><br/>%s", company.getVatNumber())) : (null);
        
        // Side-by-side scheme: the first item is drawn at the column's left edge, then left moves
        // right and the remaining width shrinks by its measured width plus 2. Example: in a
        // 90-unit column, a 30-unit VAT entry puts the tax code at left + 32 with width 58. The
        // 1-unit gap above the line is added once, by whichever item comes first.
        if (textToDraw != null) {
            bottom += toPoints(1);
            measuredWidth = measureWidth(textToDraw, getTypeface(), getFontSize());
            drawTextWidth(textToDraw, left, bottom, Color.BLACK, getTypeface(), getFontSize(), companyWidth);
            right -= measuredWidth +toPoints(2);
            left += measuredWidth +toPoints(2);
            valueTop = Math.max(valueTop, getLastTextHeight());
            isFirst = false;
        }
    
        String bodyText = (!StringUtils.isBlank(company.getTaxCode())) ? (String.format("<small>Codice fiscale:</small><br/>%s", company.getTaxCode())) : (null);
        
        if (bodyText != null) {
            if (isFirst) {
                bottom += toPoints(1);
            }
            
            drawTextWidth(bodyText, left, bottom, Color.BLACK, getTypeface(), getFontSize(), right);
            valueTop = Math.max(valueTop, getLastTextHeight());
        }
        
        // Moves below the taller item of the pair; when neither was present valueTop is 0 and
        // bottom stays put.
        bottom += valueTop;
        left = getLeft();
        right = companyWidth;
        valueTop = 0f;
        isFirst = true;
        // Phone, fax and email share one line with the same scheme, each later item shifted right
        // by the ones before it.
        textToDraw = (!StringUtils.isBlank(company.getPhone())) ? (String.format("<small>Telefono:</small><br/>%s", company.getPhone())) : (null);
        
        if (textToDraw != null) {
            bottom += toPoints(1);
            measuredWidth = measureWidth(textToDraw, getTypeface(), getFontSize());
            drawTextWidth(textToDraw, left, bottom, Color.BLACK, getTypeface(), getFontSize(), companyWidth);
            right -= measuredWidth +toPoints(2);
            left += measuredWidth +toPoints(2);
            valueTop = Math.max(valueTop, getLastTextHeight());
            isFirst = false;
        }
        
        textToDraw = (!StringUtils.isBlank(company.getFax())) ? (String.format("<small>Fax:</small><br/>%s", company.getFax())) : (null);
        
        if (textToDraw != null) {
            if (isFirst) {
                bottom += toPoints(1);
            }
            
            measuredWidth = measureWidth(textToDraw, getTypeface(), getFontSize());
            drawTextWidth(textToDraw, left, bottom, Color.BLACK, getTypeface(), getFontSize(), right);
            right -= measuredWidth +toPoints(2);
            left += measuredWidth +toPoints(2);
            valueTop = Math.max(valueTop, getLastTextHeight());
            isFirst = false;
        }
        
        textToDraw = (!StringUtils.isBlank(company.getEmail())) ? (String.format("<small>Email:</small><br/>%s", company.getEmail())) : (null);
        
        if (textToDraw != null) {
            if (isFirst) {
                bottom += toPoints(1);
            }
            
            drawTextWidth(textToDraw, left, bottom, Color.BLACK, getTypeface(), getFontSize(), right);
            valueTop = Math.max(valueTop, getLastTextHeight());
        }
        
        bottom += valueTop;
        float companyBottom = bottom;
        top = getTop();
        // Customer column: the page width minus the company column and a 5-unit gap, aligned to
        // the page's right edge and starting again at the page top.
        companyWidth = getWidth() -companyWidth -toPoints(5);
        left = getRight() -companyWidth;
        StringBuilder undividedAddress = new StringBuilder();
        
        // The salutation, bold name and address appear only when a customer name is present;
        // otherwise an empty string is drawn and bottom is at least top.
        if (!StringUtils.isBlank(invoice.getPriDescAnagrafica())) {
            undividedAddress.append("Spett.le");
            undividedAddress.append("<br/>");
            undividedAddress.append("<b>");
            undividedAddress.append(invoice.getPriDescAnagrafica());
            undividedAddress.append("</b><br/>");
            undividedAddress.append(invoice.formatPriAddress("<br/>"));
        }
        
        drawTextWidth(undividedAddress.toString(), left, top, Color.BLACK, getTypeface(), getFontSize(), companyWidth);
        bottom = Math.max(top, getLastTextBottom());
        right = companyWidth;
        left = getRight() -companyWidth;
        valueTop = 0f;
        isFirst = true;
        textToDraw = (!StringUtils.isBlank(invoice.getDocPartitaIva())) ? (String.format("<small>Partita IVA:</small><br/>%s", invoice.getDocPartitaIva())) : (null);
        
        if (textToDraw != null) {
            bottom += toPoints(1);
            measuredWidth = measureWidth(textToDraw, getTypeface(), getFontSize());
            drawTextWidth(textToDraw, left, bottom, Color.BLACK, getTypeface(), getFontSize(), companyWidth);
            right -= measuredWidth +toPoints(2);
            left += measuredWidth +toPoints(2);
            valueTop = Math.max(valueTop, getLastTextHeight());
            isFirst = false;
        }
    
        bodyText = (!StringUtils.isBlank(invoice.getDocCodiceFiscale())) ? (String.format("<small>Codice fiscale:</small><br/>%s", invoice.getDocCodiceFiscale())) : (null);
        
        if (bodyText != null) {
            if (isFirst) {
                bottom += toPoints(1);
            }
            
            drawTextWidth(bodyText, left, bottom, Color.BLACK, getTypeface(), getFontSize(), right);
            valueTop = Math.max(valueTop, getLastTextHeight());
        }
        
        bottom += valueTop;
        left = getRight() -companyWidth;
        
        // A destination block is added 5 units below the customer data only when the goods address
        // is not flagged as the same as the main address.
        if (!invoice.isMerIndirizzoIdem()) {
            top = bottom +toPoints(5);
            
            drawTextWidth("<b>Destinazione</b><br/>" +invoice.getMerDescAnagrafica() +"<br/>" +invoice.formatMerAddress("<br/>"), left, top, Color.BLACK, getTypeface(), getFontSize(), companyWidth);
            bottom = Math.max(top, getLastTextBottom());
        }

        // The title line starts 5 units below whichever column reaches lower.
        top = Math.max(companyBottom, bottom) +toPoints(5);
        undividedAddress.setLength(0);
        undividedAddress.append("<b><big>");
        undividedAddress.append(invoice.getDescrizioneCausale());
        undividedAddress.append("</big></b><br/>");
        isFirst = true;
        
        // Number and date are each optional. With a number and no date the line reads "Nr.", the
        // number, " - " and "Pagina: " with the page. With neither it reads only "Pagina: " and
        // the page.
        if (invoice.getDocNumDoc().compareTo(BigDecimal.ZERO) > 0) {
            undividedAddress.append("Nr. ");
            undividedAddress.append(StringUtils.formatQuantity(invoice.getDocNumDoc()));
            isFirst = false;
        }
        
        if (invoice.getDocData() != null) {
            if (!isFirst) {
                undividedAddress.append(" ");
            }
            
            undividedAddress.append("del ");
            undividedAddress.append(DateFormat.format("dd/MM/yyyy", invoice.getDocData()));
            isFirst = false;
        }
        
        if (!isFirst) {
            undividedAddress.append(" - ");
        }
        
        undividedAddress.append(String.format("Pagina: %s", Integer.toString(getPageNumber())));
        // At this point companyWidth holds the customer column width, which also bounds the title
        // line.
        drawTextWidth(undividedAddress.toString(), getLeft(), top, Color.BLACK, getTypeface(), getFontSize(), companyWidth);
        
        bottom = Math.max(top, getLastTextBottom());
        left = getLeft();
        // Here right starts as the full page width, used as the wrap width of the first item.
        right = getWidth();
        valueTop = 0f;
        isFirst = true;
        textToDraw = (!StringUtils.isBlank(invoice.getDescPagamento())) ? (String.format("<small>Modalità di pagamento:</small><br/>%s", invoice.getDescPagamento())) : (null);
        
        if (textToDraw != null) {
            bottom += toPoints(1);
            measuredWidth = measureWidth(textToDraw, getTypeface(), getFontSize());
            drawTextWidth(textToDraw, left, bottom, Color.BLACK, getTypeface(), getFontSize(), right);
            right -= measuredWidth +toPoints(2);
            left += measuredWidth +toPoints(2);
            valueTop = Math.max(valueTop, getLastTextHeight());
            isFirst = false;
        }
        
        textToDraw = (!StringUtils.isBlank(invoice.getDescBanca())) ? (String.format("<small>Banca di appoggio:</small><br/>%s", invoice.getDescBanca())) : (null);
        
        if (textToDraw != null) {
            if (isFirst) {
                bottom += toPoints(1);
            }
            
            measuredWidth = measureWidth(textToDraw, getTypeface(), getFontSize());
            drawTextWidth(textToDraw, left, bottom, Color.BLACK, getTypeface(), getFontSize(), right);
            right -= measuredWidth +toPoints(2);
            left += measuredWidth +toPoints(2);
            valueTop = Math.max(valueTop, getLastTextHeight());
            isFirst = false;
        }
        
        bottom += valueTop;
        // Rows may start 5 units below the lower of the payment line and the title line's top.
        tableTop = Math.max(bottom, top) + toPoints(5);
    }

    @Override
    protected boolean isFinished() {
        return rowIndex >= invoice.getRighe().size();
    }
    
    @Override
    protected void onBegin() {
    }
    
    @Override
    protected void drawContent() {
        // The order is required: drawHeader sets tableTop and drawTotals sets tableHeight, and
        // buildItemsTable reads both on its first call from drawItemRows.
        drawHeader();
        
        drawTotals();
        drawItemRows();
    }
    
    @Override
    protected void writeFile() {
        super.writeFile();
    }
    
    public File getOutputDir() {
        // Context.getExternalFilesDir(null) gives the app's own root in external storage and may
        // return null when that storage is unavailable.
        return context.getExternalFilesDir(null);
    }
    
    /**
     * One column: heading text, width rule and alignment, plus the x position and computed width
     * that Table.distributeWidths assigns. A fixedWidth of zero or less (the constructors pass -1)
     * makes the column flexible. The type constant selects which value getLineText or getTaxText
     * reads from a data row. Cells built without a type get -1, always yield null text, and serve
     * as footer cells. It is an inner class so it can use toPoints and the company's number
     * formatting.
     */
    public class Cell {
        private final int type;
        private final String text;
        private final Alignment alignment;
        private float fixedWidth;
        private float computedWidth;
        private float columnX;
        private float paddingLeft;
        private float paddingRight;
        private boolean bordered;
        
        public Cell(float width, Alignment alignment) {
            this(-1, null, width, alignment);
        }
        
        public Cell(int type, String text) {
            this(type, text, -1, Alignment.ALIGN_NORMAL);
        }
        
        public Cell(int type, String text, float width) {
            this(type, text, width, Alignment.ALIGN_NORMAL);
        }
        
        /**
         * Every cell starts with 1 unit of padding on each side, a left border, and computedWidth
         * -1 until layout assigns a width.
         */
        public Cell(int type, String text, float width, Alignment alignment) {
            this.type = type;
            this.text = text;
            this.fixedWidth = width;
            this.computedWidth = -1;
            this.alignment = alignment;
            this.paddingLeft = toPoints(1);
            this.paddingRight = this.paddingLeft;
            this.bordered = true;
        }
        
        public Cell(Alignment alignment) {
            this(-1, null, -1, alignment);
        }
        
        /**
         * Types 1 to 17 are handled by getLineText for item rows and 101 to 107 by getTaxText for
         * VAT summaries; a type passed to the other method returns null.
         */
        public static final int PRODUCT_ID_NAME = 1;
        public static final int DETAIL_ID_NAME = 2;
        public static final int MOVEMENT_ID_NAME = 3;
        public static final int PRODUCT_ID_DETAIL = 4;
        public static final int PRODUCT_DESCRIPTION = 5;
        public static final int DETAIL_DESCRIPTION = 6;
        public static final int ITEM_NAME = 7;
        public static final int ITEM_LONG_DESCRIPTION = 8;
        public static final int ITEM_DESCRIPTION = 9;
        public static final int UM = 10;
        public static final int QUANTITY = 11;
        public static final int PRICE = 12;
        public static final int DISCOUNT_SUMMARY = 13;
        public static final int TOTAL = 14;
        public static final int TAX = 15;
        public static final int VAT_ID = 16;
        public static final int VAT_PERCENT = 17;
        public static final int TAX_ID = 101;
        public static final int TAX_DESCRIPTION = 102;
        public static final int TAX_PERCENT = 103;
        public static final int TAXABLE_AMOUNT = 104;
        public static final int TAX_AMOUNT = 105;
        public static final int EXEMPT_AMOUNT = 106;
        public static final int VAT_TITLE = 107;

        public String getText() {
            return this.text;
        }
        
        public float getFixedWidth() {
            return this.fixedWidth;
        }
        
        public float getColumnX() {
            return this.columnX;
        }
        
        public float getPaddingLeft() {
            return this.paddingLeft;
        }
        
        /**
         * The right edge becomes the next column's x in distributeWidths and the right side of
         * fills and lines.
         */
        public float getRightEdge() {
            return getColumnX() +getWidth();
        }
        
        /**
         * Returns the cell's markup text for an item row, or null for an empty cell. Several
         * columns print only when a row predicate holds. UM and quantity need isTextRow, price
         * needs isServiceRow and discounts need isTransferRow. Total and tax need isDiscountRow,
         * and VAT id and percent need isMaterialRow.
         */
        public String getLineText(MovementRow row) {
            String detailText;
            String descriptionText;
            
            switch (this.type) {
            case ITEM_LONG_DESCRIPTION:
                return StringUtils.toHtmlLines(row.getMovementDescription());
            case ITEM_NAME:
                return row.getDisplayName();
            // A blank product id gives an empty cell. The detail id is added in small type below
            // it only when DocumentFormatter.isValidValue accepts it.
            case PRODUCT_ID_DETAIL:
                if (StringUtils.isBlank(row.getProductId())) {
                    return null;
                }

                if (!DocumentFormatter.isValidValue(row.getDetailId())) {
                    return row.getProductId();
                }

                return String.format("%s<br/><small>%s</small>", row.getProductId(), row.getDetailId());
            case ITEM_DESCRIPTION:
                // When both texts are present and differ, the result is the name, a break, then
                // the description in italics. Equal texts give the name alone. When only one is
                // present, it is shown alone, the description in italics. Neither gives null.
                // Example: name Bolt and description M6 zinc give Bolt, a break, and M6 zinc in
                // italics after toHtmlLines.
                descriptionText = row.getDisplayName();
                detailText = row.getMovementDescription();
                
                if (StringUtils.isBlank(descriptionText) || StringUtils.isBlank(detailText)) {
                    if (!StringUtils.isBlank(descriptionText)) {
                        return descriptionText;
                    }
                    
                    if (!StringUtils.isBlank(detailText)) {
                        return String.format("<i>%s</i>", StringUtils.toHtmlLines(detailText));
                    }
                    
                    return null;
                }
                
                if (StringUtils.compareNullable(descriptionText, detailText) != 0) {
                    return String.format("%s<br/><i>%s</i>", descriptionText, StringUtils.toHtmlLines(detailText));
                }
                
                return descriptionText;
            case PRODUCT_ID_NAME:
                return row.getProductId();
            case MOVEMENT_ID_NAME:
                // Joins product id and detail id with a colon through
                // DocumentFormatter.buildDelimitedPair.
                return DocumentFormatter.buildDelimitedPair(row.getProductId(), row.getDetailId(), ":", "");
            case DETAIL_ID_NAME:
                return row.getDetailId();
            case PRODUCT_DESCRIPTION:
                return row.getProductDescription();
            case DETAIL_DESCRIPTION:
                return row.getDetailDescription();
            case VAT_ID:
                return (row.isMaterialRow()) ? (row.getVatId()) : (null);
            case VAT_PERCENT:
                return (row.isMaterialRow()) ? (MoneyUtils.formatPriceOrNull(row.getVatPercent())) : (null);
            case UM:
                return (row.isTextRow()) ? (row.getUnitOfMeasure()) : (null);
            case QUANTITY:
                return (row.isTextRow()) ? (company.formatQuantity(row.getDocQuantity())) : (null);
            case PRICE:
                return (row.isServiceRow()) ? (company.formatPrice(row.getDocPriceTaxable())) : (null);
            case DISCOUNT_SUMMARY:
                return (row.isTransferRow()) ? (row.getDiscountSummary()) : (null);
            case TOTAL:
                return (row.isDiscountRow()) ? (company.formatAmount(row.getTotalTaxable())) : (null);
            case TAX:
                return (row.isDiscountRow()) ? (company.formatAmount(row.getTotalVat())) : (null);
            }
            
            return null;
        }
        
        /**
         * Returns the cell's text for one VAT summary line; amounts go through the company's
         * formatting, and VAT_TITLE joins the VAT id and its description with a space.
         */
        public String getTaxText(VatSummary summary) {
            switch (this.type) {
            case TAX_ID:
                return summary.getVatId();
            case TAX_DESCRIPTION:
                return summary.getDescription();
            case TAX_PERCENT:
                return MoneyUtils.formatPriceOrNull(summary.getVatPercent());
            case TAX_AMOUNT:
                return company.formatAmount(summary.getDiscountVat());
            case TAXABLE_AMOUNT:
                return company.formatAmount(summary.getDiscountAmount());
            case EXEMPT_AMOUNT:
                return company.formatAmount(summary.getExemptAmount());
            case VAT_TITLE:
                return String.format("%s %s", summary.getVatId(), summary.getDescription());
            }
            
            return null;
        }
        
        public Alignment getAlignment() {
            return this.alignment;
        }
        
        public float getTextX() {
            return getColumnX() +getPaddingLeft();
        }
        
        /**
         * Cell width minus both paddings; measuring and drawing both wrap text at this width, so
         * measured heights match what is drawn.
         */
        public float getTextWidth() {
            return getWidth() -getPaddingLeft() -getPaddingRight();
        }
        
        /**
         * A positive fixed width wins; otherwise the width set by distributeWidths applies, which
         * is -1 before the first layout.
         */
        public float getWidth() {
            if (this.fixedWidth > 0f) {
                return this.fixedWidth;
            }

            return this.computedWidth;
        }
        
        public boolean isBordered() {
            return this.bordered;
        }

        public float getPaddingRight() {
            return this.paddingRight;
        }
        
        public void setColumnX(float columnX) {
            this.columnX = columnX;
        }
        
        public void setComputedWidth(float width) {
            this.computedWidth = width;
        }
    }
    
    /**
     * A list of column Cells plus a separate list of footer cells and their texts, drawn through
     * InvoicePdf's drawing methods against a vertical cursor. Bounds are fixed at construction.
     * With autoHeight the bottom follows the drawn content (contentEndY); without it the footer is
     * pinned just above the fixed bottom. layout(true) must assign widths before a pass, which
     * runs startRow, drawHeader, addRow for each row, drawFooter, drawBorders, reset.
     */
    public class Table extends ArrayList<Cell> {
        private final float left;
        private final float top;
        private final float right;
        private final float bottom;
        private boolean layoutPending;
        private Typeface headerFont;
        private float headerFontSize;
        private Typeface bodyFont;
        private float bodyFontSize;
        private Typeface cellFont;
        private float cellFontSize;
        private float headerSpacing;
        private float headerPadding;
        private float rowPaddingBottom;
        private float rowPaddingTop;
        private float cellPaddingBottom;
        private float cellPaddingTop;
        private float separatorHeight;
        private int borderColor;
        private float sectionGap;
        private int sectionBorderColor;
        private int gridColor;
        private int textColor;
        private int headerFillColor;
        private int headerTextColor;
        private int oddRowFillColor;
        private int evenRowFillColor;
        private int cellBorderColor;
        private int cellTextColor;
        /**
         * y where the next element is drawn; -1 outside a pass.
         */
        private float cursorY;
        /**
         * Index of the first row drawn in the current pass, -1 until one is drawn. addRow uses it
         * to always accept the first row, and drawFooter to add bottom padding after rows.
         */
        private int pageBreakRow;
        /**
         * End of the drawn content so far; getBottom and getContentBottom return it under
         * autoHeight.
         */
        private float contentEndY;
        /**
         * Top of the heading band, where the vertical column lines begin.
         */
        private float blockTop;
        /**
         * Footer band bounds set by drawFooter and read by drawBorders; both equal the cursor when
         * there is no footer.
         */
        private float bodyTop;
        private float bodyBottom;
        private boolean autoHeight;
        /**
         * Initially bottom − top; under autoHeight rows may extend to top plus this value, minus
         * the footer.
         */
        private float availableHeight;
        /**
         * Caches the footer height from computeHeaderHeight; it is cleared whenever the footer
         * font or a footer text changes.
         */
        private Float headerHeight;
        private boolean showSeparators;
        private ArrayList<Cell> footerCells;
        private ArrayList<String> footerTexts;

        public Table(float left, float top, float right, float bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.layoutPending = true;
            
            this.headerFont = PdfPageWriter.loadTypeface(context, Typeface.BOLD);
            this.headerFontSize = 8;
            this.bodyFont = PdfPageWriter.loadTypeface(context, Typeface.NORMAL);
            this.bodyFontSize = 8;
            this.cellFont = PdfPageWriter.loadTypeface(context, Typeface.BOLD);
            this.cellFontSize = 8;
            this.headerSpacing = toPoints(1);
            this.headerPadding = this.headerSpacing;
            this.rowPaddingTop = toPoints(1);
            this.rowPaddingBottom = this.rowPaddingTop;
            this.cellPaddingTop = toPoints(1);
            this.cellPaddingBottom = this.cellPaddingTop;
            this.separatorHeight = toPoints(0.1f);
            this.borderColor = Color.DKGRAY;
            this.sectionGap = 0;
            this.sectionBorderColor = 0;
            this.gridColor = Color.LTGRAY;
            this.textColor = Color.BLACK;
            this.headerFillColor = 0;
            this.headerTextColor = Color.BLACK;
            this.oddRowFillColor = 0;
            this.evenRowFillColor = Color.BLACK;
            this.cellBorderColor = Color.LTGRAY;
            this.cellTextColor = Color.BLACK;
            this.cursorY = -1;
            this.pageBreakRow = -1;
            this.contentEndY = this.bottom;
            this.autoHeight = false;
            this.availableHeight = bottom -top;
            this.showSeparators = true;
            this.footerCells = new ArrayList<Cell>();
            this.footerTexts = new ArrayList<String>();
        }
        
        private boolean isFooterEmpty() {
            return (this.footerCells == null) || (this.footerCells.size() == 0);
        }

        // Columns without a fixed width share the remaining table width; then x positions are assigned left to right.
        private void distributeWidths(Collection<Cell> columns) {
            // Example: width 100 with fixed columns of 30 and 20 and two flexible ones leaves 50,
            // so each flexible column gets 25 and the loop stops at 0. A float remainder left
            // after the loop, as with 100 split three ways, goes to the first flexible column. If
            // the fixed widths use up the whole width, flexible columns keep their earlier
            // computed width (-1 at first); x positions are assigned either way.
            float availableWidth = getWidth();
            int flexibleCount = 0;
            
            for (Cell column : columns) {
                if (column.getFixedWidth() > 0f) {
                    availableWidth -= column.getFixedWidth();
                    continue;
                }
                
                ++flexibleCount;
            }
            
            if ((flexibleCount > 0) && (availableWidth > 0f)) {
                float distributedWidth;
                
                if (flexibleCount > 1f) {
                    distributedWidth = availableWidth /flexibleCount;
                }
                else {
                    distributedWidth = availableWidth;
                }
                
                for (Cell column : columns) {
                    if (column.getFixedWidth() > 0f) {
                        continue;
                    }
                    
                    column.setComputedWidth(distributedWidth);
                    availableWidth -= distributedWidth;
                    
                    if (availableWidth <= 0f) {
                        break;
                    }
                }
                
                if (availableWidth > 0f) {
                    for (Cell column : columns) {
                        if (column.getFixedWidth() > 0f) {
                            continue;
                        }
                        
                        column.setComputedWidth(column.getWidth() +availableWidth);
                        break;
                    }
                }
            }
            
            float x = getLeft();
            
            for (Cell column : columns) {
                column.setColumnX(x);
                x = column.getRightEdge();
            }
        }
        
        /**
         * Footer row height: the tallest footer text laid out at its cell's text width in the cell
         * font, plus top and bottom cell padding, plus the separator when separators are shown. It
         * is 0 without footer cells and cached until invalidated.
         */
        private float computeHeaderHeight() {
            if (isFooterEmpty()) {
                return 0;
            }

            if (this.headerHeight == null) {
                float h, hmax = 0;
                int i = 0;
                
                for (Cell footerCell : footerCells) {
                    h = layoutTextAligned(footerTexts.get(i), getCellFont(), getCellFontSize(), footerCell.getTextWidth(), footerCell.getAlignment()).getHeight();
                    hmax = Math.max(hmax, h);
                    ++i;
                }
                
                this.headerHeight = getCellPaddingTop() + hmax + getCellPaddingBottom();
                
                if (isShowSeparators()) {
                    this.headerHeight += getSeparatorHeight();
                }
            }

            return this.headerHeight;
        }

        public float getHeaderSpacing() {
            return this.headerSpacing;
        }

        public float getLeft() {
            return this.left;
        }

        public int getBorderColor() {
            return this.borderColor;
        }

        public float getSeparatorHeight() {
            return this.separatorHeight;
        }

        /**
         * Lowest y a body row may reach: the fixed bottom, or top plus availableHeight under
         * autoHeight, minus the footer height. Example: top 100, availableHeight 500 and a 12-unit
         * footer give 588.
         */
        public float getMaxBottom() {
            return (isAutoHeight()) ? (getTop() + getAvailableHeight() - computeHeaderHeight()) : (getBottom() - computeHeaderHeight());
        }

        public float getAvailableHeight() {
            return this.availableHeight;
        }

        public int getOddRowFillColor() {
            return this.oddRowFillColor;
        }

        public int getEvenRowFillColor() {
            return this.evenRowFillColor;
        }

        public float getRight() {
            return this.right;
        }

        public int getSectionBorderColor() {
            return this.sectionBorderColor;
        }

        public float getSectionGap() {
            return this.sectionGap;
        }

        public float getTop() {
            return this.top;
        }

        public float getRowPaddingTop() {
            return this.rowPaddingTop;
        }

        public float getRowPaddingBottom() {
            return this.rowPaddingBottom;
        }

        public Typeface getBodyFont() {
            return this.bodyFont;
        }

        public float getBodyFontSize() {
            return this.bodyFontSize;
        }

        public float getWidth() {
            return this.right -this.left;
        }
        
        public boolean isAutoHeight() {
            return this.autoHeight;
        }
        
        public boolean isShowSeparators() {
            return this.showSeparators;
        }
        
        public void setAutoHeight(boolean autoHeight) {
            this.autoHeight = autoHeight;
        }
        
        public void setShowSeparators(boolean showSeparators) {
            this.showSeparators = showSeparators;
        }
        
        public void setCellBorderColor(int color) {
            this.cellBorderColor = color;
        }
        
        public void setCellFont(Typeface font) {
            this.cellFont = font;
            this.headerHeight = null;
        }
        
        public void setCellTextColor(int color) {
            this.cellTextColor = color;
        }
        
        public void setFooterText(int columnId, String text) {
            this.footerTexts.set(columnId, text);
            this.headerHeight = null;
        }
        
        public Cell addCell(Cell column) {
            add(column);
            return column;
        }
        
        public void setRowPaddingTop(float value) {
            this.rowPaddingTop = value;
        }
        
        public Cell addFooterCell(Cell column, String text) {
            this.footerCells.add(column);
            this.footerTexts.add(text);
            return column;
        }
        
        /**
         * Opens a pass: the cursor goes to the table top, the content end to the largest allowed
         * bottom, and no row is marked as drawn; drawHeader must follow.
         */
        public void startRow() {
            this.cursorY = getTop();
            this.contentEndY = (isAutoHeight()) ? (getTop() + getAvailableHeight()) : (getBottom());
            this.pageBreakRow = -1;
        }
        
        /**
         * Runs only when still pending or forced. Columns and footer cells are sized
         * independently, so footer cells line up with columns only where their widths match.
         */
        public void layout(boolean force) {
            if (!this.layoutPending && !force) {
                return;
            }
            
            distributeWidths(this);
            distributeWidths(footerCells);
            
            this.layoutPending = false;
        }
        
        /**
         * Without autoHeight the footer is drawn at the fixed bottom however many rows were drawn.
         * With autoHeight it follows the last row, with bottom padding added only if a row was
         * drawn. The footer height is measured again here from the current texts.
         */
        public void drawFooter() {
            this.bodyTop = this.cursorY;
            this.bodyBottom = this.cursorY;
            
            if (isFooterEmpty()) {
                return;
            }

            if (!isAutoHeight()) {
                this.cursorY = getBottom() - computeHeaderHeight();
                this.bodyTop = this.cursorY;
                this.bodyBottom = this.cursorY;
            }
            else if (this.pageBreakRow >= 0) {
                this.cursorY += getRowPaddingBottom();
                this.bodyTop = this.cursorY;
                this.bodyBottom = this.cursorY;
            }

            // y marks where the footer cells start; the separator drawn next only moves the
            // cursor.
            float h, hmax = 0, y = this.cursorY, cellTop = getCellPaddingTop(), cellBottom = getCellPaddingBottom();
            int footerIndex = 0;

            for (Cell footerCell : this.footerCells) {
                h = layoutTextAligned(footerTexts.get(footerIndex), getCellFont(), getCellFontSize(), footerCell.getTextWidth(), footerCell.getAlignment()).getHeight();
                hmax = Math.max(hmax, h);
                ++footerIndex;
            }
            
            hmax += cellTop + cellBottom;
            
            // the footer cells are drawn from the position before the separator
            if ((getSeparatorHeight() > 0f) && isShowSeparators()) {
                if (getBorderColor() != 0) {
                    InvoicePdf.this.drawLine(getLeft(), this.cursorY, getRight(), this.cursorY, getBorderColor(), getSeparatorHeight());
                }
                
                this.cursorY += getSeparatorHeight();
            }

            footerIndex = 0;

            for (Cell footerCell : this.footerCells) {
                InvoicePdf.this.fillRect(footerCell.getColumnX(), y, footerCell.getRightEdge(), y + hmax, getCellBorderColor());
                InvoicePdf.this.drawTextAligned(this.footerTexts.get(footerIndex), footerCell.getTextX(), y + cellTop, getCellTextColor(), getCellFont(), getCellFontSize(), footerCell.getTextWidth(), footerCell.getAlignment());
                ++footerIndex;
            }

            // The cursor ends at the footer start plus the separator (when shown) plus the footer
            // height. This is the same total as computeHeaderHeight, so a pinned footer ends
            // exactly on the table bottom.
            this.cursorY += hmax;
            this.contentEndY = this.cursorY;
            this.bodyBottom = this.cursorY;
        }
        
        /**
         * Draws the headings as one band: height is the tallest heading plus spacing and padding,
         * every cell is filled with gridColor, and the text is offset down by the padding. The
         * separator after the band depends only on a positive separator height, not on
         * showSeparators. blockTop records where the vertical lines start.
         */
        public void drawHeader() {
            this.blockTop = this.cursorY;

            float headerPadding = getHeaderPadding();
            float w = getHeaderSpacing();
            float h, hmax = 0;
            
            for (Cell headerCell : this) {
                h = layoutTextAligned(headerCell.getText(), getHeaderFont(), getHeaderFontSize(), headerCell.getTextWidth(), headerCell.getAlignment()).getHeight();
                hmax = Math.max(hmax, h);
            }
            
            hmax += w + headerPadding;
            float y = this.cursorY;

            for (Cell headerCell : this) {
                InvoicePdf.this.fillRect(headerCell.getColumnX(), y, headerCell.getRightEdge(), y + hmax, getGridColor());
                InvoicePdf.this.drawTextAligned(headerCell.getText(), headerCell.getTextX(), y + headerPadding, getTextColor(), getHeaderFont(), getHeaderFontSize(), headerCell.getTextWidth(), headerCell.getAlignment());
            }

            this.cursorY += hmax;
            
            if (getSeparatorHeight() > 0f) {
                if (getBorderColor() != 0) {
                    InvoicePdf.this.drawLine(getLeft(), this.cursorY, getRight(), this.cursorY, getBorderColor(), getSeparatorHeight());
                }
                
                this.cursorY += getSeparatorHeight();
            }
            
            this.contentEndY = this.cursorY;
        }
        
        /**
         * Draws a vertical line at the left of every bordered column, from the heading top down to
         * the footer top (or the table bottom when the footer height is 0). It adds matching lines
         * through the footer band and an outline from table top to content bottom. The early
         * return happens only when the separator width is not positive while a border colour is
         * set.
         */
        public void drawBorders() {
            if ((getSeparatorHeight() <= 0f) && (getBorderColor() != 0)) {
                return;
            }
            
            float bottom = (computeHeaderHeight() == 0f) ? (getBottom()) : (this.bodyTop);
            
            for (Cell column : this) {
                if (!column.isBordered()) {
                    continue;
                }
                InvoicePdf.this.drawLine(column.getColumnX(), this.blockTop, column.getColumnX(), bottom, getBorderColor(), getSeparatorHeight());
            }
            
            for (Cell column : this.footerCells) {
                if (!column.isBordered()) {
                    continue;
                }
                
                InvoicePdf.this.drawLine(column.getColumnX(), this.bodyTop, column.getColumnX(), this.bodyBottom, getBorderColor(), getSeparatorHeight());
            }
            
            InvoicePdf.this.strokeRect(getLeft(), getTop(), getRight(), getContentBottom(), getBorderColor(), getSeparatorHeight());
        }
        
        /**
         * Draws one row; returns false when it does not fit anymore and at least one row was already drawn.
         */
        public boolean addRow(int rowIndex, String[] text) {
            if (this.cursorY > getMaxBottom()) {
                return false;
            }

            // Row height is the tallest cell text at its column's text width plus top and bottom
            // row padding. A row that would pass getMaxBottom is refused only when a row was
            // already drawn in this pass. Otherwise it is drawn and clipped at getMaxBottom.
            // Example: cursor 580, limit 588 and a 14-unit row mean the row is drawn, cut at 588,
            // only if it is the first.
            float descent = getRowPaddingBottom();
            float ascent = getRowPaddingTop();
            float h, hmax = 0;
            
            for (int j = 0; j < size(); ++j) {
                Cell column = get(j);
                h = layoutTextAligned(text[j], getBodyFont(), getBodyFontSize(), column.getTextWidth(), column.getAlignment()).getHeight();
                hmax = Math.max(hmax, h);
            }
            
            hmax += ascent + descent;
            
            if ((this.cursorY + hmax) > getMaxBottom()) {
                if (this.pageBreakRow >= 0) {
                    return false;
                }
            }

            // Parity follows the caller's rowIndex: indexes 1, 3, 5 take the header fill and
            // header text colours, the others take oddRowFillColor for fill and evenRowFillColor
            // for text. A fill of 0 draws nothing, so with the constructor defaults no row is
            // filled and all text is black.
            boolean isEven = ((rowIndex + 1) % 2f) == 0;
            int fillColor = (isEven) ? (getHeaderFillColor()) : (getOddRowFillColor());
            int textColor = (isEven) ? (getHeaderTextColor()) : (getEvenRowFillColor());
            float y = this.cursorY;

            // The clip is applied inside a saved canvas state and restored in the finally block,
            // so it does not carry over to later drawing even if drawing throws.
            saveCanvas(Canvas.ALL_SAVE_FLAG);
            clipRect(getLeft(), y, getRight(), getMaxBottom());

            try {
                if (fillColor != 0) {
                    InvoicePdf.this.fillRect(getLeft(), y, getRight(), y + hmax, fillColor);
                }

                for (int i = 0; i < size(); ++i) {
                    Cell column = get(i);
                    // Text is offset from the row top by the bottom padding value, while the
                    // height adds both paddings. In the VAT table, with top padding 0, this puts
                    // all the row's padding above the text.
                    InvoicePdf.this.drawTextAligned(text[i], column.getTextX(), y + descent, textColor, getBodyFont(), getBodyFontSize(), column.getTextWidth(), column.getAlignment());
                }

                this.cursorY += hmax;

                if (getSectionGap() > 0f) {
                    if (getSectionBorderColor() != 0) {
                        InvoicePdf.this.fillRect(getLeft(), this.cursorY, getRight(), this.cursorY + getSectionGap(), getSectionBorderColor());
                    }
                    
                    this.cursorY += getSectionGap();
                }

                if (this.pageBreakRow < 0) {
                    this.pageBreakRow = rowIndex;
                }
            }
            finally {
                InvoicePdf.this.restoreCanvas();
                this.contentEndY = this.cursorY;
            }

            return true;
        }

        /**
         * Closes a pass: the cursor and the first-row marker return to -1, so the next pass needs
         * startRow again.
         */
        public void reset() {
            this.cursorY = -1;
            this.pageBreakRow = -1;
        }
        
        /**
         * Under autoHeight this is where the last drawn element ended; otherwise it is the fixed
         * bottom, the same value getBottom returns.
         */
        public float getContentBottom() {
            return (isAutoHeight()) ? (this.contentEndY) : (this.bottom);
        }
        
        public float getBottom() {
            return (isAutoHeight()) ? (this.contentEndY) : (this.bottom);
        }
        
        public int getHeaderFillColor() {
            return this.headerFillColor;
        }
        
        public int getHeaderTextColor() {
            return this.headerTextColor;
        }
        
        public int getCellBorderColor() {
            return this.cellBorderColor;
        }
        
        public Typeface getCellFont() {
            return this.cellFont;
        }
        
        public float getCellFontSize() {
            return this.cellFontSize;
        }
        
        public int getCellTextColor() {
            return this.cellTextColor;
        }
        
        public float getCellPaddingBottom() {
            return this.cellPaddingBottom;
        }
        
        public float getCellPaddingTop() {
            return this.cellPaddingTop;
        }
        
        public int getGridColor() {
            return this.gridColor;
        }
        
        public Typeface getHeaderFont() {
            return this.headerFont;
        }
        
        public float getHeaderFontSize() {
            return this.headerFontSize;
        }
        
        public int getTextColor() {
            return this.textColor;
        }
        
        public float getHeaderPadding() {
            return this.headerPadding;
        }
    }
}
