/*
 * Tests a warehouse stock count, from opening it to the file that keeps it. openCount reaches the
 * warehouse list through InventoryWarehousesTest and returns a controller for the count screen.
 * searchAndPick and returnResult play the product search that the count starts for result and hand
 * its answer back. count fills the row dialog each new product opens, and rows renders every
 * adapter row as "code quantity unit". One test counts products from the search, a lot list and a
 * barcode broadcast, then checks the saved file and a reopened screen; the other loads a written
 * file and filters, sorts and deletes rows.
 */
package net.pelvera.geniosomobile.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.invoice.InventoryFileRef;
import app.server.ServerSession;
import backend.StandInServer;

import net.pelvera.geniosomobile.R;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import testsupport.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class InventoryCountTest {
	private StandInServer server;

	@Rule
	public final TestRule stopServer = AppTestSupport.stopAfter(() -> server);

	/** Home, inventory, a tap on the warehouse creates its count and a second tap opens it. */
	static ActivityController<InventoryMagazzinoActivity> openCount(String warehouse) {
		InventoryAziendaActivity warehouses = InventoryWarehousesTest.openWarehouses();
		ListView list = InventoryWarehousesTest.list(warehouses);
		int position = InventoryWarehousesTest.position(list, warehouse);
		// The first tap asks to create the count and confirm accepts it. Only the second tap on
		// the same position starts the count screen, whose intent builds the controller; the
		// controller is returned so the test can later pause, stop and destroy it.
		shadowOf(list).performItemClick(position);
		InventoryWarehousesTest.confirm();
		shadowOf(list).performItemClick(position);
		return Robolectric.buildActivity(InventoryMagazzinoActivity.class, shadowOf(warehouses).getNextStartedActivity()).setup();
	}

	/** Runs the search screen that the count started, picking the first row found for the text. */
	private static SearchProdottoActivity searchAndPick(ShadowActivity.IntentForResult started, String text) throws Exception {
		// The search screen is built from the intent the count started, so it runs in the mode the
		// count asked for. The first row found for the text is then picked.
		SearchProdottoActivity search = Robolectric.buildActivity(SearchProdottoActivity.class, started.intent).setup().get();
		ProductsSearchTest.search(search, text);
		shadowOf((ListView) search.findViewById(R.id.listSelectProdotto)).performItemClick(0);
		return search;
	}

	private static void returnResult(InventoryMagazzinoActivity count, ShadowActivity.IntentForResult started, Activity from) {
		// The picking screen's result code and intent are delivered to the count as the answer to
		// started. The looper then idles so the count can react, for example by opening its row
		// dialog.
		shadowOf(count).receiveResult(started.intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		AppTestSupport.idle();
	}

	/** The row dialog: checks its product and quantity, types the counted quantity and confirms. */
	private static void count(String key, String shown, String quantity) {
		// The dialog's product key and prefilled quantity are checked before the quantity is
		// replaced and confirmed.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(key, ((TextView) dialog.findViewById(R.id.idProdotto)).getText().toString());
		EditText edit = (EditText) dialog.findViewById(R.id.editQta);
		assertEquals(shown, edit.getText().toString());
		edit.setText(quantity);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
	}

	static List<String> rows(InventoryMagazzinoActivity count) {
		ListView list = (ListView) count.findViewById(R.id.listInventoryItems);
		String[] rows = new String[list.getAdapter().getCount()];
		for (int i = 0; i < rows.length; i++) {
			// getView with a null convert view builds each row afresh, so every adapter row is
			// read even when the list has not laid it out on screen.
			View row = list.getAdapter().getView(i, null, list);
			rows[i] = ((TextView) row.findViewById(R.id.idProdottoDettaglio)).getText() + " "
					+ ((TextView) row.findViewById(R.id.qta)).getText() + " " + ((TextView) row.findViewById(R.id.um)).getText();
		}
		return Arrays.asList(rows);
	}

	@Test
	public void productsAreCountedFromSearchDetailsAndScanAndKeptInTheFile() throws Exception {
		server = AppTestSupport.startLoggedIn();
		ActivityController<InventoryMagazzinoActivity> controller = openCount("MAG1");
		InventoryMagazzinoActivity count = controller.get();
		// A newly created count starts empty.
		assertEquals("L'inventario è vuoto", count.getActionBar().getSubtitle());

		count.findViewById(R.id.buttonAddProdotto).performClick();
		ShadowActivity.IntentForResult started = shadowOf(count).getNextStartedActivityForResult();
		// "caff" finds C300 first; its dialog shows 1.00 prefilled, and 12 is counted.
		returnResult(count, started, searchAndPick(started, "caff"));
		count("C300", "1.00", "12");

		// The count reopens the search after each product; a product with lots goes through its lots.
		started = shadowOf(count).getNextStartedActivityForResult();
		// "olio" leads to a product with lots, so picking it starts SearchDettagliProdottoActivity
		// from the search. The test waits until that screen's subtitle is set before picking its
		// row 1.
		SearchProdottoActivity search = searchAndPick(started, "olio");
		SearchDettagliProdottoActivity details = AppTestSupport.next(search, SearchDettagliProdottoActivity.class);
		AppTestSupport.idleUntil(() -> details.getActionBar().getSubtitle() != null);
		shadowOf((ListView) details.findViewById(R.id.listSelectProdotto)).performItemClick(1);
		// The details result answers the request the search started, and only then does the
		// search's own result go back to the count.
		shadowOf(search).receiveResult(shadowOf(search).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(details).getResultIntent());
		returnResult(count, started, search);
		// The row key joins product and lot with a colon, as in L100:L2402.
		count("L100:L2402", "1.00", "3");

		// A scan of a case barcode counts the product in cases of 6.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("app.dsic.barcodetray.BARCODE_BR_DECODING_DATA")
				.putExtra("EXTRA_BARCODE_DECODED_SYMBOLE", 1).putExtra("EXTRA_BARCODE_DECODED_DATA", "8001234567890"));
		AppTestSupport.idle();
		// The scanned code counts B200 in cases, prefilled as "1" with no decimals where the piece
		// rows show "1.00". 2 cases are entered, listed as "B200 2 CF".
		count("B200", "1", "2");
		// The row just counted shows activated (after its scroll): white texts on the activated colour
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		ListView list = (ListView) count.findViewById(R.id.listInventoryItems);
		// ListView children cover only the visible rows, so the checked position is shifted by the
		// first visible position to reach the right child.
		View counted = list.getChildAt(list.getCheckedItemPosition() - list.getFirstVisiblePosition());
		// getCurrent reads the drawable for the row's present state, which must carry the
		// activated background colour.
		assertEquals(count.getResources().getColor(R.color.list_item_activated_backcolor), ((ColorDrawable) counted.getBackground().getCurrent()).getColor());
		for (int id : new int[] { R.id.idProdottoDettaglio, R.id.descProdottoDettaglio, R.id.qta, R.id.um })
			assertEquals(count.getResources().getColor(R.color.list_item_activated_forecolor), ((TextView) counted.findViewById(id)).getCurrentTextColor());

		assertEquals(Arrays.asList("C300 12 PZ", "L100:L2402 3 PZ", "B200 2 CF"), rows(count));
		assertEquals("3 prodotti", count.getActionBar().getSubtitle());

		controller.pause().stop().destroy();
		// Once the screen is destroyed, the count's file holds one tab-separated line per row. A
		// row without a lot has "#" and an empty lot text, and the case row has 6 with unit CF
		// beside PZ, matching the cases of 6.
		InventoryFileRef ref = (InventoryFileRef) count.getIntent().getParcelableExtra("inventory-info");
		assertEquals(Arrays.asList("C300\tCaffè in grani 1 kg\t#\t\tPZ\tPZ\t1.0000\t12.00",
				"L100\tOlio extravergine 0,75 l\tL2402\tLotto 2402\tPZ\tPZ\t1.0000\t3.00",
				"B200\tAcqua minerale naturale 1,5 l\t#\t\tCF\tPZ\t6\t2.00"),
				Files.readAllLines(count.getFileStreamPath(InventoryFileRef.fileNameOf(ref)).toPath()));

		// A new screen built from the same intent reads the file back into the same three rows.
		InventoryMagazzinoActivity reopened = Robolectric.buildActivity(InventoryMagazzinoActivity.class, count.getIntent()).setup().get();
		assertEquals(Arrays.asList("C300 12 PZ", "L100:L2402 3 PZ", "B200 2 CF"), rows(reopened));
	}

	/** A count read from its file: filtered, sorted by code and by description, selected rows deleted. */
	@Test
	public void rowsAreFilteredSortedAndDeleted() throws Exception {
		server = AppTestSupport.startLoggedIn();
		// The file of the config's first inventory is written directly, with whole factors and
		// quantities, before any screen opens.
		InventoryFileRef ref = ServerSession.getInstance().getConfig().getInventory(0);
		Files.write(RuntimeEnvironment.getApplication().getFileStreamPath(InventoryFileRef.fileNameOf(ref)).toPath(), Arrays.asList(
				"Z100\tAcciughe\t#\t\tPZ\tPZ\t1\t2", "A200\tZucchero\t#\t\tPZ\tPZ\t1\t5", "M300\tMiele\t#\t\tPZ\tPZ\t1\t1"));
		InventoryMagazzinoActivity count = Robolectric.buildActivity(InventoryMagazzinoActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), InventoryMagazzinoActivity.class).putExtra("inventory-info", ref)).setup().get();
		ListView list = (ListView) count.findViewById(R.id.listInventoryItems);

		((EditText) count.findViewById(R.id.inputSearchValue)).setText("zucc");
		// The filter applies asynchronously, so the test idles until the adapter shrinks. "zucc"
		// matches the description Zucchero regardless of case, leaving A200.
		AppTestSupport.idleUntil(() -> list.getAdapter().getCount() == 1);
		assertEquals(Arrays.asList("A200 5 PZ"), rows(count));
		((EditText) count.findViewById(R.id.inputSearchValue)).setText("");
		AppTestSupport.idleUntil(() -> list.getAdapter().getCount() == 3);

		// The sort items are picked from the list's context menu by their titles. Sorting by code
		// gives A200, M300, Z100; sorting by description gives Acciughe, Miele, Zucchero, that is
		// Z100, M300, A200.
		InventoryWarehousesTest.contextMenu(list, 0, "Ordina per codice");
		AppTestSupport.idleUntil(() -> rows(count).get(0).startsWith("A200"));
		assertEquals(Arrays.asList("A200 5 PZ", "M300 1 PZ", "Z100 2 PZ"), rows(count));
		InventoryWarehousesTest.contextMenu(list, 0, "Ordina per descrizione");
		AppTestSupport.idleUntil(() -> rows(count).get(0).startsWith("Z100"));
		assertEquals(Arrays.asList("Z100 2 PZ", "M300 1 PZ", "A200 5 PZ"), rows(count));

		// In select mode, taps on positions 0 and 2 select Z100 and A200 in description order, and
		// the subtitle reports 2 selected out of 3.
		count.findViewById(R.id.buttonSelectModeOn).performClick();
		shadowOf(list).performItemClick(0);
		Thread.sleep(600); // taps closer than 500 ms are dropped
		shadowOf(list).performItemClick(2);
		assertEquals("3 prodotti/2 selezionati", count.getActionBar().getSubtitle());
		// Deleting asks for confirmation. Once confirmed, the list keeps only M300.
		count.findViewById(R.id.buttonDeleteSelected).performClick();
		InventoryWarehousesTest.confirm();
		AppTestSupport.idleUntil(() -> list.getAdapter().getCount() == 1);
		assertEquals(Arrays.asList("M300 1 PZ"), rows(count));
	}
}
