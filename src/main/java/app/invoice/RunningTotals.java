/*
 * Accumulates debit, credit and balance for one branch across LedgerEntry items, using the first
 * entry's currency to format amounts. create takes the key, label and formatter from an entry but
 * does not add its amounts, so callers must also call accumulate for that entry.
 */
package app.invoice;

import java.math.BigDecimal;

public class RunningTotals
{
    private final PaymentLedger formatter;
    private final String key;
    private final String label;

    private BigDecimal totalDebit;
    private BigDecimal totalCredit;
    private BigDecimal balance;

    private RunningTotals(PaymentLedger formatter, String key, String label) {
        this.formatter = formatter;
        this.key = key;
        this.label = label;
        totalDebit = BigDecimal.ZERO;
        totalCredit = BigDecimal.ZERO;
        balance = BigDecimal.ZERO;
    }

    public static RunningTotals create(LedgerEntry item) {
        // Copies only identity and formatter; the totals start at zero.
        return new RunningTotals(item.getCurrency(), item.getBranchId(), item.getBranchDesc());
    }

    public void accumulate(LedgerEntry item) {
        totalDebit = totalDebit.add(item.getDebit());
        totalCredit = totalCredit.add(item.getCredit());
        // Balance is recomputed from the running sums on each call, so debits 100 and credits 40
        // give 60.
        balance = totalDebit.subtract(totalCredit);
    }

    public String format(BigDecimal value) {
        return formatter.formatAmount(value);
    }

    public BigDecimal getTotalCredit() {
        return totalCredit;
    }

    public BigDecimal getTotalDebit() {
        return totalDebit;
    }

    public String getLabel() {
        return label;
    }

    public String getKey() {
        return key;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public boolean isBalanced() {
        // compareTo ignores scale, so a balance of 0.00 counts as balanced, which equals would
        // not.
        return (BigDecimal.ZERO.compareTo(balance) == 0);
    }
}
