/*
 * One time bucket of a report. Report.buildPeriods creates it empty or from an entry, adds the
 * entries whose date falls in it, and then sets its start and end dates with setRange.
 */
package app.invoice;

import java.math.BigDecimal;
import java.util.Date;

public class Period {
    private Date startDate;
    private Date endDate;
    private long count;
    private BigDecimal collected;
    private BigDecimal pending;

    private Period(Date start, long count, BigDecimal collected, BigDecimal pending) {
        this.count = count;
        this.collected = collected;
        this.pending = pending;
    }

    public static Period fromEntry(ReportEntry entry) {
        return new Period(entry.getDate(), entry.getCount(), entry.getCollected(), entry.getPending());
    }

    public static Period empty(Date date) {
        // Zero amounts let add and getTotal work on a period that never receives an entry.
        return new Period(date, 0, BigDecimal.ZERO, BigDecimal.ZERO);
    }

    public Date getEndDate() {
        return endDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public BigDecimal getTotal() {
        return collected.add(pending);
    }

    public void add(ReportEntry entry) {
        if (entry == null)
            return;

        count += entry.getCount();
        collected = collected.add(entry.getCollected());
        pending = pending.add(entry.getPending());
    }

    /**
     * Report.buildPeriods calls this after all entries are added. The end is inclusive: one
     * millisecond before the next period's start, or the start of the range's last day for the
     * final period.
     */
    public void setRange(Date start, Date end) {
        startDate = start;
        endDate = end;
    }
}
