/*
 * Checks two screens reached from a logged-in HomeActivity: the info screen opened from the menu,
 * and the user profile with its password change. Before each test, AppTestSupport starts a
 * StandInServer on a free port, logs in as mario with company A open, and builds Home. The rule
 * then stops that server once the test ends. Each step taps a view, builds the activity that was
 * started last with AppTestSupport.next, and runs the queued work with idle() before any
 * assertion.
 */
package net.pelvera.geniosomobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppTestSupport.text;

import android.view.View;
import android.widget.EditText;

import app.server.ServerSession;
import backend.StandInServer;
import exceptions.ServerMessageException;

import net.pelvera.geniosomobile.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class SessionProfileTest {
	private StandInServer server;
	private HomeActivity home;

	@Before
	public void logIn() throws Exception {
		// startLoggedIn first clears the ServerSession singleton and the preferences, so Home is
		// built over a fresh session that is already logged in.
		server = AppTestSupport.startLoggedIn();
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	/**
	 * The supplier reads the field only when the test ends, after logIn has set it; if logIn
	 * failed before assigning it, the value is null and the server stop is skipped.
	 */
	@Rule
	public final TestRule stopServer = AppTestSupport.stopAfter(() -> server);

	@Test
	public void infoShowsVersionAndServer() {
		shadowOf(home).clickMenuItem(R.id.action_info);
		InfoActivity info = AppTestSupport.next(home, InfoActivity.class);

		// The pattern needs the version 2.3.17, then "del" and a date of two, two and four digits;
		// the first argument puts the actual text in the failure message.
		assertTrue(text(info, R.id.appVersion), text(info, R.id.appVersion).matches("2\\.3\\.17 del \\d\\d/\\d\\d/\\d{4}"));
		assertEquals(View.VISIBLE, info.findViewById(R.id.infoServer).getVisibility());
		assertEquals("Studio Contabile Licenziatario Srl\nStand-in Server (1.5.1.2)", text(info, R.id.infoServer));
	}

	@Test
	public void profileShowsTheUserAndChangesThePassword() throws Exception {
		home.findViewById(R.id.buttonProfiloUtente).performClick();
		ProfiloUtenteActivity profile = AppTestSupport.next(home, ProfiloUtenteActivity.class);
		assertEquals("mario", text(profile, R.id.textUsername));
		assertEquals("Mario", text(profile, R.id.textNome));
		assertEquals("Rossi", text(profile, R.id.textCognome));
		assertEquals("mario.rossi@example.com", text(profile, R.id.textEmail));

		// First try: the confirmation differs from the new password, so the error must appear on
		// the confirm field and the screen must stay open.
		profile.findViewById(R.id.buttonChangePassword).performClick();
		ResetPasswordActivity reset = AppTestSupport.next(profile, ResetPasswordActivity.class);
		EditText confirm = reset.findViewById(R.id.confirmPassword);
		((EditText) reset.findViewById(R.id.oldPassword)).setText("secret");
		((EditText) reset.findViewById(R.id.newPassword)).setText("nuova1");
		confirm.setText("nuova2");
		reset.findViewById(R.id.buttonChangePassword).performClick();
		// idle() waits for running AsyncTasks and then runs the main looper, so whatever the click
		// started has posted back before the asserts.
		AppTestSupport.idle();
		assertEquals(reset.getString(R.string.error_confirm_password_no_match), confirm.getError());
		assertFalse(reset.isFinishing());

		confirm.setText("nuova1");
		reset.findViewById(R.id.buttonChangePassword).performClick();
		AppTestSupport.idle();
		assertTrue(reset.isFinishing());
		// The session must now hold the new password.
		assertEquals("nuova1", ServerSession.getInstance().getPassword());

		// The session is dropped and rebuilt for each login below; refusing the old password shows
		// the change reached the server and not only the local session.
		AppTestSupport.reset();
		try {
			AppTestSupport.login(server, "mario", "secret", null);
			fail("old password accepted");
		} catch (ServerMessageException expected) {
		}
		// With a null company, login only logs in and opens no company.
		AppTestSupport.login(server, "mario", "nuova1", null);
		assertTrue(ServerSession.getInstance().isLoggedIn());
	}
}
