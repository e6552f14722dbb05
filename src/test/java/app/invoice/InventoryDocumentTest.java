/*
 * Checks a warehouse count stored as a tab-separated file in app storage. The setup builds
 * warehouse MAG1 from GetAzienda JSON and takes its file reference from InventoryList. One test
 * loads the file, sorts it two ways, saves it and passes the document through a Parcel; the other
 * checks the ImportInventario body. Both need the reference from setup, since it names the file
 * and supplies division and decimals.
 */
package app.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;
import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class InventoryDocumentTest {
	/**
	 * Robolectric's application context gives the private file directory that the count files live
	 * in.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private CompanyInfo company;
	private InventoryFileRef ref;

	/** The warehouse MAG1 of division F1, as the warehouse list builds it from GetAzienda. */
	@Before
	public void warehouse() throws IOException {
		// Clears state left from earlier tests before the company is built.
		AppTestSupport.reset();
		JsonReader reader = new JsonReader(new StringReader("{\"IDAzienda\":\"A\",\"QtaDec\":3,\"Divisioni\":[{\"IDDivisione\":\"F1\",\"Descrizione\":\"Sede\"}],"
				+ "\"Magazzini\":[{\"IDMagazzino\":\"MAG1\",\"IDDivisione\":\"F1\",\"Descrizione\":\"Centrale\"}]}"));
		reader.beginObject();
		company = CompanyInfo.fromJson(reader);
		// The company has one warehouse, so index 0 is MAG1.
		ref = InventoryList.fromInventory(company).getInventory(0);
	}

	/**
	 * Row identity as key (product, or product:lot), unit and quantity, so order and contents
	 * compare as one list.
	 */
	private static List<String> keys(InventoryDocument document) {
		List<String> keys = new ArrayList<>();
		for (OrderLine row : document.getRows())
			keys.add(row.getKey() + " " + row.getUnit() + " " + row.getQuantity());
		return keys;
	}

	/** A row written without its quantity (seven fields) is read as counted zero, and the rows after it are kept. */
	@Test
	public void fileIsReadWholeSortedSavedBackAndKeptThroughAParcel() throws IOException {
		// The path is derived from the reference, so load and save use the same file.
		Path file = context.getFileStreamPath(InventoryFileRef.fileNameOf(ref)).toPath();
		Files.write(file, Arrays.asList("M300\tMiele\t#\t\tPZ\tPZ\t1\t1", "A100\tOlio\tL2\tZucca lotto\tPZ\tPZ\t1", "A100\tOlio\t#\t\tCF\tPZ\t6\t2"));
		InventoryDocument document = InventoryDocument.load(context, ref);
		// Rows come back in file order; the seven-field lot row gets quantity 0.
		assertEquals(Arrays.asList("M300 PZ 1", "A100:L2 PZ 0", "A100 CF 2"), keys(document));

		// By code the lot follows its product; by description a lot row goes by its lot's description.
		document.sortByCode();
		assertEquals(Arrays.asList("A100 CF 2", "A100:L2 PZ 0", "M300 PZ 1"), keys(document));
		document.sortByDescription();
		// Sorting by description compares Miele and Olio, and then "Zucca lotto" for the lot row,
		// which puts it last.
		assertEquals(Arrays.asList("M300 PZ 1", "A100 CF 2", "A100:L2 PZ 0"), keys(document));

		document.save(context);
		// Saving keeps the description order and writes the lot row with all eight fields, its 0
		// now explicit.
		assertEquals(Arrays.asList("M300\tMiele\t#\t\tPZ\tPZ\t1\t1", "A100\tOlio\t#\t\tCF\tPZ\t6\t2", "A100\tOlio\tL2\tZucca lotto\tPZ\tPZ\t1\t0"),
				Files.readAllLines(file));

		// The count goes to the result screen in a Parcel.
		Parcel parcel = Parcel.obtain();
		document.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		InventoryDocument received = (InventoryDocument) InventoryDocument.CREATOR.createFromParcel(parcel);
		assertEquals(keys(document), keys(received));
		assertTrue(received.getRows().get(1).isSameLine(document.getRows().get(1)));
		// Division F1, warehouse code MAG1, its description, and QtaDec 3 as decimal places all
		// survive the Parcel.
		assertEquals("F1 MAG1 Centrale 3", received.getSubCode() + " " + received.getDocumentNumber() + " " + received.getDescription() + " " + received.getDecimalPlaces());
		// The received document still points at the original file.
		assertEquals(InventoryFileRef.fileNameOf(ref), InventoryFileRef.fileNameOfInventory(received));
	}

	private String body(InventoryDocument document, Date date, boolean clearNegative, boolean clearPositive) throws IOException {
		StringWriter out = new StringWriter();
		JsonWriter writer = new JsonWriter(out);
		document.writeJson(writer, date, clearNegative, clearPositive);
		// Closing the writer before reading the buffer makes sure all output has been flushed.
		writer.close();
		return out.toString();
	}

	/** ImportInventario: the warehouse's division and code, the date, and only the zeroing options that are set. */
	@Test
	public void importBodyCarriesWarehouseDateAndOnlyTheOptionsSet() throws IOException {
		// A new empty document has no rows, so no Prodotti key appears in the first two bodies.
		InventoryDocument empty = InventoryDocument.create(company, ref);
		Date date = new GregorianCalendar(2015, 0, 31).getTime();
		String head = "{\"PelveraInventario\":{\"Application\":\"StockApp 2.3.17\",\"IDFiliale\":\"F1\",\"IDMagazzino\":\"MAG1\"";
		// With both options false no OpzioniInventario object is written.
		assertEquals(head + ",\"DataMovimenti\":\"2015-01-31\"}}", body(empty, date, false, false));
		// A null date drops DataMovimenti, and of the two options only the one set is written.
		assertEquals(head + ",\"OpzioniInventario\":{\"AzzeraEsiPositiva\":true}}}", body(empty, null, false, true));

		Files.write(context.getFileStreamPath(InventoryFileRef.fileNameOf(ref)).toPath(), Arrays.asList("M300\tMiele\t#\t\tPZ\tPZ\t1\t1"));
		String full = body(InventoryDocument.load(context, ref), date, true, true);
		// When both options are set, AzzeraEsiNegativa comes before AzzeraEsiPositiva, and rows
		// follow as Prodotti.
		assertTrue(full, full.startsWith(head + ",\"DataMovimenti\":\"2015-01-31\",\"OpzioniInventario\":{\"AzzeraEsiNegativa\":true,\"AzzeraEsiPositiva\":true},"
				+ "\"Prodotti\":[{\"IDProdotto\":\"M300\","));
	}
}
