/*
 * Follows a cold start from the launcher intent: SplashActivity finishes after the looper has run
 * for three seconds, then starts Home. With nobody logged in, Home at once starts Login and shows
 * its offline layout.
 */
package net.pelvera.geniosomobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import net.pelvera.geniosomobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsSplashThenHomeWithLoginOverIt() {
		// Clears the session and preferences, so that no earlier login carries over.
		AppTestSupport.reset();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

		Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		// Advances the main looper's clock by three seconds and runs the tasks that become due,
		// the splash's delayed step among them.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(splash.isFinishing());

		HomeActivity home = AppTestSupport.next(splash, HomeActivity.class);
		// Home must start LoginActivity on its own, because the session was reset.
		AppTestSupport.next(home, LoginActivity.class);
		assertEquals(View.VISIBLE, home.findViewById(R.id.offlineLayout).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.onlineLayout).getVisibility());
	}
}
