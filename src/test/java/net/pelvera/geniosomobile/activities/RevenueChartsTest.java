/*
 * Walks the revenue query form through its line, bar and pie results and its empty page. It then
 * checks comparisons whose period is a different length from the main one. The query helper clicks
 * a form button and idles until the expected result view exists. Up returns to the form between
 * queries, so each step in a test builds on the form state the previous step left.
 * lineComparedUntil sets a custom comparison end through the date picker and runs the line query.
 */
package net.pelvera.geniosomobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppTestSupport.text;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import backend.StandInServer;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;

import net.pelvera.geniosomobile.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class RevenueChartsTest {
	private StandInServer server;

	@Rule
	public final TestRule stopServer = AppTestSupport.stopAfter(() -> server);

	/** Runs the query started by a form button until its result page is shown. */
	private static void query(EntrateActivity charts, int button, int resultView) throws InterruptedException {
		charts.findViewById(button).performClick();
		// Waiting for the result view, rather than idling a fixed amount, covers the server call
		// behind each query.
		AppTestSupport.idleUntil(() -> charts.findViewById(resultView) != null);
	}

	/** Stand-in today is 2015-01-28: the form starts on the last 28 days of company A's sales. */
	@Test
	public void queryFormLeadsToLineBarAndPieChartsOrTheEmptyPage() throws Exception {
		server = AppTestSupport.startLoggedIn();
		EntrateSummaryActivity summary = Robolectric.buildActivity(EntrateSummaryActivity.class).setup().get();
		// The form button is clicked only once the 28-day tile has a value and the button is
		// enabled, that is, once the summary has finished loading.
		AppTestSupport.idleUntil(() -> summary.findViewById(R.id.entLast28Value).getVisibility() == View.VISIBLE
				&& summary.findViewById(R.id.buttonEntrateQuery).isEnabled());
		summary.findViewById(R.id.buttonEntrateQuery).performClick();
		EntrateActivity charts = AppTestSupport.next(summary, EntrateActivity.class);
		AppTestSupport.idle();
		assertEquals("01/01/2015", text(charts, R.id.dataIni));
		assertEquals("28/01/2015", text(charts, R.id.dataFin));

		// Line chart against the previous 28 days, with the totals in the info box
		charts.findViewById(R.id.optCompare).performClick();
		// The previous-period comparison starts 28 days before the main start, so both windows
		// have the same length.
		assertEquals("04/12/2014", text(charts, R.id.compareDataIni));
		query(charts, R.id.buttonLineChart, R.id.lineChart);
		assertEquals("Entrate dal 01/01/2015 al 28/01/2015", text(charts, R.id.entInfoLabel));
		assertEquals("2,085.50 €", text(charts, R.id.entInfoValue));
		// Worked from the totals: 2,085.50 against 2,005.00 gives +80.50, and 80.50 / 2,005.00 is
		// about 4.01%.
		assertEquals("+80.50 € (+4.01%)", text(charts, R.id.entInfoCmp));
		LineChart line = (LineChart) charts.findViewById(R.id.lineChart);
		assertEquals(2, line.getData().getDataSets().size());
		// Dataset 0 is the main series. Index 27 is its 28th and last day, which holds the current
		// day's 295.50.
		assertEquals(295.5f, line.getData().getDataSets().get(0).getEntryForIndex(27).getY(), 0.001f);

		// A tap on the last point shows that day against its comparison day
		long now = SystemClock.uptimeMillis();
		// A press and release at the right edge, near the top, selects the last point, as the
		// assertions below show.
		line.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, line.getWidth() - 1, 1, 0));
		line.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, line.getWidth() - 1, 1, 0));
		assertEquals("Entrate di oggi", text(charts, R.id.entInfoLabel));
		assertEquals("295.50 €", text(charts, R.id.entInfoValue));
		// A change of +100.00% for the full 295.50 means the comparison day had no sales.
		assertEquals("+295.50 € (+100.00%)", text(charts, R.id.entInfoCmp));
		// The comparison day is the last day of the comparison window, lined up with the tapped
		// last day.
		assertEquals("Rispetto al 31/12/2014", text(charts, R.id.entInfoCmpLabel));

		// Bars by month: one bar per series, side by side in the month's slot
		charts.findViewById(R.id.toggleBar).performClick();
		// The month toggle regroups the same query. Dataset 0 then holds the period total of
		// 2,085.50 and dataset 1 the comparison total of 2,005.00.
		charts.findViewById(R.id.toggleMonth).performClick();
		BarChart bar = (BarChart) charts.findViewById(R.id.barChart);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(View.GONE, line.getVisibility());
		assertEquals(2085.5f, bar.getData().getDataSets().get(0).getEntryForIndex(0).getY(), 0.001f);
		assertEquals(2005f, bar.getData().getDataSets().get(1).getEntryForIndex(0).getY(), 0.001f);
		float x0 = bar.getData().getDataSets().get(0).getEntryForIndex(0).getX(), x1 = bar.getData().getDataSets().get(1).getEntryForIndex(0).getX();
		// Both bars truncate to slot 0 yet sit at least one bar width apart. This is how the two
		// series stand side by side within one month without overlapping.
		assertTrue((int) x0 == 0 && (int) x1 == 0 && x1 - x0 >= bar.getData().barWidth);

		// Up goes back to the form: the pie by division lists each division
		shadowOf(charts).clickMenuItem(android.R.id.home);
		AppTestSupport.idle();
		query(charts, R.id.buttonPieChart, R.id.listDivisioni);
		// There are two rows, one per division, and the period total appears under the list.
		assertEquals(2, ((ListView) charts.findViewById(R.id.listDivisioni)).getAdapter().getCount());
		assertEquals("2,085.50", text(charts, R.id.totaleTotale));

		// A custom period without sales shows the empty page
		shadowOf(charts).clickMenuItem(android.R.id.home);
		AppTestSupport.idle();
		((Spinner) charts.findViewById(R.id.spinnerPeriodo)).setSelection(6);
		AppTestSupport.idle();
		charts.findViewById(R.id.dataIniLayout).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months are zero-based, so 10 is the eleventh month.
		picker.updateDate(2014, 10, 1);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		// Setting only the start moves the end as well, keeping the 28-day span the period had.
		assertEquals("28/11/2014", text(charts, R.id.dataFin));
		query(charts, R.id.buttonLineChart, R.id.textEntrateEmptyMessage);
	}

	/** Custom comparison dates ending on the given day, then the line chart. */
	private static LineChart lineComparedUntil(EntrateActivity charts, int year, int month, int day) throws InterruptedException {
		charts.findViewById(R.id.compareDataFinLayout).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		query(charts, R.id.buttonLineChart, R.id.lineChart);
		return (LineChart) charts.findViewById(R.id.lineChart);
	}

	/** 28 days against a longer, then a shorter comparison: the extra days keep their place, a tap there shows the day alone. */
	@Test
	public void comparisonOfAnotherLengthInTheLineChart() throws Exception {
		server = AppTestSupport.startLoggedIn();
		EntrateActivity charts = Robolectric.buildActivity(EntrateActivity.class).setup().get();
		AppTestSupport.idle();
		charts.findViewById(R.id.optCompare).performClick();
		charts.findViewById(R.id.optCompareCustom).performClick();
		// A comparison that ends later than the main window is longer, so the main series is
		// padded. Its index 30 exists at x 30 with a value of 0, which keeps the extra comparison
		// days in their place.
		Entry extra = lineComparedUntil(charts, 2015, 0, 4).getData().getDataSets().get(0).getEntryForIndex(30);
		assertTrue(extra.getX() == 30 && extra.getY() == 0);

		shadowOf(charts).clickMenuItem(android.R.id.home);
		AppTestSupport.idle();
		LineChart line = lineComparedUntil(charts, 2014, 11, 20);
		long now = SystemClock.uptimeMillis();
		line.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, line.getWidth() - 1, 1, 0));
		assertEquals("Entrate di oggi", text(charts, R.id.entInfoLabel));
		// With the shorter comparison, the last main day has no comparison day. Only its own value
		// is shown, and the change line is hidden.
		assertEquals(View.GONE, charts.findViewById(R.id.entInfoCmp).getVisibility());
	}
}
