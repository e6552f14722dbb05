/*
 * Lets the user confirm a locally stored inventory and send it to the server. onCreate gets the
 * document either from the file named in the intent, through InventoryLoadTask whose result it
 * waits for, or from saved state, then fills the movement date field and the two reset checkboxes.
 * The save button starts InventoryImportTask, which posts the document as JSON to the
 * "ImportInventario" service and parses an ImportSummary from the reply; on success openSaved
 * passes both to InventorySavedActivity and closes this screen. Both tasks share the progressBar
 * field and the loadTask and importTask slots, which onStop uses to dismiss the dialog and cancel
 * work still running.
 */
package net.pelvera.geniosomobile.activities;

import app.invoice.ImportSummary;
import app.invoice.InventoryDocument;
import app.invoice.InventoryFileRef;

import android.app.DatePickerDialog.OnDateSetListener;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.TextView;

import text.DelimitedTextUtils;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Date;

import net.pelvera.geniosomobile.PelveraMobile;
import net.pelvera.geniosomobile.R;

import app.util.ActivityUtils;
import app.util.DateUtils;
import app.util.JsonHelper;
import app.util.StringUtils;

import app.server.ServerSession;

import error.StatusCodeException;

public class InventorySaveActivity extends BaseInventoryActivity {
	private TextView dataMovimentoView;
	private CheckBox azzeraEsiNegCheckBox;
	private CheckBox azzeraEsiPosCheckBox;
	private InventoryDocument inventory = null;
	/**
	 * These three fields only seed the views in onCreate; afterwards the views hold the live
	 * values, which importInventory and onSaveInstanceState read.
	 */
	private String dataMovimento;
	private boolean azzeraEsiNeg;
	private boolean azzeraEsiPos;
	/**
	 * Shared by both tasks: each onPreExecute replaces it with a new dialog.
	 */
	private ProgressDialog progressBar = null;

