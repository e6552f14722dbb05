package testsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.JsonReader;
import android.view.View;
import android.widget.TextView;

import app.server.ServerSession;
import backend.StandInServer;

import com.nostra13.universalimageloader.core.ImageLoader;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.pelvera.geniosomobile.activities.HomeActivity;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Shared test helpers: the stand-in server, a session logged in as the app does, clean state, looper waits. */
public final class AppTestSupport {
	private AppTestSupport() {
	}

	/** A fresh session and empty preferences, then the stand-in on a free port (port 0) or the given one. */
	public static StandInServer startServer(int port) throws IOException {
		reset();
		return StandInServer.start(port, StandInServer.freshData());
	}

	/** The same on a free port, its data first changed by the given edit (a copy: the shipped file stays). */
	public static StandInServer startServer(Consumer<JsonObject> edit) throws IOException {
		reset();
		Path data = StandInServer.freshData();
		JsonObject json = JsonParser.parseString(Files.readString(data)).getAsJsonObject();
		edit.accept(json);
		Files.writeString(data, json.toString());
		return StandInServer.start(0, data);
	}

	/** A rule that stops the test's server, if it started one, when the test ends. */
	public static TestRule stopAfter(Supplier<StandInServer> server) {
		return new ExternalResource() {
			@Override
			protected void after() {
				// Image loads still running would report failures into the next test
				ImageLoader.getInstance().stop();
				if (server.get() != null)
					server.get().stop();
			}
		};
	}

	/** A fresh ServerSession (nobody logged in) and empty preferences. */
	public static void reset() {
		ReflectionHelpers.setStaticField(ServerSession.class, "instance", null);
		prefs().edit().clear().commit();
	}

	/** The login field's text for the stand-in. */
	public static String host(StandInServer server) {
		return "127.0.0.1:" + server.getPort();
	}

	/** Logs in as LoginActivity does (ServerSession.login), then opens the company unless it is null. */
	public static void login(StandInServer server, String user, String password, String companyId) throws Exception {
		ServerSession session = ServerSession.getInstance();
		session.login("127.0.0.1", server.getPort(), user, password);
		if (companyId != null)
			session.setCompany(session.loadCompany(companyId));
	}

	/** The stand-in on a free port, logged in as mario with company A open. */
	public static StandInServer startLoggedIn() throws Exception {
		StandInServer server = startServer(0);
		login(server, "mario", "secret", "A");
		return server;
	}

	/** Opens Home, taps the button and returns the screen it opens, which must be of the given type. */
	public static <T extends Activity> T openFromHome(int button, Class<T> type) {
		Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(button).performClick();
		return next(home, type);
	}

	/** The text of the activity's TextView. */
	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** A reader over the JSON text, written with ' for ". */
	public static JsonReader json(String text) {
		return new JsonReader(new StringReader(text.replace('\'', '"')));
	}

	/** The app's own preferences file. */
	public static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("PelveraMobile", Context.MODE_PRIVATE);
	}

	/** Lets the AsyncTasks under way end, then runs what is due on the main looper (what they posted back, among others). */
	public static void idle() {
		long end = System.currentTimeMillis() + 10000;
		do {
			while (taskUnderWay() && System.currentTimeMillis() < end)
				LockSupport.parkNanos(10000000);
			shadowOf(Looper.getMainLooper()).idle();
		} while (taskUnderWay() && System.currentTimeMillis() < end);
	}

	/** execute() runs every AsyncTask in turn on the serial executor, which holds the running one until it has posted its result. */
	private static boolean taskUnderWay() {
		synchronized (AsyncTask.SERIAL_EXECUTOR) {
			return ReflectionHelpers.getField(AsyncTask.SERIAL_EXECUTOR, "mActive") != null;
		}
	}

	/** Idles the main looper until the condition holds, for up to 10 s of work on real background threads. */
	public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		for (idle(); !condition.getAsBoolean(); idle()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("Condition not met in 10 s");
			Thread.sleep(20);
		}
	}

	/** Creates, starts and resumes the activity that the given one started last, which must be of the given type. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** "Title: text" of the last alert dialog shown (the app's dialogs put their text in a TextView), or null. */
	public static String lastDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog == null)
			return null;
		View view = shadowOf(dialog).getView();
		return shadowOf(dialog).getTitle() + ": " + (view instanceof TextView ? ((TextView) view).getText() : shadowOf(dialog).getMessage());
	}
}
