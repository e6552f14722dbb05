/*
 * Checks that home's buttons and menu items start their screens, and that gated areas show a
 * dialog instead. assertOpens pops the next started activity, so each click must be checked before
 * the next one; otherwise an earlier intent would be compared. The gate test edits the server data
 * before the server starts: it lowers the engine version and denies revenue to the user.
 */
package net.pelvera.geniosomobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;

import backend.StandInServer;

import net.pelvera.geniosomobile.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import testsupport.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class SessionHomeTest {
	private StandInServer server;

	@Rule
	public final TestRule stopServer = AppTestSupport.stopAfter(() -> server);

	private static void assertOpens(HomeActivity home, Class<?> screen) {
		assertEquals(screen.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void buttonsAndMenuOpenEachArea() throws Exception {
		server = AppTestSupport.startLoggedIn();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

		home.findViewById(R.id.buttonEntrate).performClick();
		assertOpens(home, EntrateSummaryActivity.class);
		home.findViewById(R.id.buttonAnagrafiche).performClick();
		assertOpens(home, SearchAnagraficaActivity.class);
		home.findViewById(R.id.buttonProdotti).performClick();
		assertOpens(home, SearchProdottoActivity.class);
		home.findViewById(R.id.buttonInventory).performClick();
		assertOpens(home, InventoryAziendaActivity.class);
		home.findViewById(R.id.buttonProfiloUtente).performClick();
		assertOpens(home, ProfiloUtenteActivity.class);

		Menu menu = new RoboMenu(home);
		home.onCreateOptionsMenu(menu);
		home.onPrepareOptionsMenu(menu);
		// With a company open, the change-company item is shown and the select-company item is
		// hidden.
		assertTrue(menu.findItem(R.id.action_cambia_azienda).isVisible());
		assertFalse(menu.findItem(R.id.action_seleziona_azienda).isVisible());
		assertTrue(menu.findItem(R.id.action_logout).isVisible());
		shadowOf(home).clickMenuItem(R.id.action_info);
		assertOpens(home, InfoActivity.class);
		shadowOf(home).clickMenuItem(R.id.action_cambia_azienda);
		assertOpens(home, SelectAziendaActivity.class);
	}

	@Test
	public void gatesShowTheirDialogs() throws Exception {
		server = AppTestSupport.startServer(data -> {
			data.addProperty("EngineVersion", "1.4.0.0");
			// Turns off the revenue permission for mario in the first company's user preferences.
			data.getAsJsonArray("Aziende").get(0).getAsJsonObject().getAsJsonObject("PreferenzeUtente")
					.getAsJsonObject("mario").addProperty("AllowEntrate", false);
		});
		AppTestSupport.login(server, "mario", "secret", "A");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

		// The revenue button is disabled, so the menu item is the route that shows the denied
		// dialog.
		assertFalse(home.findViewById(R.id.buttonEntrate).isEnabled());
		shadowOf(home).clickMenuItem(R.id.action_entrate);
		assertEquals("Funzione non disponibile: " + home.getString(R.string.denied_service_message), AppTestSupport.lastDialog());

		home.findViewById(R.id.buttonInventory).performClick();
		assertEquals("Funzione non disponibile: La funzione richiede la versione 1.5.1.2 del server; la versione installata è 1.4.0.0.",
				AppTestSupport.lastDialog());
		// Neither refused area starts a screen.
		assertNull(shadowOf(home).getNextStartedActivity());

		home.findViewById(R.id.buttonProdotti).performClick();
		// Product search has no such gate under this data, so it still opens.
		assertOpens(home, SearchProdottoActivity.class);
	}
}
