/*
 * Holds an immutable start and end date with a label, built through static factories for presets,
 * the same span a year earlier and the span just before a given one. Static helpers turn dates
 * into Italian display text, using a date format read from the app's resources and, for relative
 * wording, the server's date. equals and hashCode look only at the label. The formatted display
 * label is computed lazily and cached.
 */
package app.invoice;

import android.content.res.Resources;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;

import app.server.ServerSession;
import app.util.DateUtils;
import net.pelvera.geniosomobile.PelveraMobile;
import net.pelvera.geniosomobile.R;

import static app.util.DateUtils.addDays;
import static app.util.DateUtils.endOfDay;
import static app.util.DateUtils.startOfDay;

/**
 * Date range stuff; that is, start and end dates.
 */
public class DateRange  {

	/**
	 * Holds the caller's label, or, when that is null or empty, the text formatLabel makes from
	 * the exact start and end.
	 */
	private final String label;

	private final Date start;
	private final Date end;


	// Cache the formatted label to avoid recalculating the same value
	// over and over.
	private String cachedLabel;



	private DateRange(String label, Date start, Date end) {

		this.start = start;
		this.end = end;
		// formatLabel compares exact instants, so a one-day range whose end is at end of day gets
		// a "date - date" label here, unlike getDisplayLabel.
		this.label = TextUtils.isEmpty(label) ? formatLabel(start, end) : label;
	}


	public static DateRange of(String label, Date start, Date end) {
		return new DateRange(label, start, end);
	}


	/**
	 * A single day maps to that whole day one year earlier. Otherwise both ends move back a year,
	 * and the end is set to the end of its day. Calendar clamps 29 February to 28
	 * February.
	 */
	public static DateRange ofPreviousYear(String label, Date start, Date end) {
		// A single day maps to one whole day a year back; the start's time of day does not matter.
		if( DateUtils.isSameDate(start, end) ) {
			Calendar c = Calendar.getInstance();
			c.setTime(start);
			c.add(Calendar.YEAR, -1);

			end = endOfDay(c.getTime());
			start = startOfDay(c.getTime());

			return new DateRange(label, start, end);
		}
		else {
			Calendar c = Calendar.getInstance();
			c.setTime(start);
			c.add(Calendar.YEAR, -1);

			start = startOfDay(c.getTime());

			// The same Calendar is reused for the end, which is shifted on its own, so a range
			// keeps its day count unless it crosses 29 February.
			c.setTime(end);
			c.add(Calendar.YEAR, -1);

			end = endOfDay(c.getTime());

			return new DateRange(label, start, end);
		}
	}


	public static DateRange custom(Date start, Date end) {
		return new DateRange("Periodo personalizzato", start, end);
	}


	/**
	 * A null label makes the constructor derive the label from the new dates.
	 */
	public static DateRange previousPeriod(DateRange range) {
		return ofWithOffset( null, range.getStart(), range.getEnd(), false);
	}


	public static DateRange previousPeriodWithOffset(DateRange range, boolean weekOffset) {
		return ofWithOffset( null, range.getStart(), range.getEnd(), weekOffset);
	}


	public static DateRange ofNamed(String label, Date start, Date end) {
		return ofWithOffset(label, start, end, false);
	}


	/**
	 * A single day moves back one day, or seven with weekOffset, to the same weekday a week
	 * earlier. A longer range moves to the block of equal length that ends the day before start;
	 * weekOffset is ignored there.
	 */
	public static DateRange ofWithOffset(String label, Date start, Date end, boolean weekOffset) {
		if( DateUtils.isSameDate(start, end) ) {
			Calendar c = Calendar.getInstance();
			c.setTime(start);

			if (weekOffset) {
				c.add(Calendar.DAY_OF_YEAR, -7);
			}
			else {
				c.add(Calendar.DAY_OF_YEAR, -1);
			}

			end = endOfDay(c.getTime());
			start = startOfDay(c.getTime());

			return new DateRange(label, start, end);
		}
		else {
			Calendar c1 = Calendar.getInstance();
			c1.setTime(startOfDay(start));

			Calendar c2 = Calendar.getInstance();
			c2.setTime(startOfDay(end));

			long ldiff = c2.getTimeInMillis() - c1.getTimeInMillis();
			// Rounded to whole days between the two midnights, so 10 to 16 March gives 6 even
			// across a daylight-saving change.
			int idiff = (int)Math.round((double)ldiff / DateUtils.MILLIS_PER_DAY);

			// Makes the count inclusive: 10 to 16 March gives 7 days.
			idiff++;


			Calendar c = Calendar.getInstance();
			c.setTime(startOfDay(start));
			// The new end is the last day before the original start, e.g. 9 March for a range
			// starting 10 March.
			c.add(Calendar.DAY_OF_YEAR, -1);
			end = endOfDay(c.getTime());

			c.setTime(startOfDay(start));
			// Going back idiff days from start gives the first day of the earlier block: 10 March
			// minus 7 is 3 March, so 3 to 9 March.
			c.add(Calendar.DAY_OF_YEAR, -idiff);
			start = startOfDay(c.getTime());

			return new DateRange(label, start, end);
		}
	}


