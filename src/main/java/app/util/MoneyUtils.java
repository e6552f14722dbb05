/*
 * Does price arithmetic on BigDecimal and formats amounts, rates and addresses as text. The
 * arithmetic helpers round half up at the scale the caller gives, and percentages are on a 0 to
 * 100 scale, divided by HUNDRED. The formatters share DecimalFormat instances that are built on
 * first use and kept in static fields. All of them use the default locale's symbols, no grouping
 * and a minus prefix, and differ only in fraction digits. Several return null for a zero or null
 * value when showZero is false.
 */
package app.util;

import android.text.TextUtils;

import app.invoice.Party;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class MoneyUtils {

    //region Fields
    private static DecimalFormat priceFormat;
    private static DecimalFormat fixedPriceFormat;
    private static DecimalFormat amountFormat;
    private static DecimalFormat quantityFormat;
    private static DecimalFormat rateFormat;
    //endregion

    public static BigDecimal removeTaxIncluded(BigDecimal value, BigDecimal expectedRate, int outputScale) {
        // Removes a tax already included in value. For example, value 122 at rate 22 with scale 2
        // divides by 1.22000000 to give 100.00000000, then 100.00. A zero rate returns value as
        // given, without applying outputScale.
        if (expectedRate.compareTo(BigDecimal.ZERO) == 0) {
            return value;
        }
        return value.divide(BigDecimal.ONE.add(expectedRate.divide(NumberUtils.HUNDRED, 8, BigDecimal.ROUND_HALF_UP)),
                8, BigDecimal.ROUND_HALF_UP)
                .setScale(outputScale, BigDecimal.ROUND_HALF_UP);
    }

    public static BigDecimal percentOf(BigDecimal value, BigDecimal percent, int outputScale) {
        // For example, value 200 at 15 percent with scale 2 gives 3000 / 100 = 30.00.
        return value.multiply(percent).divide(NumberUtils.HUNDRED, outputScale, BigDecimal.ROUND_HALF_UP);
    }

    public static BigDecimal addPercent(BigDecimal value, BigDecimal percent, int outputScale) {
        // The percentage is rounded to outputScale before it is added. For example, 10.05 plus 10
        // percent at scale 2: 1.005 rounds to 1.01, giving 11.06.
        BigDecimal d = percentOf(value, percent, outputScale);
        return value.add(d).setScale(outputScale, BigDecimal.ROUND_HALF_UP);
    }

    public static BigDecimal applyDiscountsScaled(BigDecimal price, BigDecimal discount1, BigDecimal discount2, BigDecimal discount3, BigDecimal fixedDiscount, int outputScale) {
        return applyDiscounts(price, discount1, discount2, discount3, fixedDiscount)
                .setScale(outputScale, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * The discounts compound, each taken from the price left by the one before, and then the fixed
     * amount is subtracted. Null, zero and negative entries are skipped. For example, 100 with 10
     * and 5 percent and a fixed 2 gives 90, then 85.5, then 83.5. No rounding is applied, and a
     * large fixed discount can take the price below zero.
     */
    public static BigDecimal applyDiscounts(BigDecimal price, BigDecimal discount1, BigDecimal discount2, BigDecimal discount3, BigDecimal fixedDiscount) {
        if (discount1 != null && discount1.compareTo(BigDecimal.ZERO) > 0) {
            price = price.subtract(price.multiply(discount1.divide(NumberUtils.HUNDRED)));
        }
        if (discount2 != null && discount2.compareTo(BigDecimal.ZERO) > 0) {
            price = price.subtract(price.multiply(discount2.divide(NumberUtils.HUNDRED)));
        }
        if (discount3 != null && discount3.compareTo(BigDecimal.ZERO) > 0) {
            price = price.subtract(price.multiply(discount3.divide(NumberUtils.HUNDRED)));
        }
        if (fixedDiscount != null && fixedDiscount.compareTo(BigDecimal.ZERO) > 0) {
            price = price.subtract(fixedDiscount);
        }

        return price;
    }

    /**
     * Returns the discount as a percentage of original at scale 2; for example, 80 to 60 gives 20
     * * 100 / 80 = 25.00. Equal values return zero without dividing, but differing values with
     * original at zero make divide throw ArithmeticException.
     */
    public static BigDecimal discountPercent(BigDecimal original, BigDecimal discounted) {
        BigDecimal dif = original.subtract(discounted);
        if (dif.compareTo(BigDecimal.ZERO) != 0) {
            return dif.multiply(NumberUtils.HUNDRED).divide(original, 2, BigDecimal.ROUND_HALF_UP);
        }
        return BigDecimal.ZERO;
    }

    //region Formatters
    public static String formatPriceOrNull(BigDecimal value) {
        return formatPrice(value, false);
    }

    /**
     * Prints with the amount format, which shows up to two fraction digits and none for whole
     * numbers, so 12.5 prints as 12.5 and 12 as 12.
     */
    public static String formatPrice(BigDecimal value, boolean showZero) {
        if (!showZero && (value == null || BigDecimal.ZERO.compareTo(value) == 0)) {
            return null;
        }
        return getAmountFormat().format(value);
    }

    /**
     * Prints through the quantity format, keeping up to six fraction digits, so 0.125 stays 0.125.
     */
    public static String formatAmount(BigDecimal value, boolean showZero) {
	    if(!showZero && (value == null || BigDecimal.ZERO.compareTo(value) == 0)) {
		    return null;
	    }
	    return getQuantityFormat().format(value);
    }

    /**
     * Joins the non-null, nonzero parts in the order sx, dx, vat, putting a plus sign only between
     * parts. With the flag set, trailing zeros are dropped, so 10 and 2.2 give 10+2.2. Without it,
     * every part shows two decimals, as 10.00+2.20 in a dot locale. If all parts are zero or null,
     * the result is an empty string.
     */
    public static String formatPricesSum(BigDecimal sx, BigDecimal dx, BigDecimal vat, boolean excludeDecimalsFromEvenNumbers) {
        StringBuilder sb = new StringBuilder();
        DecimalFormat formatter;
        if (excludeDecimalsFromEvenNumbers) {
            formatter = getPriceFormat();
        }
        else {
            formatter = getFixedPriceFormat();
        }

        if (sx != null && sx.compareTo(BigDecimal.ZERO) != 0) {
            if (sb.length() > 0)
                sb.append("+");
            sb.append(formatter.format(sx));
        }
        if (dx != null && dx.compareTo(BigDecimal.ZERO) != 0) {
            if (sb.length() > 0)
                sb.append("+");
            sb.append(formatter.format(dx));
        }
        if (vat != null && vat.compareTo(BigDecimal.ZERO) != 0) {
            if (sb.length() > 0)
                sb.append("+");
            sb.append(formatter.format(vat));
        }

        return sb.toString();
    }

    /**
     * Rates keep up to six fraction digits, so 22 prints as 22 and 4.5 as 4.5.
     */
    public static String formatRate(BigDecimal value, boolean showZero) {
	    if(!showZero && (value == null || BigDecimal.ZERO.compareTo(value) == 0)) {
		    return null;
	    }
	    return getRateFormat().format(value);
    }

    public static String formatAddress(Party party) {
        return joinAddress(party.getAddress(), party.getLocality(), party.getCity(), party.getPostalCode(), party.getProvince(), "\r\n");
    }

    /**
     * Builds up to three lines: addr, then locality, then a line of postal code, city and province
     * in parentheses. Lines are joined by newLineSeparator, and empty parts are left out along
     * with their spacing. For example, addr A with cap C, city T and province P gives A, the
     * separator, then C T (P).
     */
    public static String joinAddress(String addr, String locality, String city, String cap, String province, String newLineSeparator) {
        StringBuilder sbFisrtLine = new StringBuilder();
        if (!TextUtils.isEmpty(cap)) {
            if (sbFisrtLine.length() > 0) {
                sbFisrtLine.append(" ");
            }
            sbFisrtLine.append(cap);
        }
        if (!TextUtils.isEmpty(city)) {
            if (sbFisrtLine.length() > 0) {
                sbFisrtLine.append(" ");
            }
            sbFisrtLine.append(city);
        }
        if (!TextUtils.isEmpty(province)) {
            if (sbFisrtLine.length() > 0) {
                sbFisrtLine.append(" ");
            }
            sbFisrtLine.append("(" + province + ")");
        }

        StringBuilder sbAddress = new StringBuilder();
        if (!TextUtils.isEmpty(addr)) {
            sbAddress.append(addr);
        }
        if (!TextUtils.isEmpty(locality)) {
            if (sbAddress.length() > 0) {
                sbAddress.append(newLineSeparator);
            }
            sbAddress.append(locality);
        }
        if (sbFisrtLine.length() > 0) {
            if (sbAddress.length() > 0) {
                sbAddress.append(newLineSeparator);
            }
            sbAddress.append(sbFisrtLine);
        }

        return sbAddress.toString();
    }
    //endregion

    //region Formatter getters
    private static DecimalFormat getAmountFormat() {
        // Built on the first call and then reused by every caller through the static field.
        if (amountFormat == null) {
            amountFormat = new DecimalFormat();
            amountFormat.setDecimalSeparatorAlwaysShown(false);
            amountFormat.setGroupingUsed(false);
            amountFormat.setMinimumFractionDigits(0);
            amountFormat.setMaximumFractionDigits(2);
            amountFormat.setNegativePrefix("-");
        }
        return amountFormat;
    }

    private static DecimalFormat getPriceFormat() {
        if (priceFormat == null) {
            priceFormat = new DecimalFormat();
            priceFormat.setDecimalSeparatorAlwaysShown(false);
            priceFormat.setGroupingUsed(false);
            priceFormat.setMinimumFractionDigits(0);
            priceFormat.setMaximumFractionDigits(2);
            priceFormat.setNegativePrefix("-");
        }
        return priceFormat;
    }

    private static DecimalFormat getFixedPriceFormat() {
        if (fixedPriceFormat == null) {
            fixedPriceFormat = new DecimalFormat();
            // The separator and exactly two fraction digits are always shown, so 5 prints as 5.00
            // in a dot locale.
            fixedPriceFormat.setDecimalSeparatorAlwaysShown(true);
            fixedPriceFormat.setGroupingUsed(false);
            fixedPriceFormat.setMinimumFractionDigits(2);
            fixedPriceFormat.setMaximumFractionDigits(2);
            fixedPriceFormat.setNegativePrefix("-");
        }
        return fixedPriceFormat;
    }

    private static DecimalFormat getQuantityFormat() {
        if (quantityFormat == null) {
            quantityFormat = new DecimalFormat();
            quantityFormat.setDecimalSeparatorAlwaysShown(false);
            quantityFormat.setGroupingUsed(false);
            quantityFormat.setMinimumFractionDigits(0);
            quantityFormat.setMaximumFractionDigits(6);
            quantityFormat.setNegativePrefix("-");
        }
        return quantityFormat;
    }

    private static DecimalFormat getRateFormat() {
	    if (rateFormat == null) {
		    rateFormat = new DecimalFormat();
		    rateFormat.setDecimalSeparatorAlwaysShown(false);
		    rateFormat.setGroupingUsed(false);
		    rateFormat.setMinimumFractionDigits(0);
		    rateFormat.setMaximumFractionDigits(6);
		    rateFormat.setNegativePrefix("-");
	    }
	    return rateFormat;
    }
    //endregion

}
