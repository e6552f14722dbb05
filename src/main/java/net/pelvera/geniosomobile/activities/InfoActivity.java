/*
 * About screen that shows the version string, the credits as HTML with clickable links, and a
 * server summary only when a session is logged in.
 */
package net.pelvera.geniosomobile.activities;

import android.os.Bundle;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import app.server.ServerSession;
import app.util.DateUtils;

import net.pelvera.geniosomobile.R;

public class InfoActivity extends BaseCartActivity {

	@Override
	protected boolean isInfoVisible() {
		return false;
	}

	@Override
	protected void onLogoutCompleted() {
		invalidateOptionsMenu();
		super.onLogoutCompleted();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		applyActionBarIcon();
		setContentView(R.layout.activity_info);
		long appTime = DateUtils.getAppStartTime(this);
		StringBuilder sb = new StringBuilder();

		String versionName = "2.3.17";
		sb.append(versionName);
		// The start date is appended only for a positive time, in dd/MM/yyyy form after " del ".
		// Otherwise the version appears alone.
		if (appTime > 0) {
			sb.append(" del ");
			sb.append(DateFormat.format("dd/MM/yyyy", appTime));
		}
		TextView appVersion = (TextView) findViewById(R.id.appVersion);
		appVersion.setText(sb.toString());
		TextView appCredits = (TextView) findViewById(R.id.appCredits);
		appCredits
				.setText(Html.fromHtml(getResources().getString(
						R.string.app_credits)));
		// Without LinkMovementMethod, the links produced by Html.fromHtml would show but not
		// respond to taps.
		appCredits.setMovementMethod(LinkMovementMethod.getInstance());
		// The appCredits variable is reused here for the server-info text view.
		appCredits = (TextView) findViewById(R.id.infoServer);
		View label = null;
		// The label and the server text share one visibility, which stays GONE unless the
		// logged-in branch sets it.
		int visibility = View.GONE;
		if (!ServerSession.getInstance().isLoggedIn()) {
		} else {
			String text = ServerSession.getInstance().getHtmlSummary();
			appCredits.setText(Html.fromHtml(text));
			visibility = View.VISIBLE;
		}
		label = findViewById(R.id.infoServerLabel);
		label.setVisibility(visibility);
		appCredits.setVisibility(visibility);
	}
}
