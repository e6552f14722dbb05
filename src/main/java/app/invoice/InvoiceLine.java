/*
 * Models one invoice line whose list amount, quantity, three percentage discounts and fixed
 * discount amount feed a cached net price and line total. Instances come only from the two
 * factories (a product alone, or a product plus an entry detail) or from a parcel, because every
 * constructor is private. The Cart held in settings supplies the decimal places used for rounding
 * and the coupon lookup, and it is reset on each invalidate. Setters that change a price input
 * call invalidate, and the next getNetPrice or getLineTotal call recomputes both cached values
 * together.
 */
package app.invoice;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.util.DocumentFormatter;
import app.util.MoneyUtils;
import app.util.ParcelUtils;
import app.util.StringUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class InvoiceLine implements Parcelable {

    /**
     * Not parcelled, so it is null after unparcelling. setSettings must run before any total is
     * read and before any text setter that rounds, since those read their decimal places from it.
     */
    private Cart settings;

    private char kindCode;
    private String itemCode;
    private String itemDescription;

    private String suffix;
    private String secondaryDescription;
    private String extraDescription;

    private char rateKind;
    private String group;
    private BigDecimal unitPrice;
    private String category;

    private BigDecimal quantity;
    private BigDecimal amount;
    private BigDecimal discount1;
    private BigDecimal discount2;
    private BigDecimal discount3;
    private BigDecimal discountAmount;
    private String notes;

    private BigDecimal costPrice;
    private BigDecimal baseAmount;

    private long rowNumber;
    private BigDecimal periodTotal;
    private BigDecimal periodVat;
    private BigDecimal periodDiscount;

    private long cumulativeCount;

    private VatRate vat;

    /**
     * Computed on first use and never cleared by invalidate. Their inputs (item code, suffix and
     * the descriptions) have no setters.
     */
    private String cachedLabel;
    private String cachedDescription;

    /**
     * Null means stale: invalidate clears both and recalculate fills both at once, so they always
     * come from the same inputs.
     */
    private BigDecimal cachedNetPrice;
    private BigDecimal cachedLineTotal;


    /**
     * Starts every BigDecimal at zero so the compareTo-based setters and isSameAs always have a
     * value to compare against. The closing invalidate also resets the Cart when one is given.
     */
    private InvoiceLine(Cart settings) {
        setSettings(settings);
        this.kindCode = '*';
        this.rateKind = '*';
        this.unitPrice = BigDecimal.ZERO;
        this.quantity = BigDecimal.ZERO;
        this.amount = BigDecimal.ZERO;
        this.discount1 = BigDecimal.ZERO;
        this.discount2 = BigDecimal.ZERO;
        this.discount3 = BigDecimal.ZERO;
        this.discountAmount = BigDecimal.ZERO;

        this.periodTotal = BigDecimal.ZERO;
        this.periodVat = BigDecimal.ZERO;
        this.periodDiscount = BigDecimal.ZERO;

        this.costPrice = BigDecimal.ZERO;
        this.baseAmount = BigDecimal.ZERO;

        invalidate();
    }

    private InvoiceLine(Parcel parcel) {
        // Chains with a null Cart so every field first gets its zero default and invalidate skips
        // the Cart reset. Settings stays null afterwards.
        this((Cart) null);

        // Reads must follow exactly the order writeToParcel writes. Adding or moving a field on
        // one side only would shift every later value.
        kindCode = ParcelUtils.readChar(parcel);
        itemCode = parcel.readString();
        itemDescription = parcel.readString();
        suffix = parcel.readString();
        secondaryDescription = parcel.readString();
        extraDescription = parcel.readString();
        rateKind = ParcelUtils.readChar(parcel);
        group = parcel.readString();
        unitPrice = ParcelUtils.readBigDecimal(parcel);
        category = parcel.readString();
        quantity = ParcelUtils.readBigDecimal(parcel);
        amount = ParcelUtils.readBigDecimal(parcel);
        discount1 = ParcelUtils.readBigDecimal(parcel);
        discount2 = ParcelUtils.readBigDecimal(parcel);
        discount3 = ParcelUtils.readBigDecimal(parcel);
        discountAmount = ParcelUtils.readBigDecimal(parcel);
        notes = parcel.readString();
        costPrice = ParcelUtils.readBigDecimal(parcel);
        baseAmount = ParcelUtils.readBigDecimal(parcel);
        rowNumber = parcel.readLong();
        periodTotal = ParcelUtils.readBigDecimal(parcel);
        periodVat = ParcelUtils.readBigDecimal(parcel);
        periodDiscount = ParcelUtils.readBigDecimal(parcel);
        cumulativeCount = parcel.readLong();

        // Read with VatRate's class loader to match writeValue on the writing side. A line without
        // VAT round-trips as null.
        vat = (VatRate) parcel.readValue(VatRate.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Settings and the four caches are not written; the caches are rebuilt lazily after
        // reading, and settings must be set again.
        ParcelUtils.writeChar(kindCode, parcel);
        parcel.writeString(itemCode);
        parcel.writeString(itemDescription);
        parcel.writeString(suffix);
        parcel.writeString(secondaryDescription);
        parcel.writeString(extraDescription);
        ParcelUtils.writeChar(rateKind, parcel);
        parcel.writeString(group);
        ParcelUtils.writeBigDecimal(unitPrice, parcel);
        parcel.writeString(category);
        ParcelUtils.writeBigDecimal(quantity, parcel);
        ParcelUtils.writeBigDecimal(amount, parcel);
        ParcelUtils.writeBigDecimal(discount1, parcel);
        ParcelUtils.writeBigDecimal(discount2, parcel);
        ParcelUtils.writeBigDecimal(discount3, parcel);
        ParcelUtils.writeBigDecimal(discountAmount, parcel);
        parcel.writeString(notes);
        ParcelUtils.writeBigDecimal(costPrice, parcel);
        ParcelUtils.writeBigDecimal(baseAmount, parcel);
        parcel.writeLong(rowNumber);
        ParcelUtils.writeBigDecimal(periodTotal, parcel);
        ParcelUtils.writeBigDecimal(periodVat, parcel);
        ParcelUtils.writeBigDecimal(periodDiscount, parcel);
        parcel.writeLong(cumulativeCount);

        parcel.writeValue(vat);
    }

    /**
     * Recomputes only when forced or when invalidate has cleared the total. The shown callers pass
     * false, so the cache lives until an input changes.
     */
    private void recalculate(boolean force) {
        if (force || this.cachedLineTotal == null) {
            MoneyUtils.percentOf(this.amount, getVatRate(), getSettings().getPriceDecimals());

            // MoneyUtils applies the three percentage discounts and the fixed discount amount to
            // the list amount, rounding to the Cart's price decimals.
            this.cachedNetPrice = MoneyUtils.applyDiscountsScaled(this.amount,
                    this.discount1, this.discount2, this.discount3, this.discountAmount, getSettings().getPriceDecimals());

            MoneyUtils.percentOf(this.cachedNetPrice, getVatRate(), getSettings().getPriceDecimals());

            // isCredit returns false in this class, so the total keeps the sign of net price times
            // quantity. The credit branch would negate it, turning 7.05 into -7.05.
            if (isCredit()) {
                this.cachedLineTotal = this.cachedNetPrice.multiply(this.quantity)
                        .setScale(getSettings().getQuantityDecimals(), RoundingMode.HALF_UP).negate();

            } else {
                // With two quantity decimals, net 2.35 times quantity 3.00 gives 7.0500, which
                // HALF_UP sets to 7.05.
                this.cachedLineTotal = this.cachedNetPrice.multiply(this.quantity)
                        .setScale(getSettings().getQuantityDecimals(), RoundingMode.HALF_UP);
            }

            MoneyUtils.percentOf(this.cachedLineTotal, getVatRate(), getSettings().getQuantityDecimals());
        }
    }

    public BigDecimal getDiscount1() {
        return discount1;
    }

    public BigDecimal getDiscount2() {
        return discount2;
    }

    public BigDecimal getDiscount3() {
        return discount3;
    }

    /**
     * Joins the non-zero discounts with '+' in the order 1, 2, 3, skipping null and zero ones.
     * Because zeros are dropped, positions are not kept: discounts 10.00, 0 and 5.00 give
     * "10.00+5.00", which setDiscountsText reads back as discount1 10.00 and discount2 5.00.
     */
    public String getDiscountText() {
        StringBuilder result = new StringBuilder();

        if (discount1 != null && discount1.compareTo(BigDecimal.ZERO) != 0) {
            if (result.length() > 0) {
                result.append("+");
            }

            result.append(discount1.toPlainString());
        }

        if (discount2 != null && discount2.compareTo(BigDecimal.ZERO) != 0) {
            if (result.length() > 0) {
                result.append("+");
            }

            result.append(discount2.toPlainString());
        }

        if (discount3 != null && discount3.compareTo(BigDecimal.ZERO) != 0) {
            if (result.length() > 0) {
                result.append("+");
            }

            result.append(discount3.toPlainString());
        }

        return result.toString();
    }

    /**
     * Passes the undiscounted amount and the discounted net price to MoneyUtils. getNetPrice
     * recalculates first if the cache is stale.
     */
    public BigDecimal getGrossTotal() {
        return MoneyUtils.discountPercent(this.getAmount(), this.getNetPrice());
    }

    public char getRateKind() {
        return this.rateKind;
    }

    public char getKindCode() {
        return kindCode;
    }

    /**
     * Filled lazily by recalculate, so a call made after any price setter reflects the new inputs.
     */
    public BigDecimal getLineTotal() {
        recalculate(false);
        return cachedLineTotal;
    }

    public String getCategory() {
        return category;
    }

    public String getGroup() {
        return group;
    }

    public BigDecimal getBaseAmount() {
        return baseAmount;
    }

    /**
     * Besides dropping both cached totals, it calls reset on the Cart when one is set. Every
     * price-changing setter and addQuantity therefore also resets the Cart.
     */
    public void invalidate() {
        if (this.settings != null) {
            this.settings.reset();
        }
        this.cachedNetPrice = null;
        this.cachedLineTotal = null;
    }

    public boolean isCredit() {
        return false;
    }

    /**
     * Compares every field except quantity, notes, cumulativeCount, settings and the caches, so
     * two lines that differ only in quantity match. BigDecimal fields use compareTo, so 5.0 and
     * 5.00 count as equal, and VAT is compared by code only. The argument and its BigDecimal
     * fields must be non-null.
     */
    public boolean isSameAs(InvoiceLine line) {
        if (line.kindCode != this.kindCode) {
            return false;
        }

        if (StringUtils.compareNullable(line.itemCode, this.itemCode) != 0) {
            return false;
        }

        if (StringUtils.compareStrings(line.itemDescription, this.itemDescription) != 0) {
            return false;
        }

        if (StringUtils.compareNullable(line.suffix, this.suffix) != 0) {
            return false;
        }

        if (StringUtils.compareStrings(line.secondaryDescription, this.secondaryDescription) != 0) {
            return false;
        }

        if (StringUtils.compareStrings(line.extraDescription, this.extraDescription) != 0) {
            return false;
        }

        if (line.rateKind != this.rateKind) {
            return false;
        }

        if (StringUtils.compareNullable(line.group, this.group) != 0) {
            return false;
        }

        if (line.unitPrice.compareTo(this.unitPrice) != 0) {
            return false;
        }

        if (StringUtils.compareNullable(line.category, this.category) != 0) {
            return false;
        }

        if (line.amount.compareTo(this.amount) != 0) {
            return false;
        }

        if (line.discount1.compareTo(this.discount1) != 0) {
            return false;
        }

        if (line.discount2.compareTo(this.discount2) != 0) {
            return false;
        }

        if (line.discount3.compareTo(this.discount3) != 0) {
            return false;
        }

        if (line.discountAmount.compareTo(this.discountAmount) != 0) {
            return false;
        }

        if (StringUtils.compareNullable(line.getVatName(), this.getVatName()) != 0) {
            return false;
        }

        if (line.costPrice.compareTo(this.costPrice) != 0) {
            return false;
        }

        if (line.baseAmount.compareTo(this.baseAmount) != 0) {
            return false;
        }

        if (line.rowNumber != this.rowNumber) {
            return false;
        }

        if (line.periodTotal.compareTo(this.periodTotal) != 0) {
            return false;
        }

        if (line.periodVat.compareTo(this.periodVat) != 0) {
            return false;
        }

        if (line.periodDiscount.compareTo(this.periodDiscount) != 0) {
            return false;
        }

        return true;
    }

    /**
     * Adds the other line's quantity and rounds to the Cart's amount decimals, for example 1.00 +
     * 2.50 = 3.50. The other line is left unchanged, and invalidate forces the totals to be
     * recomputed.
     */
    public void addQuantity(InvoiceLine line) {
        this.quantity = this.quantity.add(line.quantity).setScale(getSettings().getAmountDecimals(),
                RoundingMode.HALF_UP);

        invalidate();
    }

    // <editor-fold desc="Setters">

    public void setRowNumber(long rowNumber) {
        this.rowNumber = rowNumber;
    }

    /**
     * Null or empty text means row 0. Any other text must be a plain long, or Long.parseLong
     * throws NumberFormatException.
     */
    public void setRowNumberText(String text) {
        if (TextUtils.isEmpty(text)) {
            setRowNumber(0);
        } else {
            setRowNumber(Long.parseLong(text));
        }
    }

    public void setExtraDescription(String description) {
        this.extraDescription = description;
    }

    public void setSettings(Cart settings) {
        this.settings = settings;
    }

    /**
     * Cost price is kept at a fixed six decimals rather than the Cart's, so "1.2345675" becomes
     * 1.234568.
     */
    public void setCostPriceText(String text) {
        if (TextUtils.isEmpty(text)) {
            setCostPrice(BigDecimal.ZERO);
        } else {
            setCostPrice(new BigDecimal(text).setScale(6, RoundingMode.HALF_UP));
        }
    }

    public void setCostPrice(BigDecimal costPrice) {
        this.costPrice = costPrice;
    }

    /**
     * Rounds to the Cart's price decimals with HALF_UP, so "3.456" with two decimals becomes 3.46.
     * Empty text sets zero, and text BigDecimal cannot parse throws NumberFormatException.
     */
    public void setAmountText(String text) {
        if (TextUtils.isEmpty(text)) {
            setAmount(BigDecimal.ZERO);
        } else {
            setAmount(new BigDecimal(text).setScale(getSettings().getPriceDecimals(), RoundingMode.HALF_UP));
        }
    }

    /**
     * Skips both the update and invalidate when the new value is numerically equal, so setting
     * 5.00 over 5 keeps the old scale and the caches.
     */
    public void setAmount(BigDecimal amount) {
        if (this.amount.compareTo(amount) == 0) {
            return;
        }

        this.amount = amount;
        invalidate();
    }

    /**
     * Quantity uses the Cart's amount decimals, the same scale addQuantity rounds to.
     */
    public void setQuantityText(String text) {
        if (TextUtils.isEmpty(text)) {
            setQuantity(BigDecimal.ZERO);
        } else {
            setQuantity(new BigDecimal(text).setScale(getSettings().getAmountDecimals(), RoundingMode.HALF_UP));
        }
    }

    public void setQuantity(BigDecimal quantity) {
        if (this.quantity.compareTo(quantity) == 0) {
            return;
        }

        this.quantity = quantity;
        invalidate();
    }

    public void setDiscountAmount(BigDecimal amount) {
        if (this.discountAmount.compareTo(amount) == 0) {
            return;
        }

        this.discountAmount = amount;
        invalidate();
    }

    /**
     * Percentage discounts are kept at two decimals, so "12.345" becomes 12.35.
     */
    public void setDiscount1Text(String text) {
        if (TextUtils.isEmpty(text)) {
            setDiscount1(BigDecimal.ZERO);
        } else {
            setDiscount1(new BigDecimal(text).setScale(2, RoundingMode.HALF_UP));
        }
    }

    public void setDiscount1(BigDecimal discount) {
        if (this.discount1.compareTo(discount) == 0) {
            return;
        }

        this.discount1 = discount;
        invalidate();
    }

    public void setDiscount2Text(String text) {
        if (TextUtils.isEmpty(text)) {
            setDiscount2(BigDecimal.ZERO);
        } else {
            setDiscount2(new BigDecimal(text).setScale(2, RoundingMode.HALF_UP));
        }
    }

    public void setDiscount2(BigDecimal discount) {
        if (this.discount2.compareTo(discount) == 0) {
            return;
        }

        this.discount2 = discount;
        invalidate();
    }

    public void setDiscount3Text(String text) {
        if (TextUtils.isEmpty(text)) {
            setDiscount3(BigDecimal.ZERO);
        } else {
            setDiscount3(new BigDecimal(text).setScale(2, RoundingMode.HALF_UP));
        }
    }

    public void setDiscount3(BigDecimal discount) {
        if (this.discount3.compareTo(discount) == 0) {
            return;
        }

        this.discount3 = discount;
        invalidate();
    }

    /**
     * Splits the text on '+' into up to three discounts, with missing ones defaulting to "0":
     * "5+10" sets 5.00, 10.00 and 0.00. The loop stops after the third part, so "5+10+2+7" ignores
     * the 7. Each part goes through the single-discount text setters, so an empty part between two
     * '+' signs becomes zero.
     */
    public void setDiscountsText(String text) {
        String[] values = new String[] { "0", "0", "0"};

        if (!TextUtils.isEmpty(text)) {
            TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('+');

            splitter.setString(text);

            int i = 0;
            while (splitter.hasNext()) {
                values[i++] = splitter.next();
                if (i > 2) {
                    break;
                }
            }
        }

        setDiscount1Text(values[0]);
        setDiscount2Text(values[1]);
        setDiscount3Text(values[2]);
    }

    /**
     * The fixed discount amount uses the Cart's price decimals, like the amount itself.
     */
    public void setDiscountAmountText(String text) {
        if (TextUtils.isEmpty(text)) {
            setDiscountAmount(BigDecimal.ZERO);
        } else {
            setDiscountAmount(new BigDecimal(text).setScale(getSettings().getPriceDecimals(), RoundingMode.HALF_UP));
        }
    }

    /**
     * Like cost price, the base amount is kept at six decimals and does not invalidate the caches,
     * since neither value enters recalculate.
     */
    public void setBaseAmountText(String text) {
        if (TextUtils.isEmpty(text)) {
            setBaseAmount(BigDecimal.ZERO);
        } else {
            setBaseAmount(new BigDecimal(text).setScale(6, RoundingMode.HALF_UP));
        }
    }

    public void setBaseAmount(BigDecimal amount) {
        this.baseAmount = amount;
    }

    // </editor-fold>

    // <editor-fold desc="Getters">

    public long getRowNumber() {
        return rowNumber;
    }

    public String getSecondaryDescription() {
        return secondaryDescription;
    }

    public String getItemDescription() {
        return itemDescription;
    }

    /**
     * Prefers secondaryDescription when DocumentFormatter accepts the suffix, then falls back to
     * itemDescription and finally to secondaryDescription. A line from fromProduct has a null
     * secondary description, so it shows the item description. A null result is not cached and is
     * worked out again on each call.
     */
    public String getDescription() {
        if (this.cachedDescription == null) {
            if (DocumentFormatter.isValidValue(suffix)) {
                this.cachedDescription = this.secondaryDescription;
            }

            if (StringUtils.isBlank(this.cachedDescription)) {
                this.cachedDescription = this.itemDescription;
            }

            if (StringUtils.isBlank(this.cachedDescription)) {
                this.cachedDescription = this.secondaryDescription;
            }
        }

        return this.cachedDescription;
    }

    public String getExtraDescription() {
        return extraDescription;
    }

    public String getSuffix() {
        return suffix;
    }

    public String getNotes() {
        return this.notes;
    }

    /**
     * Null when no VAT is attached. isSameAs compares lines through this code.
     */
    public String getVatName() {
        if (this.vat == null) {
            return null;
        } else {
            return this.vat.getCode();
        }
    }

    public String getItemCode() {
        return this.itemCode;
    }

    /**
     * Built once by DocumentFormatter from the item code and suffix, then kept for the life of the
     * line.
     */
    public String getLabel() {
        if (this.cachedLabel == null) {
            cachedLabel = DocumentFormatter.buildColonPair(this.itemCode, this.suffix);
        }

        return cachedLabel;
    }

    public BigDecimal getUnitPrice() {
        return this.unitPrice;
    }

    public Cart getSettings() {
        return settings;
    }

    /**
     * A line without VAT reports a zero rate rather than null.
     */
    public BigDecimal getVatRate() {
        if (this.vat == null) {
            return BigDecimal.ZERO;

        } else {
            return this.vat.getRate();
        }
    }

    public BigDecimal getPeriodDiscount() {
        return this.periodDiscount;
    }

    public BigDecimal getPeriodVat() {
        return this.periodVat;
    }

    public BigDecimal getPeriodTotal() {
        return this.periodTotal;
    }

    public BigDecimal getCostPrice() {
        return this.costPrice;
    }

    public BigDecimal getAmount() {
        return this.amount;
    }

    /**
     * Triggers recalculate, which also fills the line total, so the two values stay consistent.
     */
    public BigDecimal getNetPrice() {
        recalculate(false);

        return this.cachedNetPrice;
    }

    public long getCumulativeCount() {
        return cumulativeCount;
    }

    public BigDecimal getQuantity() {
        return this.quantity;
    }

    public BigDecimal getDiscountAmount() {
        return discountAmount;
    }

    public VatRate getVat() {
        return vat;
    }

    // </editor-fold>

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        // Rebuilds a line through the private parcel constructor, leaving settings null.
        public InvoiceLine createFromParcel(Parcel in) {
            return new InvoiceLine(in);
        }

        public InvoiceLine[] newArray(int size) {
            return new InvoiceLine[size];
        }
    };

    /**
     * Builds a one-unit line at the product's price and discounts. The amount and discount amount
     * are rounded to the Cart's price decimals and the percentages to two places; unit price, cost
     * price and base amount are copied without rounding. The suffix is the fixed "#" and the row
     * number starts at 0. Settings must be non-null.
     */
    public static InvoiceLine fromProduct(Cart settings, Product product) {
        InvoiceLine result = new InvoiceLine(settings);

        result.kindCode = '*';
        result.itemCode = product.getProductId();
        result.itemDescription = product.getDescription();
        result.suffix = "#";
        result.secondaryDescription = null;

        result.rateKind = '*';
        result.group = product.getUnitSales();
        result.unitPrice = product.getConversionFactorValue();
        result.category = product.getUnit1();

        // With three amount decimals the quantity becomes 1.000.
        result.quantity = BigDecimal.ONE.setScale(settings.getAmountDecimals(), RoundingMode.HALF_UP);
        result.amount = product.getPrice().setScale(settings.getPriceDecimals(), RoundingMode.HALF_UP);

        result.discount1 = product.getDiscount1().setScale(2, RoundingMode.HALF_UP);
        result.discount2 = product.getDiscount2().setScale(2, RoundingMode.HALF_UP);
        result.discount3 = product.getDiscount3().setScale(2, RoundingMode.HALF_UP);
        result.discountAmount = product.getDiscountAmount().setScale(settings.getPriceDecimals(),
                RoundingMode.HALF_UP);

        result.vat = product.getVat();
        result.notes = product.getImageId();

        result.costPrice = product.getWeight();
        result.baseAmount = product.getVolume();

        result.rowNumber = 0;

        // The Cart's coupon lookup by item code fills the three period fields and the count. With
        // no match, all four are zero.
        ProductCommission commission = settings.parseCoupon(result.itemCode);
        if (commission == null) {
            result.periodTotal = BigDecimal.ZERO;
            result.periodVat = BigDecimal.ZERO;
            result.periodDiscount = BigDecimal.ZERO;

            result.cumulativeCount = 0;

        } else {
            result.periodTotal = commission.getMinProducerPercent();
            result.periodVat = commission.getMaxScorePercent();
            result.periodDiscount = commission.getMaxProducerPercent();

            result.cumulativeCount = commission.getPoints();
        }

        return result;
    }

    /**
     * Uses the same mapping as fromProduct, except that the suffix, secondary description, price
     * and discounts come from the entry detail. Identity, VAT and the remaining fields still come
     * from the product.
     */
    public static InvoiceLine fromLineSource(Cart settings, Product product, EntryDetail source) {
        InvoiceLine result = new InvoiceLine(settings);

        result.kindCode = '*';
        result.itemCode = product.getProductId();
        result.itemDescription = product.getDescription();
        // If DocumentFormatter accepts this detail suffix, getDescription shows the detail
        // description first.
        result.suffix = source.getDetailId();
        result.secondaryDescription = source.getDetailDesc();

        result.rateKind = '*';
        result.group = product.getUnitSales();
        result.unitPrice = product.getConversionFactorValue();
        result.category = product.getUnit1();

        result.quantity = BigDecimal.ONE.setScale(settings.getAmountDecimals(), RoundingMode.HALF_UP);
        result.amount = source.getUnitPrice().setScale(settings.getPriceDecimals(), RoundingMode.HALF_UP);

        result.discount1 = source.getDiscount1().setScale(2, RoundingMode.HALF_UP);
        result.discount2 = source.getDiscount2().setScale(2, RoundingMode.HALF_UP);
        result.discount3 = source.getDiscount3().setScale(2, RoundingMode.HALF_UP);
        result.discountAmount = source.getDiscountAmount().setScale(settings.getPriceDecimals(),
                RoundingMode.HALF_UP);

        result.vat = product.getVat();
        result.notes = product.getImageId();

        result.costPrice = product.getWeight();
        result.baseAmount = product.getVolume();

        result.rowNumber = 0;

        ProductCommission commission = settings.parseCoupon(result.itemCode);
        if (commission == null) {
            result.periodTotal = BigDecimal.ZERO;
            result.periodVat = BigDecimal.ZERO;
            result.periodDiscount = BigDecimal.ZERO;

            result.cumulativeCount = 0;

        } else {
            result.periodTotal = commission.getMinProducerPercent();
            result.periodVat = commission.getMaxScorePercent();
            result.periodDiscount = commission.getMaxProducerPercent();

            result.cumulativeCount = commission.getPoints();
        }

        return result;
    }

}
