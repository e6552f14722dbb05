/*
 * Tests the login screen as home opens it: a good login, refused logins, empty fields and the demo
 * button. openLogin builds home with nobody logged in and takes the login screen that home starts.
 * It stores home in the field so that a test can later hand the login result back to it. submit
 * fills the three fields, clicks login and idles. A successful login saves the host to
 * preferences, while a refusal and the demo leave it unsaved.
 */
package net.pelvera.geniosomobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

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
public class SessionLoginTest {
	private StandInServer server;
	/**
	 * Set by openLogin; tests that feed a result back to home need openLogin to run first.
	 */
	private HomeActivity home;

	@Rule
	public final TestRule stopServer = AppTestSupport.stopAfter(() -> server);

	/** Home opens the login screen over itself when nobody is logged in. */
	private LoginActivity openLogin() {
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		return AppTestSupport.next(home, LoginActivity.class);
	}

	private static void submit(LoginActivity login, String host, String user, String password) {
		((EditText) login.findViewById(R.id.host)).setText(host);
		((EditText) login.findViewById(R.id.textUsername)).setText(user);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.buttonLogin).performClick();
		AppTestSupport.idle();
	}

	@Test
	public void loginSavesHostAndHomeShowsTheSession() throws Exception {
		server = AppTestSupport.startServer(0);
		LoginActivity login = openLogin();

		submit(login, AppTestSupport.host(server), "mario", "secret");

		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		ServerSession session = ServerSession.getInstance();
		assertTrue(session.isLoggedIn());
		assertEquals("Rossi", session.getUserLastName());
		// The server version reported at login allows the inventory import.
		assertTrue(session.isVersionSupported("ImportInventario"));
		assertEquals(AppTestSupport.host(server), AppTestSupport.prefs().getString("host", null));

		// Robolectric does not deliver the result, so home receives it on the login intent before
		// its layout is checked.
		shadowOf(home).receiveResult(login.getIntent(), Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, home.findViewById(R.id.onlineLayout).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.noAzienda).getVisibility());

		// The saved host fills the field next time
		assertEquals(AppTestSupport.host(server),
				((EditText) Robolectric.buildActivity(LoginActivity.class).setup().get().findViewById(R.id.host)).getText().toString());
	}

	@Test
	public void refusedLoginsShowAccessDenied() throws Exception {
		server = AppTestSupport.startServer(0);
		LoginActivity login = openLogin();

		submit(login, AppTestSupport.host(server), "mario", "wrong");
		// The dialog text doubles as the failure message. The (?s) flag lets the dot match across
		// line breaks in the dialog.
		assertTrue(AppTestSupport.lastDialog(), AppTestSupport.lastDialog().matches("(?s)Accesso negato: .*password è errata.*"));
		assertFalse(login.isFinishing());
		assertFalse(ServerSession.getInstance().isLoggedIn());
		// A refused login stores no host.
		assertNull(AppTestSupport.prefs().getString("host", null));

		submit(login, AppTestSupport.host(server), "luigi", "secret");
		assertTrue(AppTestSupport.lastDialog(), AppTestSupport.lastDialog().matches("(?s)Accesso negato: .*Non hai il permesso.*"));
		assertFalse(ServerSession.getInstance().isLoggedIn());
	}

	@Test
	public void emptyFieldsShowTheirErrors() {
		// No server is started, because the fields are expected to be refused before any request
		// is sent.
		AppTestSupport.reset();
		LoginActivity login = openLogin();

		// A host of a single space counts as empty, so the host is trimmed before the required
		// check.
		submit(login, " ", "", "");

		String required = login.getString(R.string.error_field_required);
		assertEquals(required, ((EditText) login.findViewById(R.id.host)).getError());
		assertEquals(required, ((EditText) login.findViewById(R.id.textUsername)).getError());
		assertEquals(required, ((EditText) login.findViewById(R.id.password)).getError());
		assertFalse(login.isFinishing());
		assertFalse(ServerSession.getInstance().isLoggedIn());
	}

	@Test
	public void demoButtonOpensTheDemoCompany() throws Exception {
		// The demo button's host is mapped to 127.0.0.1 by stubs/hosts; its port is the default 8000
		server = AppTestSupport.startServer(8000);
		LoginActivity login = openLogin();

		login.findViewById(R.id.buttonDemo).performClick();
		AppTestSupport.idle();

		assertTrue(login.isFinishing());
		ServerSession session = ServerSession.getInstance();
		assertTrue(session.isDemo());
		assertEquals("A", session.getCompanyId());
		// The demo host is not saved as the user's host.
		assertNull(AppTestSupport.prefs().getString("host", null));

		// In the demo the user profile is closed
		shadowOf(home).receiveResult(login.getIntent(), Activity.RESULT_OK, null);
		// Once home has the result, the profile button shows the demo notice and starts nothing.
		home.findViewById(R.id.buttonProfiloUtente).performClick();
		assertTrue(AppTestSupport.lastDialog(), AppTestSupport.lastDialog().contains(home.getString(R.string.unavailable_service_in_demo_message)));
		assertNull(shadowOf(home).getNextStartedActivity());
	}
}
