/*
 * Holds the entries of a report parsed from JSON, together with its date range, time unit and
 * detail code, and derives views of them on demand. getGroups and getGroupList lazily build
 * per-division totals in descending order of total. buildPeriods puts entries into days,
 * Monday-based weeks or months, and summarize folds everything into one TotalsSummary. The format
 * helpers cache DecimalFormat instances to render amounts and percentages. Every aggregation and
 * the parcel writer skip null entries.
 */
package app.invoice;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.JsonReader;

import app.server.ServerSession;
import app.util.DateUtils;
import app.util.JsonHelper;
import app.util.ParcelUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Report extends ArrayList<ReportEntry> implements Parcelable {
    /**
     * Division summaries keyed by division id, in descending order of total. This is null until
     * first requested and is reset by clear.
     */
    private LinkedHashMap<String, DivisionSummary> groups;
    private DecimalFormat percentFormat;
    private DecimalFormat shortPercentFormat;
    private DecimalFormat signedFormat;
    private DecimalFormat plainFormat;
    /**
     * The defaults 't' and 'd' are restored by clear and are passed by parse as the fallback to
     * readCharOrDefault.
     */
    private char unit = 't';
    private char detail = 'd';
    private Date startDate;
    private Date endDate;

    private Report() {
        super();
    }

    /**
     * Reads fields in the order writeToParcel writes them. The count is the number of non-null
     * entries, so exactly that many values follow.
     */
    private Report(Parcel parcel) {
        this();

        startDate = ParcelUtils.readDate(parcel);
        endDate  = ParcelUtils.readDate(parcel);
        unit = ParcelUtils.readChar(parcel);
        detail  = ParcelUtils.readChar(parcel);

        int count = parcel.readInt();
        for (int i = 0; i < count; ++i) {
            add((ReportEntry)parcel.readValue(ReportEntry.class.getClassLoader()));
        }
    }

    private void buildGroups() {
        // Group the items by division identifier
        Map<String, DivisionSummary> groups = new HashMap<>();
        DivisionSummary group;

        for (ReportEntry entry : this) {
            if (entry == null)
                continue;
            // The first entry of a division creates its summary, which also looks up the division
            // name; later entries are added to that summary.
            if (groups.containsKey(entry.getDivisionId())) {
                groups.get(entry.getDivisionId()).add(entry);
            } else {
                groups.put(entry.getDivisionId(), new DivisionSummary(entry));
            }
        }

        int size = groups.size();
        DivisionSummary[] summaries = new DivisionSummary[size];
        groups.values().toArray(summaries);

        // Each percent is its share of the grand total. For example, totals 30 and 10 give 40, so
        // the percents are 75 and 25. A zero grand total gives every division 0.
        float total = 0;

        for (int i = 0; i < size; ++i) {
            // The grand total is summed as a float, so the percents are approximate even though
            // the amounts are BigDecimal.
            total += summaries[i].getTotal().floatValue();
        }

        for (int i = 0; i < size; ++i) {
            group = summaries[i];
            group.setPercent(total != 0 ? group.getTotal().floatValue() * (100f / total) : 0);
        }

        // Negating compareTo puts the largest total first; totals 40, 10 and 25 are ordered 40,
        // 25, 10. Equal totals keep the HashMap's iteration order, which is not defined.
        Arrays.sort(summaries, new Comparator<DivisionSummary>() {
            @Override
            public int compare(DivisionSummary d1, DivisionSummary d2) {
                return -d1.getTotal().compareTo(d2.getTotal());
            }
        });

        // A LinkedHashMap keeps the sorted order for getGroups and getGroupList.
        this.groups = new LinkedHashMap<>();

        for (int i = 0;i < size; ++i) {
            group = summaries[i];
            this.groups.put(group.getDivisionId(), group);
        }
    }

    /**
     * Expects the reader to be inside the report object already, as it calls nextName without
     * beginObject. ReportEntry.parse reads each element of the entries array, including that
     * element's own braces.
     */
    public static Report parse(JsonReader reader) throws IOException {
        Report report = new Report();
        String name;

        while (reader.hasNext()) {
            name = reader.nextName();
            if (name.equals("DataIni")) {
                report.setStartDate(JsonHelper.readDate(reader));
            } else if (name.equals("DataFin")) {
                report.setEndDate(JsonHelper.readDate(reader));
            } else if (name.equals("Unita")) {
                report.setUnit(JsonHelper.readCharOrDefault(reader, 't'));
            } else if (name.equals("Dettaglio")) {
                report.setDetail(JsonHelper.readCharOrDefault(reader, 'd'));
            } else if (name.equals("Entrate")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    report.add(ReportEntry.parse(reader));
                }
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }

        return report;
    }

    /**
     * Returns periods keyed by their start in epoch milliseconds, so TreeMap iteration is
     * chronological. The range is first filled with empty periods, so gaps have zero totals, and
     * then each entry is added to the period its day falls in. An entry outside the pre-filled
     * range gets a new period of its own. Any unit other than 'd', 's' or 'm' gets no pre-fill and
     * one period per distinct entry day.
     */
    public TreeMap<Long, Period> buildPeriods(char unit, Date offset) {


        TreeMap<Long, Period> periods = new TreeMap<>();
        Date startDate = DateUtils.startOfDay(getStartDate());
        Date endDate = DateUtils.startOfDay(getEndDate());
        long offsetMillis = 0;

        // Shift the whole range so that it starts on the given date
        if (offset != null) {
            // For example, a range starting on the 1st with an offset on the 8th gives seven days
            // of milliseconds. Both range ends and every entry date are moved forward by that
            // amount.
            offsetMillis = DateUtils.startOfDay(offset).getTime() - startDate.getTime();
        }

        if (offsetMillis != 0) {
            startDate = DateUtils.startOfDay(new Date(startDate.getTime() + offsetMillis));
            // Because of the extra hour, a shifted end that lands up to an hour before midnight
            // still snaps to the following day.
            endDate = DateUtils.startOfDay(new Date(endDate.getTime() + offsetMillis + DateUtils.MILLIS_PER_HOUR));
        }

        // Pre-fill empty periods: 'd' days, 's' weeks starting on Monday, 'm' months
        if (unit == 'd') {
            Calendar start = Calendar.getInstance();
            start.setTime(startDate);
            Calendar end = Calendar.getInstance();
            end.setTime(endDate);
            long last = end.getTimeInMillis();

            // Both ends are inclusive: a range from the 3rd to the 5th gives keys for the 3rd, the
            // 4th and the 5th.
            while (start.getTimeInMillis() <= last) {
                periods.put(start.getTimeInMillis(), Period.empty(start.getTime()));
                start.add(Calendar.DAY_OF_YEAR, 1);
            }
        } else if (unit == 's') {
            Calendar start = Calendar.getInstance();
            start.setFirstDayOfWeek(Calendar.MONDAY);
            start.setTime(startDate);
            // With Monday as the first day of the week, setting DAY_OF_WEEK moves within the same
            // week. A start on Sunday the 10th goes back to Monday the 4th, and the end goes
            // forward to the Sunday of its own week.
            start.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            Calendar end = Calendar.getInstance();
            end.setFirstDayOfWeek(Calendar.MONDAY);
            end.setTime(endDate);
            end.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            long last = end.getTimeInMillis();

            while (start.getTimeInMillis() <= last) {
                periods.put(start.getTimeInMillis(), Period.empty(start.getTime()));
                start.add(Calendar.WEEK_OF_YEAR, 1);
            }
        } else if (unit == 'm') {
            Calendar start = Calendar.getInstance();
            start.setTime(startDate);
            // For example, a range from 15 January to 10 March yields keys for 1 January, 1
            // February and 1 March, because the end is pushed to 31 March.
            start.set(Calendar.DAY_OF_MONTH, 1);

            Calendar end = Calendar.getInstance();
            end.setTime(endDate);
            end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
            long last = end.getTimeInMillis();

            while (start.getTimeInMillis() <= last) {
                periods.put(start.getTimeInMillis(), Period.empty(start.getTime()));
                start.add(Calendar.MONTH, 1);
            }
        }

        Period period;
        Calendar date = Calendar.getInstance();
        // Entry keys must be cut down exactly like the pre-filled keys, Monday as first day
        // included. Otherwise an entry misses its period and creates a second one.
        date.setFirstDayOfWeek(Calendar.MONDAY);

        for (ReportEntry entry : this) {
            if (entry == null)
                continue;
            // The entry date gets the same offset as the range, so it lands in the shifted bucket.
            date.setTimeInMillis(DateUtils.startOfDay(entry.getDate()).getTime() + offsetMillis);
            if (unit == 's') {
                date.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            } else if (unit == 'm') {
                date.set(Calendar.DAY_OF_MONTH, 1);
            }
            // The time fields are zeroed after the week or month adjustment, so the key equals the
            // midnight used by the pre-filled periods.
            date.set(Calendar.HOUR_OF_DAY, 0);
            date.set(Calendar.MINUTE, 0);
            date.set(Calendar.SECOND, 0);
            date.set(Calendar.MILLISECOND, 0);

            Long timestamp = date.getTimeInMillis();

            if (periods.containsKey(timestamp)) {
                periods.get(timestamp).add(entry);
            } else {
                periods.put(timestamp, Period.fromEntry(entry));
            }
        }


        // Each period ends just before the next one starts; the last one ends at the range end
        period = null;
        long previousKey = 0L;

        // Ranges are shifted back by offsetMillis, so the periods report dates on the original
        // calendar. With monthly keys 1 January and 1 February, the January period ends at 31
        // January 23:59:59.999.
        for (Long key : periods.keySet()) {
            if (period != null) {
                period.setRange(new Date(previousKey - offsetMillis), new Date(key - offsetMillis - 1));
            }
            period = periods.get(key);
            previousKey = key;
        }

        if (period != null) {
            // The last period ends at the start of the range's last day, not at the end of that
            // day.
            period.setRange(new Date(previousKey - offsetMillis), new Date(endDate.getTime() - offsetMillis));
        }

        return periods;
    }

    public String formatAmount(BigDecimal amount) {
        // Zero is still formatted here, because forMono is true.
        return format2(getPlainFormat(), amount, true, null);
    }

    @Override
    public void clear() {
        super.clear();
        startDate = null;
        endDate = null;
        unit = 't';
        detail = 'd';
        // Clearing groups makes getGroups rebuild them from the entries added later.
        groups = null;
    }

    public String formatAmountWithSuffix(BigDecimal amount, String suffix) {
        return format2(getPlainFormat(), amount, true, suffix);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String format2(DecimalFormat format, BigDecimal amount, boolean forMono, String suffix) {
        // With forMono false, a zero amount gives null instead of text. An empty or null suffix
        // adds nothing.
        if (!forMono && BigDecimal.ZERO.compareTo(amount) == 0)
            return null;

        if (TextUtils.isEmpty(suffix)) {
            return format.format(amount);
        }

        return format.format(amount) + suffix;
    }

    public String formatSigned(BigDecimal amount, String suffix) {
        return formatSignedAmount(amount, true, suffix);
    }

    public String formatSignedAmount(BigDecimal amount, boolean forMono, String suffix) {
        return format2(getSignedFormat(), amount, forMono, suffix);
    }

    public String formatPercent(BigDecimal percent) {
        // This BigDecimal variant shows two decimals and an explicit sign, so 12.5 becomes +12.50%
        // with a dot separator. The float variant below shows one decimal and no plus sign.
        return getPercentFormat().format(percent) + "%";
    }

    public String formatPercent(float percent) {
        return getShortPercentFormat().format(percent) + "%";
    }

    public Date getEndDate() {
        return endDate;
    }

    public Date getStartDate() { return startDate; }

    public LinkedHashMap<String, DivisionSummary> getGroups() {
        if (groups == null) {
            buildGroups();
        }

        return groups;
    }

    public List<DivisionSummary> getGroupList() {
        if (groups == null) {
            buildGroups();
        }

        return new ArrayList<>(groups.values());
    }

    public DecimalFormat getPlainFormat() {
        if (plainFormat == null) {
            // Uses one decimal when the session has no company. The format is built only once, so
            // the company's decimal count is read only on the first call.
            int decimals = 1;

            if (ServerSession.getInstance().getCompany() != null) {
                decimals = ServerSession.getInstance().getCompany().getAmountDecimals();
            }

            plainFormat = new DecimalFormat();
            // Amounts always show the decimal separator and exactly the chosen number of fraction
            // digits, rounded with DecimalFormat's default half-even mode.
            plainFormat.setDecimalSeparatorAlwaysShown(true);
            plainFormat.setMinimumFractionDigits(decimals);
            plainFormat.setMaximumFractionDigits(decimals);
            plainFormat.setNegativePrefix("-");
        }

        return plainFormat;
    }

    public DecimalFormat getSignedFormat() {
        if (signedFormat == null) {
            int decimals = 1;

            if (ServerSession.getInstance().getCompany() != null) {
                decimals = ServerSession.getInstance().getCompany().getAmountDecimals();
            }

            signedFormat = new DecimalFormat();
            signedFormat.setDecimalSeparatorAlwaysShown(true);
            signedFormat.setMinimumFractionDigits(decimals);
            signedFormat.setMaximumFractionDigits(decimals);
            // Zero uses the positive prefix as well, so with one decimal it shows as +0.0.
            signedFormat.setPositivePrefix("+");
            signedFormat.setNegativePrefix("-");
        }

        return signedFormat;
    }

    public DecimalFormat getPercentFormat() {
        if (percentFormat == null) {
            percentFormat = new DecimalFormat();
            percentFormat.setDecimalSeparatorAlwaysShown(false);
            percentFormat.setMinimumFractionDigits(2);
            percentFormat.setMaximumFractionDigits(2);
            percentFormat.setNegativePrefix("-");
            percentFormat.setPositivePrefix("+");
        }

        return percentFormat;
    }

    public DecimalFormat getShortPercentFormat() {
        if (shortPercentFormat == null) {
            shortPercentFormat = new DecimalFormat();
            shortPercentFormat.setDecimalSeparatorAlwaysShown(false);
            shortPercentFormat.setMinimumFractionDigits(1);
            shortPercentFormat.setMaximumFractionDigits(1);
        }

        return shortPercentFormat;
    }

    public TotalsSummary summarize() {
        // TotalsSummary receives the report's own range, then every non-null entry in list order.
        TotalsSummary totals = new TotalsSummary(getStartDate(), getEndDate());

        for (ReportEntry entry : this) {
            if (entry == null)
                continue;
            totals.accumulate(entry);
        }

        return totals;
    }

    public void setEndDate(Date date) {
        endDate = date;
    }

    public void setStartDate(Date date) { startDate = date; }

    public void setDetail(char detail) { this.detail = detail; }

    public void setUnit(char unit) {
        if (this.unit == unit)
            return;
        this.unit = unit;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        ParcelUtils.writeDate(startDate, parcel);
        ParcelUtils.writeDate(endDate, parcel);
        ParcelUtils.writeChar(unit, parcel);
        ParcelUtils.writeChar(detail, parcel);

        // Non-null entries are counted first because the reading constructor loops exactly count
        // times.
        int count = 0;
        for (ReportEntry entry : this) {
            if (entry != null)
                ++count;
        }
        parcel.writeInt(count);

        for (ReportEntry entry : this) {
            if (entry == null)
                continue;

            // writeValue tags each entry with its class, so readValue can rebuild it through
            // ReportEntry.CREATOR.
            parcel.writeValue(entry);
        }
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public Report createFromParcel(Parcel parcel) {
            return new Report(parcel);
        }

        public Report[] newArray(int size) {
            return new Report[size];
        }
    };
}
