/*
 * Runs one warehouse count from file to deletion. A count file for warehouse MAG2 is written
 * straight to app storage, and then the test drives the warehouse list, the save screen and the
 * result screen. On the save screen it moves the movement date with the date picker and ticks one
 * option before saving. It then checks the summary, deletes the count, and checks that the file,
 * the row marker and the subtitle all change. It reuses the static helpers of
 * InventoryWarehousesTest, so the screens are opened and confirmed in the same way as there.
 */
package net.pelvera.geniosomobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.AppTestSupport.text;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import app.invoice.InventoryFileRef;
import app.server.ServerSession;
import backend.StandInServer;

import net.pelvera.geniosomobile.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import testsupport.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class InventorySendTest {
	/**
	 * Assigned only inside the test method, after the rule below has been built.
	 */
	private StandInServer server;

	/**
	 * The rule gets a lambda rather than the field, because the field is still null when the rule
	 * is built; the lambda reads it when the rule runs.
	 */
	@Rule
	public final TestRule stopServer = AppTestSupport.stopAfter(() -> server);

	@Test
	public void countIsSentAndItsResultShownThenTheFileDeleted() throws Exception {
		// Must come first: the loop below reads the inventory list from the session that the login
		// fills.
		server = AppTestSupport.startLoggedIn();
		// The count of Torino as the count screen keeps it: 2 cases of 6 of a known product, one unknown product.
		File file = null;
		// Resolves the file MAG2's count is kept in; if no inventory has that document number,
		// file stays null and the write below throws NullPointerException.
		for (InventoryFileRef ref : ServerSession.getInstance().getConfig().getInventories())
			if (ref.getDocumentNumber().equals("MAG2"))
				file = RuntimeEnvironment.getApplication().getFileStreamPath(InventoryFileRef.fileNameOf(ref));
		// Writing the file before the list opens makes MAG2 show as already loaded, which is why
		// the subtitle then reads "Un inventario caricato".
		Files.write(file.toPath(), Arrays.asList("B200\tAcqua minerale naturale 1,5 l\t#\t\tCF\tPZ\t6\t2",
				"X999\tArticolo dismesso\t#\t\tPZ\tPZ\t1\t4"));
		InventoryAziendaActivity warehouses = InventoryWarehousesTest.openWarehouses();
		ListView list = InventoryWarehousesTest.list(warehouses);
		// Looked up by document number so the test does not depend on the order of the rows.
		int torino = InventoryWarehousesTest.position(list, "MAG2");
		assertEquals("Un inventario caricato", warehouses.getActionBar().getSubtitle());

		InventoryWarehousesTest.contextMenu(list, torino, "Esegue inventario");
		InventorySaveActivity save = AppTestSupport.next(warehouses, InventorySaveActivity.class);
		// The label's "2 prodotti" matches the two lines written above.
		assertEquals("Inventario magazzino\nTorino\n2 prodotti inventariati", text(save, R.id.labelInventoryInfo));
		assertEquals("28/01/2015", text(save, R.id.editDataMovimento));
		save.findViewById(R.id.editDataMovimentoLayout).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months are zero-based, so (2015, 0, 31) is 31 January and the field
		// then shows 31/01/2015.
		picker.updateDate(2015, 0, 31);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the picker's callback reach the field before it is read.
		AppTestSupport.idle();
		assertEquals("31/01/2015", text(save, R.id.editDataMovimento));
		save.findViewById(R.id.editAzzeraEsiNegativa).performClick();

		// Torino holds one product below zero: only that one is zeroed.
		save.findViewById(R.id.buttonSaveInventory).performClick();
		AppTestSupport.idle();
		// Saving starts InventorySavedActivity and finishes the save screen, so the back button
		// does not return to it.
		InventorySavedActivity saved = AppTestSupport.next(save, InventorySavedActivity.class);
		assertTrue(save.isFinishing());
		assertEquals("L'inventario del magazzino\nTorino\nè stato eseguito correttamente.\n\n"
				+ "- Prodotti inventariati: 1\n- Prodotti azzerati: 1\n- Prodotti ignorati: 1\n", text(saved, R.id.textSuccessMessage));

		saved.findViewById(R.id.buttonDeleteInventory).performClick();
		// Answers the delete confirmation with its positive button.
		InventoryWarehousesTest.confirm();
		assertTrue(saved.isFinishing());
		assertTrue(!file.exists());
		// The row is rebuilt from the adapter, so the hidden marker reflects the list's current
		// data and not a stale view.
		assertEquals(View.GONE, InventoryWarehousesTest.row(list, torino).findViewById(R.id.exist).getVisibility());
		assertEquals("Nessun inventario caricato", warehouses.getActionBar().getSubtitle());
	}
}
