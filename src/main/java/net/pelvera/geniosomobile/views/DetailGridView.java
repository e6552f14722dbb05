/*
 * Renders a Product's EntryDetail entries as tables in one of three layouts, fixed at construction
 * by the data source's detail type: 'd' is a pivot grid whose corner, column header and row header
 * scroll in step with the body, 'l' is a sortable list and 's' is a sortable serial list. The
 * constructor only builds empty scaffolding. Content appears when refreshCurrentMode, a setter or
 * a header click runs a refresh, which filters and sorts (or builds the pivot matrix), rebuilds
 * the tables, reselects the previous detail by id and calls onListRebuilt. focusedView holds the
 * selection shared by the click listeners and focus methods. While beginUpdate calls outnumber
 * endUpdate calls, refreshes are skipped.
 */
package net.pelvera.geniosomobile.views;

import app.invoice.EntryDetail;
import app.invoice.Product;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import net.pelvera.geniosomobile.PelveraMobile;
import net.pelvera.geniosomobile.R;

import app.util.ActivityUtils;
import app.util.DateUtils;

/**
 * Fields for all three modes live side by side, but only the set created by the matching init
 * method is non-null, so every refresh, focus and scroll path first branches on mode.
 */
public class DetailGridView extends RelativeLayout {
    /*
        +------------+------------+
        |            |            |
        |            |            |     * topHeaderScroll      = HorizontalSyncScrollView(context);
        |            |            |     * bodyHorizontalScroll = HorizontalSyncScrollView(context);
        +------------+------------+     * leftHeaderScroll     = VerticalSyncScrollView(context);
        |            |            | 
        |            |            |     * bodyVerticalScroll   = VerticalSyncScrollView(context);
        +------------+------------+

        X: Sync leftHeaderScroll with bodyVerticalScroll 
        Y: Sync topHeaderScroll with bodyHorizontalScroll
    */
    private class HorizontalSyncScrollView extends HorizontalScrollView {

