/*
 * Drives the product search opened with the inventory-count intent into the lot list of a product
 * and back again, checking the two-step result chain. The search screen starts the details screen
 * for a result. The details screen finishes with the chosen lot. Robolectric does not pass that
 * result along by itself, so the test hands it back with receiveResult. The search screen then
 * finishes with a product item that names both the product and the lot.
 */
package net.pelvera.geniosomobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import app.invoice.ProductItem;
import backend.StandInServer;

import net.pelvera.geniosomobile.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class ProductsDetailsSearchTest {
	private StandInServer server;

	@Rule
	public final TestRule stopServer = AppTestSupport.stopAfter(() -> server);

	/** From the count screen's search, a product with lots lists its lots; the chosen lot goes back as the product. */
	@Test
	public void lotsOfAProductAreListedAndTheChosenOneReturned() throws Exception {
		server = AppTestSupport.startLoggedIn();
		SearchProdottoActivity search = Robolectric.buildActivity(SearchProdottoActivity.class, ProductsSearchTest.inventorySearch()).setup().get();
		ProductsSearchTest.search(search, "olio");
		shadowOf((ListView) search.findViewById(R.id.listSelectProdotto)).performItemClick(0);

		SearchDettagliProdottoActivity details = AppTestSupport.next(search, SearchDettagliProdottoActivity.class);
		// Waits for the subtitle, which is the sign that the lot list has loaded, before reading
		// any rows.
		AppTestSupport.idleUntil(() -> details.getActionBar().getSubtitle() != null);
		ListView list = (ListView) details.findViewById(R.id.listSelectProdotto);
		assertEquals("3 dettagli trovati", details.getActionBar().getSubtitle());
		// Position 1 is the second row; its code must match the lot that is picked below.
		assertEquals("L2402", ProductsSearchTest.rowText(list, 1, R.id.idDettaglio).getText().toString());
		assertEquals("Lotto 2402", ProductsSearchTest.rowText(list, 1, R.id.descProdottoDettaglio).getText().toString());

		shadowOf(list).performItemClick(1);
		assertTrue(details.isFinishing());
		Intent chosen = shadowOf(details).getResultIntent();
		// Feeds the details result back on the intent that the search screen started for a result,
		// as Android would do once the details screen closes.
		shadowOf(search).receiveResult(shadowOf(search).getNextStartedActivityForResult().intent, Activity.RESULT_OK, chosen);

		assertTrue(search.isFinishing());
		Intent result = shadowOf(search).getResultIntent();
		ProductItem item = (ProductItem) result.getParcelableExtra("item-prodotto");
		assertEquals("L100", item.getProductId());
		assertEquals("L2402", item.getDetailId());
		// The default is true, so this passes only if the search sets the flag to false itself,
		// which marks a pick from the lot list rather than an exact code.
		assertFalse(result.getBooleanExtra("is-full-match", true));
	}
}
