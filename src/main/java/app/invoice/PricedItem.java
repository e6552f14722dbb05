/*
 * Getters describing a priced entry: code, description, unit price, quantity, total and two flags.
 */
package app.invoice;

import java.math.BigDecimal;

public interface PricedItem {
    String getCode();

    String getDescription();

    BigDecimal getUnitPrice();

    BigDecimal getQuantity();

    BigDecimal getTotal();

    boolean isDiscounted();

    boolean isTaxable();
}
