/*
 * Drives the cart's document tab against a StandInServer. documentTab reuses CartLinesTest to add
 * a product from its card and open the cart, then switches the pager. documentPage finds the tab's
 * fragment so the test can fire its context items directly, and choose answers the party search
 * that those items or the holder row start. The single test edits user preferences in the server
 * data, logs in, and checks buttons, parties, payment defaults, the destination form and totals in
 * the order the tab fills them.
 */
package net.pelvera.geniosomobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppTestSupport.text;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import app.invoice.PaymentMethod;
import backend.StandInServer;

import com.google.gson.JsonObject;

import net.pelvera.geniosomobile.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class CartDocumentTabTest {
	private StandInServer server;

	/**
	 * The rule gets a lambda rather than the field's value, because server is still null when the
	 * rule is built and is set only inside the test.
	 */
	@Rule
	public final TestRule stopServer = AppTestSupport.stopAfter(() -> server);

	/** The cart screen on its "Documento" tab, opened from a card after adding the product. */
	static CartActivity documentTab(String productId) {
		// After the product is added and the cart opened, the pager moves to index 1, the second
		// page. The looper is then idled so that page's views exist before callers read them.
		CartActivity cart = CartLinesTest.openCart(CartLinesTest.addFromCard(productId));
		((ViewPager) cart.findViewById(R.id.viewPager)).setCurrentItem(1);
		AppTestSupport.idle();
		return cart;
	}

	static Fragment documentPage(CartActivity cart) {
		// Returns the first CartDocumentoFragment among the activity's fragments, or null when
		// none has been created yet.
		for (Fragment fragment : cart.getFragmentManager().getFragments())
			if (fragment instanceof CartActivity.CartDocumentoFragment)
				return fragment;
		return null;
	}

	/** Answers the party search that the document tab opened last with the given party. */
	static void choose(CartActivity cart, String partyId) throws InterruptedException {
		// The request is only peeked here, to check that it is the party search in zoom mode.
		// getNextStartedActivityForResult then consumes that same request, so receiveResult
		// answers it with RESULT_OK and the chosen id in idAnagrafica.
		Intent search = shadowOf(cart).peekNextStartedActivityForResult().intent;
		assertEquals(SearchAnagraficaActivity.class.getName(), search.getComponent().getClassName());
		assertTrue(search.getBooleanExtra("zoomMode", false));
		shadowOf(cart).receiveResult(shadowOf(cart).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("idAnagrafica", partyId));
		AppTestSupport.idle();
	}

	/** Customer (checked for the agent), ship-to, bill-to, payment and expenses; buttons per permission. */
	@Test
	public void documentTabFillsPartiesPaymentAndExpenses() throws Exception {
		// The callback edits the server's data before it starts, turning off AllowDocFAC and
		// AllowDocDTV for this user in the first company. With those two flags off, two of the
		// five document buttons are expected GONE and the other three visible.
		server = AppTestSupport.startServer(data -> {
			JsonObject mario = data.getAsJsonArray("Aziende").get(0).getAsJsonObject()
					.getAsJsonObject("PreferenzeUtente").getAsJsonObject("mario");
			mario.addProperty("AllowDocFAC", false);
			mario.addProperty("AllowDocDTV", false);
		});
		AppTestSupport.login(server, "mario", "secret", "A");
		CartActivity cart = documentTab("B200");
		assertEquals(View.VISIBLE, cart.findViewById(R.id.buttonOrdineCli).getVisibility());
		assertEquals(View.VISIBLE, cart.findViewById(R.id.buttonFattura).getVisibility());
		assertEquals(View.GONE, cart.findViewById(R.id.buttonFatturaAcc).getVisibility());
		assertEquals(View.GONE, cart.findViewById(R.id.buttonDDT).getVisibility());
		assertEquals(View.VISIBLE, cart.findViewById(R.id.buttonPreventivo).getVisibility());

		cart.findViewById(R.id.layoutIntestatario).performClick();
		// C00013 becomes the holder, but the order button refuses it and shows the permission
		// message in the last dialog.
		choose(cart, "C00013");
		assertEquals("Bianchi Luca", text(cart, R.id.descIntestatario));
		cart.findViewById(R.id.buttonOrdineCli).performClick();
		assertEquals("Cliente non ammesso: Non sei abilitato ad emettere documenti all'intestatario corrente", AppTestSupport.lastDialog());

		Fragment page = documentPage(cart);
		// Context item 202 of the page starts the same party search again. Choosing C00012
		// replaces the holder and brings that customer's payment RB30 and transport expense 10.00
		// into the tab.
		page.onContextItemSelected(new RoboMenuItem(202));
		choose(cart, "C00012");
		assertEquals("Rossi Mario Srl", text(cart, R.id.descIntestatario));
		Spinner payment = (Spinner) cart.findViewById(R.id.spinnerPagamento);
		assertEquals("RB30", ((PaymentMethod) payment.getSelectedItem()).getCode());
		assertEquals("10.00", text(cart, R.id.editSpeseTrasporto));

		// The ship-to section stays hidden until context item 211 picks a ship-to party, here
		// C00014.
		assertEquals(View.GONE, cart.findViewById(R.id.sectionDestMerce).getVisibility());
		page.onContextItemSelected(new RoboMenuItem(211));
		choose(cart, "C00014");
		assertEquals(View.VISIBLE, cart.findViewById(R.id.sectionDestMerce).getVisibility());
		assertEquals("Verdi Ferramenta Snc", text(cart, R.id.descDestMerce));

		// Item 223 opens a form dialog for the document destination. The province typed in lower
		// case is shown upper-cased in brackets, so "mi" gives "(MI)".
		page.onContextItemSelected(new RoboMenuItem(223));
		AppTestSupport.idle();
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) form.findViewById(R.id.editDescrizione)).setText("Rossi Mario Srl - Amministrazione");
		((EditText) form.findViewById(R.id.editProvincia)).setText("mi");
		form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		assertFalse(form.isShowing());
		assertEquals(View.VISIBLE, cart.findViewById(R.id.sectionDestDocumento).getVisibility());
		assertEquals("Rossi Mario Srl - Amministrazione", text(cart, R.id.descDestDocumento));
		assertEquals("(MI)", text(cart, R.id.indDestDocumento));

		// positionOf finds RB3060 in the spinner's adapter, and selecting it sets the collection
		// expense to 5.00.
		payment.setSelection(((adapters.PaymentSpinnerAdapter) payment.getAdapter()).positionOf("RB3060"));
		AppTestSupport.idle();
		assertEquals("5.00", text(cart, R.id.editSpeseIncasso));
		((EditText) cart.findViewById(R.id.editSpeseAccessorie)).setText("3");
		// No idle comes before this check, so the gross total must follow the accessory-expense
		// field as soon as its text changes.
		assertEquals("22.57", text(cart, R.id.textTotaleLordo));
	}
}
