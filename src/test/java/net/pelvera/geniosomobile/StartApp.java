/*
 * Runs the app against a StandInServer and walks through its chain of screens. start launches the
 * launcher intent through show, then lets the main looper run three seconds of posted and delayed
 * work. After that it keeps following whichever activity the last shown screen started, until no
 * new activity was started. show builds and resumes each activity, prints every visible non-empty
 * text with print, and draws the decor view into a PNG named after the step number and the
 * activity class.
 */
package net.pelvera.geniosomobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.StandInServer;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not part of the test run): the stand-in server on port 8000 (the
 * demo host's port) and the manifest's launcher activity in Robolectric with the real
 * PelveraMobile; each screen's texts are printed and a PNG of it is saved under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The server is started before any screen, so screens that contact it find it running; the
		// finally block stops it even when a screen throws.
		StandInServer server = StandInServer.start(8000);
		System.out.println("Stand-in server on 127.0.0.1:" + server.getPort());
		try {
			Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			Activity activity = show(launch, "1-start");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			// Numbering goes on from 2 after "1-start". The regex keeps only the text after the
			// last dot, so a component a.b.CartActivity gives "2-CartActivity". Only the last
			// shown activity is asked for its next start.
			for (int i = 2; (launch = shadowOf(activity).getNextStartedActivity()) != null; i++)
				activity = show(launch, i + "-" + launch.getComponent().getClassName().replaceAll(".*\\.", ""));
		} finally {
			server.stop();
		}
	}

	private static Activity show(Intent intent, String name) throws Exception {
		Activity activity = (Activity) Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
		print(root);
		// createBitmap rejects a zero width or height, so a root that was never measured still
		// gets a 1 by 1 bitmap.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		new java.io.File("target").mkdirs();
		try (OutputStream out = new FileOutputStream("target/screen-" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return activity;
	}

	private static void print(View view) {
		// An invisible or gone view is skipped together with its whole subtree. TextView
		// subclasses such as buttons and edit fields are printed too, in child order.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
