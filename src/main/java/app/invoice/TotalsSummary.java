/*
 * Sums report entries into a count and two BigDecimal totals, all starting at zero. Each
 * accumulate adds one entry's count, collected and pending amounts, and getGrandTotal adds the two
 * totals on each call.
 */
package app.invoice;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Accumulates totals from report entries.
 */
public class TotalsSummary {

	private long    count;

	private BigDecimal firstTotal;

	private BigDecimal secondTotal;


	public TotalsSummary(Date startDate, Date endDate) {
		// Default values
		count = 0;
		firstTotal = BigDecimal.ZERO;
		secondTotal = BigDecimal.ZERO;
	}



	public BigDecimal getFirstTotal() {
		return firstTotal;
	}

	public BigDecimal getGrandTotal() {
		return firstTotal.add(secondTotal);
	}

	public BigDecimal getSecondTotal() {
		return secondTotal;
	}


	public void accumulate(ReportEntry record) {
		count += record.getCount();
		// BigDecimal is immutable, so add returns a new value that must be stored back.
		firstTotal = firstTotal.add( record.getCollected() );
		secondTotal = secondTotal.add( record.getPending() );
	}
}
