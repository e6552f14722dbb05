package app.invoice;

import static org.junit.Assert.assertEquals;

import android.util.JsonReader;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class PaymentLedgerTest {
	/** GetEstrattoConto's Data, as the statement reads it: the reader already inside the object. */
	private static PaymentLedger ledger(String entries) throws Exception {
		JsonReader reader = AppTestSupport.json("{'ImpDec':2,'ExpireDayZero':'2015-01-28','Partite':[" + entries + "]}");
		reader.beginObject();
		return PaymentLedger.fromJson(reader);
	}

	/** Amounts rounded half up to ImpDec; entries by branch, date and number (9 before 10); number text from NumDoc when NumDocEx is missing. */
	@Test
	public void entriesAreRoundedAndSorted() throws Exception {
		List<LedgerEntry> entries = ledger("{'IDPartita':'p3','IDFiliale':'01','DescFiliale':'Sede','DataDoc':'2015-01-10','NumDoc':10,'NumDocEx':'FV/10','Dare':100.005},"
				+ "{'IDPartita':'p2','IDFiliale':'01','DescFiliale':'Sede','DataDoc':'2015-01-10','NumDoc':9,'NumDocEx':'FV/9','Avere':'30.004'},"
				+ "{'IDPartita':'p1','IDFiliale':'02','DescFiliale':'Filiale Torino','DataDoc':'2015-01-20','NumDoc':12.02}").getEntries();

		assertEquals("p1 p2 p3", entries.get(0).getEntryId() + " " + entries.get(1).getEntryId() + " " + entries.get(2).getEntryId());
		assertEquals(new BigDecimal("100.01"), entries.get(2).getDebit());
		assertEquals(new BigDecimal("30.00"), entries.get(1).getCredit());
		assertEquals("Documento Nr. 12/B del 20/01/2015", entries.get(0).getDescription());
	}

	/** The overdue balance sums the expired instalments by sign; days count from ExpireDayZero; '+' shows as debit, '-' as credit. */
	@Test
	public void expiredInstalmentsMakeTheBalanceAndTheDueLabels() throws Exception {
		LedgerEntry entry = ledger("{'IDPartita':'p','NumDoc':1,'Dare':300,'Scadenze':["
				+ "{'DataScad':'2015-01-20','Segno':'+','Totale':100.004,'IsExpired':true},"
				+ "{'DataScad':'2015-01-25','Segno':'-','Totale':40,'IsExpired':true},"
				+ "{'DataScad':'2015-02-02','Segno':'+','Totale':160,'IsExpired':false}]}").getEntries().get(0);

		assertEquals(new BigDecimal("60.00"), entry.getBalance());
		assertEquals("Scaduta da 8 giorni (20/01/2015)", entry.getDateLabel());
		PaymentDue debit = entry.getDeadlines().get(0), credit = entry.getDeadlines().get(1);
		assertEquals(new BigDecimal("100.00"), debit.getQuantity());
		assertEquals(BigDecimal.ZERO, debit.getUnitPrice());
		assertEquals(new BigDecimal("40.00"), credit.getUnitPrice());
		assertEquals(new BigDecimal("-40.00"), credit.getTotal());
		assertEquals("Fra 5 giorni (02/02/2015)", entry.getDeadlines().get(2).getCode());
	}
}
