/*
 * Checks that a warehouse reference sent through a Parcel still opens that warehouse's own count
 * file with its details. The reference comes from a company with two divisions and one warehouse.
 * The test writes a row to the file named by that reference, passes the reference through a Parcel
 * and loads a document from the copy.
 */
package app.invoice;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Parcel;
import android.util.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class InventoryFileRefTest {
	/** The warehouse handed to the count screen in a Parcel names the same file and gives the count its division, name and decimals. */
	@Test
	public void warehouseSentToTheCountScreenOpensItsOwnFile() throws IOException {
		AppTestSupport.reset();
		Context context = RuntimeEnvironment.getApplication();
		// Division F1 has no warehouse, so the only one, MAG2 in F2, is inventory 0.
		JsonReader reader = new JsonReader(new StringReader("{\"IDAzienda\":\"A\",\"QtaDec\":3,\"Divisioni\":[{\"IDDivisione\":\"F1\",\"Descrizione\":\"Sede\"},"
				+ "{\"IDDivisione\":\"F2\",\"Descrizione\":\"Nord\"}],\"Magazzini\":[{\"IDMagazzino\":\"MAG2\",\"IDDivisione\":\"F2\",\"Descrizione\":\"Torino\"}]}"));
		reader.beginObject();
		InventoryFileRef ref = InventoryList.fromInventory(CompanyInfo.fromJson(reader)).getInventory(0);
		// The row is written under the original reference's file name; reading it back proves the
		// parcelled copy names the same file.
		Files.write(context.getFileStreamPath(InventoryFileRef.fileNameOf(ref)).toPath(), Arrays.asList("M300\tMiele\t#\t\tPZ\tPZ\t1\t1"));

		Parcel parcel = Parcel.obtain();
		ref.writeToParcel(parcel, 0);
		// Rewinds the parcel so CREATOR reads from the first byte written.
		parcel.setDataPosition(0);
		InventoryDocument count = InventoryDocument.load(context, (InventoryFileRef) InventoryFileRef.CREATOR.createFromParcel(parcel));
		// The document takes division F2, code MAG2, name Torino and QtaDec 3 from the reference,
		// and its first row comes from the file.
		assertEquals("F2 MAG2 Torino 3 [M300]", count.getSubCode() + " " + count.getDocumentNumber() + " " + count.getDescription() + " "
				+ count.getDecimalPlaces() + " [" + count.getRows().get(0).getKey() + "]");
	}
}