        public HorizontalSyncScrollView(Context context) {
            super(context);
        } // HorizontalSyncScrollView

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            // Each scroll view's tag names its partner, set in initGridMode, initListMode or
            // initSerialMode; for example topHeaderScroll ("due-hsvb") drives
            // bodyHorizontalScroll, and bodyHorizontalScroll ("due-hsvd") drives topHeaderScroll.
            // Any other tag does nothing.
            String tag = (String)this.getTag();
            HorizontalScrollView hsv;
            if (tag.equalsIgnoreCase("due-hsvb")) { hsv = bodyHorizontalScroll; 
                                              } else if (tag.equalsIgnoreCase("due-hsvd")) { hsv = topHeaderScroll;
                                              } else if (tag.equalsIgnoreCase("uno-hsva")) { hsv = listBodyHorizontalScroll;
                                              } else if (tag.equalsIgnoreCase("uno-hsvb")) { hsv = listHeaderScroll;
                                              } else if (tag.equalsIgnoreCase("ser-hsva")) { hsv = serialBodyHorizontalScroll;
                                              } else if (tag.equalsIgnoreCase("ser-hsvb")) { hsv = serialHeaderScroll;
                                              } else return;
            // Only the horizontal offset is copied. Moving the partner fires its own
            // onScrollChanged, which calls scrollTo back with the same offset; since that position
            // doesn't change, no further callback fires and the exchange stops after one round.
            hsv.scrollTo(l, 0);
        } // onScrollChanged
    } // HorizontalSyncScrollView

    private class VerticalSyncScrollView extends ScrollView {

        public VerticalSyncScrollView(Context context) {
            super(context);
        } // VerticalSyncScrollView

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            // Used only in grid mode: leftHeaderScroll (tag "due-svc") drives bodyVerticalScroll,
            // and any other tag, here bodyVerticalScroll's "due-svd", drives leftHeaderScroll.
            ScrollView hsv = !((String)this.getTag()).equalsIgnoreCase("due-svc") ? leftHeaderScroll : bodyVerticalScroll;
            // Copies only the vertical offset, so row labels stay level with their body rows while
            // the body scrolls sideways independently.
            hsv.scrollTo(0, t);
        } // onScrollChanged
    } // VerticalSyncScrollView

    /**
     * Callback per gli eventi della vista dei dettagli.
     */
    public interface SelectionListener
    {
        /** Metodo chiamato dopo aver ricostruito interamente la vista. */
        public void onListRebuilt();

        /** Metodo chiamato quando l'elemento selezionato della lista cambia. */
        public void onSelectionChanged();
    } // SelectionListener

    // Costanti
    private final Context           context;             // < Contesto
    /**
     * Read once in the constructor and never changed; a value other than 'd', 'l' or 's' leaves
     * the view empty, since no init method runs and refreshCurrentMode does nothing.
     */
    private final char              mode;                // < 'd'=Griglia, 'l'=Lista, 's'=Seriali
    /**
     * Used as the left or top margin between neighbouring cells and rows; the first shown column
     * and the first row get 0, so gaps appear only between cells.
     */
    private final int               cellSpacing = 2;     // < pixel tra due celle di una tabella
    private final int               windowBackColor = getResources().getColor(R.color.window_backcolor);
    private final int               borderColor = getResources().getColor(R.color.dettagli_prodotto_border);
    private final int               groupBackColor = getResources().getColor(R.color.list_group_backcolor);
    private final int               groupTextColor = getResources().getColor(R.color.list_group_text_color);
    private final int               backColor = getResources().getColor(R.color.list_backcolor);
    private final int               textColor = getResources().getColor(R.color.list_text_color);
    private final int               altBackColor = getResources().getColor(R.color.list_backcolor);
    private final int               negativeColor = getResources().getColor(R.color.importo_negativo);
    private final int               activeBackColor = getResources().getColor(R.color.list_item_activated_backcolor);
    private final int               activeTextColor = getResources().getColor(R.color.list_item_activated_forecolor);
    /**
     * 5 dp converted to pixels, applied on all four sides of every cell and added twice to the
     * measured code-column width.
     */
    private final int               cellPadding = (int) PelveraMobile.dpToPx(5.0f);
    /**
     * Header and row heights are these fractions of an inch, converted by
     * PelveraMobile.inchesToPx; the empty-message row uses twice rowScale.
     */
    private final float             headerScale = 0.3f;  // < scala per l'altezza delle intestazioni
    private final float             rowScale = 0.3f;     // < scala per l'altezza delle righe
    // Variabili
    private View                    focusedView = null;  // < View correntemente selezionata (Dettaglio)
    private final Product           dataSource;          // < Pacchetto dati da usare    
    /**
     * Stays 0 unless setQtaMagID stores 1 or 2; passed to every quantityRatio call and chooses the
     * title of the quantity column.
     */
    private int                     quantityWarehouseId; // < Magazzino cui riferire l'attributo qta del dettaglio
    /**
     * Conversion factor for the constructor's baseKey, passed with quantityWarehouseId to
     * quantityRatio for every quantity shown, filtered or sorted.
     */
    private BigDecimal              baseValue;           // < Valore di riferimento per il calcolo delle quantità
    // Views
    private ViewGroup               tableContainer;      // < Contenitore di tutte le tabelle
    /*Lista/modalità a 1 piano*/
    private HorizontalScrollView    listHeaderScroll, listBodyHorizontalScroll;
    private ScrollView              listBodyVerticalScroll;
    private TableLayout             listHeaderTable, listBodyTable;
    /*MODALITA SERIALI*/
    private HorizontalScrollView    serialHeaderScroll, serialBodyHorizontalScroll;
    private ScrollView              serialBodyVerticalScroll;
    private TableLayout             serialHeaderTable, serialBodyTable;
    /*Griglia/modalità a 2 piani*/
    private TableLayout             cornerTable, columnHeaderTable, leftHeaderTable, bodyGridTable;
    private HorizontalScrollView    topHeaderScroll, bodyHorizontalScroll;
    private ScrollView              leftHeaderScroll, bodyVerticalScroll;
    // Flags
    private boolean                 swapAxes;
    // 1 Up (Lista)
    private List<EntryDetail>       listDetails;
    /**
     * Unpadded width of the code column; null means measureCodeWidth must measure listDetails
     * again.
     */
    private Float                   codeColumnWidth;
    /**
     * listSortColumn is a position in gridColumns, or -1 for no sort; listSortDirection is 1
     * ascending, -1 descending and 0 unsorted.
     */
    private int                     listSortColumn = -1, listSortDirection = 0;
    /**
     * One entry per position 0..4, holding the column id or -1 when hidden; it drives list mode,
     * and for shown columns position and id coincide.
     */
    private int                     gridColumns[];
    /**
     * initListMode sets both flags true, so list mode starts without the creation-date and price
     * columns.
     */
    private boolean                 hideListDateCreated, hideListPrice;
    /**
     * Both filters start false, so list mode initially shows zero-stock and expired details.
     */
    private boolean                 hideZeroStock, hideExpired;
    // Serial.Like
    private List<EntryDetail>      serialDetails;
    private Float                   serialCodeColumnWidth;
    private int                     serialSortColumn = -1, serialSortDirection = 0;
    /**
     * Serial-mode column map with the same shape and rules as gridColumns, rebuilt by
     * filterSerialDetails.
     */
    private int                     listColumns[];
    private boolean                 hideSerialDateCreated, hideSerialPrice;
    /**
     * Set true by initSerialMode, so serial mode hides zero or negative stock by default, unlike
     * list mode.
     */
    private boolean                 hideSerialZeroStock;
    // 2 Up
    private EntryDetail[][]        cellMatrix;
    private String                  columnLabels[], rowLabels[];
    /**
     * Corner text in the form "rowType/colType", built by buildPivotMatrix and reversed when the
     * axes are swapped.
     */
    private String                  pivotHeader;
    // Generali
    private int                     updateSuspendDepth;
    // Listeners
    private SelectionListener       selectionListener;

    // Listener per la selezione di un elemento del dettaglio
    private OnClickListener cellClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Grid cells are selected one at a time, and tapping the selected cell toggles it off.
            // clearFocusedView doesn't notify, so the listener is told here, while
            // setFocusedBodyView notifies on its own.
            if (v == DetailGridView.this.focusedView) {
                // L'elemento seleionato è già quello aperto
                // Deseleziona quello corrente
                DetailGridView.this.clearFocusedView();
                // Aggiorna UI
                if (selectionListener != null) {
                    selectionListener.onSelectionChanged();
                }
            } else {
                // L'elemento selezionato non è quello corrente
                // Seleziona l'elemento cliccato e deseleziona quello corrente
                DetailGridView.this.setFocusedBodyView(v);
            }
        } // onClick
    }; // cellClickListener

    // Listener della cella d'angolo: scambia righe e colonne della griglia
    private OnClickListener swapAxesClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // If updates are suspended, the flag still flips, but the grid isn't rebuilt until a
            // later refresh.
            DetailGridView.this.swapAxes = !DetailGridView.this.swapAxes;
            DetailGridView.this.refreshGridMode();
        }
    }; // swapAxesClickListener

    private OnClickListener listCellClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // List cells are children of the TableRow that forms the selection unit, so the parent
            // row is compared and selected, not the tapped cell.
            if (v.getParent() == DetailGridView.this.focusedView) {
                // L'elemento seleionato è già quello aperto
                // Deseleziona quello corrente
                DetailGridView.this.clearFocusedView();
                // Aggiorna UI
                if (selectionListener != null) {
                    selectionListener.onSelectionChanged();
                }
            } else {
                // L'elemento selezionato non è quello corrente
                // Seleziona l'elemento cliccato e deseleziona quello corrente
                DetailGridView.this.setFocusedBodyView((View)v.getParent());
            }
        }
    }; // listCellClickListener

    private OnClickListener listSortClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // The header cell's tag is its position in gridColumns, set by buildListHeaderCell.
            int tag = (Integer)v.getTag();
            // Tapping the current column flips the direction (1 becomes -1, while 0 or -1 become
            // 1), and a new column starts ascending. Example: column 0 at direction 1, tap column
            // 0 gives -1, then tap column 3 gives column 3 at 1.
            DetailGridView.this.listSortDirection = (tag == DetailGridView.this.listSortColumn)
                                                           ? DetailGridView.this.listSortDirection == 1 ? -1 : 1
                                                           : 1;
            DetailGridView.this.listSortColumn = tag;
            // The full refresh re-sorts the rows and redraws the header, so the new sort column
            // appears bold.
            DetailGridView.this.refreshListMode();
        }
    }; // listSortClickListener
    
    private OnClickListener serialCellClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Same toggle logic as listCellClickListener, applied to serial rows.
            if (v.getParent() == DetailGridView.this.focusedView) {
                // L'elemento seleionato è già quello aperto
                // Deseleziona quello corrente
                DetailGridView.this.clearFocusedView();
                // Aggiorna UI
                if (selectionListener != null) {
                    selectionListener.onSelectionChanged();
                }
            } else {
                // L'elemento selezionato non è quello corrente
                // Seleziona l'elemento cliccato e deseleziona quello corrente
                DetailGridView.this.setFocusedBodyView((View)v.getParent());
            }
        }
    }; // serialCellClickListener
    
    private OnClickListener serialSortClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Same toggle rule as the list header: the same column flips 1 and -1, and a new
            // column starts at 1.
            int tag = (Integer)v.getTag();
            DetailGridView.this.serialSortDirection = (tag == DetailGridView.this.serialSortColumn)
                                                           ? DetailGridView.this.serialSortDirection == 1 ? -1 : 1
                                                           : 1;
            DetailGridView.this.serialSortColumn = tag;
            DetailGridView.this.refreshSerialMode();
        }
    }; // serialSortClickListener

    public DetailGridView(Context context, Product dataSource, String baseKey) {
        super(context);
        this.context = context;
        this.dataSource = dataSource;
        // The mode is fixed here; only the matching scaffolding is built below, and no rows appear
        // until a refresh runs.
        this.mode = dataSource.getDetailType();
        this.quantityWarehouseId = 0;
        // Resolved once, so a later change of base unit needs a new view.
        this.baseValue = dataSource.getConversionFactor(baseKey);
        tableContainer = new RelativeLayout(context);
        // Background behind all tables; the cellSpacing margins leave gaps between cells where no
        // cell background is painted.
        tableContainer.setBackgroundColor(borderColor);
        addView(tableContainer, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (mode == 'd') {
            initGridMode();
        } else if (mode == 'l') {
            initListMode();
        } else if (mode == 's') {
            initSerialMode();
        }
    } // DetailGridView
    
    protected void clearFocusedView()
    {
        if (this.focusedView == null) {
            return;
        }
        // In grid mode focusedView is a single cell; otherwise it is a TableRow, and
        // setFocusedBodyView recoloured every cell in it, so each cell is reset.
        if (this.mode == 'd') {
            resetViewColors(this.focusedView);
        } else {
            TableRow row = (TableRow)this.focusedView;
            int count = row.getChildCount();
            for (int h = 0; h < count; h++) {
                View v = row.getChildAt(h);
                resetViewColors(v);
            } 
        }
        focusedView = null;
    } // clearFocusedView

    // Crea e restituisce la vista da inserire come cella in una tabella 
    protected View buildListCell(EntryDetail dettaglio, int columnIndex) {
        TextView t = new TextView(context);
        t.setTextColor(textColor);
        // columnIndex is the position in gridColumns, which equals the column id for shown
        // columns: 0 code, 1 start date, 2 end date, 3 price, 4 quantity. Any other value leaves
        // the text empty.
        switch (columnIndex) {
        case 0:
            t.setText(dettaglio.getDetailId());
            t.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            break;
        case 1:
            String s = "";
            // A missing date shows as empty text; otherwise it is formatted as day/month/year.
            if (dettaglio.getStartDate() != null) { s = DateFormat.format("dd/MM/yyyy", dettaglio.getStartDate()).toString(); }
            t.setText(s);
            t.setGravity(Gravity.CENTER);
            break;
        case 2:
            if (dettaglio.getEndDate() != null) { s = DateFormat.format("dd/MM/yyyy", dettaglio.getEndDate()).toString(); } else s = "";
            t.setText(s);
            t.setGravity(Gravity.CENTER);
            break;
        case 3:
            s = dataSource.formatPrice(dettaglio.getUnitPrice());
            t.setText(s);
            t.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            break;
        case 4:
            // A negative quantity gets negativeColor; resetViewColors repeats this check when the
            // row is deselected.
            t.setTextColor(dettaglio.quantityRatio(quantityWarehouseId, baseValue).compareTo(BigDecimal.ZERO) < 0 ? negativeColor : textColor);
            s = dataSource.formatQty(dettaglio.quantityRatio(quantityWarehouseId, this.baseValue));
            t.setText(s);
            t.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            break;
        } // switch
        t.setBackgroundColor(backColor);        
        t.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
        // Taps go to listCellClickListener, which selects the parent row.
        t.setOnClickListener(listCellClickListener);
        // The tag lets isNegativeQtyCell recompute the text colour after deselection.
        t.setTag(dettaglio);
        return t;
    } // buildListCell
    
    protected View buildListHeaderCell(String columnName, int columnIndex) {
        TextView t = new TextView(context);
        t.setBackgroundColor(groupBackColor);
        t.setTextColor(groupTextColor);
        t.setText(columnName);
        t.setGravity(Gravity.CENTER);
        t.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
        // Integer tag, read back by listSortClickListener as the new sort column.
        t.setTag(columnIndex);
        // Only the current sort column is shown, in bold; the direction isn't drawn.
        if (columnIndex == listSortColumn) { t.setTypeface(null, Typeface.BOLD); }
        return t;
    }
    
    protected View buildMatrixCell(EntryDetail dettaglio) {
        TextView v = new TextView(context);
        v.setBackgroundColor(backColor);
        // Grid cells always show the quantity, using the same negative-colour rule as the list
        // quantity column.
        v.setTextColor(dettaglio.quantityRatio(quantityWarehouseId, baseValue).compareTo(BigDecimal.ZERO) < 0 ? negativeColor : textColor);
        v.setText(dataSource.formatQty(dettaglio.quantityRatio(quantityWarehouseId, baseValue)));
        v.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        v.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
        // The cell itself is the selection unit in grid mode, so cellClickListener receives it
        // directly.
        v.setOnClickListener(cellClickListener);
        v.setTag(dettaglio);
        return v;        
    }
    
    protected View buildColumnHeaderCell(String columnName, int xOffset) {
        TextView v = new TextView(context);
        v.setBackgroundColor(groupBackColor);
        v.setTextColor(groupTextColor);
        v.setText(columnName);
        v.setGravity(Gravity.CENTER);
        v.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
        return v;
    } // buildColumnHeaderCell
    
    protected View buildCornerCell(String txt) {
        TextView v = new TextView(context);
        v.setBackgroundColor(groupBackColor);
        v.setTextColor(groupTextColor);
        v.setText(txt);
        v.setGravity(Gravity.CENTER);
        v.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
        return v;
        
    } // buildCornerCell
    
    protected int getListColumnWidth(int columnIndex) {
        // Column 0 widens to fit the longest detail id (floor 0.8 inch plus twice the padding);
        // every other column is a fixed 0.8 inch.
        return (int)(columnIndex == 0 ? measureCodeWidth() : PelveraMobile.inchesToPx(0.8f));
    }

    protected View buildRowLabelCell(String rowName, int yOffset) {
        TextView v = new TextView(context);
        v.setBackgroundColor(groupBackColor);
        v.setTextColor(groupTextColor);
        v.setText(rowName);
        v.setGravity(Gravity.CENTER);
        v.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
        return v;
    } // buildRowLabelCell
    
    protected int getEmptyRowHeight() {
        // Twice a normal row, for the message shown when filters leave nothing.
        return (int)PelveraMobile.inchesToPx(rowScale * 2);
    }
    
    protected int getListRowHeight(int rowIndex) {
        return (int)PelveraMobile.inchesToPx(rowScale);
    }

    protected View buildEmptyCell() {
        View cell = new ImageView(context);
        // Unavailable cells are ImageViews with no tag and no click listener, so they can't be
        // selected and setFocusedDettaglioID skips them.
        cell.setBackground(getResources().getDrawable(R.drawable.cell_unavailable));
        return cell;
        
    } // buildEmptyCell
    
    protected int getListHeaderHeight() {
        return (int)PelveraMobile.inchesToPx(headerScale);
    }
    
    protected int getColumnWidth(int xOffset) {
        return (int)PelveraMobile.inchesToPx(0.8f);
    }
    
    protected int getCornerWidth() {
        return (int)PelveraMobile.inchesToPx(0.8f);
    }
    
    protected int getHeaderHeight() {
        return (int)PelveraMobile.inchesToPx(headerScale);
    }
    
    protected int getRowHeight(int rowIndex) {
        return (int)PelveraMobile.inchesToPx(rowScale);
    }
    
    private void addListHeaderRow()
    {
        listHeaderTable.addView(buildListHeaderRow());
    } // addListHeaderRow

    private TableRow buildListHeaderRow() {
        TableRow row = new TableRow(context);
        // index is the gridColumns position stored as the header's sort tag; count tracks shown
        // cells so that only cells after the first shown one get a left gap.
        for (int index = 0, count = 0; index < gridColumns.length; index++) {
            if (gridColumns[index] < 0) continue;
            View cell = buildListHeaderCell(getListColumnLabel(gridColumns[index]), index);  // < Costruisci la cella
            TableRow.LayoutParams param = new TableRow.LayoutParams(getListColumnWidth(gridColumns[index]), getListHeaderHeight());
            param.setMargins(count > 0 ? cellSpacing : 0, 0, 0, 0);
            // The code column gets weight 1, so it takes any extra width in the row.
            if (gridColumns[index] == 0) param.weight = 1;
            cell.setLayoutParams(param);
            row.addView(cell);
            cell.setOnClickListener(listSortClickListener);
            count++;
        } // for
        return row;
    } // buildListHeaderRow

    private void addCornerRowPlaceholder()
    {
        cornerTable.addView(buildCornerRow());
    } // addCornerRowPlaceholder

    private void addColumnHeaderRowPlaceholder()
    {
        columnHeaderTable.addView(buildColumnHeaderRow());
    } // addColumnHeaderRowPlaceholder

    private TableRow buildCornerRow() {
        TableRow row = new TableRow(context);
        View v = buildCornerCell(pivotHeader);
        TableRow.LayoutParams param = new TableRow.LayoutParams(getCornerWidth(), getHeaderHeight());
        v.setLayoutParams(param);
        row.addView(v);
        // The corner cell is the only control for swapping the grid axes.
        v.setOnClickListener(swapAxesClickListener);        
        return row;
    } // buildCornerRow

    private TableRow buildColumnHeaderRow() {
        TableRow row = new TableRow(context);
        // One header cell per column label, each 0.8 inch wide, with a gap before every cell
        // except the first.
        for (int xOffset = 0; xOffset < columnLabels.length; xOffset++) {
            View v = buildColumnHeaderCell(columnLabels[xOffset], xOffset);  // < Costruisci la cella
            TableRow.LayoutParams param = new TableRow.LayoutParams(getColumnWidth(xOffset), getHeaderHeight());
            param.setMargins(xOffset > 0 ? cellSpacing : 0, 0, 0, 0);
            v.setLayoutParams(param);
            row.addView(v);
        } // for
        return row;
        
    } // buildColumnHeaderRow

    private void populateListBody() {
        // Filters left nothing, so a single message row replaces the detail rows.
        if (listDetails.isEmpty()) {
            // Filtro ha rimosso tutti gli elementi, visualizza messaggio
            TableRow r = buildEmptyListRow();
            TableRow.LayoutParams par = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getEmptyRowHeight());
            listBodyTable.addView(r, par);
        } else {
            for (int listIndex = 0; listIndex < listDetails.size(); listIndex++) {
                TableRow r = buildListDetailRow(listDetails.get(listIndex), listIndex);
                TableRow.LayoutParams par = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getListRowHeight(listIndex));
                listBodyTable.addView(r, par);
            } // for
        } // if
    } // populateListBody

    private TableRow buildEmptyListRow() {
        TableRow row = new TableRow(context);
        TableRow.LayoutParams par = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        par.setMargins(0, 0, 0, 0);
        par.weight = 1;
        TextView v = new TextView(context);
        v.setText("Non ci sono dettagli corrispondenti alle opzioni di visualizzazione.");
        v.setGravity(Gravity.CENTER);
        v.setBackgroundColor(backColor);
        v.setTextColor(textColor);
        v.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
        row.addView(v, par);
        return row;
    } // buildEmptyListRow

    private void populatePivotTables() {
        for (int i = 0; i < rowLabels.length; i++) {
            TableRow r = buildRowLabelRow(rowLabels[i], i);
            // applyPivotRowHeights later fixes a cell height in each row so that labels and body
            // rows match.
            TableRow.LayoutParams p = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getHeaderHeight());
            leftHeaderTable.addView(r, p);
        }
        // cellMatrix has one row per rowLabels entry, so body row j lines up with label row j.
        for (int j = 0; j < cellMatrix.length; j++) {
            TableRow r = buildMatrixRow(cellMatrix[j], j);
            TableRow.LayoutParams p = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getRowHeight(j));
            bodyGridTable.addView(r, p);
        } // for
    } // populatePivotTables

    private TableRow buildRowLabelRow(String label, int yOffset) {
        // Label cells use the same width rule and the same top gap as body rows, so each label
        // stays level with its row.
        TableRow.LayoutParams p = new TableRow.LayoutParams(getColumnWidth(0), ViewGroup.LayoutParams.MATCH_PARENT);
        p.setMargins(0, yOffset > 0 ? cellSpacing : 0, 0, 0);
        TableRow row = new TableRow(context);
        row.addView(buildRowLabelCell(label, yOffset), p);
        return row;
    } // buildRowLabelRow

    private TableRow buildMatrixRow(EntryDetail[] dettagli, int yOffset) {
        TableRow row = new TableRow(context);
        // The column count is read from the header row already in columnHeaderTable, so that row
        // must be built first; it equals columnLabels.length, the width of every cellMatrix row.
        int count = ((TableRow)columnHeaderTable.getChildAt(0)).getChildCount();
        for (int xOffset = 0; xOffset < count; xOffset++) {
            TableRow.LayoutParams p = new TableRow.LayoutParams(getColumnWidth(xOffset), ViewGroup.LayoutParams.MATCH_PARENT);
            p.setMargins(xOffset > 0 ? cellSpacing : 0, yOffset > 0 ? cellSpacing : 0, 0, 0);
            // A null detail means no entry exists for that row/column pair, shown as an
            // unavailable cell.
            View cell = dettagli[xOffset] == null ? buildEmptyCell() : buildMatrixCell(dettagli[xOffset]);
            row.addView(cell, p);
        } // for
        return row;
    } // buildMatrixRow

    /**
     * Fixes the height of one child so that the row takes the target height. A lone child gets the
     * height directly. Otherwise the first child that isn't the tallest by natural height gets it,
     * and the loop stops, leaving the others unchanged. Vertical margins are subtracted, so a
     * height of 60 with a top margin of 2 gives 58. Example: natural heights 40, 55, 40 pick child
     * 0; heights 55, 40, 40 pick child 1.
     */
    private void setRowHeight(TableRow row, int height) {
        int columnCount = row.getChildCount();
        if (row.getChildCount() == 1) {
            TableRow.LayoutParams p = (TableRow.LayoutParams)row.getChildAt(0).getLayoutParams();
            p.height = height - (p.bottomMargin + p.topMargin);
        } else {
            for (int xOffset = 0; xOffset < columnCount; xOffset++) {
                TableRow.LayoutParams p = (TableRow.LayoutParams)row.getChildAt(xOffset).getLayoutParams();
                if (!isTallestInRow(row, xOffset)) {
                    p.height = height - (p.bottomMargin + p.topMargin);
                    break;
                }
            }
        }
    } // setRowHeight
    
    private int measureHeight(View v) {
        // An unspecified spec gives the view's natural, unconstrained height, independent of its
        // layout params.
        v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return v.getMeasuredHeight();
    } // measureHeight
    
    /**
     * The tallest is the first child with the greatest natural height, because only a strictly
     * larger height replaces it. If every height is 0, xIndex stays -1 and no child counts as
     * tallest. Each call measures every child again.
     */
    private boolean isTallestInRow(TableRow row, int xOffset) {
        int xIndex = -1;
        int height = 0;
        int count = row.getChildCount();
        for (int i = 0; i < count; i++) {
            View v = row.getChildAt(i);
            int h = measureHeight(v);
            if (height < h) {
                height = h;
                xIndex = i;
            }
        } //for 
        return xIndex == xOffset;
        
    } // isTallestInRow

    protected void initGridMode()
    {
        cornerTable = new TableLayout(context);
        columnHeaderTable = new TableLayout(context);
        leftHeaderTable = new TableLayout(context);
        bodyGridTable = new TableLayout(context);
        topHeaderScroll = new HorizontalSyncScrollView(context);
        bodyHorizontalScroll = new HorizontalSyncScrollView(context);
        leftHeaderScroll = new VerticalSyncScrollView(context);
        bodyVerticalScroll = new VerticalSyncScrollView(context);

        // The corner table and the two header scrolls are anchors for the RIGHT_OF and BELOW rules
        // below, and those rules need view ids.
        cornerTable.setId(ActivityUtils.generateViewId());
        topHeaderScroll.setId(ActivityUtils.generateViewId());
        leftHeaderScroll.setId(ActivityUtils.generateViewId());
        bodyVerticalScroll.setId(ActivityUtils.generateViewId());

        // These tags name the partners that HorizontalSyncScrollView and VerticalSyncScrollView
        // move; they also match getPrefsPrefix's "due-" prefix.
        topHeaderScroll.setTag("due-hsvb");
        bodyHorizontalScroll.setTag("due-hsvd");
        leftHeaderScroll.setTag("due-svc");
        bodyVerticalScroll.setTag("due-svd");

        topHeaderScroll.addView(columnHeaderTable);
        leftHeaderScroll.addView(leftHeaderTable);
        // The body nests a horizontal scroll inside a vertical one so it can scroll both ways,
        // while each header scroll moves along one axis only.
        bodyVerticalScroll.addView(bodyHorizontalScroll);
        bodyHorizontalScroll.addView(bodyGridTable);

        RelativeLayout.LayoutParams cornerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cornerParams.setMargins(cellSpacing, cellSpacing, cellSpacing, cellSpacing);

        RelativeLayout.LayoutParams columnParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The column header sits right of the corner, and the row labels below it.
        columnParams.addRule(RelativeLayout.RIGHT_OF, cornerTable.getId());
        columnParams.setMargins(0, cellSpacing, cellSpacing, 0);

        RelativeLayout.LayoutParams rowParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowParams.addRule(RelativeLayout.BELOW, cornerTable.getId());
        rowParams.setMargins(cellSpacing, 0, cellSpacing, cellSpacing);

        RelativeLayout.LayoutParams tableParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The body sits right of the row labels and below the column headers, completing the 2×2
        // layout.
        tableParams.addRule(RelativeLayout.RIGHT_OF, leftHeaderScroll.getId());
        tableParams.addRule(RelativeLayout.BELOW, topHeaderScroll.getId());
        tableParams.setMargins(0, cellSpacing, cellSpacing, cellSpacing);
        
        tableContainer.addView(cornerTable, cornerParams);
        tableContainer.addView(topHeaderScroll, columnParams);
        tableContainer.addView(leftHeaderScroll, rowParams);
        tableContainer.addView(bodyVerticalScroll, tableParams);
    } // initGridMode

    protected void initListMode()
    {
        // List mode starts with these columns hidden; filterListDetails turns the flags into -1
        // entries in gridColumns.
        hideListDateCreated = true;
        hideListPrice = true;

        listHeaderTable = new TableLayout(context);
        listBodyTable = new TableLayout(context);
        listHeaderScroll = new HorizontalSyncScrollView(context);
        listBodyHorizontalScroll = new HorizontalSyncScrollView(context);
        // A plain ScrollView is used here: with no row-label column there is no vertical partner
        // to keep in step.
        listBodyVerticalScroll = new ScrollView(context);

        listHeaderTable.setId(ActivityUtils.generateViewId());
        listHeaderScroll.setId(ActivityUtils.generateViewId());
        listBodyVerticalScroll.setId(ActivityUtils.generateViewId());

        // Header and body scroll horizontally in step through these tags.
        listHeaderScroll.setTag("uno-hsva");
        listBodyHorizontalScroll.setTag("uno-hsvb");

        listHeaderScroll.addView(listHeaderTable);
        listBodyVerticalScroll.addView(listBodyHorizontalScroll);
        listBodyHorizontalScroll.addView(listBodyTable);

        RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        headerParams.setMargins(cellSpacing, cellSpacing, cellSpacing, 0);
        RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The body is placed directly below the header scroll.
        listParams.addRule(RelativeLayout.BELOW, listHeaderScroll.getId());
        listParams.setMargins(cellSpacing, cellSpacing, cellSpacing, cellSpacing);

        tableContainer.addView(listHeaderScroll, headerParams);
        tableContainer.addView(listBodyVerticalScroll, listParams);
            
    } // initListMode

    protected void initSerialMode()
    {
        // Serial mode also hides zero or negative stock from the start.
        hideSerialZeroStock = true;
        hideSerialDateCreated = true;
        hideSerialPrice = true;

        serialHeaderTable = new TableLayout(context);
        serialBodyTable = new TableLayout(context);
        serialHeaderScroll = new HorizontalSyncScrollView(context);
        serialBodyHorizontalScroll = new HorizontalSyncScrollView(context);
        // As in list mode, vertical scrolling needs no partner.
        serialBodyVerticalScroll = new ScrollView(context);

        serialHeaderTable.setId(ActivityUtils.generateViewId());
        serialHeaderScroll.setId(ActivityUtils.generateViewId());
        serialBodyVerticalScroll.setId(ActivityUtils.generateViewId());

        serialHeaderScroll.setTag("ser-hsva");
        serialBodyHorizontalScroll.setTag("ser-hsvb");

        serialHeaderScroll.addView(serialHeaderTable);
        serialBodyVerticalScroll.addView(serialBodyHorizontalScroll);
        serialBodyHorizontalScroll.addView(serialBodyTable);

        RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        headerParams.setMargins(cellSpacing, cellSpacing, cellSpacing, 0);
        RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        listParams.addRule(RelativeLayout.BELOW, serialHeaderScroll.getId());
        listParams.setMargins(cellSpacing, cellSpacing, cellSpacing, cellSpacing);

        tableContainer.addView(serialHeaderScroll, headerParams);
        tableContainer.addView(serialBodyVerticalScroll, listParams);
    } // initSerialMode

    /**
     * The measured width is cached without padding, and the padding is added on every call. The
     * cache lives until filterListDetails clears it. It has a floor of inchesToPx(0.8f). Example:
     * floor 200 px, widest id 240 px and cellPadding 10 give 260. listDetails must already be
     * filled.
     */
    private float measureCodeWidth() {
        if (codeColumnWidth == null) {
            // A fresh TextView's paint has the same default text settings as the body cells, which
            // never set a text size or typeface, so the measurement matches the drawn ids.
            TextView editor = new TextView(context);
            Paint p = editor.getPaint();
            codeColumnWidth = PelveraMobile.inchesToPx(0.8f);
            for (EntryDetail d : listDetails) {
                codeColumnWidth = Math.max(p.measureText(d.getDetailId()), codeColumnWidth);
            } // for
        } // if
        return codeColumnWidth + (cellPadding * 2);
    } // measureCodeWidth

    /**
     * Serial counterpart of measureCodeWidth with the same floor, padding and caching, measured
     * over serialDetails and cleared by filterSerialDetails.
     */
    private float measureSerialCodeWidth() {
        if (serialCodeColumnWidth == null) {
            TextView editor = new TextView(context);
            Paint p = editor.getPaint();
            serialCodeColumnWidth = PelveraMobile.inchesToPx(0.8f);
            for (EntryDetail d : serialDetails) {
                serialCodeColumnWidth = Math.max(p.measureText(d.getDetailId()), serialCodeColumnWidth);
            } // for
        } // if
        return serialCodeColumnWidth + (cellPadding * 2);
    } // measureSerialCodeWidth

    private void rebuildList() {
        // The old rows are discarded, so the selection is dropped without recolouring;
        // refreshListMode reselects by id afterwards.
        focusedView = null;
        listHeaderTable.removeAllViews();
        listBodyTable.removeAllViews();
        // The content is replaced, so every scroll position returns to the top-left.
        listHeaderScroll.scrollTo(0, 0);
        listBodyHorizontalScroll.scrollTo(0, 0);
        listBodyVerticalScroll.scrollTo(0, 0);
        // Header and body widths call measureCodeWidth and read gridColumns, so filterListDetails
        // must run before this method.
        addListHeaderRow();  // < Intestazione (Attribuiti Colonne)
        // Imposta l'altezza della riga che contiene le colonne
        int header_height = getListHeaderHeight();
        setRowHeight((TableRow)listHeaderTable.getChildAt(0), header_height);
        // Riempi la tabella dei dettagli del prodotto
        populateListBody();
        // Imposta l'altezza delle righe
        applyListRowHeights();
    } // rebuildList

    /**
     * Same steps as rebuildList on the serial tables; filterSerialDetails must run first to fill
     * serialDetails and listColumns.
     */
    private void rebuildSerial()
    {
        focusedView = null;
        serialHeaderTable.removeAllViews();
        serialBodyTable.removeAllViews();
        
        serialHeaderScroll.scrollTo(0, 0);
        serialBodyHorizontalScroll.scrollTo(0, 0);
        serialBodyVerticalScroll.scrollTo(0, 0);
        
        addSerialHeaderRow();  // < Intestazione (Attribuiti Colonne)
        // Imposta l'altezza della riga che contiene le colonne
        int header_height = getSerialHeaderHeight();
        setRowHeight((TableRow)serialHeaderTable.getChildAt(0), header_height);
        // Riempi la tabella dei dettagli del prodotto
        populateSerialBody();
        // Imposta l'altezza delle righe
        applySerialRowHeights();
    } // rebuildSerial

    /**
     * Same message row as buildEmptyListRow, for serial mode.
     */
    private TableRow buildEmptySerialRow()
    {
        TableRow row = new TableRow(context);
        TableRow.LayoutParams par = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        par.setMargins(0, 0, 0, 0);
        par.weight = 1;
        TextView v = new TextView(context);
        v.setText("Non ci sono dettagli corrispondenti alle opzioni di visualizzazione.");
        v.setGravity(Gravity.CENTER);
        v.setBackgroundColor(backColor);
        v.setTextColor(textColor);
        v.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
        row.addView(v, par);
        return row;
    } // buildEmptySerialRow

    private void populateSerialBody()
    {
        // As in list mode, an empty result shows a single double-height message row.
        if (serialDetails.isEmpty())
        {
            TableRow r = buildEmptySerialRow();
            TableRow.LayoutParams par = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getSerialEmptyRowHeight());
            serialBodyTable.addView(r, par);
        } // if
        else
        {
            for (int listIndex = 0; listIndex < serialDetails.size(); listIndex++) {
                TableRow r = buildSerialDetailRow(serialDetails.get(listIndex), listIndex);
                TableRow.LayoutParams par = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getSerialRowHeight(listIndex));
                serialBodyTable.addView(r, par);
            } // for
        } // if
    } // populateSerialBody

    /**
     * Same as buildListHeaderRow, but driven by listColumns, the serial labels and
     * serialSortClickListener.
     */
    private TableRow buildSerialHeaderRow()
    {
        TableRow row = new TableRow(context);
        for (int index = 0, count = 0; index < listColumns.length; index++) {
            if (listColumns[index] < 0) continue;
            View cell = buildSerialHeaderCell(getSerialColumnLabel(listColumns[index]), index);  // < Costruisci la cella
            TableRow.LayoutParams param = new TableRow.LayoutParams(getSerialColumnWidth(listColumns[index]), getSerialHeaderHeight());
            param.setMargins(count > 0 ? cellSpacing : 0, 0, 0, 0);
            if (listColumns[index] == 0) param.weight = 1;
            cell.setLayoutParams(param);
            row.addView(cell);
            cell.setOnClickListener(serialSortClickListener);
            count++;
        } // for
        return row;
    } // buildSerialHeaderRow

    private TableRow buildSerialDetailRow(EntryDetail d, int listIndex) {
        TableRow row = new TableRow(context);
        // Tagging the row with its detail lets setFocusedDettaglioID find it and
        // getFocusedDettaglio read it back.
        row.setTag(d);  // < Associo l'oggetto dettaglio da rappresntare, alla riga
        // columnIndex is the listColumns position passed to buildSerialCell; xOffset counts only
        // shown cells, for the left gap.
        for (int columnIndex = 0, xOffset = 0; columnIndex < listColumns.length; columnIndex++) {
            if (listColumns[columnIndex] < 0) continue;
            TableRow.LayoutParams p = new TableRow.LayoutParams(getSerialColumnWidth(listColumns[columnIndex]), ViewGroup.LayoutParams.MATCH_PARENT);
            // Left gap on every cell but the first shown one, top gap on every row but the first.
            p.setMargins(xOffset > 0 ? cellSpacing : 0, listIndex > 0 ? cellSpacing : 0, 0, 0);
            if (listColumns[columnIndex] == 0) p.weight = 1;
            row.addView(buildSerialCell(d, columnIndex), p);
            xOffset++;
        } // for
        return row;
    } // buildSerialDetailRow

    private TableRow buildListDetailRow(EntryDetail d, int listIndex) {
        TableRow row = new TableRow(context);
        row.setTag(d);  // < Associo l'oggetto dettaglio da rappresntare, alla riga
        for (int columnIndex = 0, xOffset = 0; columnIndex < gridColumns.length; columnIndex++) {
            if (gridColumns[columnIndex] < 0) continue;
            TableRow.LayoutParams p = new TableRow.LayoutParams(getListColumnWidth(gridColumns[columnIndex]), ViewGroup.LayoutParams.MATCH_PARENT);
            p.setMargins(xOffset > 0 ? cellSpacing : 0, listIndex > 0 ? cellSpacing : 0, 0, 0);
            // The code column takes extra row width, matching the header's weighting so body and
            // header columns line up.
            if (gridColumns[columnIndex] == 0) p.weight = 1;
            row.addView(buildListCell(d, columnIndex), p);
            xOffset++;
        } // for
        return row;
    } // buildListDetailRow

    private void sortSerialDetails()
    {
        // With no sort column, or direction 0, the rows keep the filtered order, which follows
        // dataSource.getDetails().
        if (serialSortColumn < 0) return;
        if (serialSortDirection == 0) return;
        // Collections.sort is stable, so ties keep their source order. Column 0 compares ids, 1
        // and 2 compare dates through DateUtils, 3 compares prices and 4 compares quantity ratios;
        // any other column compares as equal. Direction -1 negates the result, and any other
        // non-zero direction sorts ascending.
        Collections.sort(serialDetails, new Comparator<EntryDetail>()
        {
            @Override
            public int compare(EntryDetail lhs, EntryDetail rhs) {
                int ris = 0;
                if (serialSortColumn == 0) ris = lhs.getDetailId().compareTo(rhs.getDetailId());
                else if (serialSortColumn == 1) ris = DateUtils.compareDates(lhs.getStartDate(), rhs.getStartDate());
                else if (serialSortColumn == 2) ris = DateUtils.compareDates(lhs.getEndDate(), rhs.getEndDate());
                else if (serialSortColumn == 3) ris = lhs.getUnitPrice().compareTo(rhs.getUnitPrice());
                else if (serialSortColumn == 4) ris = lhs.quantityRatio(quantityWarehouseId, baseValue).compareTo(rhs.quantityRatio(quantityWarehouseId, baseValue));
                return DetailGridView.this.serialSortDirection == -1 ? -ris : ris;
            } // compare
        });
    } // sortSerialDetails

    private void sortListDetails() {
        if (listSortColumn < 0) {
            return;
        }
        if (listSortDirection == 0) {
            return;
        }
        // Same comparator rules as sortSerialDetails, using listSortColumn and listSortDirection.
        Collections.sort(listDetails, new Comparator<EntryDetail>() {
            @Override
            public int compare(EntryDetail lhs, EntryDetail rhs) {
                int ris = 0;
                if      (DetailGridView.this.listSortColumn == 0) ris = lhs.getDetailId().compareTo(rhs.getDetailId());
                else if (DetailGridView.this.listSortColumn == 1) ris = DateUtils.compareDates(lhs.getStartDate(), rhs.getStartDate());
                else if (DetailGridView.this.listSortColumn == 2) ris = DateUtils.compareDates(lhs.getEndDate(), rhs.getEndDate());
                else if (DetailGridView.this.listSortColumn == 3) ris = lhs.getUnitPrice().compareTo(rhs.getUnitPrice());
                else if (DetailGridView.this.listSortColumn == 4) ris = lhs.quantityRatio(quantityWarehouseId, baseValue).compareTo(rhs.quantityRatio(quantityWarehouseId, baseValue));
                return DetailGridView.this.listSortDirection == -1 ? -ris : ris;
            } // compare
        });
    } // sortListDetails

    private void filterSerialDetails()
    {
        // Rebuilt from the data source every time, so an earlier sort doesn't carry over into the
        // new list.
        serialDetails = new ArrayList<>();
        int countEnd = 0;
        for (EntryDetail dettaglio : dataSource.getDetails()) {
            // Controlla se il filtro giacenza nulla permette di mostrare l'elemento
            if (hideSerialZeroStock && (dettaglio.quantityRatio(quantityWarehouseId, baseValue).compareTo(BigDecimal.ZERO) <= 0)) continue;
            // countEnd counts kept details that have an end date; if none has one, the end-date
            // column is hidden.
            if (dettaglio.getEndDate() != null) countEnd++;
            serialDetails.add(dettaglio);
        } // for
        // Column ids in fixed order, -1 for hidden. Code and quantity are always shown, so the
        // quantity cell is always the last in a row. Example: no end dates, with creation date and
        // price hidden, gives {0, -1, -1, -1, 4}.
        listColumns = new int[] { 0, hideSerialDateCreated ? -1 : 1,
                                     countEnd == 0 ? -1 : 2,
                                     hideSerialPrice ? -1 : 3, 
                                     4 };
        sortSerialDetails();
        // Forces measureSerialCodeWidth to measure again against the new list.
        serialCodeColumnWidth = null;
    } // filterSerialDetails

    private void filterListDetails() {
        listDetails = new ArrayList<>();
        int countEnd = 0;
        // Expiry is judged against today's midnight: an end date before it is expired, while one
        // dated today is kept.
        Date dataAttuale = DateUtils.todayMidnight();
        // The zero-stock test uses <= 0, so negative quantities are hidden as well.
        for (EntryDetail dettaglio : dataSource.getDetails()) {
            // Controlla se il filtro giacenza nulla permette di mostrare l'elemento
            if ((hideZeroStock && (dettaglio.quantityRatio(quantityWarehouseId, baseValue).compareTo(BigDecimal.ZERO) <= 0))) continue;
            // Controlla se il filtro data scadenza permette di mostrare l'elemento
            if ((hideExpired && (dettaglio.getEndDate() != null && (DateUtils.compareDates(dettaglio.getEndDate(), dataAttuale)) < 0))) continue;
            // Counted after both filters, so if every dated detail is filtered out the end-date
            // column disappears.
            if (dettaglio.getEndDate() != null) { countEnd++; }
            listDetails.add(dettaglio);
        } // for
        // Colonne nell'ordine: CODICE, DATA CREAZIONE, DATA SCADENZA, PREZZO, QUANTITÀ
        gridColumns = new int[] { 0, hideListDateCreated ? -1 : 1,
                                     countEnd == 0 ? -1 : 2,
                                     hideListPrice ? -1 : 3, 
                                     4 };
        // Se necessario, si effettua l'ordinamento su una o più colonne
        sortListDetails();
        // Forces measureCodeWidth to measure again against the new list.
        codeColumnWidth = null;
        
    } // filterListDetails

    private void buildPivotMatrix() {
        String none = "(Nessuna)";
        // Unswapped, column labels come from the column lot set and row labels from the row lot
        // set, and the header reads "rowType/colType", with "(Nessuna)" for an empty type.
        if (!swapAxes) {
            pivotHeader = (TextUtils.isEmpty(dataSource.getLotRowType()) ? "(Nessuna)" : dataSource.getLotRowType())
                          + "/" + (!TextUtils.isEmpty(dataSource.getLotColType()) ? dataSource.getLotColType() : none);
            columnLabels = new String[dataSource.getColLotSet().size()];
            dataSource.getColLotSet().toArray(columnLabels);
            rowLabels = new String[dataSource.getRowLotSet().size()];
            dataSource.getRowLotSet().toArray(rowLabels);
            // getDetail may return null for a pair; buildMatrixRow draws those as unavailable
            // cells.
            cellMatrix = new EntryDetail[rowLabels.length][columnLabels.length];
            for (int y = 0; y < rowLabels.length; y++) {
                for (int x = 0; x < columnLabels.length; x++) {
                    // The lookup key is always "rowLot|colLot".
                    cellMatrix[y][x] = dataSource.getDetail(rowLabels[y] + "|" + columnLabels[x]);
                } // for
            } // for
        } else {
            // Swapped, the axes and header parts are exchanged, but the key still puts the row lot
            // first, so each detail moves to the transposed cell. Example: row lot A and column
            // lot X give cellMatrix[A][X] unswapped and cellMatrix[X][A] swapped, both looked up
            // as "A|X".
            pivotHeader = (TextUtils.isEmpty(dataSource.getLotColType()) ? "(Nessuna)" : dataSource.getLotColType())
                          + "/" + (!TextUtils.isEmpty(dataSource.getLotRowType()) ? dataSource.getLotRowType() : none);
            columnLabels = new String[dataSource.getRowLotSet().size()];
            dataSource.getRowLotSet().toArray(columnLabels);
            rowLabels = new String[dataSource.getColLotSet().size()];
            dataSource.getColLotSet().toArray(rowLabels);
            cellMatrix = new EntryDetail[rowLabels.length][columnLabels.length];
            for (int y = 0; y < rowLabels.length; y++) {
                for (int x = 0; x < columnLabels.length; x++) {
                    cellMatrix[y][x] = dataSource.getDetail(columnLabels[x] + "|" + rowLabels[y]);
                } // for
            } // for
        } // if
    } // buildPivotMatrix

    private void rebuildPivotGrid() {
        // The cells are about to be discarded, so the selection is dropped without recolouring;
        // refreshGridMode reselects by id.
        focusedView = null;
        cornerTable.removeAllViews();
        columnHeaderTable.removeAllViews();
        leftHeaderTable.removeAllViews();
        bodyGridTable.removeAllViews();
        topHeaderScroll.scrollTo(0, 0);
        bodyHorizontalScroll.scrollTo(0, 0);
        leftHeaderScroll.scrollTo(0, 0);
        bodyVerticalScroll.scrollTo(0, 0);
        // Header rows must exist before populatePivotTables, since buildMatrixRow counts columns
        // from the column header row.
        addCornerRowPlaceholder();  // < Aggiungi il segnaposto dell'angolo
        addColumnHeaderRowPlaceholder();  // < Aggiungi il segnaposto dell'intestazione delle colonne
        int header_height = getHeaderHeight();
        // Corner and column headers get the same height so the top band lines up.
        setRowHeight((TableRow)cornerTable.getChildAt(0), header_height);
        setRowHeight((TableRow)columnHeaderTable.getChildAt(0), header_height);
        // Riempi la tabella dei dettagli del prodotto
        populatePivotTables();
        // Imposta l'altezza delle righe
        applyPivotRowHeights();
        
    } // rebuildPivotGrid

    /**
     * Label row i and body row i get the same height so the frozen labels stay aligned; the loop
     * counts leftHeaderTable rows, which equal the body row count.
     */
    private void applyPivotRowHeights() {
        for (int i = 0, n = leftHeaderTable.getChildCount(); i < n; i++) {
            int row_height = getRowHeight(i);
            setRowHeight((TableRow)leftHeaderTable.getChildAt(i), row_height);
            setRowHeight((TableRow)bodyGridTable.getChildAt(i), row_height);
        } // for
    } // applyPivotRowHeights

    /**
     * With no details the table holds only the message row, sized at twice the row height;
     * otherwise every row gets getListRowHeight.
     */
    private void applyListRowHeights() {
        // Imposta l'altezza delle righe
        if (listDetails.isEmpty()) { setRowHeight((TableRow)listBodyTable.getChildAt(0), getEmptyRowHeight()); }
        else {
            for (int i = 0, n = listBodyTable.getChildCount(); i < n; i++) {
                int row_height = getListRowHeight(i);
                setRowHeight((TableRow)listBodyTable.getChildAt(i), row_height);
            } // for
        } // if
    } // applyListRowHeights

    private void applySerialRowHeights()
    {
        // Same sizing rule as applyListRowHeights, on the serial table.
        if (serialDetails.isEmpty()) setRowHeight((TableRow)serialBodyTable.getChildAt(0), getSerialEmptyRowHeight());
        else 
        {
            for (int i = 0, n = serialBodyTable.getChildCount(); i < n; i++) {
                int row_height = getSerialRowHeight(i);
                setRowHeight((TableRow)serialBodyTable.getChildAt(i), row_height);
            } // for
        } // if
    } // applySerialRowHeights
    
    private String getListColumnLabel(int oggetto) {
        String ris = "";
        switch(oggetto) {
            case 0: ris = "Codice dettaglio"; break;
            case 1: ris = "Data creazione"; break;
            case 2: ris = "Data scadenza"; break;
            case 3: ris = "Prezzo"; break;
            // The quantity title follows quantityWarehouseId: 1 and 2 have their own titles, and 0
            // (the only other stored value) gets the default.
            case 4: if (quantityWarehouseId == 1) ris = "Disponibilità";
                           else if (quantityWarehouseId == 2) ris = "Evadibilità";
                                 else ris = "Esistenza";
                    break;
        } // switch
        return ris;
    } // getListColumnLabel
    
    /**
     * Same titles as getListColumnLabel except for column 0.
     */
    private String getSerialColumnLabel(int oggetto)
    {
        String ris = "";
        switch(oggetto) {
            case 0: ris = "Numero di serie"; break;
            case 1: ris = "Data creazione"; break;
            case 2: ris = "Data scadenza"; break;
            case 3: ris = "Prezzo"; break;
            case 4: if (quantityWarehouseId == 1) ris = "Disponibilità";
                           else if (quantityWarehouseId == 2) ris = "Evadibilità";
                                 else ris = "Esistenza";
                    break;
        } // switch
        return ris;
    } // getSerialColumnLabel

    private void refreshListMode() {
        if (updateSuspendDepth > 0) {
            return;
        }
        // The focused id is captured before filtering and rebuilding drop the selection, then
        // restored; if that detail was filtered out, nothing ends up selected and no
        // onSelectionChanged follows.
        String id = getFocusedDettaglioID();
        filterListDetails();
        rebuildList();
        setFocusedDettaglioID(id);
        if (selectionListener != null) {
            // When a selection is restored, its onSelectionChanged arrives before this
            // onListRebuilt.
            selectionListener.onListRebuilt();
        }
    } // refreshListMode

    private void refreshSerialMode()
    {
        if (updateSuspendDepth > 0) return;
        // Same capture, rebuild and restore sequence as refreshListMode.
        String id = getFocusedDettaglioID();
        filterSerialDetails();
        rebuildSerial();
        setFocusedDettaglioID(id);
        if (selectionListener != null) selectionListener.onListRebuilt();
    } // refreshSerialMode

    private void refreshGridMode() {
        if (updateSuspendDepth > 0) {
            return;
        }
        String id = getFocusedDettaglioID();
        // buildPivotMatrix must run first, because rebuildPivotGrid reads pivotHeader, the labels
        // and cellMatrix.
        buildPivotMatrix();
        rebuildPivotGrid();
        setFocusedDettaglioID(id);
        if (selectionListener != null) {
            selectionListener.onListRebuilt();
        }
    } // refreshGridMode

    private void addSerialHeaderRow()
    {
        serialHeaderTable.addView(buildSerialHeaderRow());
    } // addSerialHeaderRow

    private void resetViewColors(View v)
    {
        v.setBackgroundColor(backColor);
        // Only a quantity cell can return to negativeColor; every other text cell goes back to
        // textColor.
        if (v instanceof TextView) { ((TextView)v).setTextColor(isNegativeQtyCell(v) ? negativeColor : textColor); }
    } // resetViewColors

    // True for a quantity cell whose ratio is negative: every grid cell, or the last cell of a list/serial row.
    private boolean isNegativeQtyCell(View v)
    {
        // Empty grid cells and other untagged views are never quantity cells.
        if (!(v.getTag() instanceof EntryDetail)) return false;
        if (mode != 'd') {
            ViewGroup p = (ViewGroup)v.getParent();
            // In list and serial rows the quantity column is always the last one shown, so only
            // the last child qualifies, for example child 1 of a row holding just code and
            // quantity.
            if (p == null || p.indexOfChild(v) != p.getChildCount() - 1) return false;
        }
        return ((EntryDetail)v.getTag()).quantityRatio(quantityWarehouseId, baseValue).compareTo(BigDecimal.ZERO) < 0;
    } // isNegativeQtyCell

    protected int getSerialHeaderHeight() {
        return (int)PelveraMobile.inchesToPx(headerScale);
    } // getSerialHeaderHeight

    protected int getSerialColumnWidth(int oggetto) {
        // Same width rule as getListColumnWidth, applied to the serial list.
        return (int)(oggetto == 0 ? measureSerialCodeWidth() : PelveraMobile.inchesToPx(0.8f));
    } // getSerialColumnWidth

    protected int getSerialRowHeight(int indice) { return (int)PelveraMobile.inchesToPx(rowScale); }

    protected int getSerialEmptyRowHeight() { return (int)PelveraMobile.inchesToPx(rowScale*2); }

    private void setFocusedViewColors(View v) {
        v.setBackgroundColor(activeBackColor);
        // Image cells only change their background; only text cells take the active text colour.
        if (v instanceof TextView) { ((TextView)v).setTextColor(activeTextColor); }
    } // setFocusedViewColors

    /**
     * Same columns and formatting as buildListCell; taps go to serialCellClickListener, which
     * selects the parent row.
     */
    protected View buildSerialCell(EntryDetail appuntoTrattenuto, int columnIndex) {
        TextView t = new TextView(context);
        t.setTextColor(textColor);
        switch (columnIndex) {
        case 0:
            t.setText(appuntoTrattenuto.getDetailId());
            t.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            break;
        case 1:
            String s = "";
            if (appuntoTrattenuto.getStartDate() != null) { s = DateFormat.format("dd/MM/yyyy", appuntoTrattenuto.getStartDate()).toString(); }
            t.setText(s);
            t.setGravity(Gravity.CENTER);
            break;
        case 2:
            if (appuntoTrattenuto.getEndDate() != null) { s = DateFormat.format("dd/MM/yyyy", appuntoTrattenuto.getEndDate()).toString(); } else s = "";
            t.setText(s);
            t.setGravity(Gravity.CENTER);
            break;
        case 3:
            s = dataSource.formatPrice(appuntoTrattenuto.getUnitPrice());
            t.setText(s);
            t.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            break;
        case 4:
            t.setTextColor(appuntoTrattenuto.quantityRatio(quantityWarehouseId, baseValue).compareTo(BigDecimal.ZERO) < 0 ? negativeColor : textColor);
            s = dataSource.formatQty(appuntoTrattenuto.quantityRatio(quantityWarehouseId, baseValue));
            t.setText(s);
            t.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            break;
        } // switch
        t.setBackgroundColor(backColor);        
        t.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
        t.setOnClickListener(serialCellClickListener);
        t.setTag(appuntoTrattenuto);
        return t;
    } // buildSerialCell

    protected View buildSerialHeaderCell(String nomeColonna, int indiceColonna) {
        TextView t = new TextView(context);
        t.setBackgroundColor(groupBackColor);
        t.setTextColor(groupTextColor);
        t.setText(nomeColonna);
        t.setGravity(Gravity.CENTER);
        t.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
        t.setTag(indiceColonna);
        // The current serial sort column is drawn bold.
        if (indiceColonna == serialSortColumn) { t.setTypeface(null, Typeface.BOLD); }
        return t;
    } // buildSerialHeaderCell

    /**
     * Calls nest: after two begins, two ends are needed before refreshes run again.
     */
    public void beginUpdate() {
        updateSuspendDepth++;
    }

    /**
     * Doesn't refresh by itself, so callers follow it with refreshCurrentMode to apply changes
     * made in the meantime.
     */
    public void endUpdate() {
        updateSuspendDepth--;
    }
    
    public boolean isHideExpired() {
        // The expired filter exists only in list mode; other modes report false.
        if (this.mode == 'l') { return hideExpired; }
        return false;
    }

    public boolean isHideZero() {
        // Each mode keeps its own zero-stock flag; grid mode has none and reports false.
        if (this.mode == 'l') { return hideZeroStock;  }
        if (this.mode == 's') { return hideSerialZeroStock; }
        return false;
    }
    
    public boolean isListMode() {
        return this.mode == 'l';
    }

    public boolean isSortable() {
        return this.mode == 'l' || this.mode == 's';
    }

    public boolean supportsHideZero() {
        return this.mode == 'l' || this.mode == 's';
    }

    /** Se necessario scorre l'elemento selezionato fino ad essere VISIBILE. */
    public void scrollFocusedIntoView() {
        if (this.focusedView == null) { return; }
        // Grid cells aren't focusable in touch mode, so this is enabled briefly for requestFocus,
        // which lets the enclosing scroll views bring the cell into view, then turned off again.
        if (this.mode == 'd')         { focusedView.setFocusableInTouchMode(true);
                                        focusedView.requestFocus();
                                        focusedView.setFocusableInTouchMode(false);
        } else if (this.mode == 'l')    { listBodyVerticalScroll.requestChildFocus(focusedView, focusedView);
        } else if (this.mode == 's')    { serialBodyVerticalScroll.requestChildFocus(focusedView, focusedView);
        }
    }

    public void refreshCurrentMode() {
        // Dispatches to the refresh for the fixed mode; each refresh does nothing while updates
        // are suspended.
        if (mode == 'l')       { refreshListMode();
        } else if (mode == 's') { refreshSerialMode();
        } else if (mode == 'd') { refreshGridMode();
        }
    }

    /** Il Dettaglio al momento selezionato */
    public EntryDetail getFocusedDettaglio() {
        if (this.focusedView == null) { return null; }
        // In every mode focusedView's tag is the detail: the cell's tag in grid mode, the row's
        // tag in list and serial modes.
        return (EntryDetail)this.focusedView.getTag();
    }

    /** L'ID del Dettaglio al momento selezionato */
    public String getFocusedDettaglioID() {
        if (this.focusedView == null) { return null; }
        return ((EntryDetail)this.focusedView.getTag()).getDetailId();
    } // getFocusedDettaglioID

    public String getPrefsPrefix()
    {
        // Same prefixes as the scroll-view tags, one per mode; an unknown mode gets an empty
        // prefix.
        if (mode == 'd')        { return "due-";
        } else if (mode == 'l') { return "uno-";
        } else if (mode == 's') { return "ser-";
        }
        return "";
    } // getPrefsPrefix

    public int getQtaMagID() {
        return this.quantityWarehouseId;
    }
    
    /**
     * Metodo che restituisce l'indice della colonna a cui è associato
     * il tipo di ordinamento.
     */
    public int getSortColumnIndex() {
        // Grid mode has no sort column and reports -1.
        if (this.mode == 'l')       return listSortColumn;
        else if (this.mode == 's')  return serialSortColumn;
        else return -1;
    }
    
    /**
     * Grid mode returns -1 even though it isn't sortable; isSortable tells the modes apart.
     */
    public int getSortDirection() {
        if (this.mode == 'l') return listSortDirection;
        else if (this.mode == 's') return serialSortDirection;
        else return -1;
    } // getSortDirection

    /** Imposta il Dettaglio da mostrare come selezionato */
    public void setFocusedBodyView(View selection) {
        // Selecting the current view again does nothing and doesn't notify.
        if (focusedView == selection) { return; }
        this.clearFocusedView();
        this.focusedView = selection;
        // The selection is a cell in grid mode and a whole row otherwise, so every cell of the row
        // is highlighted.
        if (mode == 'd') { setFocusedViewColors(selection);
        } else { 
            TableRow r = (TableRow)this.focusedView;
            for (int i = 0, n = r.getChildCount(); i < n; i++) setFocusedViewColors(r.getChildAt(i));
        }

        scrollFocusedIntoView();
        
        // Fires after the highlight and scroll, so a listener sees the new focusedView.
        if (selectionListener != null) { selectionListener.onSelectionChanged(); }
    }

    public void setFocusedDettaglioID(String id)
    {
        // Null or empty clears the selection without notifying the listener.
        if (TextUtils.isEmpty(id)) {
            this.clearFocusedView();
            return;
        }
        // Already selected, so nothing to do; after a rebuild focusedView is null, so the search
        // below always runs.
        if (id.equals(this.getFocusedDettaglioID()))  return;

        //--> Seleziona l'elemento dalla Visualizzazione
        if (mode == 'd')
        { // < Griglia
            // Grid: the first cell whose detail has this id is selected, and empty cells are
            // skipped because they have no tag.
            int rowCount = bodyGridTable.getChildCount();
            for (int y = 0; y < rowCount; y++)
            {
                TableRow row = (TableRow)bodyGridTable.getChildAt(y);
                int cellCount = row.getChildCount();
                for (int x = 0; x < cellCount; x++)
                {
                    View v = row.getChildAt(x);
                    if (v.getTag() instanceof EntryDetail && id.equals(((EntryDetail)v.getTag()).getDetailId()))
                    {
                        setFocusedBodyView(v);
                        return;
                    } // if
                } // for
            } // for
        } // if Griglia
        else if (mode == 'l')
        { // < Lista
            // List: the loop has no early exit, so every matching row is selected in turn, and
            // with duplicate ids the last one stays selected. If no row matches, the current
            // selection is kept.
            int rowCount = listBodyTable.getChildCount();
            for (int y = 0; y < rowCount; y++)
            { // for Righe
                TableRow row = (TableRow)listBodyTable.getChildAt(y);
                if (row.getTag() instanceof EntryDetail && id.equals(((EntryDetail)row.getTag()).getDetailId()))
                    setFocusedBodyView(row);
                
            } // for Righe
        } // if
        else if (mode == 's')
        {
            // Serial rows are searched the same way as list rows.
            int rowCount = serialBodyTable.getChildCount();
            for (int y = 0; y < rowCount; y++)
            {
                TableRow row = (TableRow)serialBodyTable.getChildAt(y);
                if(row.getTag() instanceof EntryDetail && id.equals(((EntryDetail)row.getTag()).getDetailId()))
                    setFocusedBodyView(row);
            } // for
        } // if
    } // setFocusedDettaglioID

    public void setHideScad(boolean value) {
        // Il filtro solo modalità a "1 piano"
        if (mode != 'l') {
            return;
        }
        // An unchanged value skips the refresh.
        if (value == this.hideExpired) {
            return;
        }
        this.hideExpired = value;
        this.refreshListMode();
    } // setHideScad

    public void setHideZero(boolean value)
    {
        // Il filtro esistenza nulla funziona solo per le modalità Lista e Seriali
        if (mode == 'l')
        {
            if(value == hideZeroStock) return;
            hideZeroStock = value;
            refreshListMode();
        } // if
        else if (mode == 's')
        {
            if(value == hideSerialZeroStock) return;
            hideSerialZeroStock = value;
            refreshSerialMode();
        } // if
    } // setHideZero

    public void setOnSelectedDettaglioChangedListener(SelectionListener handler) {
        selectionListener = handler;
    } // setOnSelectedDettaglioChangedListener

    public void setQtaMagID(int value) {
        if (this.quantityWarehouseId == value) {
            return;
        }
        // Values other than 1 or 2 are stored as 0, so 5 becomes 0. The equality check above uses
        // the raw value, so passing 5 while already at 0 still refreshes.
        this.quantityWarehouseId = (value == 1 || value == 2) ? value : 0;
        // A refresh is needed because quantities, their colours, the zero-stock filter, quantity
        // sorting and the quantity column title all depend on this id.
        refreshCurrentMode();
    } // setQtaMagID

    /**
     * Imposta la colonna da usare per l'ordinamento.
     * Per rimuovere l'ordinamento usare il valore -1;
     */
    public void setSortColumnIndex(int value) {
        // The value is a column position 0..4, or -1 to stop sorting; with -1 the rows return to
        // source order because the filter rebuilds the list. Grid mode ignores the call.
        if (this.mode == 'l') {
            if (listSortColumn == value) return;
            listSortColumn = value;
            refreshListMode();
        } else if (this.mode == 's') {
            if (serialSortColumn == value) return;
            serialSortColumn = value;
            refreshSerialMode();
        }
    } // setSortColumnIndex

    public void setSortDirection(int value)
    {
        // 1 sorts ascending, -1 descending and 0 turns sorting off; grid mode ignores the call.
        if (this.mode == 'l')
        {
            if (listSortDirection == value) return;
            listSortDirection = value;
            refreshListMode();
        } // if
        else if (this.mode == 's')
        {
            if (serialSortDirection == value) return;
            serialSortDirection = value;
            refreshSerialMode();
        } // if
    } // setSortDirection

}
