/*
 * Parses GetEntrate replies into Report and checks its totals, the division rows as
 * EntryDivisionAdapter renders them, the signed amount and percent texts, and the grouping of rows
 * into day, week and month periods. Each test first logs in through AppTestSupport and stops that
 * server, so the company with its division names is set before parsing. parse reads a reply the
 * way the screens do: it opens the object, lets Report.parse read the fields, then closes the
 * object.
 */
package app.invoice;

import static org.junit.Assert.assertEquals;

import adapters.EntryDivisionAdapter;

import android.util.JsonReader;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.util.DateUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import net.pelvera.geniosomobile.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.AppTestSupport;

/** GetEntrate replies of company A (divisions 01 Sede, 02 Filiale Torino), read as the revenue screens read them. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {
	/**
	 * Incassato sums to 100+25+20 = 145 and Sospeso to 50+5+50 = 105, for 250 in all. Division 01
	 * holds 100+50+50 = 200 and division 02 holds 25+20+5 = 50.
	 */
	private static final String MAIN = "{'DataIni':'2015-01-01','DataFin':'2015-01-28','Unita':'d','Dettaglio':'d','Altro':[1],'Entrate':["
			+ "{'IDDivisione':'01','Data':'2015-01-12','Tipo':'F','Count':2,'Incassato':100.00,'Sospeso':50.00},"
			+ "{'IDDivisione':'02','Data':'2015-01-12','Count':1,'Incassato':25.00},"
			+ "{'IDDivisione':'02','Data':'2015-01-18','Count':1,'Incassato':20.00,'Sospeso':5.00},"
			+ "{'IDDivisione':'01','Data':'2015-01-28','Count':1,'Sospeso':50.00}]}";

	@Before
	public void openCompany() throws Exception {
		// Only the login state it leaves behind is needed, so the returned server is stopped at
		// once.
		AppTestSupport.startLoggedIn().stop();
	}

	private static Report parse(String json) throws Exception {
		JsonReader reader = AppTestSupport.json(json);
		// Report.parse starts inside the reply object and must stop before its closing brace, or
		// endObject would fail.
		reader.beginObject();
		Report report = Report.parse(reader);
		reader.endObject();
		return report;
	}

	/** The division list rows as EntryDivisionAdapter shows them: name, share, total. */
	private static List<String> rows(Report report) {
		EntryDivisionAdapter adapter = new EntryDivisionAdapter(RuntimeEnvironment.getApplication(), report, false, false);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A null convert view makes the adapter build a fresh row, and the FrameLayout serves
			// only as its parent.
			View row = adapter.getView(i, null, new FrameLayout(RuntimeEnvironment.getApplication()));
			rows.add(((TextView) row.findViewById(R.id.descDivisione)).getText() + " " + ((TextView) row.findViewById(R.id.perc)).getText()
					+ " " + ((TextView) row.findViewById(R.id.totale)).getText());
		}
		return rows;
	}

	private static String day(long key) {
		return DateUtils.formatDayMonthYear(new Date(key));
	}

	@Test
	public void parsesRowsIntoTotalsAndDivisionsLargestFirst() throws Exception {
		Report report = parse(MAIN);
		assertEquals("01/01/2015-28/01/2015", DateUtils.formatDayMonthYear(report.getStartDate()) + "-" + DateUtils.formatDayMonthYear(report.getEndDate()));
		TotalsSummary totals = report.summarize();
		assertEquals(0, new BigDecimal("145").compareTo(totals.getFirstTotal()));
		assertEquals(0, new BigDecimal("105").compareTo(totals.getSecondTotal()));
		// The grand total is 145 + 105 = 250, written with two decimals and the suffix appended.
		assertEquals("250.00 €", report.formatAmountWithSuffix(totals.getGrandTotal(), " €"));
		// Each share is the division total over 250, so 200/250 = 80.0% and 50/250 = 20.0%, with
		// the larger division first.
		assertEquals(List.of("Sede 80.0% 200.00", "Filiale Torino 20.0% 50.00"), rows(report));

		// A comparison's delta texts carry their sign
		assertEquals("-12.50 € (-66.67%)", report.formatSigned(new BigDecimal("-12.5"), " €") + " (" + report.formatPercent(new BigDecimal("-66.67")) + ")");
	}

	/** A credit note in one division cancelling the other's sales: the shares have no total to divide. */
	@Test
	public void divisionsSummingToZeroShowNoInfiniteShare() throws Exception {
		Report report = parse("{'DataIni':'2015-01-01','DataFin':'2015-01-28','Entrate':["
				+ "{'IDDivisione':'01','Data':'2015-01-12','Count':1,'Incassato':100.00},"
				+ "{'IDDivisione':'02','Data':'2015-01-13','Count':1,'Incassato':-100.00}]}");
		// The totals 100 and -100 sum to 0, so each share shows 0.0% instead of coming from a
		// division by zero.
		assertEquals(List.of("Sede 0.0% 100.00", "Filiale Torino 0.0% -100.00"), rows(report));
	}

	@Test
	public void periodsByDayWeekAndMonth() throws Exception {
		Report report = parse(MAIN);
		// Day periods cover every day from DataIni to DataFin inclusive, 1 to 28 January, and days
		// without rows are kept.
		TreeMap<Long, Period> days = report.buildPeriods('d', null);
		assertEquals(28, days.size());
		long jan12 = DateUtils.createDate(2015, 0, 12).getTime();
		Period period = days.get(jan12);
		// The 12th gets 100+50 from division 01 and 25 from division 02, giving 175.
		assertEquals(0, new BigDecimal("175").compareTo(period.getTotal()));
		long jan13 = DateUtils.createDate(2015, 0, 13).getTime();
		// A day runs from its midnight to one millisecond before the next midnight.
		assertEquals(jan12 + "-" + (jan13 - 1), period.getStartDate().getTime() + "-" + period.getEndDate().getTime());
		// A day without rows still has a period, with a zero total.
		assertEquals(0, BigDecimal.ZERO.compareTo(days.get(jan13).getTotal()));

		// Weeks run Monday to Sunday: the Sunday 18th belongs to the week of the 12th
		TreeMap<Long, Period> weeks = report.buildPeriods('s', null);
		// Weeks are keyed on their Monday, so the first week starts on 29 December 2014, before
		// DataIni.
		assertEquals("29/12/2014 05/01/2015 12/01/2015 19/01/2015 26/01/2015",
				String.join(" ", weeks.keySet().stream().map(ReportTest::day).toArray(String[]::new)));
		// The week of the 12th holds 175 from the 12th and 25 from Sunday the 18th, giving 200.
		assertEquals(0, new BigDecimal("200").compareTo(weeks.get(jan12).getTotal()));

		TreeMap<Long, Period> months = report.buildPeriods('m', null);
		assertEquals("01/01/2015", day(months.firstKey()));
		// Both dates fall in January, so there is one month key, the 1st, and its total is the
		// whole 250.
		assertEquals(1, months.size());
		assertEquals(0, new BigDecimal("250").compareTo(months.get(months.firstKey()).getTotal()));
	}

	/** The comparison (4-31 Dec) is keyed on the main period's days, each keeping its own dates. */
	@Test
	public void comparisonPeriodsAlignWithTheMainPeriod() throws Exception {
		Report report = parse(MAIN);
		Report compare = parse("{'DataIni':'2014-12-04','DataFin':'2014-12-31','Entrate':["
				+ "{'IDDivisione':'01','Data':'2014-12-31','Count':1,'Incassato':40.00},"
				+ "{'IDDivisione':'02','Data':'2014-12-08','Count':1,'Incassato':10.00}]}");
		// Passing the main start date keys each comparison day on the matching main day, so 4
		// December maps to 1 January and 31 December to 28 January, both periods being 28 days
		// long.
		TreeMap<Long, Period> days = compare.buildPeriods('d', report.getStartDate());
		assertEquals(report.buildPeriods('d', null).keySet(), days.keySet());
		Period last = days.get(days.lastKey());
		assertEquals("31/12/2014", DateUtils.formatDayMonthYear(last.getStartDate()));
		assertEquals(0, new BigDecimal("40").compareTo(last.getTotal()));
		// 8 December is the fifth comparison day, so its 10 sits under 5 January.
		assertEquals(0, new BigDecimal("10").compareTo(days.get(DateUtils.createDate(2015, 0, 5).getTime()).getTotal()));
	}
}