	@Override
	protected boolean shouldIgnoreBroadcast(Context context, Intent intent) {
		// An ACTION_FINISH broadcast closes this screen and returns true without asking the base
		// class; other intents are left to the base class.
		if (StringUtils.compareNullable(
				intent.getAction(), PelveraMobile.ACTION_FINISH) == 0) {
			finish();
			return true;
		}
		return super.shouldIgnoreBroadcast(context, intent);
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerReceivers();
		// A true result ends onCreate before any content view is set, so the view fields stay
		// null.
		if (ActivityUtils.checkConnectionOrShowError(this))
			return;
		// First start reads the file named in the intent. A recreated activity with a saved
		// document restores it instead of reading the file again.
		if (savedInstanceState == null
				|| !savedInstanceState.containsKey("inventory")) {
			Bundle intentExtras = getIntent().getExtras();
			InventoryFileRef inventoryFileRef =
					(InventoryFileRef)intentExtras.get("inventory-info");
			try {
				loadTask = new InventoryLoadTask(inventoryFileRef);
				// get() waits on the calling thread, so inventory is set before the views below
				// are filled. A load failure comes back as null with loadError set, and is
				// rethrown so the one catch shows it.
				this.inventory = loadTask.execute((Void)null).get();
				if (loadTask.loadError != null)
					throw loadTask.loadError;
			} catch (Exception e) {
				ActivityUtils.showException(this, e);
				// Returning here leaves dataMovimentoView null, which makes onSaveInstanceState
				// skip saving, so a recreated screen reads the file again.
				return;
			}
			
			dataMovimento = intentExtras.getString("data-mov");
			azzeraEsiNeg = intentExtras.getBoolean("azz-esi-neg");
			azzeraEsiPos = intentExtras.getBoolean("azz-esi-pos");
			// With no date in the intent, the default is the server session timestamp in
			// day-month-year form.
			if (DelimitedTextUtils.isNullOrEmpty(dataMovimento))
				dataMovimento = DateUtils.formatDayMonthYear(
						ServerSession.getInstance().getTimestamp());
		} else {
			inventory = savedInstanceState.getParcelable("inventory");
			dataMovimento = savedInstanceState.getString("data-mov");
			azzeraEsiNeg = savedInstanceState.getBoolean("azz-esi-neg");
			azzeraEsiPos = savedInstanceState.getBoolean("azz-esi-pos");
		}
		// The label shows the description and the row count, e.g. 12 rows give "12 prodotti
		// inventariati".
		setContentView(R.layout.activity_inventory_save);
		((TextView)findViewById(R.id.labelInventoryInfo)).setText(
				Html.fromHtml(String.format("Inventario magazzino<br>"
						+ "<b>%s</b><br><b>%s</b> prodotti inventariati",
						inventory.getDescription(),
						Integer.toString(inventory.getRows().size())))); 
		dataMovimentoView = (TextView)findViewById(R.id.editDataMovimento);
		dataMovimentoView.setText(dataMovimento);
		azzeraEsiNegCheckBox =
				(CheckBox)findViewById(R.id.editAzzeraEsiNegativa);
		azzeraEsiNegCheckBox.setChecked(azzeraEsiNeg);
		azzeraEsiPosCheckBox =
				(CheckBox)findViewById(R.id.editAzzeraEsiPositiva);
		azzeraEsiPosCheckBox.setChecked(azzeraEsiPos);
		findViewById(R.id.dataMovimentoLayout).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Clicks are dropped while hasPendingRequests() reports true.
						if (hasPendingRequests())
							return;
						// A null dependent view means no second date is shifted here.
						showDatePicker(
								InventorySaveActivity.this, dataMovimentoView,
								null);
					}
				});
		findViewById(R.id.editDataMovimentoLayout).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (hasPendingRequests())
							return;
						showDatePicker(
								InventorySaveActivity.this, dataMovimentoView,
								null);
					}
				});
		findViewById(R.id.buttonSaveInventory).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (hasPendingRequests())
							return;
						importInventory();
					}
				});
		applyActionBarIcon();
	}

	/**
	 * Opens a date picker preset to the date parsed from textView, or to today when the text
	 * doesn't parse, and writes the picked day back in day-month-year form. When dependentTextView
	 * is given, its date moves by the same offset: picking the 13th where the field held the 10th
	 * moves a dependent 20th to about the 23rd.
	 */
	private void showDatePicker(
			Context context, final TextView textView,
			final TextView dependentTextView) {
		final Date initialDate =
				DateUtils.parseDefaultDate(textView.getText().toString());
		final Calendar calendar = Calendar.getInstance();
		if (initialDate != null)
			calendar.setTime(initialDate);
		OnDateSetListener dateSetListener = new OnDateSetListener() {
			@Override public void onDateSet(
					DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// pickedCal starts from now, so only its year, month and day are replaced and the
				// current time of day stays in the difference.
				Calendar pickedCal = Calendar.getInstance();
				pickedCal.set(Calendar.YEAR, year);
				pickedCal.set(Calendar.MONTH, monthOfYear);
				pickedCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				long pickedTime = pickedCal.getTimeInMillis();
				// Shift of the picked date, applied to the dependent date too
				long diffMillis = dependentTextView != null
						? pickedTime - calendar.getTimeInMillis() : 0;
				textView.setText(
						DateUtils.formatDayMonthYear(pickedCal.getTime()));
				// A dependent text that doesn't parse is left unchanged.
				if (diffMillis != 0 && dependentTextView != null) {
					String dependentText =
							dependentTextView.getText().toString();
					Date dependentDate =
							DateUtils.parseDefaultDate(dependentText);
					if (dependentDate != null) {
						dependentDate = new Date(
								dependentDate.getTime() + diffMillis);
						dependentText =
								DateUtils.formatDayMonthYear(dependentDate);
						dependentTextView.setText(dependentText);
					}
				}
			}
		};
		// Month is passed zero-based, as both Calendar and DatePicker use it.
		ActivityUtils.createDatePickerDialog(
				context, dateSetListener,
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH)).show();
	}

	/**
	 * Starts the import without waiting for it. Only on success does it move on to the result
	 * screen. Any error, including a non-OK HTTP status, is shown when the task ends.
	 */
	private void importInventory() {
		try {
			// The date text and both checkbox states are read at click time and kept in the task,
			// so later edits don't change a running import.
			importTask = new InventoryImportTask(
					inventory,
					DateUtils.parseDefaultDate(
							dataMovimentoView.getText().toString()),
					azzeraEsiNegCheckBox.isChecked(),
					azzeraEsiPosCheckBox.isChecked());
			importTask.execute((Void)null);
		} catch (Exception e) {
			// This only covers errors while building or starting the task; errors inside it are
			// reported by onPostExecute.
			ActivityUtils.showException(this, e);
		}
	}

	/**
	 * Opens the result screen with the document and summary as extras, then closes this screen so
	 * Back doesn't return to the confirmation. FLAG_ACTIVITY_CLEAR_TOP closes activities above an
	 * existing instance of the target in the task.
	 */
	private void openSaved(InventoryDocument inventory, ImportSummary result) {
		Intent openSaveActivityIntent = new Intent(
				InventorySaveActivity.this,
				InventorySavedActivity.class);
		openSaveActivityIntent.putExtra("inventory", inventory);
		openSaveActivityIntent.putExtra("result-summary", result);
		openSaveActivityIntent.addFlags(
				Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(openSaveActivityIntent);
		broadcastRefresh();
		finish();
	}

	/**
	 * Loads the document in the background and records any failure in loadError instead of
	 * throwing, for onCreate to rethrow.
	 */
	private class InventoryLoadTask
			extends AsyncTask<Void, String, InventoryDocument> {
		private final InventoryFileRef inventoryInfo;
		private Exception loadError;
		private CountDownTimer dismissTimer;

		InventoryLoadTask(InventoryFileRef inventoryInfo) {
			this.inventoryInfo = inventoryInfo;
		}

		@Override
		protected InventoryDocument doInBackground(Void... params) {
			publishProgress("Caricamento inventario in corso...");
			try {
				return InventoryDocument.load(
						InventorySaveActivity.this, inventoryInfo);
			} catch (Exception e) {
				loadError = e;
				return null;
			}
		}

		@Override
		protected void onPostExecute(InventoryDocument result) {
			// Stopping the timer first keeps a dialog from appearing after a load that ended
			// within one second.
			dismissTimer.cancel();
			if (progressBar.isShowing())
				progressBar.dismiss();
			// Once cleared, onStop no longer tries to cancel this task.
			loadTask = null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			progressBar.setMessage(values[0]);
		}

		@Override
		protected void onCancelled() {
			dismissTimer.cancel();
			if (progressBar.isShowing())
				progressBar.dismiss();
			loadTask = null;
		}

		@Override
		protected void onPreExecute() {
			progressBar = new ProgressDialog(InventorySaveActivity.this);
			progressBar.setTitle("Carica inventario");
			progressBar.setIndeterminate(true);
			progressBar.setProgressStyle(ProgressDialog. STYLE_SPINNER);
			// The dialog can't be dismissed with Back or a tap outside; only its cancel button
			// stops the task. cancel(false) doesn't interrupt the work, but the task then ends in
			// onCancelled instead of onPostExecute.
			progressBar.setCancelable(false);
			progressBar.setButton(
					DialogInterface.BUTTON_NEGATIVE,
					getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog, int which) {
							cancel(false);
						}
					});
			// With an interval longer than the 1000 ms total, onTick is never called and onFinish
			// shows the dialog after one second, unless the task ends first and cancels the timer,
			// so short tasks show no dialog.
			dismissTimer = new CountDownTimer(1000, 1001) {
				public void onTick(long millisUntilFinished) {}
				public void onFinish() {
					progressBar.show();
				}
			}.start();
		}
	}

	/**
	 * Sends the document with the chosen date and flags, and keeps any failure in importError for
	 * onPostExecute to show.
	 */
	private class InventoryImportTask
			extends AsyncTask<Void, String, ImportSummary> {
		private final InventoryDocument inventory;
		private final boolean azzeraEsiNeg;
		private final boolean azzeraEsiPos;
		private Exception importError;
		private CountDownTimer hideTimer;
		private final Date syncDate;
		/**
		 * Kept in a field so the finally block can disconnect on every path.
		 */
		private HttpURLConnection connection;
		InventoryImportTask(
				InventoryDocument inventory, Date date,
				boolean azzeraEsiNeg, boolean azzeraEsiPos) {
			this.inventory = inventory;
			this.syncDate = date;
			this.azzeraEsiNeg = azzeraEsiNeg;
			this.azzeraEsiPos = azzeraEsiPos;
		}

		@Override
		protected ImportSummary doInBackground(Void... params) {
			publishProgress("Connessione con il server...");
			try {
				this.connection = ServerSession.getInstance()
						.openPostConnectionWithTimeouts(
								"ImportInventario", -1, 0);
				this.connection.setRequestProperty(
						"Content-Type", "application/json;charset=UTF-8");
				JsonWriter jsonWriter = new JsonWriter(
						new OutputStreamWriter(
								this.connection.getOutputStream(), "UTF-8"));
				// close() flushes the JSON and closes the request body; it must come before
				// getResponseCode, which sends the request and waits for the reply.
				inventory.writeJson(
						jsonWriter,
						syncDate, azzeraEsiNeg, azzeraEsiPos);
				jsonWriter.close();
				int responseCode = connection.getResponseCode();
				// Any status other than 200, e.g. 500, becomes a StatusCodeException with that
				// code and message, which the catch below stores.
				if (responseCode != HttpURLConnection.HTTP_OK)
					throw new StatusCodeException(
							responseCode, connection.getResponseMessage());
				publishProgress("Lettura risultato...");
				// The reply is decoded with the charset named in its Content-Type header.
				Charset charset = StringUtils.charsetOf(
						this.connection.getContentType());
				JsonReader jsonReader = new JsonReader(
						new InputStreamReader(
								this.connection.getInputStream(), charset));
				// Both helpers read from the same reader, in this order.
				JsonHelper.readIsValid(jsonReader);
				return ImportSummary.fromJson(jsonReader);
			} catch (Exception e) {
				importError = e;
				return null;
			} finally {
				if (connection != null)
					connection.disconnect();
			}
		}

		@Override
		protected void onPostExecute(ImportSummary result) {
			// importTask is cleared before branching. On error the user stays here and can press
			// save again; otherwise the result screen opens.
			hideTimer.cancel();
			if (progressBar.isShowing())
				progressBar.dismiss();
			importTask = null;
			if (importError != null)
				ActivityUtils.showException(
						InventorySaveActivity.this, importError);
			else
				openSaved(inventory, result);
		}

		@Override
		protected void onProgressUpdate(String... values) {
			progressBar.setMessage(values[0]);
		}

		@Override
		protected void onCancelled() {
			// A cancelled import shows no error and doesn't open the result screen.
			hideTimer.cancel();
			if (progressBar.isShowing())
				progressBar.dismiss();
			importTask = null;
		}

		@Override
		protected void onPreExecute() {
			progressBar = new ProgressDialog(InventorySaveActivity.this);
			progressBar.setTitle("Esegui inventario");
			progressBar.setIndeterminate(true);
			progressBar.setProgressStyle(ProgressDialog. STYLE_SPINNER);
			progressBar.setCancelable(false);
			progressBar.setButton(
					DialogInterface.BUTTON_NEGATIVE,
					getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog, int which) {
							cancel(false);
						}
					});
			// Same one-second delay as the load dialog, for the same reason.
			hideTimer = new CountDownTimer(1000, 1001) {
				public void onTick(long millisUntilFinished) {}
				public void onFinish() {
					progressBar.show();
				}
			}.start();
		}
	}

	/**
	 * Set only while a task runs; each task clears its own slot in onPostExecute and onCancelled.
	 */
	private InventoryLoadTask loadTask;
	private InventoryImportTask importTask;
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Up pops the fragment back stack when it has entries, otherwise acts as Back.
		if (id == android.R.id.home) {
			if (getFragmentManager().getBackStackEntryCount() > 0)
				getFragmentManager().popBackStack();
			else
				onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Nothing is saved when onCreate returned before setting up the views.
		if (dataMovimentoView == null)
			return;
		// The current view values are saved rather than the seed fields, so edits survive
		// recreation.
		savedInstanceState.putParcelable("inventory", inventory);
		savedInstanceState.putString(
				"data-mov", dataMovimentoView.getText().toString());
		savedInstanceState.putBoolean(
				"azz-esi-neg", azzeraEsiNegCheckBox.isChecked());
		savedInstanceState.putBoolean(
				"azz-esi-pos", azzeraEsiPosCheckBox.isChecked());
	}

	@Override protected void onStop() {
		super.onStop();
		// cancel(true) may interrupt the background thread; the task then ends in onCancelled,
		// which also clears its slot.
		if (progressBar != null)
			progressBar.dismiss();
		if (loadTask != null)
			loadTask.cancel(true);
		if (importTask != null)
			importTask.cancel(true);
	}
}
