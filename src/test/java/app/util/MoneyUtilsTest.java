package app.util;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

public class MoneyUtilsTest {
	private static BigDecimal d(String value) {
		return new BigDecimal(value);
	}

	/** Percent discounts cascade, the amount comes off last, zero/negative/null ones are skipped; percents round half up. */
	@Test
	public void discountsCascadeAndPercentsRoundHalfUp() {
		assertEquals(0, d("80").compareTo(MoneyUtils.applyDiscounts(d("100"), d("10"), d("10"), null, d("1"))));
		assertEquals(0, d("100").compareTo(MoneyUtils.applyDiscounts(d("100"), d("0"), d("-5"), null, d("-1"))));
		assertEquals(d("1.13"), MoneyUtils.applyDiscountsScaled(d("1.25"), d("10"), null, null, null, 2));
		assertEquals(d("0.17"), MoneyUtils.percentOf(d("0.75"), d("22"), 2));
		assertEquals(d("19.00"), MoneyUtils.discountPercent(d("100"), d("81")));
		assertEquals(BigDecimal.ZERO, MoneyUtils.discountPercent(d("0"), d("0")));
		assertEquals("19", MoneyUtils.formatPricesSum(d("19.00"), null, null, true));
	}

	/** The card's VAT-included price: the discounted net price plus its VAT, both at the price decimals. */
	@Test
	public void vatIncludedPriceOfTheCard() {
		BigDecimal net = MoneyUtils.applyDiscountsScaled(d("10"), d("10"), d("5"), null, d("0.5"), 3);
		assertEquals(d("8.050"), net);
		assertEquals(d("8.855"), MoneyUtils.addPercent(net, d("10"), 3));
		assertEquals(d("0.61"), MoneyUtils.addPercent(d("0.50"), d("22"), 2));
	}
}
