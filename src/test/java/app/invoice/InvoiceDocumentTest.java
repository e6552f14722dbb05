package app.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.text.format.DateFormat;
import android.util.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InvoiceDocumentTest {
	/** A stored document as GetDocumento gives it, with a key the client does not know. */
	private static final String JSON = "{\"IDDocumento\":41,\"DocDataDoc\":\"2015-03-02\",\"DocNumDoc\":12,\"DescCauMov\":\"Fattura\",\"Altro\":{\"a\":[1]},"
			+ "\"MerIndirizzoIdem\":false,\"MerDescAnagrafica\":\"Rossi deposito\",\"MerIndirizzo\":\"Via Po 3\",\"MerCitta\":\"Torino\",\"MerCap\":\"10100\",\"MerProvincia\":\"TO\","
			+ "\"Righe\":[{\"IDProdotto\":\"C300\",\"DocQta\":3,\"MovTotaleImp\":55.5},{\"TipoRiga\":\"n\",\"MovDesc\":\"Consegna al piano\"}],"
			+ "\"RiepilogoIva\":[{\"IDIva\":\"22\",\"PercIva\":22,\"ImpScontato\":55.5,\"IvaScontato\":12.21},{\"IDIva\":\"E15\",\"ImpScontato\":5.4,\"ImpEsente\":5.4},"
			+ "{\"IDIva\":\"10\",\"PercIva\":10,\"ImpScontato\":0.00,\"IvaScontato\":0}],"
			+ "\"Scadenze\":[{\"ScaDataScad\":\"2015-04-30\",\"ScaTotale\":36.82},{\"ScaDataScad\":\"2015-05-31\",\"ScaTotale\":36.83}]}";

	/** The same document after the Parcel that carries it to the saved screen. */
	private static InvoiceDocument parcelled(InvoiceDocument document) {
		Parcel parcel = Parcel.obtain();
		document.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		return (InvoiceDocument) InvoiceDocument.CREATOR.createFromParcel(parcel);
	}

	@Test
	public void storedDocumentIsReadWithRowsVatSummaryAndDueDatesAndKeptThroughAParcel() throws IOException {
		InvoiceDocument read = InvoiceDocument.fromJson(new JsonReader(new StringReader(JSON)));
		for (InvoiceDocument doc : new InvoiceDocument[] {read, parcelled(read)}) {
			assertEquals(0, new BigDecimal(12).compareTo(doc.getDocNumDoc()));
			assertEquals("Fattura", doc.getDescrizioneCausale());
			assertEquals("Rossi deposito", doc.getMerDescAnagrafica());
			assertEquals("Via Po 3<br/>10100 Torino (TO)", doc.formatMerAddress("<br/>"));

			// A normal row prints its figures (unit, quantity, price, discounts, totals); a text row none.
			MovementRow normal = doc.getRiga(0), text = doc.getRiga(1);
			assertTrue(normal.isMaterialRow() && normal.isTextRow() && normal.isServiceRow() && normal.isTransferRow() && normal.isDiscountRow());
			assertFalse(text.isMaterialRow() || text.isTextRow() || text.isServiceRow() || text.isTransferRow() || text.isDiscountRow());
			assertEquals(2, doc.getRighe().size());

			// The all-zero VAT row is not printed; the "di cui esente" total sums the exempt amounts.
			assertEquals(3, doc.getRiepilogoIva().size());
			assertFalse(doc.getRiepilogoIva().get(0).isZero());
			assertFalse(doc.getRiepilogoIva().get(1).isZero());
			assertTrue(doc.getRiepilogoIva().get(2).isZero());
			assertEquals(new BigDecimal("5.4"), doc.getTotaleIva());

			assertEquals(2, doc.getScadenze().size());
			assertEquals("31/05/2015", DateFormat.format("dd/MM/yyyy", doc.getScadenze().get(1).getDueDate()).toString());
			assertEquals(new BigDecimal("36.83"), doc.getScadenze().get(1).getDueTotal());
		}
		// Goods shipped to the customer's own address: no destination address.
		assertNull(InvoiceDocument.fromJson(new JsonReader(new StringReader("{\"MerIndirizzoIdem\":true,\"MerIndirizzo\":\"Via Po 3\"}"))).formatMerAddress("<br/>"));
	}
}
