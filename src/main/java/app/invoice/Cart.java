/*
 * Models a sales cart: its invoice lines, the customer, bill-to and ship-to parties, cart-level
 * charges and the decimal settings used to format amounts. Totals are derived lazily. parse puts
 * line totals and the sum of discount, fee and deposit into one VatGroup per VAT key, then adds
 * the groups up into cached totals. The cache stays valid until reset sets vatGroups to null,
 * which the charge setters and clearLines do. The Parcel constructor reads fields in exactly the
 * order writeToParcel writes them, so the two must change together. verifyCustomer and
 * checkCustomerOnServer run a customer check on the server in a background task and wait for its
 * answer.
 */
package app.invoice;

import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.JsonReader;

import app.server.ServerSession;
import app.util.JsonHelper;
import app.util.MoneyUtils;
import app.util.ParcelUtils;
import app.util.StringUtils;
import content.ValueHolder;
import error.StatusCodeException;
import params.BasicNameValue;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class Cart implements Parcelable {
    /**
     * priceDecimals drives priceFormat and moneyFormat, and amountDecimals caps the fraction
     * digits of plainFormat. quantityDecimals is the scale passed to the VAT computation and used
     * when charge strings are parsed.
     */
    private int amountDecimals;
    private int priceDecimals;
    private int quantityDecimals;
    private VatRate vatCode;
    private Party customer;
    private Party billTo;
    private Party shipTo;
    private String productCode;
    private PaymentMethod product;
    private String divisionId;
    private String warehouseId;
    private String priceListId;
    private String customerPriceListId;
    private boolean enabled;
    private String agentId;
    private Party agent;
    /**
     * Defaults to 's'. The value '*' makes verifyCustomer skip the server check; any other value
     * is sent to the server as the allowCli parameter.
     */
    private char type;
    /**
     * Only discount, fee and deposit feed the totals through parse. Tip, rounding and adjustment
     * are stored and carried through the parcel but take no part in any total.
     */
    private BigDecimal discount;
    private BigDecimal fee;
    private BigDecimal deposit;
    private BigDecimal tip;
    private BigDecimal rounding;
    private BigDecimal adjustment;
    private List<InvoiceLine> lines;
    private DecimalFormat plainFormat;
    private DecimalFormat moneyFormat;
    private DecimalFormat priceFormat;
    /**
     * Holds one group per VAT key. Null means the totals below are stale, and the next total
     * getter rebuilds them through parse.
     */
    private HashMap<String, VatGroup> vatGroups;
    private BigDecimal total;
    private BigDecimal subtotal;
    private BigDecimal vatAmount;
    private BigDecimal netTotal;
    private BigDecimal netVat;
    private BigDecimal grossTotal;

    /**
     * Taxable amounts and VAT of the cart for a single VAT rate.
     */
    private static class VatGroup {
        /**
         * These four values are derived from the running sums. Null marks them as stale, and
         * compute fills them in again.
         */
        private BigDecimal taxable;
        private BigDecimal lineVat;
        private BigDecimal vat;
        private BigDecimal gross;
        private final BigDecimal rate;
        private final Cart cart;
        /**
         * Running sums that start at zero and only grow: lineTaxable through addLine from line
         * totals, extraTaxable through addAmount from cart-level charges.
         */
        private BigDecimal lineTaxable;
        private BigDecimal extraTaxable;

        /**
         * Only the rate is kept from the VatRate; the key that identifies the group belongs to the
         * caller's map.
         */
        public VatGroup(VatRate vatRate, Cart cart) {
            vatRate.getCode();
            this.rate = vatRate.getRate();
            vatRate.getKind();
            this.cart = cart;
            this.extraTaxable = this.lineTaxable = BigDecimal.ZERO;
            clear();
        }

        private void clear() {
            this.taxable = null;
            this.lineVat = null;
            this.vat = null;
            this.gross = null;
        }

        /**
         * Adds the line total and clears the derived values, so the next getter recomputes them
         * from the new sum.
         */
        public void addLine(InvoiceLine line) {
            this.lineTaxable = this.lineTaxable.add(line.getLineTotal());
            clear();
        }

        public void addAmount(BigDecimal amount) {
            this.extraTaxable = this.extraTaxable.add(amount);
            clear();
        }

        public void computeLineVat() {
            this.lineVat = MoneyUtils.percentOf(this.lineTaxable, this.rate, this.cart.getQuantityDecimals());
            MoneyUtils.percentOf(this.extraTaxable, this.rate, this.cart.getQuantityDecimals());
        }

        /**
         * gross doubles as the marker that values have been computed: when it is non-null and
         * force is false, the stored values are returned unchanged. Every percentage uses the
         * cart's quantityDecimals as its scale argument.
         */
        public void compute(boolean force) {
            if (this.gross != null && (!force)) {
                return;
            }
            computeLineVat();
            // taxable combines both sums. For example, lines worth 100 plus a fee of 10 give 110,
            // and vat is computed on that 110, while lineVat covers only the 100 from the lines.
            this.taxable = this.lineTaxable.add(this.extraTaxable);
            this.vat = MoneyUtils.percentOf(this.taxable, this.rate, this.cart.getQuantityDecimals());
            this.gross = this.taxable.add(this.vat);
        }

        /**
         * Returned without calling compute because it is a raw running sum rather than a derived
         * value.
         */
        public BigDecimal getLineTaxable() {
            return this.lineTaxable;
        }

        public BigDecimal getTaxable() {
            compute(false);
            return this.taxable;
        }

        public BigDecimal getLineVat() {
            compute(false);
            return this.lineVat;
        }

        public BigDecimal getVat() {
            compute(false);
            return this.vat;
        }
    }

    public static final Creator<Cart> CREATOR = new Creator<Cart>() {
        @Override
        public Cart createFromParcel(Parcel parcel) {
            return new Cart(parcel);
        }

        @Override
        public Cart[] newArray(int size) {
            return new Cart[size];
        }
    };

    /**
     * Defaults are two decimals for each setting, an empty line list, zero for every charge, type
     * 's' and no cached totals.
     */
    private Cart() {
        this.amountDecimals = 2;
        this.priceDecimals = 2;
        this.quantityDecimals = 2;
        this.lines = new ArrayList<>();
        BigDecimal big = BigDecimal.ZERO;
        this.discount = big;
        this.fee = big;
        this.deposit = big;
        this.tip = big;
        this.rounding = big;
        this.adjustment = big;
        this.type = 's';
        reset();
    }

    private Cart(Parcel parcel) {
        // Runs the default constructor first, so the line list exists before lines are added. The
        // reads below must follow the exact order used by writeToParcel.
        this();
        this.amountDecimals = parcel.readInt();
        this.priceDecimals = parcel.readInt();
        this.quantityDecimals = parcel.readInt();
        this.vatCode = (VatRate) parcel.readValue(VatRate.class.getClassLoader());
        this.customer = (Party) parcel.readValue(Party.class.getClassLoader());
        this.billTo = (Party) parcel.readValue(Party.class.getClassLoader());
        this.shipTo = (Party) parcel.readValue(Party.class.getClassLoader());
        this.productCode = parcel.readString();
        this.product = (PaymentMethod) parcel.readValue(PaymentMethod.class.getClassLoader());
        this.divisionId = parcel.readString();
        this.warehouseId = parcel.readString();
        this.priceListId = parcel.readString();
        this.customerPriceListId = parcel.readString();
        this.enabled = ParcelUtils.readBoolean(parcel);
        this.agentId = parcel.readString();
        this.agent = (Party) parcel.readValue(Party.class.getClassLoader());
        this.type = ParcelUtils.readChar(parcel);
        this.discount = ParcelUtils.readBigDecimal(parcel);
        this.fee = ParcelUtils.readBigDecimal(parcel);
        this.deposit = ParcelUtils.readBigDecimal(parcel);
        this.tip = ParcelUtils.readBigDecimal(parcel);
        this.rounding = ParcelUtils.readBigDecimal(parcel);
        this.adjustment = ParcelUtils.readBigDecimal(parcel);
        int amount = parcel.readInt();
        for (int i = 0; i < amount; i++) {
            InvoiceLine line = (InvoiceLine) parcel.readValue(InvoiceLine.class.getClassLoader());
            // Null entries are skipped, so a restored cart can hold fewer lines than the stored
            // count. Each restored line is pointed back to this cart through setSettings.
            if (line != null) {
                line.setSettings(this);
                this.lines.add(line);
            }
        }
    }

    private DecimalFormat priceFormat() {
        // Built on first use and then cached, so a later change to priceDecimals is not picked up.
        // With priceDecimals 4 it shows 2 to 4 fraction digits: 1.5 becomes "1.50". With
        // priceDecimals 0 it shows 0 to 2 digits.
        if (this.priceFormat == null) {
            this.priceFormat = new DecimalFormat();
            this.priceFormat.setDecimalSeparatorAlwaysShown(false);
            this.priceFormat.setMinimumFractionDigits(Math.min(this.priceDecimals, 2));
            this.priceFormat.setMaximumFractionDigits(Math.max(this.priceDecimals, 2));
            this.priceFormat.setNegativePrefix("-");
        }
        return this.priceFormat;
    }

    private DecimalFormat moneyFormat() {
        // Uses the same priceDecimals-based digit range as priceFormat but is cached as a separate
        // instance.
        if (this.moneyFormat == null) {
            this.moneyFormat = new DecimalFormat();
            this.moneyFormat.setDecimalSeparatorAlwaysShown(false);
            this.moneyFormat.setMinimumFractionDigits(Math.min(this.priceDecimals, 2));
            this.moneyFormat.setMaximumFractionDigits(Math.max(this.priceDecimals, 2));
            this.moneyFormat.setNegativePrefix("-");
        }
        return this.moneyFormat;
    }

    private DecimalFormat plainFormat() {
        // Shows from zero up to amountDecimals fraction digits. With amountDecimals 2, the value 3
        // prints as "3" and 3.456 prints as "3.46".
        if (this.plainFormat == null) {
            this.plainFormat = new DecimalFormat();
            this.plainFormat.setDecimalSeparatorAlwaysShown(false);
            this.plainFormat.setMinimumFractionDigits(0);
            this.plainFormat.setMaximumFractionDigits(this.amountDecimals);
            this.plainFormat.setNegativePrefix("-");
        }
        return this.plainFormat;
    }

    /**
     * Groups the lines and the extra charges by VAT code and recomputes the totals.
     */
    private void parse(boolean code) {
        // With code false the cached groups are reused. With code true the groups are rebuilt from
        // scratch, which keeps the sums from counting a line twice.
        if (this.vatGroups != null && (!code)) {
            return;
        }
        this.vatGroups = new HashMap<String, VatGroup>();
        for (InvoiceLine line : this.lines) {
            // Lines are keyed by getVatName. A group's rate comes from the first line seen with
            // that name, and later lines with the same name are added to that same group.
            if (!this.vatGroups.containsKey(line.getVatName())) {
                this.vatGroups.put(line.getVatName(), new VatGroup(line.getVat(), this));
            }
            this.vatGroups.get(line.getVatName()).addLine(line);
        }
        // The three charges are summed as given, so the sign of each one decides its effect. A
        // zero sum, such as a fee of 5 with a discount of -5, creates no group. A non-zero sum
        // goes to the group keyed by getVatCodeId, and that group may be shared with lines of the
        // same key.
        BigDecimal amount = this.discount
                .add(this.fee)
                .add(this.deposit);
        if (amount.compareTo(BigDecimal.ZERO) != 0) {
            if (!this.vatGroups.containsKey(this.getVatCodeId())) {
                this.vatGroups.put(this.getVatCodeId(), new VatGroup(this.getVatCode(), this));
            }
            this.vatGroups.get(this.getVatCodeId()).addAmount(amount);
        }
        BigDecimal big = BigDecimal.ZERO;
        this.subtotal = big;
        this.vatAmount = big;
        this.netTotal = big;
        this.netVat = big;
        this.total = big;
        this.grossTotal = big;
        // subtotal and vatAmount cover only the lines, while netTotal and netVat also include the
        // charges. For example, lines of 60 and 40 plus a fee of 10 in the same group give a
        // subtotal of 100 and a netTotal of 110.
        for (VatGroup group : this.vatGroups.values()) {
            this.subtotal = this.subtotal.add(group.getLineTaxable());
            this.vatAmount = this.vatAmount.add(group.getLineVat());
            this.netTotal = this.netTotal.add(group.getTaxable());
            this.netVat = this.netVat.add(group.getVat());
        }
        this.total = this.subtotal.add(this.vatAmount);
        this.grossTotal = this.netTotal.add(this.netVat);
    }

    public String getVatCodeId() {
        // When the cart has no VAT code, a fixed fallback key is used.
        return (this.vatCode != null) ? this.vatCode.getCode() : "0022";
    }

    public Party getAgent() {
        // A blank id returns null without any lookup. A failed fetch is swallowed and leaves agent
        // null, so the next call tries the fetch again.
        if (StringUtils.isBlank(this.agentId)) {
            return null;
        }
        if (this.agent == null) {
            try {
                this.agent = Party.fetchById(this.agentId);
            } catch (Exception e) {
                this.agent = null;
            }
        }
        return this.agent;
    }

    public String getPriceListId() {
        // The customer's own price list wins whenever it is non-blank.
        return StringUtils.isBlank(this.customerPriceListId) ? priceListId : customerPriceListId;
    }

    public String getProvinceLevelId() {
        // An agent is required: without one the result is null even if the customer has a level
        // id. When both have one, the customer's value is preferred over the agent's.
        Party party = getAgent();
        if (party == null) {
            return null;
        }
        Party c = getCustomer();
        return (c != null && !StringUtils.isBlank(c.getCustomerProvinceLevelId())) ? c.getCustomerProvinceLevelId() : party.getAgentProvinceLevelId();
    }

    public String getWarehouseId() {
        return this.warehouseId;
    }

    public String getProductCode() {
        return this.productCode;
    }

    public int getQuantityDecimals() {
        return this.quantityDecimals;
    }

    public InvoiceLine getLine(int i) {
        return this.lines.get(i);
    }

    public List<InvoiceLine> getLines() {
        return this.lines;
    }

    public VatRate getVatCode() {
        return this.vatCode;
    }

    public PaymentMethod getProduct() {
        // A blank code or "*" means no product. Otherwise the product is looked up through the
        // company and cached until setProductCode clears it.
        if (StringUtils.isBlank(this.productCode) || StringUtils.compareNullable(this.productCode, "*") == 0) {
            return null;
        }
        if (this.product == null) {
            this.product = ServerSession.getInstance().getCompany().getKind(this.productCode);
        }
        return this.product;
    }

    public ProductCommission parseCoupon(String coupon) {
        // Any exception, including one raised while resolving the agent's province level, gives
        // null.
        try {
            return ProductCommission.fetch(coupon, this.getProvinceLevelId());
        } catch (Exception exception) {
            return null;
        }
    }

    public int getPriceDecimals() {
        return this.priceDecimals;
    }

    public int getAmountDecimals() {
        return this.amountDecimals;
    }

    public BigDecimal getDeposit() {
        return this.deposit;
    }

    public BigDecimal getFee() {
        return this.fee;
    }

    public BigDecimal getDiscount() {
        return this.discount;
    }

    public BigDecimal getNetTotal() {
        parse(false);
        return this.netTotal;
    }

    public BigDecimal getSubtotal() {
        parse(false);
        return this.subtotal;
    }

    public BigDecimal getVatAmount() {
        parse(false);
        return this.vatAmount;
    }

    public BigDecimal getGrossTotal() {
        parse(false);
        return this.grossTotal;
    }

    public BigDecimal getTotal() {
        parse(false);
        return this.total;
    }

    public void reset() {
        this.vatGroups = null;
    }

    public boolean isEmpty() {
        return this.lines == null || this.lines.isEmpty();
    }

    public InvoiceLine addLine(Product d, EntryDetail entryDetail) {
        return this.mergeLine(InvoiceLine.fromLineSource(this, d, entryDetail));
    }

    public boolean isCustomerExempt() {
        if (this.customer == null) {
            return false;
        }
        return this.customer.isCustomerSplitPayment();
    }

    public InvoiceLine addArticle(Product d) {
        return this.mergeLine(InvoiceLine.fromProduct(this, d));
    }

    public InvoiceLine mergeLine(InvoiceLine invoiceLine) {
        // Scans the lines in order. The first line for which isSameAs is true absorbs the new
        // quantity through addQuantity and is returned, and the argument is not stored. If no line
        // matches, the new line is appended and returned.
        Iterator<InvoiceLine> iterator = this.lines.iterator();
        while (iterator.hasNext()) {
            InvoiceLine element = iterator.next();
            if (element.isSameAs(invoiceLine)) {
                element.addQuantity(invoiceLine);
                return element;
            }
        }
        this.lines.add(invoiceLine);
        return invoiceLine;
    }

    public void clearLines() {
        this.lines.clear();
        this.reset();
    }

    public void setCustomer(Party t) {
        // The customer sets the product code, the fee and the customer price list. Null clears the
        // product code and the price list and sets the fee to zero. setFee resets the totals only
        // if the fee actually changes.
        this.customer = t;
        if (t != null) {
            this.setProductCode(t.getCustomerPaymentId());
            this.setFee(t.getCustomerShippingCost());
        } else {
            this.setProductCode(null);
            this.setFee(BigDecimal.ZERO);
        }
        this.customerPriceListId = t != null ? t.getCustomerPriceListId() : null;
    }

    public void setBillTo(Party t) {
        this.billTo = t;
    }

    public void setShipTo(Party t) {
        this.shipTo = t;
    }

    public void setDiscount(String s) {
        // An empty string gives zero. Otherwise the text is parsed and scaled to quantityDecimals
        // with HALF_UP: with 2 decimals, "1.005" becomes 1.01. Text that is not a number makes the
        // BigDecimal constructor throw NumberFormatException.
        this.setDiscount(TextUtils.isEmpty(s) ? BigDecimal.ZERO : new BigDecimal(s).setScale(this.getQuantityDecimals(), BigDecimal.ROUND_HALF_UP));
    }

    public void setDiscount(BigDecimal big) {
        // compareTo ignores scale, so replacing 1.00 with 1.0 keeps the cached totals. A real
        // change drops them through reset.
        if (this.discount.compareTo(big) != 0) {
            this.discount = big;
            this.reset();
        }
    }

    public void setDeposit(String s) {
        this.setDeposit(TextUtils.isEmpty(s) ? BigDecimal.ZERO : new BigDecimal(s).setScale(this.getQuantityDecimals(), BigDecimal.ROUND_HALF_UP));
    }

    public void setDeposit(BigDecimal big) {
        if (this.deposit.compareTo(big) != 0) {
            this.deposit = big;
            this.reset();
        }
    }

    public void setFee(String s) {
        this.setFee(TextUtils.isEmpty(s) ? BigDecimal.ZERO : new BigDecimal(s).setScale(this.getQuantityDecimals(), BigDecimal.ROUND_HALF_UP));
    }

    public void setFee(BigDecimal big) {
        if (this.fee.compareTo(big) != 0) {
            this.fee = big;
            this.reset();
        }
    }

    public void setTip(String s) {
        this.setTip(TextUtils.isEmpty(s) ? BigDecimal.ZERO : new BigDecimal(s).setScale(this.getQuantityDecimals(), BigDecimal.ROUND_HALF_UP));
    }

    public void setTip(BigDecimal big) {
        // No reset here, because tip does not enter any total; the same holds for rounding and
        // adjustment.
        this.tip = big;
    }

    public void setRounding(String s) {
        this.setRounding(TextUtils.isEmpty(s) ? BigDecimal.ZERO : new BigDecimal(s).setScale(this.getQuantityDecimals(), BigDecimal.ROUND_HALF_UP));
    }

    public void setRounding(BigDecimal big) {
        this.rounding = big;
    }

    public void setAdjustment(String s) {
        this.setAdjustment(TextUtils.isEmpty(s) ? BigDecimal.ZERO : new BigDecimal(s).setScale(this.getQuantityDecimals(), BigDecimal.ROUND_HALF_UP));
    }

    public void setAdjustment(BigDecimal big) {
        this.adjustment = big;
    }

    public void setProductCode(String s) {
        this.productCode = s;
        this.product = null;
    }

    public char getType() {
        return this.type;
    }

    public BigDecimal getTip() {
        return this.tip;
    }

    public BigDecimal getRounding() {
        return this.rounding;
    }

    public BigDecimal getAdjustment() {
        return this.adjustment;
    }

    public Party getBillTo() {
        return this.billTo;
    }

    public Party getShipTo() {
        return this.shipTo;
    }

    public Party getCustomer() {
        return this.customer;
    }

    public String formatPrice(BigDecimal big) {
        return this.formatPrice(big, true, (String) null);
    }

    public String formatPrice(BigDecimal big, boolean allowZero, String s) {
        // With allowZero false, a zero amount returns null instead of text. A non-null suffix s is
        // appended after the formatted number, for example "%".
        if (!allowZero) {
            if (BigDecimal.ZERO.compareTo(big) == 0) {
                return null;
            }
        }
        return new StringBuilder()
                .append(this.priceFormat().format(big))
                .append((s == null) ? "" : s)
                .toString();
    }

    public String formatMoney(BigDecimal big) {
        return this.formatMoney(big, true, (String) null);
    }

    public String formatMoney(BigDecimal big, boolean allowZero, String s) {
        // Follows the same zero and suffix rules as formatPrice, but uses moneyFormat.
        if (!allowZero) {
            if (BigDecimal.ZERO.compareTo(big) == 0) {
                return null;
            }
        }
        return new StringBuilder()
                .append(this.moneyFormat().format(big))
                .append((s == null) ? "" : s)
                .toString();
    }

    public String formatPlain(BigDecimal big) {
        return this.formatPlain(big, true);
    }

    public String formatPlain(BigDecimal big, boolean allowZero) {
        // With allowZero false, a zero amount returns null; otherwise the value is formatted by
        // plainFormat with no suffix.
        if (!allowZero) {
            if (BigDecimal.ZERO.compareTo(big) == 0) {
                return null;
            }
        }
        return this.plainFormat().format(big);
    }

    public String getRowCountLabel() {
        int rowCount = this.lines.size();
        // Returns "Carrello vuoto" for 0 lines, "Una riga" for 1 line and "3 righe" for 3 lines.
        if (rowCount > 0) {
            return (rowCount == 1) ? "Una riga" : String.format("%s righe", Integer.toString(rowCount));
        }
        return "Carrello vuoto";
    }

    public String getRowCountText() {
        int rowCount = this.lines.size();
        // Returns an empty string for an empty cart and the plain count otherwise.
        return (rowCount > 0) ? Integer.toString(rowCount) : "";
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Field order must mirror the Parcel constructor. Lines are written as a count followed by
        // each line through writeValue.
        parcel.writeInt(this.amountDecimals);
        parcel.writeInt(this.priceDecimals);
        parcel.writeInt(this.quantityDecimals);
        parcel.writeValue(this.vatCode);
        parcel.writeValue(this.customer);
        parcel.writeValue(this.billTo);
        parcel.writeValue(this.shipTo);
        parcel.writeString(this.productCode);
        parcel.writeValue(this.product);
        parcel.writeString(this.divisionId);
        parcel.writeString(this.warehouseId);
        parcel.writeString(this.priceListId);
        parcel.writeString(this.customerPriceListId);
        ParcelUtils.writeBoolean(this.enabled, parcel);
        parcel.writeString(this.agentId);
        parcel.writeValue(this.agent);
        ParcelUtils.writeChar(this.type, parcel);
        ParcelUtils.writeBigDecimal(this.discount, parcel);
        ParcelUtils.writeBigDecimal(this.fee, parcel);
        ParcelUtils.writeBigDecimal(this.deposit, parcel);
        ParcelUtils.writeBigDecimal(this.tip, parcel);
        ParcelUtils.writeBigDecimal(this.rounding, parcel);
        ParcelUtils.writeBigDecimal(this.adjustment, parcel);
        parcel.writeInt(this.lines.size());
        Iterator<InvoiceLine> iterator = this.lines.iterator();
        while (iterator.hasNext()) {
            InvoiceLine line = iterator.next();
            parcel.writeValue(line);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Posts the customer identifiers to the server and reads back a JSON boolean. Any failure is
     * stored in error instead of being thrown, and checkCustomerOnServer rethrows it.
     */
    private static class CustomerCheckTask extends AsyncTask<Void, Void, Boolean> {
        private Exception error;
        private HttpURLConnection httpUrlConnection;
        private final String agentId;
        private final char allowCustomers;
        private final String partyId;
        private final String vatNumber;
        private final String taxCode;
        private final String email;

        CustomerCheckTask(String agentId, char allowCustomers, String partyId, String vatNumber, String taxCode, String email) {
            this.agentId = agentId;
            this.allowCustomers = allowCustomers;
            this.partyId = partyId;
            this.vatNumber = vatNumber;
            this.taxCode = taxCode;
            this.email = email;
        }

        @Override
        protected Boolean doInBackground(Void... unused) {
            try {
                CompanyInfo company = ServerSession.getInstance().getCompany();
                // Sends the company id, the agent, the access char as a one-character string and
                // the customer's party id, VAT number, tax code and email.
                this.httpUrlConnection = ServerSession.getInstance().openPostWithFilteredParams("CheckAnagraficaPerAgente", new ValueHolder[]{
                        new BasicNameValue("idAzienda", company.getCompanyId()),
                        new BasicNameValue("idAgente", this.agentId),
                        new BasicNameValue("allowCli", Character.toString(this.allowCustomers)),
                        new BasicNameValue("idAnagrafica", this.partyId),
                        new BasicNameValue("partitaIva", this.vatNumber),
                        new BasicNameValue("codiceFiscale", this.taxCode),
                        new BasicNameValue("email", this.email)
                });
                int responseCode = this.httpUrlConnection.getResponseCode();
                if (responseCode == 200) {
                    InputStream stream = this.httpUrlConnection.getInputStream();
                    String contentType = this.httpUrlConnection.getContentType();
                    // The response charset is taken from the Content-Type header through
                    // StringUtils.charsetOf.
                    JsonReader reader = new JsonReader(new InputStreamReader(stream,
                            StringUtils.charsetOf(contentType)));
                    // readIsValid is read first, and the boolean that follows it is the result
                    // returned to the caller.
                    JsonHelper.readIsValid(reader);
                    return JsonHelper.readBoolean(reader);
                } else {
                    // A status other than 200 becomes a StatusCodeException, which the catch below
                    // records in error.
                    throw new StatusCodeException(this.httpUrlConnection.getResponseCode(), this.httpUrlConnection.getResponseMessage());
                }
            } catch (Exception ex) {
                // On any failure the exception is kept and null is returned; the caller checks
                // error before using the result.
                this.error = ex;
                return null;
            } finally {
                // The connection is disconnected on both success and failure, provided it was
                // opened.
                if (this.httpUrlConnection != null) {
                    this.httpUrlConnection.disconnect();
                }
            }
        }
    }

    public static boolean verifyCustomer(Cart cart) throws Exception {
        // A null cart gives false and a cart without a customer gives true. A blank agent id from
        // getCustomerJson, or type '*', also gives true without any server call.
        if (cart == null) {
            return false;
        }
        if (cart.getCustomer() == null) {
            return true;
        }
        return (StringUtils.isBlank(cart.getCustomerJson()) || cart.getType() == '*') ?
                true :
                checkCustomerOnServer(cart.getCustomerJson(), cart.getType(), cart.getCustomer().getPartyId(), cart.getCustomer().getVatNumber(), cart.getCustomer().getTaxCode(), cart.getCustomer().getEmail());
    }

    public static boolean checkCustomerOnServer(String agentId, char allowCustomers, String partyId, String vatNumber, String taxCode, String email) throws Exception {
        CustomerCheckTask task = new CustomerCheckTask(agentId, allowCustomers, partyId, vatNumber, taxCode, email);
        // get() blocks the caller until doInBackground finishes. A stored exception is rethrown;
        // otherwise the Boolean is unboxed and returned.
        Boolean result = task.execute(new Void[]{null}).get();
        if (task.error != null) {
            throw task.error;
        }
        return result;
    }

    public static Cart fromCartData(CompanyInfo company) {
        // A null company gives null. Settings are copied from the company and its preferences, and
        // the product code "*" means no product until setCustomer supplies one.
        if (company == null) {
            return null;
        }
        Cart cart = new Cart();
        cart.amountDecimals = company.getQuantityDecimals();
        cart.priceDecimals = company.getPriceDecimals();
        cart.quantityDecimals = company.getAmountDecimals();
        cart.vatCode = company.getVatCode(company.getShippingVatId());
        cart.divisionId = company.getPreferences().getDivisionId();
        cart.warehouseId = company.getWarehouseId();
        cart.priceListId = company.getPreferences().getPriceListId();
        cart.enabled = company.getPreferences().isEnabled();
        cart.agentId = company.getPreferences().getAgentId();
        cart.type = company.getPreferences().getCustomerAccess();
        cart.setProductCode("*");
        return cart;
    }

    public String getCustomerCode() {
        Party c = getCustomer();
        return c != null ? c.getPartyId() : null;
    }

    public String getCustomerJson() {
        // Returns agentId, which verifyCustomer passes to the server as the agent id.
        return agentId;
    }

    public String getDivisionId() {
        return divisionId;
    }
}
