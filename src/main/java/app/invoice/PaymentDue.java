/*
 * One payment instalment of a LedgerEntry, parsed from server JSON and shown through the
 * PricedItem interface. The sign decides which column the total lands in: '-' goes to unit price,
 * '+' goes to quantity, and '*' goes to neither. The parent entry supplies the decimal scale
 * during parsing and the currency used to count days to the due date. The parent is not parceled,
 * so after unparceling setParent must be called before getDaysUntilDue, getCode or
 * getDueStatusText. Display strings are computed lazily once and then cached.
 */
package app.invoice;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.JsonReader;

import app.server.ServerSession;
import app.util.JsonHelper;
import app.util.ParcelUtils;
import app.util.StringUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

public class PaymentDue implements PricedItem, Parcelable
{
    private long dueId;
    private long registrationId;
    private long documentId;
    private Date dueDate;
    private Date documentDate;
    private BigDecimal number;
    private String extendedNumber;
    private char sign;
    private BigDecimal amount;
    private BigDecimal stampDuty;
    private BigDecimal total;
    private char installmentType;
    private char paymentType;
    private boolean deferredCollection;
    private boolean splitPayment;
    private boolean expired;
    private String description;

    /**
     * Not written to the Parcel; null after createFromParcel until setParent is called.
     */
    private LedgerEntry parent;
    /**
     * Lazy caches filled on first use and never cleared, so a later setParent does not refresh
     * text that was already computed.
     */
    private String typeLabel;
    private String displayText;
    private String dueStatusText;

    /**
     * These defaults match the fallbacks fromJson passes to readCharOrDefault, so a missing key
     * and a default value look the same.
     */
    private PaymentDue(LedgerEntry parent) {
        this.parent = parent;
        sign = '*';
        amount = BigDecimal.ZERO;
        stampDuty = BigDecimal.ZERO;
        total = BigDecimal.ZERO;
        installmentType = '0';
        paymentType = '*';
    }

    private PaymentDue(Parcel in) {
        // The cast selects the LedgerEntry constructor, since a bare null would match both
        // constructors. Defaults are set first, then fields are read in writeToParcel sequence.
        this((LedgerEntry) null);
        dueId = in.readLong();
        registrationId = in.readLong();
        documentId = in.readLong();
        dueDate = ParcelUtils.readDate(in);
        documentDate = ParcelUtils.readDate(in);
        number = ParcelUtils.readBigDecimal(in);
        extendedNumber = in.readString();
        this.sign = ParcelUtils.readChar(in);
        this.amount = ParcelUtils.readBigDecimal(in);
        this.stampDuty = ParcelUtils.readBigDecimal(in);
        this.total = ParcelUtils.readBigDecimal(in);
        this.installmentType = ParcelUtils.readChar(in);
        this.paymentType = ParcelUtils.readChar(in);
        this.deferredCollection = ParcelUtils.readBoolean(in);
        this.splitPayment = ParcelUtils.readBoolean(in);
        this.expired = ParcelUtils.readBoolean(in);
        description = in.readString();
    }

    @Override
    public BigDecimal getUnitPrice() {
        // Sign '-' with total 50 gives 50 here and zero from getQuantity; sign '*' gives zero from
        // both.
        return (sign == '-') ? total : BigDecimal.ZERO;
    }

    @Override
    public boolean isTaxable() {
        return true;
    }

    @Override
    public BigDecimal getQuantity() {
        return (sign == '+') ? total : BigDecimal.ZERO;
    }

    @Override
    public String getCode() {
        if (displayText == null)
            displayText = (dueDate == null) ? null : (getDaysUntilDue() == null) ? DateFormat.format("dd/MM/yyyy", dueDate).toString() : String.format("%s (%s)", getDueStatusText(), DateFormat.format("dd/MM/yyyy", dueDate));
        return displayText;
    }

    @Override
    public BigDecimal getTotal() {
        // Only '+' keeps the stored sign; '-' and '*' both negate, so total 50 with '-' gives -50.
        return (sign == '+') ? total : total.negate();
    }

    @Override
    public boolean isDiscounted() {
        return expired;
    }

    public Date getDueDate() {
        return dueDate;
    }

    // 0 = Oggi - positivo = In ritardo - negativo = A scadere
    public Long getDaysUntilDue() {
        // dueDate is NULL
        if (dueDate == null) return null;

        // Dereferences parent, so a parceled instance throws NullPointerException here until
        // setParent is called.
        return parent.getCurrency().daysFromExpire(dueDate);
    }

    /**
     * For example, 0 gives "Oggi", -1 "Domani", -3 "Fra 3 giorni", 1 "Ieri" and 5 "Da 5 giorni". A
     * null count leaves the cache null, so it is retried on the next call.
     */
    public String getDueStatusText() {
        if (dueStatusText == null) {
            Long days = getDaysUntilDue();
            if (days == null)
                dueStatusText = null;
            else if (days == 0)
                dueStatusText = "Oggi";
            else if (days == -1)
                dueStatusText = "Domani";
            else if (days < -1)
                dueStatusText = String.format("Fra %d giorni", Math.abs(days));
            else if (days == 1)
                dueStatusText = "Ieri";
            else if (days > 1)
                dueStatusText = String.format("Da %d giorni", days);
        }
        return dueStatusText;
    }

