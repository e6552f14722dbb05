/*
 * Tests the product search screen when it is opened from home and when it is opened from the
 * inventory count. The search helper types a query, fires the keyboard search action, and waits
 * until a result count appears in the action bar subtitle or the activity finishes. rowText
 * renders one list row so its text can be checked. Both helpers and inventorySearch have package
 * access, so the lot-details test reuses them.
 */
package net.pelvera.geniosomobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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
public class ProductsSearchTest {
	private StandInServer server;

	@Rule
	public final TestRule stopServer = AppTestSupport.stopAfter(() -> server);

	static void search(SearchProdottoActivity activity, String text) throws InterruptedException {
		EditText input = (EditText) activity.findViewById(R.id.inputSearch);
		input.setText(text);
		// Clearing the subtitle first makes the wait below end on this query's result, not on a
		// subtitle left over from an earlier search.
		activity.getActionBar().setSubtitle(null);
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// An exact match finishes the activity without a new subtitle, so finishing also ends the
		// wait.
		AppTestSupport.idleUntil(() -> activity.getActionBar().getSubtitle() != null || activity.isFinishing());
	}

	static TextView rowText(ListView list, int position, int id) {
		// Passing null as the recycled view makes the adapter build a fresh row for the position.
		return (TextView) list.getAdapter().getView(position, null, list).findViewById(id);
	}

	/** Home opens the search; the matches are highlighted and a tap opens the product card. */
	@Test
	public void textSearchHighlightsMatchesAndOpensTheCard() throws Exception {
		server = AppTestSupport.startLoggedIn();
		SearchProdottoActivity search = AppTestSupport.openFromHome(R.id.buttonProdotti, SearchProdottoActivity.class);

		search(search, "olio");
		ListView list = (ListView) search.findViewById(R.id.listSelectProdotto);
		assertEquals("Un prodotto trovato", search.getActionBar().getSubtitle());
		assertEquals("L100", rowText(list, 0, R.id.idProdottoDettaglio).getText().toString());
		CharSequence description = rowText(list, 0, R.id.descProdottoDettaglio).getText();
		Spanned highlighted = (Spanned) description;
		// The first highlight span must cover exactly the matched word. The query "olio" is lower
		// case while the highlighted text is "Olio", so the match ignores case.
		TextAppearanceSpan span = highlighted.getSpans(0, description.length(), TextAppearanceSpan.class)[0];
		assertEquals("Olio", description.subSequence(highlighted.getSpanStart(span), highlighted.getSpanEnd(span)).toString());

		shadowOf(list).performItemClick(0);
		Intent card = shadowOf(search).getNextStartedActivity();
		assertEquals(ProdottoActivity.class.getName(), card.getComponent().getClassName());
		assertEquals("L100", card.getStringExtra("idProdotto"));
	}

	/** Opened from the inventory count: an exact barcode returns its product at once. */
	@Test
	public void exactCodeReturnsTheProductToTheCountScreen() throws Exception {
		server = AppTestSupport.startLoggedIn();
		// The activity is built directly with the count-screen intent instead of from home, so it
		// runs in the mode that returns a result.
		SearchProdottoActivity search = Robolectric.buildActivity(SearchProdottoActivity.class, inventorySearch()).setup().get();

		search(search, "8001234567890");

		assertTrue(search.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
		Intent result = shadowOf(search).getResultIntent();
		assertEquals("B200", ((ProductItem) result.getParcelableExtra("item-prodotto")).getProductId());
		// The default is false, so only an explicit true passes; this marks an exact code match.
		assertTrue(result.getBooleanExtra("is-full-match", false));
	}

	/** The intent the inventory count screen sends. */
	static Intent inventorySearch() {
		// These three boolean extras are what make the screen return the chosen product instead of
		// opening the product card.
		return new Intent(org.robolectric.RuntimeEnvironment.getApplication(), SearchProdottoActivity.class)
				.putExtra("rofm", true).putExtra("roc", true).putExtra("sdoc", true);
	}
}
