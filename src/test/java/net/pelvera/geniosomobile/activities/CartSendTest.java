/*
 * Sends a customer order from the cart, end to end. The test first opens the cart with nothing in
 * it, then adds B200 from the same card and C300 through CartDocumentTabTest.documentTab. It tries
 * the order without a holder, chooses one, enters a cash deposit and confirms the preview dialog.
 * It then follows the finished cart to CartSavedActivity, checks the saved document, the recipient
 * address and the emptied cart, and reads the order's PDF back through the viewer intent.
 */
package net.pelvera.geniosomobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppTestSupport.text;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import app.invoice.InvoiceDocument;
import app.server.ServerSession;
import app.util.DateUtils;
import backend.StandInServer;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

import net.pelvera.geniosomobile.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class CartSendTest {
	private StandInServer server;

	@Rule
	public final TestRule stopServer = AppTestSupport.stopAfter(() -> server);

	/** Empty cart and missing customer get their messages; the order is previewed, saved, shown and the cart cleared. */
	@Test
	public void orderIsComputedSavedAndTheCartCleared() throws Exception {
		server = AppTestSupport.startLoggedIn();
		ProdottoActivity card = CartLinesTest.card("B200");
		// The card is built but its add button not yet tapped, so the cart opens empty: the order
		// button is disabled and the subtitle says the cart is empty.
		CartActivity empty = CartLinesTest.openCart(card);
		((ViewPager) empty.findViewById(R.id.viewPager)).setCurrentItem(1);
		AppTestSupport.idle();
		assertFalse(empty.findViewById(R.id.buttonOrdineCli).isEnabled());
		assertEquals("Il carrello è vuoto", empty.getActionBar().getSubtitle());

		// The same card now adds B200. documentTab then adds C300 from a second card and opens the
		// cart on its document tab.
		card.findViewById(R.id.buttonCart).performClick();
		CartActivity cart = CartDocumentTabTest.documentTab("C300");
		cart.findViewById(R.id.buttonOrdineCli).performClick();
		// The document computation finishes asynchronously, so the test idles until a dialog
		// appears. Without a holder the computation fails and its error text is shown.
		AppTestSupport.idleUntil(() -> AppTestSupport.lastDialog() != null);
		assertEquals("Errore: Si è verificato il seguente errore durante il calcolo del documento.\n\n[Exception]\nIntestatario mancante",
				AppTestSupport.lastDialog());

		cart.findViewById(R.id.layoutIntestatario).performClick();
		CartDocumentTabTest.choose(cart, "C00012");
		((EditText) cart.findViewById(R.id.editCaparraContanti)).setText("20");
		cart.findViewById(R.id.buttonOrdineCli).performClick();
		// The 20 cash deposit is taken off the document total, 32.25 − 20 = 12.25 to pay, in a
		// single instalment due 30 days after today.
		AppTestSupport.idleUntil(() -> AppTestSupport.lastDialog().startsWith("Ordine cliente"));
		// The due date is today's midnight plus 30 days in milliseconds. The 30L literal makes the
		// product long, because 30 × 24 × 3600 × 1000 = 2,592,000,000 exceeds Integer.MAX_VALUE.
		String due = DateUtils.formatDayMonthYear(new java.util.Date(DateUtils.todayMidnightMillis() + 30L * 24 * 3600 * 1000));
		assertEquals("Ordine cliente: Imponibile: 27.90\nIVA: 4.35\nTotale documento: 32.25\nTotale da pagare: 12.25\n\nScadenze:\n" + due + " 12.25",
				AppTestSupport.lastDialog());

		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming the preview saves the order and finishes the cart. The next started activity
		// is the saved-document screen, with the document in its "documento" extra.
		AppTestSupport.idleUntil(cart::isFinishing);
		CartSavedActivity saved = AppTestSupport.next(cart, CartSavedActivity.class);
		InvoiceDocument document = saved.getIntent().getParcelableExtra("documento");
		// compareTo is used so that a total held with a different scale, such as 32.250, still
		// matches.
		assertEquals(0, new BigDecimal("32.25").compareTo(document.getDocTotale()));
		assertEquals("acquisti@rossi.example", saved.getIntent().getStringExtra("int-email"));
		assertTrue(text(saved, R.id.textSuccessMessage).contains("Ordine cliente\nNr. 1 del "));
		// Saving empties the session's cart.
		assertTrue(ServerSession.getInstance().getCart().isEmpty());

		// Visualizza PDF opens the order's PDF, with its lines and totals, each text once in drawing order, from the app's files
		assertTrue(saved.findViewById(R.id.buttonViewPdf).isEnabled());
		saved.findViewById(R.id.buttonViewPdf).performClick();
		Intent view = shadowOf(saved).getNextStartedActivity();
		assertEquals("application/pdf", view.getType());
		try (InputStream served = saved.getContentResolver().openInputStream(view.getData())) {
			String pdf = new String(served.readAllBytes(), StandardCharsets.ISO_8859_1);
			// The PDF is read as ISO-8859-1, so each byte becomes one char. A line's texts must
			// appear one after another in drawing order, each as a text operand.
			assertTrue(pdf, pdf.contains("(C300) '\n(Caffè in grani 1 kg) '\n(PZ) '\n(1.00) '\n(14.90) '\n(14.90) '\n(10) '")
					&& pdf.contains("(Totali: ) '\n(27.90) '\n(4.35) '") && pdf.contains("(Totale documento: ) '\n(32.25) '"));
		}
	}
}
