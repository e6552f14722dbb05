/*
 * Checks that the warehouse adapter's search filter keeps the rows whose code or shown name
 * contains the typed text, ignoring case and accents. The test writes a small tab-delimited
 * inventory file under the name derived from the warehouse reference. It loads that file through
 * InventoryDocument and drives the adapter's Filter the way the search box would.
 */
package adapters;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import app.invoice.CompanyInfo;
import app.invoice.InventoryDocument;
import app.invoice.InventoryFileRef;
import app.invoice.InventoryList;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class WarehouseAdapterTest {
	private static List<String> filter(WarehouseAdapter adapter, String text) throws InterruptedException {
		AtomicBoolean done = new AtomicBoolean();
		// The filter runs off the calling thread; the completion callback sets the flag, and
		// idleUntil waits for it before the adapter is read.
		adapter.getFilter().filter(text, count -> done.set(true));
		AppTestSupport.idleUntil(done::get);
		List<String> keys = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++)
			keys.add(adapter.getItem(i).getKey());
		return keys;
	}

	/** The count's search box: a row is shown when its code or its shown name holds the text, whatever the case and accents. */
	@Test
	public void filterMatchesCodeOrShownNameIgnoringCaseAndAccents() throws Exception {
		AppTestSupport.reset();
		Context context = RuntimeEnvironment.getApplication();
		android.util.JsonReader reader = AppTestSupport.json("{'IDAzienda':'A','Divisioni':[{'IDDivisione':'F1'}],'Magazzini':[{'IDMagazzino':'MAG1','IDDivisione':'F1'}]}");
		reader.beginObject();
		InventoryFileRef ref = InventoryList.fromInventory(CompanyInfo.fromJson(reader)).getInventory(0);
		Files.write(context.getFileStreamPath(InventoryFileRef.fileNameOf(ref)).toPath(), Arrays.asList("C300\tCaffè in grani\t#\t\tPZ\tPZ\t1\t1",
				"L100\tOlio extravergine\tL2402\tLotto 2402\tPZ\tPZ\t1\t3", "M300\tMiele\t#\t\tPZ\tPZ\t1\t1"));
		WarehouseAdapter adapter = new WarehouseAdapter(context, InventoryDocument.load(context, ref));

		// "CAFFE" finds "Caffè in grani" only through case and accent folding. "l2402" finds the
		// lot row, whose key joins code and lot with a colon. "300" matches two codes, kept in
		// file order, and empty text keeps all three rows.
		assertEquals(Arrays.asList("C300"), filter(adapter, "CAFFE"));
		assertEquals(Arrays.asList("L100:L2402"), filter(adapter, "l2402"));
		assertEquals(Arrays.asList("C300", "M300"), filter(adapter, "300"));
		assertEquals(3, filter(adapter, "").size());
	}
}
