/*
 * Accumulates the count and the collected and pending amounts of every report entry with one
 * division id. It also holds that division's share of the grand total, which Report.buildGroups
 * sets after all entries are added.
 */
package app.invoice;

import app.server.ServerSession;

import java.math.BigDecimal;

public class DivisionSummary {
    private String divisionId;
    private String name;
    private long count;
    private BigDecimal collected;
    private BigDecimal pending;
    private float percent;

    public DivisionSummary(ReportEntry entry) {
        divisionId = entry.getDivisionId();
        // The display name is looked up once, from the current session's company, when the first
        // entry of a division arrives.
        name = ServerSession.getInstance().getCompany().getDivision(divisionId).getName();
        count = entry.getCount();
        collected = entry.getCollected();
        pending = entry.getPending();
    }

    public String getName() {
        return name;
    }

    public String getDivisionId() {
        return divisionId;
    }

    public BigDecimal getCollected() {
        return collected;
    }

    public float getPercent() {
        return percent;
    }

    public BigDecimal getPending() {
        return pending;
    }

    public BigDecimal getTotal() {
        return collected.add(pending);
    }

    /**
     * Null entries are ignored, and the amounts are added with BigDecimal, so no precision is
     * lost.
     */
    public void add(ReportEntry entry) {
        if (entry == null)
            return;

        count += entry.getCount();
        collected = collected.add(entry.getCollected());
        pending = pending.add(entry.getPending());
    }

    public void setPercent(float percent) {
        this.percent = percent;
    }
}
