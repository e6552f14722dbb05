/*
 * Tests the cart's line list and its row dialog against a StandInServer. card opens a product
 * screen for an id, addFromCard taps its add button, and cartItem rebuilds the options menu to
 * read the cart item's title. openCart selects that item and takes the CartActivity it starts;
 * CartDocumentTabTest and CartSendTest reuse these helpers. The tests then edit a row through its
 * dialog, delete one through the list fragment's context item, and check the totals after each
 * step.
 */
package net.pelvera.geniosomobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppTestSupport.text;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.StandInServer;

import java.util.List;

import net.pelvera.geniosomobile.PelveraMobile;
import net.pelvera.geniosomobile.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class CartLinesTest {
	private StandInServer server;

	@Rule
	public final TestRule stopServer = AppTestSupport.stopAfter(() -> server);

	static ProdottoActivity card(String productId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProdottoActivity.class).putExtra("idProdotto", productId);
		return Robolectric.buildActivity(ProdottoActivity.class, intent).setup().get();
	}

	/** Adds the product to the cart from its card and returns the card. */
	static ProdottoActivity addFromCard(String productId) {
		ProdottoActivity card = card(productId);
		card.findViewById(R.id.buttonCart).performClick();
		AppTestSupport.idle();
		return card;
	}

	/** The action bar's cart item (added last), from the menu as the screen builds it again on a cart broadcast. */
	static MenuItem cartItem(android.app.Activity activity) {
		// A fresh RoboMenu is filled on each call, so the returned item carries the title for the
		// cart's current state, never one from an earlier call.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		return menu.getItem(menu.size() - 1);
	}

	/** Taps the cart icon of the screen and returns the cart screen it opens. */
	static CartActivity openCart(android.app.Activity from) {
		// onOptionsItemSelected is called directly with the cart item, and AppTestSupport.next
		// then returns the CartActivity that the screen started.
		from.onOptionsItemSelected(cartItem(from));
		CartActivity cart = AppTestSupport.next(from, CartActivity.class);
		AppTestSupport.idle();
		return cart;
	}

	/** Product card to cart: lines with totals, row dialog with its checks, delete, cart count. */
	@Test
	public void linesAreListedEditedAndDeleted() throws Exception {
		server = AppTestSupport.startLoggedIn();
		addFromCard("B200");
		// B200 is added twice, yet the condensed title reads "1". The title counts lines, not
		// pieces: the second add raises the existing line's quantity to 2, as the row checks below
		// show.
		ProdottoActivity card = addFromCard("B200");
		assertEquals("1", cartItem(card).getTitleCondensed().toString());
		card = addFromCard("C300");
		// Adding C300 makes a second line, so the full title reads "2 righe".
		assertEquals("2 righe", cartItem(card).getTitle().toString());

		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The last broadcast the app sent must be the cart-updated action.
		assertEquals(PelveraMobile.ACTION_CART_UPDATED, broadcasts.get(broadcasts.size() - 1).getAction());
		CartActivity cart = openCart(card);
		ListView list = (ListView) cart.findViewById(R.id.listCartItems);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("B200", ProductsSearchTest.rowText(list, 0, R.id.idProdottoDettaglio).getText().toString());
		assertEquals("2", ProductsSearchTest.rowText(list, 0, R.id.qta).getText().toString());
		assertEquals("15.90", text(cart, R.id.totaleImponibile));
		assertEquals("1.71", text(cart, R.id.totaleImposta));
		assertEquals("17.61", text(cart, R.id.totale));
		// Each footer value keeps a space before the next label
		AppTestSupport.idle();
		// Layout has run after the idle above, so getLeft and getRight of each value and its next
		// sibling are real positions.
		for (int id : new int[] { R.id.totaleImponibile, R.id.totaleImposta }) {
			View value = cart.findViewById(id);
			ViewGroup footer = (ViewGroup) value.getParent();
			assertTrue(footer.getChildAt(footer.indexOfChild(value) + 1).getLeft() > value.getRight());
		}

		// Tapping row 0 opens the row dialog for the B200 line.
		shadowOf(list).performItemClick(0);
		AppTestSupport.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.editQta)).setText("10");
		((EditText) dialog.findViewById(R.id.editSconti)).setText("25");
		// A 25% discount is above the product's 20% ceiling. The positive button leaves the dialog
		// open and sets the error on the discount field instead.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("Lo sconto applicato supera lo sconto massimo (20%)",
				((EditText) dialog.findViewById(R.id.editSconti)).getError().toString());
		((EditText) dialog.findViewById(R.id.editSconti)).setText("10");
		// The dialog recomputes as its fields change: 10 pieces at 0.50 less 10% give 4.50, and
		// after saving the row price shows the discounted 0.45.
		assertEquals("4.50", ((TextView) dialog.findViewById(R.id.textTotScoImp)).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		assertEquals("10", ProductsSearchTest.rowText(list, 0, R.id.qta).getText().toString());
		assertEquals("0.45", ProductsSearchTest.rowText(list, 0, R.id.prezzo).getText().toString());
		assertEquals("19.40", text(cart, R.id.totaleImponibile));

		// The list fragment is found among the activity's fragments so that its context item can
		// be fired without a real long press.
		Fragment lines = null;
		for (Fragment fragment : cart.getFragmentManager().getFragments())
			if (fragment instanceof CartActivity.CartItemsFragment)
				lines = fragment;
		// RoboMenuItem carries no menu info of its own, so the anonymous subclass supplies an
		// AdapterContextMenuInfo for position 1, the C300 line, which item 102 removes.
		lines.onContextItemSelected(new RoboMenuItem(102) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, 1, 0);
			}
		});
		AppTestSupport.idle();
		assertEquals(1, list.getAdapter().getCount());
		// Only the 4.50 B200 line remains, and the cart item's title becomes "Una riga" for a
		// single line.
		assertEquals("4.50", text(cart, R.id.totaleImponibile));
		assertEquals("Una riga", cartItem(cart).getTitle().toString());
	}

	/** With no quantity decimals (company B) the row dialog keeps quantities whole and totals in cents. */
	@Test
	public void rowDialogUsesTheCompanyDecimals() throws Exception {
		// Company B is logged into on this server; P01 is added from its card and its row dialog
		// opened.
		server = AppTestSupport.startServer(0);
		AppTestSupport.login(server, "mario", "secret", "B");
		CartActivity cart = openCart(addFromCard("P01"));
		shadowOf((ListView) cart.findViewById(R.id.listCartItems)).performItemClick(0);
		AppTestSupport.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText quantity = (EditText) dialog.findViewById(R.id.editQta);
		// For this company the quantity field takes no decimals: "2.5" leaves it empty, while "3"
		// gives 3.75, three times 1.25.
		quantity.setText("2.5");
		assertEquals("", quantity.getText().toString());
		quantity.setText("3");
		assertEquals("3.75", ((TextView) dialog.findViewById(R.id.textTotScoImp)).getText().toString());
	}
}