    public char getSign() {
        return sign;
    }

    /**
     * Returns the total, not the separate amount field read from "Importo".
     */
    public BigDecimal getAmount() {
        return total;
    }

    @Override
    public String getDescription() {
        if (typeLabel == null)
            typeLabel = ServerSession.getInstance().translate("pag.tipo_rata", installmentType, "Scadenza");
        return typeLabel;
    }

    /**
     * The reader must be at an object start. Unknown keys are skipped. NumDoc is scaled to 2
     * decimals, and the money values to parent.getDecimals() with HALF_UP: with 2 decimals, 10.005
     * becomes 10.01. parent must therefore be non-null whenever those keys appear.
     */
    public static PaymentDue fromJson(JsonReader in, LedgerEntry parent) throws IOException {
        PaymentDue due = new PaymentDue(parent);
        in.beginObject();
        while (in.hasNext()) {
            String current = in.nextName();
            if (current.equals("IDScadenza"))
                due.dueId = JsonHelper.readLong(in);
            else if (current.equals("IDRegistrazione"))
                due.registrationId = JsonHelper.readLong(in);
            else if (current.equals("IDDocumento"))
                due.documentId = JsonHelper.readLong(in);
            else if (current.equals("DataScad"))
                due.dueDate = JsonHelper.readDate(in);
            else if (current.equals("DataDoc"))
                due.documentDate = JsonHelper.readDate(in);
            else if (current.equals("NumDoc"))
                due.number = JsonHelper.readBigDecimal(in).setScale(2, RoundingMode.HALF_UP);
            else if (current.equals("NumDocEx"))
                due.extendedNumber = JsonHelper.readString(in);
            else if (current.equals("Segno"))
                due.sign = JsonHelper.readCharOrDefault(in, '*');
            else if (current.equals("Importo"))
                due.amount = JsonHelper.readBigDecimal(in).setScale(parent.getDecimals(), RoundingMode.HALF_UP);
            else if (current.equals("Bolli"))
                due.stampDuty = JsonHelper.readBigDecimal(in).setScale(parent.getDecimals(), RoundingMode.HALF_UP);
            else if (current.equals("Totale"))
                due.total = JsonHelper.readBigDecimal(in).setScale(parent.getDecimals(), RoundingMode.HALF_UP);
            else if (current.equals("TipoRata"))
                due.installmentType = JsonHelper.readCharOrDefault(in, '0');
            else if (current.equals("TipoVers"))
                due.paymentType = JsonHelper.readCharOrDefault(in, '*');
            else if (current.equals("OptEsigDifferita"))
                due.deferredCollection = JsonHelper.readBoolean(in);
            else if (current.equals("OptSplitPay"))
                due.splitPayment = JsonHelper.readBoolean(in);
            else if (current.equals("IsExpired"))
                due.expired = JsonHelper.readBoolean(in);
            else if (current.equals("Descrizione"))
                due.description = JsonHelper.readString(in);
            else
                in.skipValue();
        }
        in.endObject();
        // Without an extended number, the display number is built by formatting the numeric one;
        // number stays null if "NumDoc" was absent.
        if (TextUtils.isEmpty(due.extendedNumber))
            due.extendedNumber = StringUtils.formatQuantity(due.number);
        return due;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Write sequence must match the Parcel constructor; parent and the cached strings are not
        // written.
        out.writeLong(dueId);
        out.writeLong(registrationId);
        out.writeLong(documentId);
        ParcelUtils.writeDate(dueDate, out);
        ParcelUtils.writeDate(documentDate, out);
        ParcelUtils.writeBigDecimal(number, out);
        out.writeString(extendedNumber);
        ParcelUtils.writeChar(sign, out);
        ParcelUtils.writeBigDecimal(amount, out);
        ParcelUtils.writeBigDecimal(stampDuty, out);
        ParcelUtils.writeBigDecimal(total, out);
        ParcelUtils.writeChar(installmentType, out);
        ParcelUtils.writeChar(paymentType, out);
        ParcelUtils.writeBoolean(deferredCollection, out);
        ParcelUtils.writeBoolean(splitPayment, out);
        ParcelUtils.writeBoolean(expired, out);
        out.writeString(description);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public PaymentDue createFromParcel(Parcel in) {
            return new PaymentDue(in);
        }

        public PaymentDue[] newArray(int size) {
            return new PaymentDue[size];
        }
    };

    /**
     * Reattaches the ledger entry after unparceling so day counts and display text can be
     * computed.
     */
    public void setParent(LedgerEntry parent) {
        this.parent = parent;
    }
}
