package app.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrderLineTest {
	private static OrderLine row(String text) throws IOException {
		return OrderLine.readRow(new BufferedReader(new StringReader(text)), null);
	}

	/** A product as GetProdotto gives it, counted in the given unit. */
	private static OrderLine counted(String product, String unit, int multiplier, String quantity) throws IOException {
		JsonReader reader = new JsonReader(new StringReader(product));
		reader.beginObject();
		return OrderLine.createDefault(null, Product.fromJson(reader), unit, new BigDecimal(multiplier), new BigDecimal(quantity));
	}

	private static String json(OrderLine line) throws IOException {
		StringWriter out = new StringWriter();
		JsonWriter writer = new JsonWriter(out);
		line.writeJson(writer);
		writer.close();
		return out.toString();
	}

	/** A description holding a tab and a line break still gives one row of eight fields, read back as written. */
	@Test
	public void rowIsWrittenOnOneLineAndReadBack() throws IOException {
		OrderLine line = counted("{\"IDProdotto\":\"C300\",\"DescProdotto\":\"Caffè\\tin grani\\r\\n1 kg\",\"UM1\":\"PZ\",\"IDIva\":\"22\"}", "CF", 6, "2.00");
		StringWriter file = new StringWriter();
		try (BufferedWriter writer = new BufferedWriter(file)) {
			line.writeRow(writer);
			row("A100\t\tL1\tLotto 1\tPZ\tPZ\t1\t3").writeRow(writer);
		}

		BufferedReader reader = new BufferedReader(new StringReader(file.toString()));
		OrderLine first = OrderLine.readRow(reader, null);
		assertTrue(first.isSameLine(line));
		assertEquals(new BigDecimal("2.00"), first.getQuantity());
		assertTrue(first.getDisplayName().startsWith("Caff") && !first.getDisplayName().matches("(?s).*[\t\r\n].*"));
		// Empty fields keep their place: the lot row has no product description, so it shows its lot's.
		OrderLine second = OrderLine.readRow(reader, null);
		assertEquals("A100:L1", second.getKey());
		assertEquals("Lotto 1", second.getDisplayName());
		assertEquals(new BigDecimal("3"), second.getQuantity());
		assertNull(OrderLine.readRow(reader, null));
	}

	/** ImportInventario rows: "#" detail, zero multiplier and zero quantity left out; UMPri is the primary unit the multiplier leads to. */
	@Test
	public void importRowLeavesDefaultsOut() throws IOException {
		assertEquals("{\"IDProdotto\":\"B200\",\"DescProdotto\":\"Acqua\",\"UM\":\"CF\",\"UMPri\":\"PZ\",\"UMMolt\":6,\"Qta\":2.00}",
				json(counted("{\"IDProdotto\":\"B200\",\"DescProdotto\":\"Acqua\",\"UM1\":\"PZ\",\"IDIva\":\"22\"}", "CF", 6, "2.00")));
		assertEquals("{\"IDProdotto\":\"A100\",\"DescProdotto\":\"Olio\",\"IDDettaglio\":\"L1\",\"DescDettaglio\":\"Lotto 1\",\"UM\":\"PZ\",\"UMPri\":\"PZ\"}",
				json(row("A100\tOlio\tL1\tLotto 1\tPZ\tPZ\t0\t0.00")));
	}
}
