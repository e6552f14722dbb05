/*
 * Checks the revenue summary tiles opened from home: their period totals and comparisons, a
 * refresh, and the tap that opens the division pie. The loaded helper is the wait condition used
 * after opening and after refreshing. It holds once all four value views are visible and the query
 * button is enabled.
 */
package net.pelvera.geniosomobile.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppTestSupport.text;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import backend.StandInServer;

import net.pelvera.geniosomobile.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class RevenueSummaryTest {
	private StandInServer server;

	@Rule
	public final TestRule stopServer = AppTestSupport.stopAfter(() -> server);

	private static boolean loaded(EntrateSummaryActivity summary) {
		// A single hidden tile is enough to report that the summary is still loading.
		for (int id : new int[] { R.id.entTodayValue, R.id.entYesterdayValue, R.id.entLast07Value, R.id.entLast28Value })
			if (summary.findViewById(id).getVisibility() != View.VISIBLE)
				return false;
		return summary.findViewById(R.id.buttonEntrateQuery).isEnabled();
	}

	/** Stand-in today is 2015-01-28; the tiles sum its sales of company A per period and compare. */
	@Test
	public void tilesCompareTheirPeriodsRefreshAndOpenTheDivisions() throws Exception {
		server = AppTestSupport.startLoggedIn();
		EntrateSummaryActivity summary = AppTestSupport.openFromHome(R.id.buttonEntrate, EntrateSummaryActivity.class);
		AppTestSupport.idleUntil(() -> loaded(summary));

		assertEquals("295.50 €", text(summary, R.id.entTodayValue));
		assertEquals("250.00 €", text(summary, R.id.entYesterdayValue));
		// Yesterday's 250.00 against a previous 90.00 gives +160.00, and 160.00 / 90.00 is
		// 177.78%.
		assertEquals("+160.00 € (+177.78%)", text(summary, R.id.entYesterdayCmp));
		assertEquals(summary.getString(R.string.icon_trend_up), text(summary, R.id.entYesterdayTrend));
		assertEquals("1,015.50 €", text(summary, R.id.entLast07Value));
		// 1,015.50 minus 775.50 leaves 240.00 for the previous seven days. 775.50 / 240.00 is
		// 3.23125, which is shown as +323.12%.
		assertEquals("+775.50 € (+323.12%)", text(summary, R.id.entLast07Cmp));
		assertEquals("2,085.50 €", text(summary, R.id.entLast28Value));
		assertEquals("+80.50 € (+4.01%)", text(summary, R.id.entLast28Cmp));
		assertEquals(View.VISIBLE, summary.findViewById(R.id.entLast28Trend).getVisibility());

		// Refresh clears the tiles and loads them again
		summary.findViewById(R.id.refreshEntrate).performClick();
		// Refresh hides the values at once, before any reload finishes, so this check runs without
		// idling.
		assertEquals(View.INVISIBLE, summary.findViewById(R.id.entLast07Value).getVisibility());
		AppTestSupport.idleUntil(() -> loaded(summary));
		assertEquals("1,015.50 €", text(summary, R.id.entLast07Value));
		// After the reload, the refresh label shows its normal text again.
		assertEquals(summary.getString(R.string.refresh_entrate), text(summary, R.id.labelRefreshEntrate));

		// A tap on the 7-day tile opens the pie of that period by division
		summary.findViewById(R.id.entLast07).performClick();
		// Waits until the tap has started an activity before taking it, because here the start
		// does not happen within the click itself.
		AppTestSupport.idleUntil(() -> shadowOf(summary).peekNextStartedActivity() != null);
		EntrateActivity charts = AppTestSupport.next(summary, EntrateActivity.class);
		AppTestSupport.idle();
		ListView list = (ListView) charts.findViewById(R.id.listDivisioni);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("1,015.50", text(charts, R.id.totaleTotale));
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("Sede", ((TextView) first.findViewById(R.id.descDivisione)).getText().toString());
		// 625.50 of 1,015.50 is 0.61595, which is shown as 61.6%.
		assertEquals("61.6%", ((TextView) first.findViewById(R.id.perc)).getText().toString());
		assertEquals("625.50", ((TextView) first.findViewById(R.id.totale)).getText().toString());
	}
}
