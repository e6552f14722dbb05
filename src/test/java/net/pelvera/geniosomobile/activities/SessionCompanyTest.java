/*
 * Tests choosing and closing a company within the session. The first test logs in through the
 * login screen so that the host is saved, then picks the second company. It checks that the
 * company is stored both in the session and in the last-azienda preference. After logout it logs
 * in again without typing a host and checks that the company is restored. The second test closes
 * the company, which keeps the login, then logs out to the offline home.
 */
package net.pelvera.geniosomobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.invoice.CompanySummary;
import app.server.ServerSession;
import backend.StandInServer;

import net.pelvera.geniosomobile.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class SessionCompanyTest {
	private StandInServer server;

	@Rule
	public final TestRule stopServer = AppTestSupport.stopAfter(() -> server);

	@Test
	public void chosenCompanyOpensAndIsReopenedAtTheNextLogin() throws Exception {
		server = AppTestSupport.startServer(0);
		// Logging in through the screen, rather than directly, saves the host that the second
		// login relies on.
		logIn(AppTestSupport.host(server));
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

		home.findViewById(R.id.buttonSelectAzienda).performClick();
		SelectAziendaActivity select = AppTestSupport.next(home, SelectAziendaActivity.class);
		AppTestSupport.idle();
		ListView list = select.findViewById(R.id.listSelectAzienda);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Alfa Distribuzione Srl", ((CompanySummary) list.getItemAtPosition(0)).getDescription());
		// Position 1 is the second company, whose id is B.
		list.performItemClick(null, 1, 1);

		assertTrue(select.isFinishing());
		assertEquals("B", ServerSession.getInstance().getCompanyId());
		assertEquals("B", AppTestSupport.prefs().getString("last-azienda", null));
		// Robolectric does not return the result to home by itself, so it is handed back on the
		// intent that started the selection.
		shadowOf(home).receiveResult(select.getIntent(), Activity.RESULT_OK, null);
		assertEquals("Beta Commerciale Snc", ((TextView) home.findViewById(R.id.descAzienda)).getText().toString());
		assertEquals(View.GONE, home.findViewById(R.id.noAzienda).getVisibility());

		ServerSession.getInstance().logout();
		// With null, the host field keeps the value saved by the first login.
		logIn(null);
		assertEquals("B", ServerSession.getInstance().getCompanyId());
	}

	/** Logs mario in on the login screen, typing the host unless it is null (then the saved one stays). */
	private static void logIn(String host) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Skipping setText leaves the field as the screen filled it when it opened.
		if (host != null)
			((EditText) login.findViewById(R.id.host)).setText(host);
		((EditText) login.findViewById(R.id.textUsername)).setText("mario");
		((EditText) login.findViewById(R.id.password)).setText("secret");
		login.findViewById(R.id.buttonLogin).performClick();
		AppTestSupport.idle();
		assertTrue(login.isFinishing());
	}

	@Test
	public void closeCompanyThenLogOut() throws Exception {
		server = AppTestSupport.startLoggedIn();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertEquals(View.VISIBLE, home.findViewById(R.id.descAzienda).getVisibility());

		shadowOf(home).clickMenuItem(R.id.action_chiudi_azienda);
		// Closing the company clears it but keeps the login, so home shows the no-company view.
		assertNull(ServerSession.getInstance().getCompany());
		assertTrue(ServerSession.getInstance().isLoggedIn());
		assertEquals(View.VISIBLE, home.findViewById(R.id.noAzienda).getVisibility());

		shadowOf(home).clickMenuItem(R.id.action_logout);
		assertTrue(!ServerSession.getInstance().isLoggedIn());
		assertEquals(View.VISIBLE, home.findViewById(R.id.offlineLayout).getVisibility());
		assertTrue(home.findViewById(R.id.buttonLogin).isEnabled());
	}
}
