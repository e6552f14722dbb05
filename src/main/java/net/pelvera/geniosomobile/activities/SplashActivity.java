/*
 * Shows the splash layout and opens HomeActivity either three seconds after onStart or on a touch
 * at least one second after it. The navigated flag makes the switch happen once. onStart posts a
 * delayed message and onStop removes it, so a stopped splash does not navigate.
 */
package net.pelvera.geniosomobile.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

import net.pelvera.geniosomobile.R;

/**
 * Splash screen shown at the application startup.
 */
public class SplashActivity extends Activity {
	
	private boolean navigated;
	private long startTime;
	private SplashHandler handler;

	/**
	 * Internal utility class to perform the navigation to the home screen.
	 */
	private static class SplashHandler extends Handler {

		/**
		 * Weak so a pending message does not keep a finished activity alive; handleMessage does
		 * nothing once it is cleared.
		 */
		private WeakReference<SplashActivity> activityRef;

		public SplashHandler(SplashActivity activity) {
			this.activityRef = new WeakReference<SplashActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SplashActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}

			if (msg.what == 1) {
				// Example: onStart at uptime 5000 posts for 8000, and 8000 − 5000 = 3000 passes
				// this one-second check.
				if (SystemClock.uptimeMillis() - activity.startTime < 1000) {
					return;
				}
				if (activity.navigated) {
					return;
				}
				activity.navigated = true;
				activity.navigateToHome();
			}
		}
	}

	private void navigateToHome() {
		Intent i = new Intent(this, HomeActivity.class);
		startActivity(i);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		this.handler = new SplashActivity.SplashHandler(this);

		findViewById(R.id.splash_layout).setOnTouchListener(
				new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						long t = SystemClock.uptimeMillis();
						if (t - startTime < 1000) {
							return false;
						}
						if (navigated) {
							return false;
						}
						navigated = true;
						navigateToHome();
						return true;
					}
				});
	}
	
	protected void onStart() {
		super.onStart();

		// Reset on every start, so returning to the splash restarts both the one-second touch
		// delay and the three-second timer.
		startTime = SystemClock.uptimeMillis();
		Message msg = this.handler.obtainMessage(1);
		this.handler.sendMessageAtTime(msg, startTime + 3000);
	}

	@Override
	protected void onStop() {
		super.onStop();
		this.handler.removeMessages(1);
	}
	
}
