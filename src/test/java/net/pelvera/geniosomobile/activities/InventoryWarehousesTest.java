/*
 * Tests the warehouse list screen and holds static helpers that InventorySendTest shares. The
 * helpers open the screen from home, find the list and render a row. They also find a row by
 * document number, confirm the latest alert and pick a context menu item. The test walks each
 * state of a count. Tapping an unloaded warehouse asks for confirmation and loads it, while
 * tapping a loaded one opens its count at once. The context menu edits, runs, deletes or deletes
 * all, and after each step the row marker and the action bar subtitle are checked.
 */
package net.pelvera.geniosomobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.invoice.InventoryFileRef;
import backend.StandInServer;

import net.pelvera.geniosomobile.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class InventoryWarehousesTest {
	/**
	 * Assigned in the test; the rule reads it through a lambda when it runs, after the test.
	 */
	private StandInServer server;

	@Rule
	public final TestRule stopServer = AppTestSupport.stopAfter(() -> server);

	/**
	 * Idling before returning lets the list be filled before callers read its adapter.
	 */
	static InventoryAziendaActivity openWarehouses() {
		InventoryAziendaActivity warehouses = AppTestSupport.openFromHome(R.id.buttonInventory, InventoryAziendaActivity.class);
		AppTestSupport.idle();
		return warehouses;
	}

	static ListView list(InventoryAziendaActivity warehouses) {
		return (ListView) warehouses.findViewById(R.id.listInventoryInfoItems);
	}

	/**
	 * Builds a fresh view from the adapter with no view to recycle, so it reflects the current
	 * data even for rows that are not on screen.
	 */
	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * Linear search over the adapter; if no row matches, it throws AssertionError carrying the
	 * warehouse name, which fails the test with that name.
	 */
	static int position(ListView list, String warehouse) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((InventoryFileRef) list.getAdapter().getItem(i)).getDocumentNumber().equals(warehouse))
				return i;
		throw new AssertionError(warehouse);
	}

	/**
	 * Precondition: the dialog to answer must be the latest alert shown. Idling afterwards lets
	 * the work started by the click finish before the caller checks.
	 */
	static void confirm() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
	}

	/** Long-presses a row and picks the given item of its context menu. */
	static void contextMenu(ListView list, int position, String title) {
		// getChildAt takes an index among the visible children, so the position is shifted by the
		// first visible one and must be on screen; otherwise the child is null.
		list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
		// In this test environment the context menu is shown as an alert dialog whose list holds
		// the menu titles.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = menu.getListView();
		// Items are matched by exact toString; an unknown title throws AssertionError with that
		// title.
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (items.getAdapter().getItem(i).toString().equals(title)) {
				shadowOf(items).performItemClick(i);
				AppTestSupport.idle();
				return;
			}
		throw new AssertionError(title);
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so each call checks the next start in
	 * order; the expected MAG1 makes it fit only the Centrale row.
	 */
	private static void assertOpensCount(InventoryAziendaActivity warehouses) {
		Intent open = shadowOf(warehouses).getNextStartedActivity();
		assertEquals(InventoryMagazzinoActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("MAG1", ((InventoryFileRef) open.getParcelableExtra("inventory-info")).getDocumentNumber());
	}

	@Test
	public void warehousesAreListedCreatedOpenedAndDeleted() throws Exception {
		server = AppTestSupport.startLoggedIn();
		InventoryAziendaActivity warehouses = openWarehouses();
		ListView list = list(warehouses);

		// Two warehouses come from the logged-in session's configuration.
		assertEquals(2, list.getAdapter().getCount());
		int centrale = position(list, "MAG1");
		assertEquals("Centrale", ((TextView) row(list, centrale).findViewById(R.id.descProdottoDettaglio)).getText().toString());
		assertEquals("Sede", ((TextView) row(list, centrale).findViewById(R.id.descDivisione)).getText().toString());
		assertEquals(View.GONE, row(list, centrale).findViewById(R.id.exist).getVisibility());
		assertEquals("Nessun inventario caricato", warehouses.getActionBar().getSubtitle());

		// Centrale has no count yet, so the tap asks first; after confirming, the marker shows and
		// the subtitle counts one.
		shadowOf(list).performItemClick(centrale);
		confirm();
		assertEquals(View.VISIBLE, row(list, centrale).findViewById(R.id.exist).getVisibility());
		assertEquals("Un inventario caricato", warehouses.getActionBar().getSubtitle());

		// Once loaded, a tap opens the count at once, with no dialog to confirm.
		shadowOf(list).performItemClick(centrale);
		assertOpensCount(warehouses);
		contextMenu(list, centrale, "Modifica inventario");
		assertOpensCount(warehouses);
		contextMenu(list, centrale, "Esegue inventario");
		assertEquals(InventorySaveActivity.class.getName(), shadowOf(warehouses).getNextStartedActivity().getComponent().getClassName());

		// Deleting asks for confirmation and returns the row and the subtitle to their first
		// state.
		contextMenu(list, centrale, "Elimina inventario");
		confirm();
		assertEquals(View.GONE, row(list, centrale).findViewById(R.id.exist).getVisibility());
		assertEquals("Nessun inventario caricato", warehouses.getActionBar().getSubtitle());

		// Both rows are unloaded at this point, so each tap raises a confirmation, which the loop
		// answers in turn.
		for (int i = 0; i < 2; i++) {
			shadowOf(list).performItemClick(i);
			confirm();
		}
		assertEquals("2 inventari caricati", warehouses.getActionBar().getSubtitle());
		// "Elimina tutti gli inventari" is reached from any row's menu; row 0 is used here.
		contextMenu(list, 0, "Elimina tutti gli inventari");
		confirm();
		assertEquals("Nessun inventario caricato", warehouses.getActionBar().getSubtitle());
		// Besides the subtitle, the deletion is checked through the second warehouse's own
		// InventoryFileRef.
		assertFalse(((InventoryFileRef) list.getAdapter().getItem(1)).checkSaved(true));
	}
}
