package app.invoice;

import static org.junit.Assert.assertEquals;

import app.server.ServerSession;
import app.util.DateUtils;

import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class DateRangeTest {
	private static String days(DateRange range) {
		return DateUtils.formatDayMonthYear(range.getStart()) + "-" + DateUtils.formatDayMonthYear(range.getEnd());
	}

	/** The stand-in's server date is 2015-01-28, whatever the device clock says. */
	@Test
	public void presetsComparisonsAndTextsFollowTheServerDate() throws Exception {
		AppTestSupport.startLoggedIn().stop();
		Date today = ServerSession.getInstance().getServerDate();
		DateRange yesterday = DateRange.preset('i', today), last7 = DateRange.preset('7', today), last28 = DateRange.preset('8', today);
		assertEquals("28/01/2015-28/01/2015", days(DateRange.preset('o', today)));
		assertEquals("27/01/2015-27/01/2015", days(yesterday));
		assertEquals("22/01/2015-28/01/2015", days(last7));
		assertEquals("01/01/2015-28/01/2015", days(last28));

		// Yesterday against the same weekday a week before; a range against the equal block before it
		assertEquals("20/01/2015-20/01/2015", days(DateRange.previousPeriodWithOffset(yesterday, true)));
		assertEquals("26/01/2015-26/01/2015", days(DateRange.previousPeriod(yesterday)));
		assertEquals("15/01/2015-21/01/2015", days(DateRange.previousPeriod(last7)));
		assertEquals("01/01/2014-28/01/2014", days(DateRange.ofPreviousYear("Anno precedente", last28.getStart(), last28.getEnd())));
		assertEquals("28/01/2014-28/01/2014", days(DateRange.ofPreviousYear("Anno precedente", today, today)));

		// Days near the server date get names, other days and ranges their dates
		assertEquals("Oggi", DateRange.describeRange(today, DateUtils.endOfDay(today)));
		assertEquals("Entrate di ieri", DateRange.describeRangeStyled(yesterday.getStart(), yesterday.getEnd(), 1));
		assertEquals("L'altro ieri", DateRange.describeRange(DateUtils.addDays(today, -2), DateUtils.addDays(today, -2)));
		assertEquals("Entrate del 25/01/2015", DateRange.describeRangeStyled(DateUtils.addDays(today, -3), DateUtils.addDays(today, -3), 1));
		assertEquals("Rispetto al periodo dal 22/01/2015 al 28/01/2015", DateRange.describeRangeStyled(last7.getStart(), last7.getEnd(), 2));
		assertEquals("22/01/2015 - 28/01/2015", DateRange.describeRange(last7.getStart(), last7.getEnd()));

		// On 29 March 2015 Rome's clocks went forward: the week to 30 March has a 23-hour day, the block before keeps its length
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome"));
		try {
			DateRange spring = DateRange.preset('7', DateUtils.createDate(2015, 2, 30));
			assertEquals("17/03/2015-23/03/2015", days(DateRange.previousPeriod(spring)));
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
