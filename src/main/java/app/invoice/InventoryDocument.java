/*
 * Holds one inventory count as a header (company code, subCode, section, document number,
 * description, quantity decimals) plus an ordered list of OrderLine rows, and moves it between a
 * device file, a Parcel and a JSON upload. A document comes from create for a new count, from load
 * for one saved under an InventoryFileRef's file name, or from the Parcel constructor. save writes
 * the rows back to the file named from this document's code and document number. OrderLine reads
 * and writes each row itself and gets this document as its owner. Selection state lives on the
 * rows, and the selected count is cached here until invalidateCount, reset or a forced recount
 * clears it.
 */
package app.invoice;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonWriter;

import app.server.ServerSession;
import app.util.JsonHelper;
import app.util.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class InventoryDocument implements Parcelable {
    /**
     * Rebuilds a document through the private Parcel constructor, which must read fields in the
     * same order that writeToParcel wrote them.
     */
    public static final Creator CREATOR = new Creator() {
        @Override public InventoryDocument createFromParcel(Parcel source) {
            return new InventoryDocument(source);
        }

        @Override public InventoryDocument[] newArray(int size) {
            return new InventoryDocument[size];
        }
    };

    /**
     * Maximum number of fraction digits when formatting quantities. It is 2 unless a constructor
     * or create sets it, and it is read only when the formatter is first built.
     */
    private int decimalPlaces = 2;
    private String code;
    private String subCode;
    private String section;
    private String description;
    private String documentNumber;
    /**
     * Cached number of selected rows; null means stale, so the next countSelected walks the rows
     * again.
     */
    private Integer cachedSelectedCount;

    private List<OrderLine> rows = new ArrayList<OrderLine>();
    /**
     * Built lazily by getNumberFormat and reused afterwards.
     */
    private DecimalFormat numberFormat = null;

    private InventoryDocument() {
        reset();
    }

    /**
     * Copies the header from the ref but no rows; load fills the rows from the file afterwards.
     */
    private InventoryDocument(InventoryFileRef ref) {
        this();
        this.code = ref.getCode();
        this.subCode = ref.getSubCode();
        this.section = ref.getSection();
        this.documentNumber = ref.getDocumentNumber();
        this.description = ref.getDescription();
        this.decimalPlaces = ref.getDecimalPlaces();
    }

    /**
     * Builds the formatter once, with decimalPlaces as the cap on fraction digits and no forced
     * decimals. A later change to decimalPlaces does not affect a formatter that is already built.
     */
    private DecimalFormat getNumberFormat() {
        if (numberFormat == null) {
            numberFormat = new DecimalFormat();
            numberFormat.setDecimalSeparatorAlwaysShown(false);
            numberFormat.setMinimumFractionDigits(0);
            numberFormat.setMaximumFractionDigits(decimalPlaces);
            numberFormat.setNegativePrefix("-");
        }
        return numberFormat;
    }

    /**
     * Starts an empty document. The code comes from the company id rather than from the ref, and
     * section and description stay null.
     */
    public static InventoryDocument create(CompanyInfo company, InventoryFileRef ref) {
        InventoryDocument document = new InventoryDocument();
        document.code = company.getCompanyId();
        document.subCode = ref.getSubCode();
        document.documentNumber = ref.getDocumentNumber();
        document.decimalPlaces = company.getQuantityDecimals();
        return document;
    }

    /**
     * Opens the file named by fileNameOf(ref) in app storage and reads every row into a document
     * whose header is copied from ref. Any exception, such as a missing file or a bad row, is
     * printed and swallowed. The caller always gets a document holding the rows read before the
     * failure, possibly none.
     */
    public static InventoryDocument load(Context ctx, InventoryFileRef ref) {
        InventoryDocument invoice = new InventoryDocument(ref);
        BufferedReader reader = null;

        try {
            try {
                reader = new BufferedReader(new FileReader(ctx.getFileStreamPath(InventoryFileRef.fileNameOf(ref))));
                invoice.readRows(reader);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            // Closes the reader whenever it was opened, even after a read error; a failure while
            // closing is dropped.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    //ignore
                }
            }
        }

        return invoice;
    }

    /**
     * OrderLine.readRow returns null at the end of input, which ends the loop; each row is created
     * with this document as its owner.
     */
    private void readRows(BufferedReader reader) throws IOException {
        for (;;) {
            OrderLine row = OrderLine.readRow(reader, this);
            if (row == null)
                break;
            rows.add(row);
        }
    }

    /**
     * Action 0 clears every row, 1 selects every row and -1 flips each row; any other value leaves
     * all rows as they are. The cached count is not touched, so follow with invalidateCount or
     * countSelected(true) to get the new figure.
     */
    public void setSelection(int action) {
        for (OrderLine row : rows) {
            boolean b;
            switch (action) {
                case 0: // deseleziona
                    b = false;
                    break;
                case 1: // seleziona
                    b = true;
                    break;
                case -1: // inverti
                    b = !row.isSelected();
                    break;
                default:
                    continue;
            }
            row.setSelected(b);
        }
    }

    /**
     * Returns the stored row that isSameLine matches, the first one if several do, or null when
     * none does.
     */
    public OrderLine findRow(OrderLine row) {
        for (OrderLine line : rows) {
            if (line.isSameLine(row))
                return line;
        }
        return null;
    }

    public String formatQuantity(BigDecimal quantity) {
        return formatQuantityOrNull(quantity, true);
    }

    @Override public int describeContents() {
        return 0;
    }

    /**
     * With allowZero false, a zero quantity gives null instead of text, so the caller can leave
     * the field blank; a null quantity then throws from compareTo. With decimalPlaces 2 in a
     * locale that uses a dot: 12.500 prints as 12.5, 3.00 as 3 and 1.234 as 1.23.
     */
    public String formatQuantityOrNull(BigDecimal quantity, boolean allowZero) {
        if (!allowZero && BigDecimal.ZERO.compareTo(quantity) == 0)
            return null;
        return getNumberFormat().format(quantity);
    }

    public String getDescription() {
        return description;
    }

    public String getCode() {
        return code;
    }

    public String getSubCode() {
        return subCode;
    }

    public String getDocumentNumber() {
        return documentNumber;
    }

    public List<OrderLine> getRows() {
        return rows;
    }

    public int getDecimalPlaces() {
        return this.decimalPlaces;
    }

    public int getSelectedCount() {
        return countSelected(false);
    }

    /**
     * Counts the selected rows. The result is cached until invalidated or forceNew
     * is passed.
     */
    public int countSelected(boolean forceNew) {
        // Example: three rows with two selected give 2, and that 2 is returned unchanged until the
        // next invalidation, even if selections change.
        if (cachedSelectedCount == null || forceNew) {
            cachedSelectedCount = 0;
            for (OrderLine row : rows) {
                if (row.isSelected())
                    cachedSelectedCount++;
            }
        }
        return cachedSelectedCount;
    }

    public void invalidateCount() {
        this.cachedSelectedCount = null;
    }

    /**
     * Only clears the cached selected count, so the next countSelected recounts.
     */
    public void reset() {
        invalidateCount();
    }

    public boolean isEmpty() {
        return rows == null || rows.isEmpty();
    }

    /**
     * Drops every selected row. The index advances only past a kept row, because a removal shifts
     * the next row into slot i. For rows S, S, U, both S rows are removed at i = 0 and U stays.
     * The cached count is cleared afterwards.
     */
    public void removeCompleted() {
        for (int i = 0; i < rows.size(); ) {
            if (rows.get(i).isSelected())
                rows.remove(i);
            else
                i += 1;
        }
        reset();
    }

    /**
     * Sorts in place by OrderLine key using StringUtils.compareStrings. Collections.sort is
     * stable, so rows with equal keys keep their relative order. Lists of zero or one row are left
     * alone.
     */
    public void sortByCode() {
        if (rows.size() > 1) {
            Collections.sort(rows, new Comparator<OrderLine>() {
                @Override
                public int compare(OrderLine lhs, OrderLine rhs) {
                    return StringUtils.compareStrings(lhs.getKey(), rhs.getKey());
                }
            });
        }
    }

    /**
     * Same as sortByCode, but ordered by display name.
     */
    public void sortByDescription() {
        if (rows.size() > 1) {
            Collections.sort(rows, new Comparator<OrderLine>() {
                @Override
                public int compare(OrderLine lhs, OrderLine rhs) {
                    return StringUtils.compareStrings(lhs.getDisplayName(), rhs.getDisplayName());
                }
            });
        }
    }

    /**
     * Replaces the first row that isSameLine matches and returns its index; otherwise appends and
     * returns the new last index. With three non-matching rows the result is 3.
     */
    @SuppressWarnings("UnusedReturnValue")
    public int replaceOrAdd(OrderLine newRow) {
        for (int i = 0; i < rows.size(); i++) {
            OrderLine row = rows.get(i);
            if (row.isSameLine(newRow)) {
                rows.set(i, newRow);
                return i;
            }
        }
        rows.add(newRow);
        return rows.size() - 1;
    }

    /**
     * Writes the header fields, decimalPlaces, the row count and then each row with writeValue.
     * The Parcel constructor reads them back in exactly this order and uses the count to know how
     * many rows follow.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(code);
        out.writeString(subCode);
        out.writeString(section);
        out.writeString(documentNumber);
        out.writeString(description);
        out.writeInt(decimalPlaces);
        out.writeInt(rows.size());
        for (OrderLine row : rows) {
            out.writeValue(row);
        }
    }

    /**
     * Reads the fields in writeToParcel's order, re-links each row to this document with
     * setDocument, and clears the count cache.
     */
    private InventoryDocument(Parcel in) {
        this();
        code = in.readString();
        subCode = in.readString();
        section = in.readString();
        documentNumber = in.readString();
        description = in.readString();
        decimalPlaces = in.readInt();
        for (int i = in.readInt(); i > 0; --i) {
            OrderLine row = (OrderLine) in.readValue(OrderLine.class.getClassLoader());
            row.setDocument(this);
            rows.add(row);
        }
        reset();
    }

    /**
     * Overwrites the file named from this document's code and document number with every row. The
     * name matches fileNameOf for a ref with the same code and document number, so load can read
     * it back. Errors are printed and swallowed, so the caller cannot see that a save failed.
     */
    public void save(Context ctx) {
        BufferedWriter writer = null;
        try {
            try {
                writer = new BufferedWriter(new FileWriter(ctx.getFileStreamPath(InventoryFileRef.fileNameOfInventory(this))));
                writeRows(writer);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    //ignore
                }
            }
        }
    }

    /**
     * Hands each row to OrderLine.writeRow in list order; an empty document writes nothing, which
     * leaves the file empty.
     */
    public void writeRows(BufferedWriter writer) throws IOException {
        if (!rows.isEmpty()) {
            for (OrderLine row : rows) {
                row.writeRow(writer);
            }
        }
    }

    /**
     * Writes a wrapper object around the PelveraInventario object. OpzioniInventario appears only
     * when a clear flag is set, and Prodotti only when rows exist. The two final endObject calls
     * close the inner object, then the outer one.
     */
    public void writeJson(JsonWriter writer, Date invDate, boolean clearNeg, boolean clearPos) throws IOException {
        // The company id and user name come from the ServerSession instance, not from this
        // document's code. subCode and document number follow as the division and location fields.
        writer.beginObject();
        writer.name("PelveraInventario");
        writer.beginObject();
        JsonHelper.writeString(writer, "IDAzienda", ServerSession.getInstance().getCompanyId());
        JsonHelper.writeString(writer, "IDUtente", ServerSession.getInstance().getUsername());
        JsonHelper.writeString(writer, "Application", "StockApp 2.3.17");
        JsonHelper.writeString(writer, "IDFiliale", getSubCode());
        JsonHelper.writeString(writer, "IDMagazzino", getDocumentNumber());
        // JsonHelper.writeDate decides how the date is formatted.
        JsonHelper.writeDate(writer, "DataMovimenti", invDate);
        if (clearNeg || clearPos) {
            writer.name("OpzioniInventario");
            writer.beginObject();
            JsonHelper.writeBoolean(writer, "AzzeraEsiNegativa", clearNeg);
            JsonHelper.writeBoolean(writer, "AzzeraEsiPositiva", clearPos);
            writer.endObject();
        }
        if (!rows.isEmpty()) {
            writer.name("Prodotti");
            writer.beginArray();
            for (OrderLine row : rows) {
                // Each row writes its own entry into the array.
                row.writeJson(writer);
            }
            writer.endArray();
        }
        writer.endObject();
        writer.endObject();
    }
}
