/*
 * Shared helpers for Android activities: a date picker dialog that reports a date only on OK,
 * typed view lookup, view ID generation and full-screen error pages. Each error method replaces
 * the activity's whole content view with the offline_error layout and makes its icon and message
 * close the activity. showException chooses between the network page and the text page, and
 * checkConnectionOrShowError shows the network page before any work starts.
 */
package app.util;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import net.pelvera.geniosomobile.PelveraMobile;
import net.pelvera.geniosomobile.R;

public class ActivityUtils {
	/**
	 * Next ID for the fallback path of generateViewId. It starts at 1 and every caller shares it,
	 * so updates go through compare-and-set.
	 */
	private static final AtomicInteger nextId = new AtomicInteger(0x1);

	public static DatePickerDialog createDatePickerDialog(Context context, final DatePickerDialog.OnDateSetListener listener, int year, int month, int day) {
		// The null listener keeps the stock date-set callback out. The OK button below reads the
		// picker at click time and calls the caller's listener, so Cancel never reports a date.
		final DatePickerDialog dialog = new DatePickerDialog(context, null, year, month, day);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				DatePicker picker = dialog.getDatePicker();
				listener.onDateSet(picker, picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.getDatePicker().setCalendarViewShown(false);
		return dialog;
	}

	public static <T extends View> T findActivityView(Activity activity, int viewId) {
		// Unchecked cast: if T does not match the real view type, a ClassCastException is thrown
		// where the result is assigned.
		return (T) activity.findViewById(viewId);
	}

	public static <T extends View> T findChildView(View parent, int viewId) {
		return (T) parent.findViewById(viewId);
	}

	public static int generateViewId() {
		// La View.generateViewId che funziona solo su API levels 17 e superiori.
		if (Build.VERSION.SDK_INT >= 17) {
			return View.generateViewId();
		} else {
			// If another thread changes nextId between get and compareAndSet, the swap fails and
			// the read is repeated. The old value is returned, so the first call gives 1. Values
			// stay within 1..0x00FFFFFF, below resource IDs, which have a nonzero top byte.
			for (; ; ) {
				final int result = nextId.get();
				int newValue = result + 1;
				if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
				if (nextId.compareAndSet(result, newValue)) {
					return result;
				}
			}
		}
	}

	public static void showOfflineError(final Activity activity, String message) {
		showErrorMessage(activity, message, false);
	}

	public static void showErrorMessage(final Activity activity, String message, boolean isPlainText) {
		activity.setContentView(R.layout.offline_error);

		TextView textView = (TextView) findActivityView(activity, R.id.textOfflineMessage);
		// Unless isPlainText is set, the message is parsed as HTML, so markup such as <br/>
		// becomes a line break.
		textView.setText(!isPlainText ? Html.fromHtml(message) : message);

		findActivityView(activity, R.id.iconSuccess).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.finish();
			}
		});

		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.finish();
			}
		});
	}

	public static void showException(final Activity activity, Exception ex) {
		if(ex instanceof ConnectException) {
			ActivityUtils.showNetworkError(activity);
		} else {
			String msg = "";
			// A timeout gets a fixed message. Other exceptions show their localized message, or
			// toString when that is null. showOfflineError then reads the text as HTML.
			if (ex instanceof SocketTimeoutException) {
				msg += "Il server non ha risposto nel tempo consentito.";
			} else {
				msg += ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : ex.toString();
			}
			ActivityUtils.showOfflineError(activity, msg);
		}
	}
	public static void showNetworkError(final Activity activity) {
		activity.setContentView(R.layout.offline_error);

		TextView textView = (TextView) findActivityView(activity, R.id.textOfflineMessage);
		textView.setText(Html.fromHtml(activity.getResources().getString(R.string.error_network)));

		findActivityView(activity, R.id.iconSuccess).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.finish();
			}
		});
		// Unlike the icon, tapping the message first broadcasts the retry action and then closes
		// the activity.
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.sendBroadcast(new Intent(PelveraMobile.ACTION_RETRY_CONNECTION));
				activity.finish();
			}
		});
	}

	public static void setVisibility(View view, int visibility) {
		if (view != null) {
			view.setVisibility(visibility);
		}
	}

	/**
	 * Returns true when there is no network and the error page has already replaced the content,
	 * so the caller should stop building its own UI.
	 */
	public static boolean checkConnectionOrShowError(Activity activity) {
		// Se non c'è una connessione di rete visualizza un errore
		if (!PelveraMobile.isNetworkAvailable(activity)) {
			showNetworkError(activity);
			return true;
		}
		return false;
	}
}
