/*
 * Parses single GetZoomProdotti rows into ProductItem and checks the defaults for null fields, and
 * the key and display name of a detail row. ProductListTest also uses the item helper to build its
 * list rows.
 */
package app.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.JsonReader;

import java.io.StringReader;
import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProductItemTest {
	/** One GetZoomProdotti row (single quotes for double). */
	static ProductItem item(String json) throws Exception {
		// Swapping ' for " lets the JSON sit in Java strings without escapes, so values here
		// cannot contain an apostrophe.
		return ProductItem.fromJson(new JsonReader(new StringReader(json.replace('\'', '"'))));
	}

	/** Null detail id = none ("#"), null multipliers = 1; a detail row keys "P:D" and shows the detail's description. */
	@Test
	public void rowsParseWithTheirDefaults() throws Exception {
		// Extra is not one of the row's fields, and the row must still parse with its array
		// present.
		ProductItem plain = item("{'IDProdotto':'B200','DescProdotto':'Acqua','IDDettaglio':null,'TipoDettagli':null,"
				+ "'TipoAlias':null,'UMAlias':null,'MoltUMAlias':null,'QtaAlias':null,'Extra':[1]}");
		assertEquals("#", plain.getDetailId());
		assertEquals("B200", plain.getKey());
		assertEquals("Acqua", plain.getDisplayName());
		assertFalse(plain.isSpecialType());
		// assertEquals against BigDecimal.ONE also checks the scale, so the default must be
		// exactly 1, not 1.00.
		assertEquals(BigDecimal.ONE, plain.getConversionFactor());
		assertEquals(BigDecimal.ONE, plain.getQuantity());

		ProductItem lot = item("{'IDProdotto':'L100','DescProdotto':'Olio','IDDettaglio':'L2402','DescDettaglio':'Lotto 2402',"
				+ "'TipoDettagli':'l','IDAlias':'800','TipoAlias':'EAN13','UMAlias':'CF','MoltUMAlias':12,'QtaAlias':2}");
		// The key joins the product and detail ids with a colon, the same separator ProductList
		// reads as a request for details.
		assertEquals("L100:L2402", lot.getKey());
		assertEquals("Lotto 2402", lot.getDisplayName());
		assertTrue(lot.isSpecialType());
		// compareTo is used here because 12 comes from the reply and its scale is not fixed.
		assertEquals(0, new BigDecimal("12").compareTo(lot.getConversionFactor()));
		assertEquals(0, new BigDecimal("2").compareTo(lot.getQuantity()));
	}
}
