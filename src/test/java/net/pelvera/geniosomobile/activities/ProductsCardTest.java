/*
 * Tests the product card: the price and stock labels that change on tap, the information tab,
 * adding to the cart, the image pager, rotation and the details tab. Each test logs in before it
 * starts. open builds the card with no detail chosen and waits for it to load. find walks the view
 * tree, and texts keeps the text views whose text matches exactly. The tabs and grid cells are
 * found by their text and then tapped, because the tests look for them by content.
 */
package net.pelvera.geniosomobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.AppTestSupport.text;

import android.content.Intent;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.invoice.InvoiceLine;
import app.server.ServerSession;
import backend.StandInServer;

import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.util.ArrayList;
import java.util.List;

import net.pelvera.geniosomobile.R;
import net.pelvera.geniosomobile.views.ArticleInfoScrollView;
import net.pelvera.geniosomobile.views.DetailGridView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import testsupport.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class ProductsCardTest {
	private StandInServer server;

	@Before
	public void logIn() throws Exception {
		server = AppTestSupport.startLoggedIn();
	}

	@Rule
	public final TestRule stopServer = AppTestSupport.stopAfter(() -> server);

	/** The card as the search opens it (idDettaglio "#" = none). */
	private static ProdottoActivity open(String productId) {
		// The "#" for idDettaglio is the same value the search passes when no detail is chosen.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProdottoActivity.class)
				.putExtra("idProdotto", productId).putExtra("idDettaglio", "#");
		ProdottoActivity card = Robolectric.buildActivity(ProdottoActivity.class, intent).setup().get();
		// Lets the card's loading finish before the caller reads its views.
		AppTestSupport.idle();
		return card;
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> List<T> find(View root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root))
			found.add((T) root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				found.addAll(find(((ViewGroup) root).getChildAt(i), type));
		return found;
	}

	/**
	 * The text must match exactly, so for example "8" does not match "18".
	 */
	private static List<TextView> texts(View root, String text) {
		List<TextView> found = new ArrayList<>();
		for (TextView view : find(root, TextView.class))
			if (view.getText().toString().equals(text))
				found.add(view);
		return found;
	}

	/** B200 in warehouse MAG1 at list L1: price with/without VAT, the three stock figures, info, images, add to cart. */
	@Test
	public void cardShowsPriceStockInfoImagesAndAddsToCart() throws Exception {
		ProdottoActivity card = open("B200");
		assertEquals("B200", text(card, R.id.idProdotto));
		assertEquals("Prezzo (imponibile)", text(card, R.id.labelPrezzo));
		assertEquals("0.50", text(card, R.id.prezzoSco));
		// A tap on the price label switches between the price without and with VAT.
		card.findViewById(R.id.labelPrezzo).performClick();
		assertEquals("Prezzo (ivato)", text(card, R.id.labelPrezzo));
		assertEquals("0.61", text(card, R.id.prezzoSco));

		assertEquals("Esistenza (PZ)", text(card, R.id.labelQtaMag));
		assertEquals("240", text(card, R.id.qtaMag));
		// Each tap on layoutQta moves on one figure: 240 under "Esistenza", then 216 under
		// "Disponibilità", then 24 under "Evadibilità".
		card.findViewById(R.id.layoutQta).performClick();
		assertEquals("Disponibilità (PZ)", text(card, R.id.labelQtaMag));
		assertEquals("216", text(card, R.id.qtaMag));
		card.findViewById(R.id.layoutQta).performClick();
		assertEquals("Evadibilità (PZ)", text(card, R.id.labelQtaMag));
		assertEquals("24", text(card, R.id.qtaMag));

		// No details: the only tab is the information
		View root = card.findViewById(R.id.container);
		ArticleInfoScrollView info = find(root, ArticleInfoScrollView.class).get(0);
		// Exactly one "Informazioni" text in the tab strip: with no details there is no "Dettagli"
		// tab.
		assertEquals(1, texts(find(root, SmartTabLayout.class).get(0), "Informazioni").size());
		assertEquals(1, texts(info, "BEV").size());
		assertEquals(1, texts(info, "1.55 Kg").size());
		assertEquals(1, texts(info, "Confezione da 6 bottiglie").size());

		// Add to cart: the commission band F1 of the agent's level L1
		card.findViewById(R.id.buttonCart).performClick();
		// The button adds a line to the session's cart; the first line is the one just added.
		InvoiceLine line = ServerSession.getInstance().getCart().getLines().get(0);
		assertEquals("B200", line.getItemCode());
		// stripTrailingZeros() then toPlainString() makes the check ignore scale: 20.00 becomes
		// 2E+1 after stripping and "20" once printed plain.
		assertEquals("2", line.getPeriodTotal().stripTrailingZeros().toPlainString());
		assertEquals("20", line.getPeriodVat().stripTrailingZeros().toPlainString());
		assertEquals("5", line.getPeriodDiscount().stripTrailingZeros().toPlainString());
		assertEquals(10, line.getCumulativeCount());

		// The image, once loaded from the stand-in, opens the pager of its two frames with their note
		ImageView image = (ImageView) card.findViewById(R.id.imageProdotto);
		// The image loads in the background, so the test waits for a drawable before tapping it.
		AppTestSupport.idleUntil(() -> image.getDrawable() != null);
		// Under the image, the tab strip and the page still show
		AppTestSupport.idle();
		TextView tab = texts(find(root, SmartTabLayout.class).get(0), "Informazioni").get(0);
		Rect tabShown = new Rect(), pageShown = new Rect();
		// The tab counts as fully shown only when its visible height equals its own height; the
		// page must show more than one tab's height.
		assertTrue(tab.getGlobalVisibleRect(tabShown) && tabShown.height() == tab.getHeight());
		assertTrue(info.getGlobalVisibleRect(pageShown) && pageShown.height() > tab.getHeight());
		image.performClick();
		AppTestSupport.idle();
		assertEquals("Immagini prodotto (1 di 2)", card.getActionBar().getSubtitle());
		assertEquals("Fronte e retro della bottiglia", text(card, R.id.noteImmagine));
		ViewPager pager = (ViewPager) card.findViewById(R.id.pager);
		// Paging alone updates the "n di 2" subtitle.
		pager.setCurrentItem(1);
		assertEquals("Immagini prodotto (2 di 2)", card.getActionBar().getSubtitle());
		// Both frames load from the stand-in (and no load is left running past the test)
		AppTestSupport.idleUntil(() -> find(pager, ImageView.class).stream().allMatch(v -> v.getDrawable() != null));
	}

	/** Rotated, the card is made anew with its product and its retained pages. */
	@Test
	public void cardSurvivesARotation() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProdottoActivity.class)
				.putExtra("idProdotto", "B200").putExtra("idDettaglio", "#");
		ActivityController<ProdottoActivity> controller = Robolectric.buildActivity(ProdottoActivity.class, intent).setup();
		AppTestSupport.idle();
		// Switches the qualifiers to landscape; recreate() then destroys the card and builds it
		// again from its saved state.
		RuntimeEnvironment.setQualifiers("+land");
		controller.recreate();
		AppTestSupport.idle();
		// The same product and price must show after the rebuild.
		assertEquals("B200", text(controller.get(), R.id.idProdotto));
		assertEquals("0.50", text(controller.get(), R.id.prezzoSco));
	}

	/** The details tab shows a grid (colour × size), a list of lots or a list of serials; a tap focuses one detail. */
	@Test
	public void detailsTabShowsGridListAndSerials() throws Exception {
		ProdottoActivity card = open("T500");
		View root = card.findViewById(R.id.container);
		SmartTabLayout tabs = find(root, SmartTabLayout.class).get(0);
		// With details the order is "Dettagli" at index 0 and "Informazioni" at 1, as the two
		// clicks show.
		texts(tabs, "Informazioni").get(0).performClick();
		assertEquals(1, ((ViewPager) card.findViewById(R.id.pagerProdotto)).getCurrentItem());
		texts(tabs, "Dettagli").get(0).performClick();
		assertEquals(0, ((ViewPager) card.findViewById(R.id.pagerProdotto)).getCurrentItem());
		DetailGridView grid = find(root, DetailGridView.class).get(0);
		assertEquals(1, texts(grid, "Colore/Taglia").size());
		// Tapping the cell "8" focuses one detail: the id becomes T500:Bianco|M and the stock
		// reads "8 / 24".
		texts(grid, "8").get(0).performClick();
		assertEquals("T500:Bianco|M", text(card, R.id.idProdotto));
		assertEquals("8 / 24", text(card, R.id.qtaMag));

		card = open("L100");
		DetailGridView lots = find(card.findViewById(R.id.container), DetailGridView.class).get(0);
		// Negative quantities use the importo_negativo colour, checked before and after focusing
		// another lot so that the selection does not clear it.
		assertEquals(card.getResources().getColor(R.color.importo_negativo), texts(lots, "-3").get(0).getCurrentTextColor());
		texts(lots, "-3").get(0).performClick();
		texts(lots, "L2402").get(0).performClick();
		assertEquals("Lotto 2402", text(card, R.id.descProdottoDettaglio));
		assertEquals("15 / 40", text(card, R.id.qtaMag));
		assertEquals(card.getResources().getColor(R.color.importo_negativo), texts(lots, "-3").get(0).getCurrentTextColor());

		card = open("S900");
		DetailGridView serials = find(card.findViewById(R.id.container), DetailGridView.class).get(0);
		// Selecting serial SN-A002 changes the id, while the other serials stay listed.
		texts(serials, "SN-A002").get(0).performClick();
		assertEquals("S900:SN-A002", text(card, R.id.idProdotto));
		assertTrue(texts(card.findViewById(R.id.container), "SN-A001").size() > 0);
	}
}
