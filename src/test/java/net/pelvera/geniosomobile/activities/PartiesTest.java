/*
 * Tests the party screens: search, party card and account statement. Each test logs in to a fresh
 * server first. The search and load helpers do not read at once; they wait until the screen has
 * answered, either with the search's result toast or with the statement list or its empty page.
 * onScreen and shownText also check that a view is laid out inside the visible area, not merely
 * present in the tree. The flows go from search to card, from card to statement, cart or a
 * returned id, and from the statement's list page to one entry's page. The last test also rebuilds
 * the statement from a state Bundle round-tripped through a Parcel.
 */
package net.pelvera.geniosomobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcel;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import app.invoice.Party;
import app.server.ServerSession;
import backend.StandInServer;

import net.pelvera.geniosomobile.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class PartiesTest {
	private StandInServer server;

	/**
	 * Runs before each test so every test starts logged in, with the field set for the rule below.
	 */
	@Before
	public void logIn() throws Exception {
		server = AppTestSupport.startLoggedIn();
	}

	@Rule
	public final TestRule stopServer = AppTestSupport.stopAfter(() -> server);

	/** Runs the action and waits for the search's result toast. */
	private static void search(Runnable action) throws InterruptedException {
		// Without the reset, a toast left over from an earlier search would end the wait at once,
		// before the new results are in.
		ShadowToast.reset();
		action.run();
		// The result toast is taken as the sign that the search finished and the list and subtitle
		// are updated.
		AppTestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null);
	}

	private static void search(SearchAnagraficaActivity activity, String text) throws InterruptedException {
		EditText input = (EditText) activity.findViewById(R.id.inputSearch);
		input.setText(text);
		// Fires the keyboard's search action on the field, as pressing search on the keyboard
		// would.
		search(() -> input.onEditorAction(EditorInfo.IME_ACTION_SEARCH));
	}

	private static CharSequence rowName(ListView list, int position) {
		// Returns the CharSequence itself, not a String, so that callers can read its highlight
		// spans.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.textUsername)).getText();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The card of the party, opened as the search list opens it. */
	private static AnagraficaActivity card(String id) {
		// The card reads the party id from the "idAnagrafica" extra, the same extra the search
		// list puts in its intent below.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AnagraficaActivity.class).putExtra("idAnagrafica", id);
		// setup() runs the lifecycle through create, start and resume, so the card's views are
		// filled when it returns.
		return Robolectric.buildActivity(AnagraficaActivity.class, intent).setup().get();
	}

	/** Home → Anagrafiche: text and role toggles filter, matches are highlighted, a tap opens the card; in zoom mode it returns the id. */
	@Test
	public void searchFiltersByTextAndRolesAndOpensTheCardOrReturnsTheId() throws Exception {
		SearchAnagraficaActivity activity = AppTestSupport.openFromHome(R.id.buttonAnagrafiche, SearchAnagraficaActivity.class);
		ListView list = (ListView) activity.findViewById(R.id.listSelectAnagrafica);

		// "ri" matches only "Mario" in "Rossi Mario Srl", so exactly one span covers those two
		// letters.
		search(activity, "ri");
		assertEquals("Una anagrafica trovata", activity.getActionBar().getSubtitle());
		Spanned name = (Spanned) rowName(list, 0);
		assertEquals("Rossi Mario Srl", name.toString());
		TextAppearanceSpan span = name.getSpans(0, name.length(), TextAppearanceSpan.class)[0];
		assertEquals("ri", name.subSequence(name.getSpanStart(span), name.getSpanEnd(span)).toString());

		// The toggle starts a new search by itself, so the toggle click is wrapped to wait for the
		// toast.
		search(() -> activity.findViewById(R.id.toggleFor).performClick());
		assertEquals("2 anagrafiche trovate", activity.getActionBar().getSubtitle());
		assertEquals("Fornitori Riuniti Spa", rowName(list, 0).toString());
		// The highlight ignores case: "Fornitori Riuniti Spa" is 21 characters long and has two
		// matches, the "ri" ending "Fornitori" and the "Ri" starting "Riuniti".
		assertEquals(2, ((Spanned) rowName(list, 0)).getSpans(0, 21, TextAppearanceSpan.class).length);

		search(() -> activity.findViewById(R.id.toggleCli).performClick());
		// With toggleCli clicked and an empty query, two parties remain in the order checked
		// below.
		search(activity, "");
		assertEquals(2, list.getCount());
		assertEquals("Fornitori Riuniti Spa", rowName(list, 0).toString());
		assertEquals("Verdi Ferramenta Snc", rowName(list, 1).toString());

		// Outside zoom mode a tap starts the card and does not finish the search.
		shadowOf(list).performItemClick(1);
		Intent card = shadowOf(activity).getNextStartedActivity();
		assertEquals(AnagraficaActivity.class.getName(), card.getComponent().getClassName());
		assertEquals("C00014", card.getStringExtra("idAnagrafica"));

		// With zoomMode set, a tap returns the chosen id to the caller and finishes instead of
		// opening the card.
		Intent zoom = new Intent(RuntimeEnvironment.getApplication(), SearchAnagraficaActivity.class).putExtra("zoomMode", true);
		SearchAnagraficaActivity picker = Robolectric.buildActivity(SearchAnagraficaActivity.class, zoom).setup().get();
		search(picker, "bianchi");
		shadowOf((ListView) picker.findViewById(R.id.listSelectAnagrafica)).performItemClick(0);
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals("C00013", shadowOf(picker).getResultIntent().getStringExtra("idAnagrafica"));
	}

	/** The card shows address, phones, e-mail, web and roles; its buttons open the statement and a cart for the party. */
	@Test
	public void cardShowsThePartyAndOpensStatementAndCart() throws Exception {
		AnagraficaActivity activity = card("C00012");

		View root = activity.getWindow().getDecorView();
		assertEquals("Rossi Mario Srl", text(root, R.id.textUsername));
		assertEquals("C00012", text(root, R.id.idAnagrafica));
		// The address keeps the CRLF between its street and its town line.
		assertEquals("Via Verdi 12\r\n20100 Milano (MI)", text(root, R.id.textIndirizzo));
		assertEquals("02 7654321", text(root, R.id.textTelefono));
		assertEquals("333 1234567", text(root, R.id.textCellulare));
		assertEquals(View.GONE, activity.findViewById(R.id.layoutFax).getVisibility());
		assertEquals("acquisti@rossi.example", text(root, R.id.textEmail));
		assertEquals("www.rossi.example", text(root, R.id.textWeb));
		// Roles are shown as tags whose text colour marks them: isCli uses the "on" colour, isFor
		// does not.
		int on = activity.getResources().getColor(R.color.tipo_ana_tag_on_text_color);
		assertEquals(on, ((TextView) activity.findViewById(R.id.isCli)).getCurrentTextColor());
		assertTrue(on != ((TextView) activity.findViewById(R.id.isFor)).getCurrentTextColor());

		activity.findViewById(R.id.buttonEstrattoConto).performClick();
		Intent statement = shadowOf(activity).getNextStartedActivity();
		assertEquals(EstrattoContoActivity.class.getName(), statement.getComponent().getClassName());
		// The statement receives the whole Party as a Parcelable extra, not just its id.
		assertEquals("C00012", ((Party) statement.getParcelableExtra("anagrafica")).getPartyId());

		activity.findViewById(R.id.buttonCreateCart).performClick();
		// The cart is opened with this party as its customer, and the card finishes.
		AppTestSupport.next(activity, CartActivity.class);
		assertEquals("C00012", ServerSession.getInstance().getCart().getCustomer().getPartyId());
		assertTrue(activity.isFinishing());
	}

	/** Statement from the card: open/closed/all and customer/supplier side, entries by branch with totals, one entry's movements and instalments, empty page. */
	@Test
	public void statementByStateAndSideWithBranchesEntryDetailAndEmptyPage() throws Exception {
		AnagraficaActivity rossi = card("C00012");
		rossi.findViewById(R.id.buttonEstrattoConto).performClick();
		EstrattoContoActivity activity = AppTestSupport.next(rossi, EstrattoContoActivity.class);

		// The state option must be chosen before the side button loads the statement.
		activity.findViewById(R.id.optionTutte).performClick();
		load(activity, R.id.buttonEstrattoContoCli);
		assertEquals("Cliente - Tutte le partite", activity.getActionBar().getSubtitle());
		ExpandableListView entries = (ExpandableListView) activity.findViewById(R.id.listPartite);
		assertEquals(2, entries.getExpandableListAdapter().getGroupCount());
		assertEquals("Filiale Torino", text(onScreen(entries, 0), R.id.descProdotto));
		// The flat position of group 1 is computed, because the rows of group 0's expanded
		// children may sit between the two groups.
		View sede = onScreen(entries, entries.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1)));
		assertEquals("Sede", text(sede, R.id.descProdotto));
		// Amounts are formatted with a comma between thousands and a dot before two decimals.
		assertEquals("1,220.00", text(sede, R.id.dare));
		assertEquals("720.00", text(sede, R.id.saldo));
		assertEquals("1,525.00", shownText(activity, R.id.dareTotale));
		assertEquals("805.00", shownText(activity, R.id.avereTotale));
		assertEquals("110.00", shownText(activity, R.id.totale));

		// The row at flat position 3 opens one entry, and its detail page replaces the list page.
		shadowOf(entries).performItemClick(3);
		AppTestSupport.idle();
		assertEquals("2014/FV/120", text(activity.getWindow().getDecorView(), R.id.idPartita));
		// The postings list of the detail page reuses the listInventoryItems id.
		ListView postings = (ListView) activity.findViewById(R.id.listInventoryItems);
		assertEquals(4, postings.getAdapter().getCount());
		assertEquals("Fattura vendita Nr. 120", text(onScreen(postings, 0), R.id.descProdotto));
		View instalment = postings.getAdapter().getView(2, null, postings);
		assertEquals("Ricevuta bancaria", text(instalment, R.id.descProdotto));
		// Row 2 is built from the adapter rather than taken from the screen, so it need not be
		// laid out.
		assertEquals("110.00", text(instalment, R.id.dare));
		assertEquals("720.00", shownText(activity, R.id.totaleImponibile));
		assertEquals("110.00", shownText(activity, R.id.totale));

		// The first pop leaves the entry for the list page, the second leaves the list for the
		// page where the state and side are chosen.
		activity.getFragmentManager().popBackStackImmediate();
		activity.getFragmentManager().popBackStackImmediate();
		activity.findViewById(R.id.optionChiuse).performClick();
		load(activity, R.id.buttonEstrattoContoCli);
		assertEquals("Cliente - Solo partite chiuse", activity.getActionBar().getSubtitle());
		// With only closed entries, the first group holds a single entry.
		assertEquals(1, ((ExpandableListView) activity.findViewById(R.id.listPartite)).getExpandableListAdapter().getChildrenCount(0));

		AnagraficaActivity verdi = card("C00014");
		verdi.findViewById(R.id.buttonEstrattoConto).performClick();
		EstrattoContoActivity both = AppTestSupport.next(verdi, EstrattoContoActivity.class);
		load(both, R.id.buttonEstrattoContoFor);
		// No state was picked for this party, and the subtitle shows that the default is open
		// entries.
		assertEquals("Fornitore - Solo partite aperte", both.getActionBar().getSubtitle());
		// The group view is built straight from the adapter with no view to recycle, so it does
		// not need to be on screen.
		assertEquals("-183.00", text(((ExpandableListView) both.findViewById(R.id.listPartite)).getExpandableListAdapter()
				.getGroupView(0, true, null, null), R.id.saldo));

		both.getFragmentManager().popBackStackImmediate();
		both.findViewById(R.id.optionChiuse).performClick();
		load(both, R.id.buttonEstrattoContoCli);
		// This party has no closed customer entries: the empty page shows and the list is absent,
		// which is the second case load waits for.
		assertEquals(View.VISIBLE, both.findViewById(R.id.textEstrattoContoEmptyMessage).getVisibility());
		assertNull(both.findViewById(R.id.listPartite));
	}

	/** A statement saved when the app's process is stopped comes back from its Parcel: the item page, then the list page with its totals. */
	@Test
	public void statementRestoredFromItsParcelOpens() throws Exception {
		AnagraficaActivity rossi = card("C00012");
		rossi.findViewById(R.id.buttonEstrattoConto).performClick();
		Intent intent = shadowOf(rossi).getNextStartedActivity();
		// Built from the captured intent, rather than followed with next(), to keep the controller
		// for driving the lifecycle.
		ActivityController<EstrattoContoActivity> controller = Robolectric.buildActivity(EstrattoContoActivity.class, intent).setup();
		controller.get().findViewById(R.id.optionTutte).performClick();
		load(controller.get(), R.id.buttonEstrattoContoCli);
		shadowOf((ExpandableListView) controller.get().findViewById(R.id.listPartite)).performItemClick(3);
		AppTestSupport.idle();
		Bundle state = new Bundle();
		// The activity is paused and stopped before its state is saved, in the order the system
		// uses.
		controller.pause().stop().saveInstanceState(state);

		Parcel parcel = Parcel.obtain();
		// Marshalling and unmarshalling the Bundle forces every value in it to really be written
		// to a Parcel and read back, as it is after the process is stopped, rather than being kept
		// as live objects.
		parcel.writeBundle(state);
		byte[] bytes = parcel.marshall();
		parcel.recycle();
		parcel = Parcel.obtain();
		parcel.unmarshall(bytes, 0, bytes.length);
		// unmarshall leaves the read position at the end, so it is reset to read the Bundle from
		// the start.
		parcel.setDataPosition(0);
		// The test's class loader is passed so that the app's Parcelable classes can be recreated.
		Bundle restored = parcel.readBundle(getClass().getClassLoader());
		// setup(restored) hands the Bundle to the new activity as its saved state.
		EstrattoContoActivity activity = Robolectric.buildActivity(EstrattoContoActivity.class, intent).setup(restored).get();
		AppTestSupport.idle();
		assertEquals("2014/FV/120", text(activity.getWindow().getDecorView(), R.id.idPartita));
		assertEquals("110.00", shownText(activity, R.id.totale));

		// A single pop goes back from the restored entry to the list page, which must come back
		// with its rows and totals.
		activity.getFragmentManager().popBackStackImmediate();
		AppTestSupport.idle();
		ExpandableListView entries = (ExpandableListView) activity.findViewById(R.id.listPartite);
		assertEquals("720.00", text(onScreen(entries, entries.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1))), R.id.saldo));
		assertEquals("1,525.00", shownText(activity, R.id.dareTotale));
		assertEquals("110.00", shownText(activity, R.id.totale));
	}

	/** The list's row at the position as laid out on screen, which must be wholly visible. */
	private static View onScreen(ListView list, int position) {
		// The index is shifted by the first visible position; the row is null when scrolled out,
		// and a row cut off at the bottom also fails.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		assertTrue("row " + position + " not on screen", row != null && row.getBottom() <= list.getHeight());
		return row;
	}

	/** The text of the activity's view, which must be laid out inside the window. */
	private static String shownText(Activity activity, int id) {
		View view = activity.findViewById(id);
		// isShown also needs every ancestor to be visible, and getGlobalVisibleRect is false when
		// the view lies wholly outside the window.
		assertTrue("not on screen", view.isShown() && view.getGlobalVisibleRect(new Rect()));
		return ((TextView) view).getText().toString();
	}

	/** Taps the button and waits until the statement, or its empty page, is shown. */
	private static void load(EstrattoContoActivity activity, int button) throws InterruptedException {
		activity.findViewById(button).performClick();
		// Either the list or the empty message ends the wait, so one helper serves both the full
		// and the empty statement.
		AppTestSupport.idleUntil(() -> activity.findViewById(R.id.listPartite) != null
				|| activity.findViewById(R.id.textEstrattoContoEmptyMessage) != null);
	}
}