	/**
	 * Codes 'o', 'i', 's', 'm', '7' and '8' give today, yesterday, this week, this month and the
	 * last 7 or 28 days; any other code returns null.
	 */
	public static DateRange preset(char presettype, Date refdate) {

		// Today
		if (presettype == 'o') {
			Date dday = startOfDay(refdate);

			return new DateRange(
				"Oggi",
				dday,
				endOfDay(dday));
		}

		// Yesterday
		else if (presettype == 'i') {
			Date dday = startOfDay(refdate);
			dday = DateUtils.addDays(dday, -1);

			return new DateRange(
				"Ieri",
				dday,
				endOfDay(dday));
		}


		// Weekly
		else if (presettype == 's') {
			Calendar c = Calendar.getInstance();
			// With Monday first, setting DAY_OF_WEEK stays within refdate's Monday-to-Sunday week,
			// so a Wednesday gives the Monday before it and the Sunday after it.
			c.setFirstDayOfWeek(Calendar.MONDAY);

			c.setTime(refdate);
			c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
			Date s1 = startOfDay(c.getTime());
			c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
			Date s2 = endOfDay(c.getTime());

			return new DateRange(
				"Questa settimana",
				s1, s2);
		}


		// Monthly
		else if (presettype == 'm') {
			Calendar c = Calendar.getInstance();
			c.setTime(refdate);
			// getActualMaximum follows the month's real length, e.g. 29 for February in a leap
			// year.
			c.set(Calendar.DAY_OF_MONTH, c.getActualMinimum(Calendar.DAY_OF_MONTH));
			Date s1 = startOfDay(c.getTime());
			c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
			Date s2 = endOfDay(c.getTime());

			return new DateRange(
				"Questo mese",
				s1, s2);
		}


		// Last 7 days
		else if (presettype == '7') {
			Date end_d = endOfDay(refdate);
			// Going back 6 days from refdate's day gives 7 days counting refdate itself.
			Date start_d = startOfDay(addDays(end_d, -6));

			return new DateRange(
				"Ultimi 7 giorni",
				start_d, end_d);
		}


		// Last 28 days
		else if (presettype == '8') {
			Date end_d = endOfDay(refdate);
			// Likewise 27 days back gives 28 days including refdate.
			Date start_d = startOfDay(addDays(end_d, -27));

			return new DateRange(
				"Ultimi 28 giorni",
				start_d, end_d);
		}


		return null;
	}


	/**
	 * Returns null if either date is null, and one date only when both are the exact same instant.
	 */
	public static String formatLabel(Date s1, Date s2) {
		if (s1 == null || s2 == null) {
			return null;
		}

		else if (s1.equals(s2)) {
			Resources oRes = PelveraMobile.getAppContext().getResources();
			String ds1 = oRes.getString(R.string.entrate_periodo_date_fmt);
			return DateFormat.format(ds1, s1).toString();
		}

		else {
			Resources oRes = PelveraMobile.getAppContext().getResources();
			String ds = oRes.getString(R.string.entrate_periodo_date_fmt);
			return String.format(
				"%s - %s",
				DateFormat.format(ds, s1).toString(),
				DateFormat.format(ds, s2).toString());
		}
	}


	public static String describeRange(Date start, Date end) {
		return describeRangeStyled(start, end, 0);
	}


