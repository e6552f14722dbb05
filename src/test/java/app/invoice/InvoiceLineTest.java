package app.invoice;

import static org.junit.Assert.assertEquals;

import app.server.ServerSession;
import backend.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class InvoiceLineTest {
	/**
	 * Assigned inside the test and stopped after it.
	 */
	private StandInServer server;

	@After
	public void stopServer() {
		server.stop();
	}

	/** Company B (QtaDec 0, PrzDec 3, ImpDec 2): quantities whole, prices at 3 decimals, line totals, VAT and expenses in cents. */
	@Test
	public void linesKeepTheCompanyDecimals() throws Exception {
		// Port 0 with an explicit login to company B, not the default logged-in start.
		server = AppTestSupport.startServer(0);
		AppTestSupport.login(server, "mario", "secret", "B");
		Cart cart = ServerSession.getInstance().getCart();
		Product product = ProductTest.product("{'IDProdotto':'P01','PrzDec':3,'PrezzoImp':1.2345,'IDIva':'22'}");
		InvoiceLine line = cart.addArticle(product);
		assertEquals("1", line.getQuantity().toPlainString());
		// 1.2345 at 3 decimals rounds up to 1.235.
		assertEquals("1.235", line.getAmount().toPlainString());
		cart.addArticle(product);
		assertEquals("2", line.getQuantity().toPlainString());
		line.setQuantityText("2.5");
		// With no quantity decimals 2.5 becomes 3, and the line total 3 × 1.235 = 3.705 rounds to
		// 3.71.
		assertEquals("3", line.getQuantity().toPlainString());
		assertEquals("3.71", line.getLineTotal().toPlainString());

		line.setDiscountsText("10+5");
		assertEquals("10.00+5.00", line.getDiscountText());
		// 1.235 less 10% is 1.1115, less 5% is 1.055925, which rounds to 1.056.
		assertEquals("1.056", line.getNetPrice().toPlainString());
		assertEquals("3.17", cart.getSubtotal().toPlainString());
		// 3 × 1.056 = 3.168 gives a subtotal of 3.17, and 22% of 3.17 is 0.6974, which rounds to
		// 0.70.
		assertEquals("0.70", cart.getVatAmount().toPlainString());
		cart.setFee("1.005");
		// The fee is also held in cents, so 1.005 rounds up to 1.01.
		assertEquals("1.01", cart.getFee().toPlainString());
	}
}
