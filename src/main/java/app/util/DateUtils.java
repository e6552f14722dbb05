package app.util;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;

import app.server.BuildStamp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /**
     * 86,400,000 ms; the product is computed in int and fits.
     */
    public static long MILLIS_PER_DAY = 60 * 60 * 1000 * 24;
    public static long MILLIS_PER_HOUR = 60 * 1000 * 60;

    public static Date addDays(Date date, int day) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // A negative count moves backwards; month and year boundaries roll over.
        c.add(Calendar.DAY_OF_YEAR, day);
        return c.getTime();
    }

    public static int compareDates(Date date1, Date date2) {
        return compareDatesWithOption(date1, date2, false);
    }

    public static int compareDatesWithOption(Date date1, Date date2, boolean ignoreTime) {

        // Null sorts before any date; two nulls are equal.
        if (date1 == null && date2 == null) {
            return 0;
        }
        if (date2 == null) {
            return 1;
        }
        if (date1 == null) {
            return -1;
        }
        // Both dates are cut to local midnight, so any two times on the same calendar day compare
        // equal.
        if (ignoreTime) {
            return DateUtils.startOfDay(date1).compareTo(DateUtils.startOfDay(date2));
        }
        return date1.compareTo(date2);
    }

	public static String formatDayMonthYear(Date date) {
		return formatDate(date, "dd/MM/yyyy");
	}

	public static String formatDate(Date date, String format) {
        if (date == null) {
            return null;
        }
        // android.text.format.DateFormat, formatting in the default time zone. Returns null for a
        // null date.
        return (DateFormat.format(format, date).toString());
	}

	public static String formatIsoDate(Date date) {
		if (date == null) return null;
		return DateFormat.format("yyyy-MM-dd", date).toString();
	}

    /**
     * Midnight in the default time zone. Returns null for a null date.
     */
    public static Date startOfDay(Date date) {
        return setTimeOfDay(date, 0, 0, 0, 0);
    }

    public static Date setTimeOfDay(Date date, int hours, int mins, int secs, int ms) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, hours);
        c.set(Calendar.MINUTE, mins);
        c.set(Calendar.SECOND, secs);
        c.set(Calendar.MILLISECOND, ms);
        return c.getTime();
    }

	public static long getAppStartTime(Context context) {
		// The value is BuildStamp.BUILD_DATE, not the moment the process started.
		return BuildStamp.BUILD_DATE.getTime();
	}

    public static Date createDate(int year, int monthOfYear, int dayOfMonth) {
        return createDateTime(year, monthOfYear, dayOfMonth, 0, 0, 0, 0);
    }

	public static Date createDateTime(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute, int second, int millisec) {
		// Starts from the current time, but every field is then overwritten. Out-of-range values
		// roll over, e.g. dayOfMonth 32 in month 0 gives day 1 of month 1.
		Calendar now = Calendar.getInstance();
		now.set(Calendar.YEAR, year);
		// Zero-based as in Calendar: 0 is January.
		now.set(Calendar.MONTH, monthOfYear);
        now.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        now.set(Calendar.HOUR_OF_DAY, hourOfDay);
		now.set(Calendar.MINUTE, minute);
		now.set(Calendar.SECOND, second);
		now.set(Calendar.MILLISECOND, millisec);
		return now.getTime();
	}

    public static Date endOfDay(Date date) {
        // Last millisecond of the day, so [startOfDay, endOfDay] is an inclusive range.
        return setTimeOfDay(date, 23, 59, 59, 999);
    }

    public static Date now() {
        return Calendar.getInstance().getTime();
    }

    public static Date createTimeOfDay(int hourOfDay, int minute, int second, int millisec) {
        // Keeps today's date in the default time zone and replaces only the time fields.
        Calendar now = Calendar.getInstance();
        now.set(Calendar.HOUR_OF_DAY, hourOfDay);
        now.set(Calendar.MINUTE, minute);
        now.set(Calendar.SECOND, second);
        now.set(Calendar.MILLISECOND, millisec);
        return now.getTime();
    }

    public static Date todayMidnight() {
        return DateUtils.createTimeOfDay(0, 0, 0, 0);
    }

    public static long todayMidnightMillis() {
        return DateUtils.createTimeOfDay(0, 0, 0, 0).getTime();
    }

    /**
     * <p>Checks if two calendars represent the same day ignoring time.</p>
     *
     * <p>28 Feb 2002 00:00:00 and 28 Feb 2002 23:59:59 are equal. 28 Feb 2002 00:00:00 and 1 Mar 2002 00:00:00 are not.</p>
     *
     * @param cal1  the first calendar, not altered, not null
     * @param cal2  the second calendar, not altered, not null
     * @return true if they represent the same day
     * @throws IllegalArgumentException if either date is <code>null</code>
     */
    public static boolean isSameDay(final Calendar cal1, final Calendar cal2) {
        if (cal1 == null || cal2 == null) {
            throw new IllegalArgumentException("The date must not be null");
        }
        // ERA and YEAR are also compared because DAY_OF_YEAR repeats every year. Fields are read
        // in each calendar's own time zone.
        return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA)
                && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
    }

    /**
     * <p>Checks if two dates are on the same day ignoring time.</p>
     *
     * <p>28 Feb 2002 00:00:00 and 28 Feb 2002 23:59:59 are equal. 28 Feb 2002 00:00:00 and 1 Mar 2002 00:00:00 are not.</p>
     *
     * @param date1  the first date, not altered, not null
     * @param date2  the second date, not altered, not null
     * @return true if they represent the same day
     * @throws IllegalArgumentException if either date is <code>null</code>
     */
    public static boolean isSameDate(final Date date1, final Date date2) {
        if (date1 == null || date2 == null) {
            throw new IllegalArgumentException("The date must not be null");
        }
        final Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        final Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        return isSameDay(cal1, cal2);
    }

    public static Date parseDefaultDate(String input) {
        return DateUtils.parseDate(input, null, "dd/MM/yyyy");
    }

    public static Date parseDate(String input, final Date defaultValue, final String pattern) {
        // Null or empty input returns defaultValue without parsing.
        if (TextUtils.isEmpty(input)) return defaultValue;
        SimpleDateFormat newAnnouncementListFromDateFormat;
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe. It
        // uses the default locale and time zone.
        newAnnouncementListFromDateFormat = new SimpleDateFormat(pattern);
        Date result;
        try {
            // parse ignores trailing text after a valid date. It is lenient, so out-of-range
            // fields roll over instead of falling back to defaultValue.
            result = newAnnouncementListFromDateFormat.parse(input);
        } catch (ParseException e) {
            result = defaultValue;
        }
        return result;
    }
}