	/**
	 * Any style other than 1 or 2 behaves like style 0; a null date gives null.
	 */
	public static String describeRangeStyled(Date start, Date end, int style) {

		// Display range, one of:
		//
		// - plain date or date range (style 0)
		// - "Entrate ..." text (style 1)
		// - "Rispetto ..." text (style 2)
		if ((start == null) ||
			(end == null)) {

			return null;
		}

		// Get reference date
		Date dToday = ServerSession.getInstance().getServerDate();
		dToday = startOfDay(dToday);

		// Modify time to a known value
		start = startOfDay(start);
		// Both ends are moved to the start of their day, so a range from a day's start to its end
		// counts as a single day.
		end = startOfDay(end);

		// Single day does not contain a range
		if (start.equals(end)) {
			// Proper "Today"
			if (start.equals(dToday)) {
				if( style == 1 ) {
					return "Entrate di oggi";
				}
				else if( style == 2 ) {
					return "Rispetto a oggi";
				}
				else {
					return "Oggi";
				}
			}

			// Proper "Yesterday"
			else if (start.equals(startOfDay(DateUtils.addDays(dToday, -1)))) {
				if( style == 1 ) {
					return "Entrate di ieri";
				}
				else if( style == 2 ) {
					return "Rispetto a ieri";
				}
				else {
					return "Ieri";
				}
			}

			// Proper 2 days ago
			else if (start.equals(startOfDay(DateUtils.addDays(dToday, -2)))) {
				if( style == 1 ) {
					return "Entrate dell'altro ieri";
				}
				else if( style == 2 ) {
					return "Rispetto all'altro ieri";
				}
				else {
					return "L'altro ieri";
				}
			}

			// Formatted date
			else {
				if( style == 1 ) {
					Resources oRes = PelveraMobile.getAppContext().getResources();
					String ds1 = oRes.getString(R.string.entrate_periodo_date_fmt);
					return "Entrate del " + DateFormat.format(ds1, start).toString();
				}
				else if( style == 2 ) {
					Resources oRes = PelveraMobile.getAppContext().getResources();
					String ds1 = oRes.getString(R.string.entrate_periodo_date_fmt);
					return "Rispetto al " + DateFormat.format(ds1, start).toString();
				}
				else {
					Resources oRes = PelveraMobile.getAppContext().getResources();
					String ds1 = oRes.getString(R.string.entrate_periodo_date_fmt);
					return DateFormat.format(ds1, start).toString();
				}
			}
		}
		// Range of several days
		else {
			Resources oRes = PelveraMobile.getAppContext().getResources();
			String ds = oRes.getString(R.string.entrate_periodo_date_fmt);

			if( style == 1 ) {
				return String.format(
					"Entrate dal %s al %s",
					DateFormat.format(ds, start).toString(),
					DateFormat.format(ds, end).toString());
			}
			else if( style == 2 ) {
				return String.format(
					"Rispetto al periodo dal %s al %s",
					DateFormat.format(ds, start).toString(),
					DateFormat.format(ds, end).toString());
			}
			else {
				return String.format(
					"%s - %s",
					DateFormat.format(ds, start).toString(),
					DateFormat.format(ds, end).toString());
			}
		}
	}

	/**
	 * Dropping the time of day lets a one-day range show one date, even where the label shows two.
	 */
	public String getDisplayLabel() {
		if (cachedLabel == null) {
			cachedLabel = formatLabel( startOfDay(start), startOfDay(end) );
		}
		return cachedLabel;
	}


	public String getLabel() {
		return label;
	}


	/**
	 * Only labels are compared, so two "Oggi" presets built on different days are equal despite
	 * different dates.
	 */
	@Override
	public boolean equals(Object o) {

		if (this == o) {
			return true;
		}

		// Allows NULL
		else if (o == null || getClass() != o.getClass()) {
			return false;
		}

		DateRange range = (DateRange)o;

		// Same label? Good, done.
		if (!label.equals(range.label)) {
			return false;
		}


		return true;
	}


	@Override
	public int hashCode() {
		return label.hashCode();
	}


	/**
	 * Matches the label custom() assigns, ignoring case, so a caller-supplied label with the same
	 * text also counts.
	 */
	public boolean isCustom() {
		// Ignore case
		return "Periodo personalizzato".equalsIgnoreCase(label);
	}


	public Date getEnd() {
		return end;
	}


	public Date getStart() {
		return start;
	}
}
