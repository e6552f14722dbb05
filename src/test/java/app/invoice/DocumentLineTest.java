package app.invoice;

import static org.junit.Assert.assertEquals;

import app.util.DocumentFormatter;

import java.math.BigDecimal;

import org.junit.Test;

public class DocumentLineTest {
	/** AgePerc as DocumentLine.fromSource computes it: PercMaxPro - discount * (PercMaxPro - PercMinPro) / PercMaxSco. */
	private static String commission(String minPro, String maxDiscount, String maxPro, String discount) {
		return DocumentFormatter.clampValue(new BigDecimal(minPro), new BigDecimal(maxDiscount), new BigDecimal(maxPro),
				new BigDecimal(discount)).stripTrailingZeros().toPlainString();
	}

	/** Falls with the discount within [min, max]; a quotient with no exact decimal form still gives a value; no band = min. */
	@Test
	public void commissionFallsWithTheDiscountWithinTheBand() {
		assertEquals("5", commission("2", "20", "5", "0"));
		assertEquals("3.5", commission("2", "20", "5", "10"));
		assertEquals("2", commission("2", "20", "5", "25"));
		assertEquals("5", commission("2", "20", "5", "-10"));
		assertEquals("4", commission("3", "30", "5", "15"));
		assertEquals("4.33", commission("3", "30", "5", "10"));
		assertEquals("2", commission("2", "0", "5", "10"));
		assertEquals("0", commission("0", "0", "0", "10"));
	}
}
