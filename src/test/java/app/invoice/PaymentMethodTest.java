/*
 * Checks that PaymentMethod.fetchAll reads the payment list from the server started by
 * AppTestSupport.startLoggedIn, with a "none" choice at the head. It also checks that a query made
 * after that server is stopped gives an empty result. The test body starts the server, and the
 * @After hook stops it.
 */
package app.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import backend.StandInServer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class PaymentMethodTest {
	private StandInServer server;

	@After
	public void stopServer() {
		// Also runs when an assertion fails, so the server never outlives its test.
		server.stop();
	}

	/** api/query/ rows by description after a prepended "(Nessuno)" (unset, code "*"), SPESE as the fee; a failed query gives none. */
	@Test
	public void paymentsFollowTheNoneChoiceWithTheirFees() throws Exception {
		server = AppTestSupport.startLoggedIn();
		List<PaymentMethod> methods = PaymentMethod.fetchAll();
		List<String> codes = new ArrayList<>();
		for (PaymentMethod method : methods)
			codes.add(method.getCode());
		// Position 0 is the prepended unset choice, and the server rows follow it.
		assertEquals(List.of("*", "BB30", "RB30", "RB3060", "RD"), codes);
		PaymentMethod none = methods.get(0);
		assertEquals("(Nessuno)", none.getDescription());
		assertTrue(none.isUnset());
		assertNull(none.getCodeOrNull());
		assertEquals("Ri.Ba. 30/60 gg", methods.get(3).getDescription());
		// compareTo is used because the fee's scale comes from the reply, and 5 and 5.00 differ
		// under equals.
		assertEquals(0, new BigDecimal("5").compareTo(methods.get(3).getExpenses()));

		// With the server stopped the query fails, and that failure must show as an empty result,
		// not as an exception.
		server.stop();
		assertTrue(PaymentMethod.fetchAllByCode().isEmpty());
	}
}
