package app.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.server.ServerSession;
import backend.StandInServer;

import java.math.BigDecimal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class CartTest {
	/**
	 * Started logged in before each test and stopped after it, so every test begins with a fresh
	 * login.
	 */
	private StandInServer server;
	private Cart cart;

	@Before
	public void logIn() throws Exception {
		server = AppTestSupport.startLoggedIn();
		// The cart is the session singleton's, so the lines and amounts each test adds sit in
		// shared session state.
		cart = ServerSession.getInstance().getCart();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * compareTo ignores scale, so "2" matches a quantity held as 2.00 where equals would not.
	 */
	private static void assertAmount(String expected, BigDecimal actual) {
		assertEquals(0, new BigDecimal(expected).compareTo(actual));
	}

	/** Discounted lines, VAT rounded once per code, expenses taxed in the IDIvaSpese group; deposits stay out; split payment. */
	@Test
	public void totalsGroupLinesAndExpensesByVatCode() throws Exception {
		Party customer = Party.create();
		customer.setCustomerSplitPayment(true);
		cart.setCustomer(customer);
		assertTrue(cart.isCustomerExempt());

		Product discounted = ProductTest.product("{'IDProdotto':'X1','PrezzoImp':10,'ScoPerc1':10,'ScoPerc2':10,'ScoEuro':1,'IDIva':'22'}");
		cart.addArticle(discounted);
		InvoiceLine line = cart.addArticle(discounted);
		// Adding the same article a second time raises the quantity of the existing line instead
		// of adding a line.
		assertEquals(1, cart.getLines().size());
		assertAmount("2", line.getQuantity());
		line.setQuantityText("3");
		cart.addArticle(ProductTest.product("{'IDProdotto':'X3','PrezzoImp':0.25,'IDIva':'22'}"));
		cart.addArticle(ProductTest.product("{'IDProdotto':'X2','PrezzoImp':5,'IDIva':'10'}"));
		// 10 less 10% is 9, less 10% is 8.10, less the 1 euro discount is 7.10.
		assertAmount("7.10", line.getNetPrice());
		// 3 × 7.10 = 21.30, plus 0.25 and 5, gives 26.55.
		assertAmount("26.55", cart.getSubtotal());
		// Code 22 taxes 21.30 + 0.25 = 21.55, and 22% of that is 4.741, which rounds to 4.74; code
		// 10 gives 0.50, for 5.24 in all. Rounding each line on its own would give 4.69 + 0.06
		// instead.
		assertAmount("5.24", cart.getVatAmount());
		assertAmount("31.79", cart.getTotal());

		cart.setDiscount("2.5");
		cart.setFee("10");
		cart.setDeposit("1");
		cart.setAdjustment("20");
		cart.setRounding("5");
		cart.setTip("1");
		assertAmount("40.05", cart.getNetTotal());
		assertAmount("48.26", cart.getGrossTotal());
		// The extra amounts change the net and gross totals but leave getTotal at its earlier
		// value.
		assertAmount("31.79", cart.getTotal());

		cart.setCustomer(Party.create());
		assertFalse(cart.isCustomerExempt());

		// A line given its own description keeps apart from the same article added again
		line.setExtraDescription("Confezione regalo");
		cart.addArticle(discounted);
		// X1, X3 and X2 make three lines, and X1 added again after the description change makes a
		// fourth.
		assertEquals(4, cart.getLines().size());
	}

	/** CheckAnagraficaPerAgente: no customer passes unchecked, the agent's customer passes, another is refused, a failure is no pass. */
	@Test
	public void customerCheckRefusesOtherAgentsCustomers() throws Exception {
		assertFalse(Cart.verifyCustomer(null));
		assertTrue(Cart.verifyCustomer(cart));
		cart.setCustomer(Party.fetchById("C00012"));
		assertTrue(Cart.verifyCustomer(cart));
		cart.setCustomer(Party.fetchById("C00013"));
		assertFalse(Cart.verifyCustomer(cart));
		server.stop();
		assertThrows(Exception.class, () -> Cart.verifyCustomer(cart));
	}
}
