/*
 * Lets an agent review the session's cart and turn it into a sales document on the server. The
 * activity hosts two pager tabs. One lists and edits cart lines and shows totals. The other sets
 * the customer, the optional ship-to and bill-to parties, the payment method and extra amounts,
 * and offers one button per document type. A button copies the form into the cart and starts
 * CalcDocumentiTask, whose preview, once confirmed, starts ImportDocumentTask; after saving,
 * CartSavedActivity opens, the session cart is cleared and this activity finishes.
 */
package net.pelvera.geniosomobile.activities;

import app.invoice.AgentPermissions;
import app.invoice.Cart;
import app.invoice.CompanyInfo;
import app.invoice.DocumentBatch;
import app.invoice.DocumentRef;
import app.invoice.InvoiceDocument;
import app.invoice.InvoiceLine;
import app.invoice.Party;
import app.invoice.PaymentMethod;
import app.cart.CartItemDialog;
import app.cart.CustomerDialogFragment;
import app.cart.DocumentDialogFragment;
import app.server.ServerSession;
import app.util.ActivityUtils;
import app.util.DebouncedItemClickListener;
import app.util.IconTextDrawable;
import app.util.InputFilters;
import app.util.JsonHelper;
import app.util.StringUtils;
import adapters.CartItemAdapter;
import adapters.PaymentSpinnerAdapter;
import content.ValueHolder;
import error.StatusCodeException;
import pager.FragmentPagerItems;
import pager.InventoryPagerAdapter;
import params.BasicNameValue;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.pelvera.geniosomobile.PelveraMobile;
import net.pelvera.geniosomobile.R;
import net.pelvera.geniosomobile.views.BusyCounterFragment;

public class CartActivity extends BaseCartActivity {
	/**
	 * Posts the cart as a batch for one document type and reads back the list of computed
	 * documents, which onCalcResult offers for confirmation. A new instance is created by
	 * calcDocumenti for each request.
	 */
	private class CalcDocumentiTask extends AsyncTask<Void, String, List<InvoiceDocument>> {
		/**
		 * Set on the background thread when any step fails; onPostExecute checks it, not the null
		 * result, to choose between the error dialog and onCalcResult.
		 */
		private Exception error;

		/**
		 * Kept as a field so the finally block can disconnect it whichever step failed.
		 */
		private HttpURLConnection connection;

		private final CountDownTimer delayTimer;
		private final ProgressDialog progressDialog;

		private final DocumentBatch batch;
		private final String documentType;

		/**
		 * The batch is built from the cart here, on the main thread, before doInBackground runs.
		 */
		CalcDocumentiTask(Cart cart, String documentType) {
			this.documentType = documentType;
			this.batch = DocumentBatch.create(cart, documentType);

			this.progressDialog = new ProgressDialog(CartActivity.this);
			this.progressDialog.setTitle("Salvataggio documento");
			this.progressDialog.setIndeterminate(true);
			this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			this.progressDialog.setCancelable(false);
			// The button calls cancel(false), which does not interrupt the thread: the request
			// still runs to its end in the background, but onCancelled runs instead of
			// onPostExecute.
			this.progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, CartActivity.this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					CalcDocumentiTask.this.cancel(false);
				}
			});

			// One-second countdown whose only job is to show the progress dialog if the request is
			// still running when it ends; onPostExecute and onCancelled cancel it, so requests
			// shorter than a second never show the dialog. The tick interval is longer than the
			// whole countdown, so onTick has nothing to do.
			this.delayTimer = new CountDownTimer(1000, 1001) {
				@Override
				public void onFinish() {
					progressDialog.show();
				}

				@Override
				public void onTick(long millisUntilFinished) {
					// Do nothing
				}
			};
		}

		@Override
		protected List<InvoiceDocument> doInBackground(Void... params) {
			List<InvoiceDocument> results = null;

			// Progress text goes through onProgressUpdate on the main thread, because the dialog
			// cannot be touched from here; it is only seen once the timer has shown the dialog.
			publishProgress("Connessione con il server...");

			try {
				connection = ServerSession.getInstance().openPostConnectionWithTimeouts("CalcolaDocumenti", -1, 0);

				// Declares UTF-8 to match the writer below, so the body encoding and the declared
				// charset agree.
				connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");

				JsonWriter jsonWriter = new JsonWriter(new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8));

				batch.writeJson(jsonWriter);

				// Closing the writer also closes the connection's output stream, which completes
				// the request body; getResponseCode then waits for the server's answer.
				jsonWriter.close();

				int responseCode = connection.getResponseCode();

				// Any status other than 200 becomes an exception and takes the error path, keeping
				// the server's message.
				if (responseCode != HttpURLConnection.HTTP_OK) {
					throw new StatusCodeException(responseCode, connection.getResponseMessage());
				}

				publishProgress("Lettura risultato...");

				// The response is decoded with the charset taken from the server's Content-Type
				// header rather than assumed.
				JsonReader jsonReader = new JsonReader(new InputStreamReader(connection.getInputStream(), StringUtils.charsetOf(connection.getContentType())));

				JsonHelper.readIsValid(jsonReader);

				results = new ArrayList<InvoiceDocument>();

				// The payload is a JSON array with one InvoiceDocument per element; an empty array
				// yields an empty list, which onCalcResult treats as nothing to show.
				jsonReader.beginArray();
				while (jsonReader.hasNext()) {
					results.add(InvoiceDocument.fromJson(jsonReader));
				}
				jsonReader.endArray();
			}
			catch (Exception err) {
				error = err;
				results = null;
			}
			finally {
				if (connection != null) { connection.disconnect(); }
			}

			return results;
		}

		@Override
		protected void onPostExecute(List<InvoiceDocument> result) {
			// Stopping the timer first keeps it from showing the dialog after the work is already
			// done.
			delayTimer.cancel();

			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			if (error != null) {
				showCalcError(documentType, error);
			}
			else {
				onCalcResult(documentType, result);
			}

			// Clears the activity's reference so onStop no longer tries to cancel a finished task.
			calcTask = null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			progressDialog.setMessage(values[0]);
		}

		@Override
		protected void onCancelled() {
			// Reached after cancel(false) from the dialog button or from onStop; onCalcResult
			// ignores null, so cancelling just drops the result.
			delayTimer.cancel();

			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			onCalcResult(documentType, null);

			calcTask = null;
		}

		@Override
		protected void onPreExecute() {
			delayTimer.start();
		}
	}

	/**
	 * Saves the cart as a document of the given type. It posts the same batch format as
	 * CalcDocumentiTask, reads the references of the created documents, then fetches the first one
	 * in full for CartSavedActivity. Started by importDocumento when the user confirms the
	 * preview.
	 */
	private class ImportDocumentTask extends AsyncTask<Void, String, InvoiceDocument> {
		private Exception error;

		private HttpURLConnection connection;

		private final CountDownTimer delayTimer;
		private final ProgressDialog progressDialog;

		private final DocumentBatch batch;
		private final String documentType;

		ImportDocumentTask(Cart cart, String documentType) {
			this.batch = DocumentBatch.create(cart, documentType);
			this.documentType = documentType;

			this.progressDialog = new ProgressDialog(CartActivity.this);
			this.progressDialog.setTitle("Salvataggio documento");
			this.progressDialog.setIndeterminate(true);
			this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			this.progressDialog.setCancelable(false);
			this.progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, CartActivity.this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ImportDocumentTask.this.cancel(false);
				}
			});

			this.delayTimer = new CountDownTimer(1000, 1001) {
				@Override
				public void onFinish() {
					progressDialog.show();
				}

				@Override
				public void onTick(long millisUntilFinished) {
					// Do nothing
				}
			};
		}

		@Override
		protected InvoiceDocument doInBackground(Void... params) {
			InvoiceDocument result = null;

			publishProgress("Connessione con il server...");

			try {
				connection = ServerSession.getInstance().openPostConnectionWithTimeouts("ImportDocumenti", -1, 0);

				connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");

				JsonWriter jsonWriter = new JsonWriter(new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8));

				batch.writeJson(jsonWriter);

				jsonWriter.close();

				int responseCode = connection.getResponseCode();

				if (responseCode != HttpURLConnection.HTTP_OK) {
					throw new StatusCodeException(responseCode, connection.getResponseMessage());
				}

				publishProgress("Lettura risultato...");

				JsonReader jsonReader = new JsonReader(new InputStreamReader(connection.getInputStream(), StringUtils.charsetOf(connection.getContentType())));

				JsonHelper.readIsValid(jsonReader);

				List<DocumentRef> docs = new ArrayList<DocumentRef>();

				jsonReader.beginArray();

				while (jsonReader.hasNext()) {
					docs.add(DocumentRef.fromJson(jsonReader));
				}

				jsonReader.endArray();

				// Only the first reference is used; with an empty array the result stays null and
				// no error is set, so onImportResult does nothing.
				if (docs.size() > 0) {
					// Ritorna solo il primo
					connection.disconnect();
					// The first connection is closed before the field is reused, so the finally
					// block disconnects this second one. The request sends the session's company
					// id and the first document id as parameters.
					connection = ServerSession.getInstance().openPostWithFilteredParams("GetDocumento",
							new ValueHolder[]{
									new BasicNameValue("idAzienda", ServerSession.getInstance().getCompanyId()),
									new BasicNameValue("idDocumento", Long.toString(docs.get(0).getDocumentId()))});

					// The status is checked again for the second call; a failure here ends in
					// showImportError even though the first call already returned document
					// references.
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						throw new StatusCodeException(connection.getResponseCode(), connection.getResponseMessage());
					}

					jsonReader = new JsonReader(new InputStreamReader(connection.getInputStream(), StringUtils.charsetOf(connection.getContentType())));

					JsonHelper.readIsValid(jsonReader);

					// Unlike the first response, this one is a single document object, not an
					// array.
					result = InvoiceDocument.fromJson(jsonReader);
				}
			}
			catch (Exception err) {
				error = err;
				result = null;
			}
			finally {
				if (connection != null) { connection.disconnect(); }
			}

			return result;
		}

		@Override
		protected void onPostExecute(InvoiceDocument result) {
			delayTimer.cancel();

			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// Errors go to the save error dialog; otherwise the fetched document, or null when no
			// reference came back, goes to onImportResult.
			if (error != null) {
				showImportError(documentType, error);
			}
			else {
				onImportResult(documentType, result);
			}

			importTask = null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			progressDialog.setMessage(values[0]);
		}

		@Override
		protected void onCancelled() {
			delayTimer.cancel();

			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// onImportResult ignores null, so a cancelled save opens nothing, while the server
			// call may still complete in the background.
			onImportResult(documentType, null);

			importTask = null;
		}

		@Override
		protected void onPreExecute() {
			delayTimer.start();
		}
	}

	/**
	 * Document tab. It shows and edits the three parties, the payment method and the extra amounts
	 * kept in the shared cart, shows the running total and starts document creation. Updates made
	 * from code are wrapped in incrementBusy/decrementBusy, and the text watchers and spinner
	 * listener return while isBusy() is true, so filling fields from the cart does not feed back
	 * into it.
	 */
	public static class CartDocumentoFragment extends BusyCounterFragment {
		/**
		 * Built lazily by getHeaderIcon and reused for all three context menu headers.
		 */
		private Drawable headerIcon;

		/**
		 * Set in onAttach; every method reaches the cart through it, so none of them may run
		 * before the fragment is attached.
		 */
		private CartActivity cartActivity;

		private View buttonOrdineCli;
		private View buttonFattura;
		private View buttonFatturaAcc;
		private View buttonDDT;
		private View buttonPreventivo;

		private Spinner paymentSpinner;

		private View sectionDestMerce;
		private View sectionDestDocumento;

		private View layoutIntestatario;
		private View layoutDestMerce;
		private View layoutDestDocumento;

		private EditText speseIncassoEdit;
		private EditText speseTrasportoEdit;
		private EditText speseAccessorieEdit;
		private EditText caparraContantiEdit;
		private EditText caparraBancaEdit;
		private EditText caparraAssegniEdit;

		private TextView totaleLordoText;

		/**
		 * Total colours: normalColor at zero or above, negativeColor below zero; both are read
		 * once in onCreateView.
		 */
		private int normalColor;
		private int negativeColor;

		/**
		 * Options menu entries that each open the matching context menu; onOptionsItemSelected
		 * tells them apart by identity.
		 */
		private MenuItem intestatarioItem;
		private MenuItem destMerceItem;
		private MenuItem destDocumentoItem;

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent intent) {
			if (resultCode == Activity.RESULT_OK) {
				if (requestCode == 201) {
					// The refresh runs inside the busy block, so refilling the amount fields does
					// not trigger onAmountChanged.
					incrementBusy();
					try {
						cartActivity.cart.setCustomer(Party.fetchById(intent.getExtras().getString("idAnagrafica")));

						refreshIntestatario();
					}
					catch (Exception err) {
						ActivityUtils.showException(cartActivity, err);
					}
					finally {
						decrementBusy();
					}

					return;
				}

				if (requestCode == 211) {
					incrementBusy();
					try {
						cartActivity.cart.setShipTo(Party.fetchById(intent.getExtras().getString("idAnagrafica")));

						refreshDestMerce();
					}
					catch (Exception err) {
						// For ship-to and bill-to a failed load only reaches the log, while a
						// failed customer load is shown in a dialog.
						err.printStackTrace();
					}
					finally {
						decrementBusy();
					}

					return;
				}

				if (requestCode == 221) {
					incrementBusy();
					try {
						cartActivity.cart.setBillTo(Party.fetchById(intent.getExtras().getString("idAnagrafica")));

						refreshDestDocumento();
					}
					catch (Exception err) {
						err.printStackTrace();
					}
					finally {
						decrementBusy();
					}

					return;
				}
			}

			super.onActivityResult(requestCode, resultCode, intent);
		}

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);

			cartActivity = (CartActivity) activity;
		}

		@Override
		public boolean onContextItemSelected(MenuItem menuItem) {
			// The menu info is not needed here: the item id alone identifies the action.
			@SuppressWarnings("unused")
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();

			// Ids come from onCreateContextMenu. The first two of each group pick a party (select
			// or change), the third edits its data and the fourth removes it. The 20x ids act on
			// the customer, 21x on the ship-to and 22x on the bill-to, where 223 goes through
			// openIntestatarioMenu, which works on getBillTo.
			switch (menuItem.getItemId()) {
			case 201:
			case 202:
				pickIntestatario();
				return true;
			case 203:
				editIntestatario();
				return true;
			case 204:
				clearIntestatario();
				return true;

			case 211:
			case 212:
				pickDestMerce();
				return true;
			case 213:
				openDestMerceMenu();
				return true;
			case 214:
				clearDestMerce();
				return true;

			case 221:
			case 222:
				pickDestDocumento();
				return true;
			case 223:
				openIntestatarioMenu();
				return true;
			case 224:
				clearDestDocumento();
				return true;
			}

			return super.onContextItemSelected(menuItem);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// Needed for onCreateOptionsMenu to be called on this fragment, so the three party
			// entries appear.
			setHasOptionsMenu(true);
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			super.onCreateContextMenu(menu, v, menuInfo);

			// True when the party is not set yet. It chooses between the select and change id and
			// label, and disables the delete entry since there is nothing to remove.
			boolean isNew;

			switch (v.getId()) {
			case R.id.layoutIntestatario:
				isNew = cartActivity.cart.getCustomer() == null;
				menu.setHeaderTitle("Intestatario");
				menu.setHeaderIcon(getHeaderIcon());
				menu.add(ContextMenu.NONE, isNew ? 201 : 202, 0, isNew ? "Seleziona intestatario" : "Cambia intestatario");
				menu.add(ContextMenu.NONE, 203, 1, "Modifica dati intestatario");
				menu.add(ContextMenu.NONE, 204, 2, "Elimina intestatario").setEnabled(!isNew);
				break;
			case R.id.layoutDestMerce:
				isNew = cartActivity.cart.getShipTo() == null;
				menu.setHeaderTitle("Destinazione merce");
				menu.setHeaderIcon(getHeaderIcon());
				menu.add(ContextMenu.NONE, isNew ? 211 : 212, 0, isNew ? "Seleziona destinazione merce" : "Cambia destinazione merce");
				menu.add(ContextMenu.NONE, 213, 1, "Modifica dati destinazione merce");
				menu.add(ContextMenu.NONE, 214, 2, "Elimina destinazione merce").setEnabled(!isNew);
				break;
			case R.id.layoutDestDocumento:
				isNew = cartActivity.cart.getBillTo() == null;
				menu.setHeaderTitle("Destinazione documento");
				menu.setHeaderIcon(getHeaderIcon());
				menu.add(ContextMenu.NONE, isNew ? 221 : 222, 0, isNew ? "Seleziona destinazione documento" : "Cambia destinazione documento");
				menu.add(ContextMenu.NONE, 223, 1, "Modifica dati destinazione documento");
				menu.add(ContextMenu.NONE, 224, 2, "Elimina destinazione documento").setEnabled(!isNew);
				break;
			}
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			intestatarioItem = menu.add("Intestatario");
			destMerceItem = menu.add("Destinazione merce");
			destDocumentoItem = menu.add("Destinazione documento");

			super.onCreateOptionsMenu(menu, inflater);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Everything up to refreshSections runs inside one busy block, so the refresh calls
			// that fill the amount fields from the cart do not fire the watchers.
			View view = inflater.inflate(R.layout.fragment_cart_documento, container, false);

			incrementBusy();
			try {
				// Agent permissions decide which document buttons are shown; refreshSections later
				// decides whether they are enabled, based on whether the cart has lines.
				AgentPermissions preferences = ServerSession.getInstance().getCompany().getPreferences();

				buttonOrdineCli = view.findViewById(R.id.buttonOrdineCli);
				buttonOrdineCli.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Each button passes its own document type code to createDocument; the
						// code then travels unchanged to both server tasks and to
						// CartSavedActivity.
						createDocument("OCL");
					}
				});

				buttonFattura = view.findViewById(R.id.buttonFattura);
				buttonFattura.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						createDocument("FTV");
					}
				});

				buttonFatturaAcc = view.findViewById(R.id.buttonFatturaAcc);
				buttonFatturaAcc.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						createDocument("FAC");
					}
				});

				buttonDDT = view.findViewById(R.id.buttonDDT);
				buttonDDT.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						createDocument("DTV");
					}
				});

				buttonPreventivo = view.findViewById(R.id.buttonPreventivo);
				buttonPreventivo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						createDocument("PRV");
					}
				});

				// Se l'utente agente non dispone dei diritti per creare un tipo di documento, il pulsante per la creazione
				// non viene mostrato
				buttonOrdineCli.setVisibility(preferences.allowsCustomerOrders() ? View.VISIBLE : View.GONE);
				buttonFattura.setVisibility(preferences.allowsSalesInvoices() ? View.VISIBLE : View.GONE);
				buttonFatturaAcc.setVisibility(preferences.allowsInvoices() ? View.VISIBLE : View.GONE);
				buttonDDT.setVisibility(preferences.allowsDeliveryNotes() ? View.VISIBLE : View.GONE);
				buttonPreventivo.setVisibility(preferences.allowsQuotes() ? View.VISIBLE : View.GONE);

				paymentSpinner = (Spinner) view.findViewById(R.id.spinnerPagamento);

				view.findViewById(R.id.sectionIntestatario);
				layoutIntestatario = view.findViewById(R.id.layoutIntestatario);
				layoutIntestatario.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Ignored while another action holds the busy count. With no customer the
						// click starts the search; otherwise it opens the edit dialog.
						if (isBusy()) return;

						incrementBusy();
						try {
							if (cartActivity.cart.getCustomer() == null) {
								pickIntestatario();
							}
							else {
								editIntestatario();
							}
						}
						finally {
							decrementBusy();
						}
					}
				});

				registerForContextMenu(layoutIntestatario);

				sectionDestMerce = view.findViewById(R.id.sectionDestMerce);
				layoutDestMerce = view.findViewById(R.id.layoutDestMerce);
				layoutDestMerce.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (isBusy()) return;

						incrementBusy();

						try {
							// A click picks a ship-to when none is set and otherwise edits the
							// current one; the context menu also offers change and delete.
							if (cartActivity.cart.getShipTo() == null) {
								pickDestMerce();
							}
							else {
								openDestMerceMenu();
							}
						}
						finally {
							decrementBusy();
						}
					}
				});

				registerForContextMenu(layoutDestMerce);

				sectionDestDocumento = view.findViewById(R.id.sectionDestDocumento);
				layoutDestDocumento = view.findViewById(R.id.layoutDestDocumento);
				layoutDestDocumento.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (isBusy()) return;

						incrementBusy();
						try {
							// An existing bill-to is edited through openIntestatarioMenu, which is
							// prefilled from getBillTo.
							if (cartActivity.cart.getBillTo() == null) {
								pickDestDocumento();
							}
							else {
								openIntestatarioMenu();
							}
						}
						finally {
							decrementBusy();
						}
					}
				});

				registerForContextMenu(layoutDestDocumento);

				speseIncassoEdit = (EditText)view.findViewById(R.id.editSpeseIncasso);
				// Each amount field gets a DecimalKeyListener built with the cart's quantity
				// decimals, the same scale the setSpese*Amount methods round to when filling it.
				speseIncassoEdit.setFilters(new InputFilter[]{new InputFilters.DecimalKeyListener(cartActivity.cart.getQuantityDecimals())});
				speseIncassoEdit.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						// Typing here updates the total at once; when the text is set from code
						// inside a busy block the watcher returns and nothing is recomputed.
						if (isBusy()) return;
						onAmountChanged();
					}
				});

				speseTrasportoEdit = (EditText)view.findViewById(R.id.editSpeseTrasporto);
				speseTrasportoEdit.setFilters(new InputFilter[]{new InputFilters.DecimalKeyListener(cartActivity.cart.getQuantityDecimals())});
				speseTrasportoEdit.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						if (isBusy()) return;
						onAmountChanged();
					}
				});

				speseAccessorieEdit = (EditText)view.findViewById(R.id.editSpeseAccessorie);
				speseAccessorieEdit.setFilters(new InputFilter[]{new InputFilters.DecimalKeyListener(cartActivity.cart.getQuantityDecimals())});
				speseAccessorieEdit.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						if (isBusy()) return;
						onAmountChanged();
					}
				});

				// The three caparra fields have no watcher, because they do not enter the shown
				// total; only createDocument copies them into the cart.
				caparraContantiEdit = (EditText)view.findViewById(R.id.editCaparraContanti);
				caparraContantiEdit.setFilters(new InputFilter[]{new InputFilters.DecimalKeyListener(cartActivity.cart.getQuantityDecimals())});

				caparraBancaEdit = (EditText)view.findViewById(R.id.editCaparraBanca);
				caparraBancaEdit.setFilters(new InputFilter[]{new InputFilters.DecimalKeyListener(cartActivity.cart.getQuantityDecimals())});

				caparraAssegniEdit = (EditText)view.findViewById(R.id.editCaparraAssegni);
				caparraAssegniEdit.setFilters(new InputFilter[]{new InputFilters.DecimalKeyListener(cartActivity.cart.getQuantityDecimals())});

				totaleLordoText = (TextView)view.findViewById(net.pelvera.geniosomobile.R.id.textTotaleLordo);

				normalColor = getResources().getColor(R.color.list_text_color);
				negativeColor = getResources().getColor(R.color.importo_negativo);

				// The spinner has no adapter yet at this point, so refreshIntestatario skips the
				// payment selection; onViewCreated sets the spinner up.
				refreshIntestatario();
				refreshDestMerce();
				refreshDestDocumento();
			}
			finally {
				decrementBusy();
			}

			// Called after the busy block ends, because updateTotale returns early while isBusy()
			// holds and the total would otherwise stay unset.
			refreshSections();

			return view;
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem menuItem) {
			View anchor;
			if (menuItem == intestatarioItem) {
				anchor = layoutIntestatario;
			}
			else if (menuItem == destMerceItem) {
				anchor = layoutDestMerce;
			}
			else if (menuItem == destDocumentoItem) {
				anchor = layoutDestDocumento;
			}
			else {
				return super.onOptionsItemSelected(menuItem);
			}

			anchor.showContextMenu();

			return true;
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);

			incrementBusy();
			try {
				// The initial selection comes from the cart's product code, which is where the
				// spinner listener stores the chosen payment code.
				setupPaymentSpinner(cartActivity.cart.getProductCode());
			}
			finally {
				decrementBusy();
			}
		}

		@Override
		public void setUserVisibleHint(boolean isVisibleToUser) {
			super.setUserVisibleHint(isVisibleToUser);

			if (isVisibleToUser) {
				refreshSections();
			}
		}

		/**
		 * Refuses with an alert when Cart.verifyCustomer rejects the current customer. Otherwise
		 * it copies all six amount fields into the cart and starts the preview request. Exceptions
		 * go only to the log.
		 */
		private void createDocument(String documentType) {
			try {
				if (Cart.verifyCustomer(cartActivity.cart)) {
					// Pairing used here: incasso to discount, trasporto to fee, accessorie to
					// deposit, then the caparra fields to adjustment, rounding and tip.
					// updateTotale and refreshIntestatario use the same pairing for the first
					// three.
					cartActivity.cart.setDiscount(speseIncassoEdit.getText().toString());
					cartActivity.cart.setFee(speseTrasportoEdit.getText().toString());
					cartActivity.cart.setDeposit(speseAccessorieEdit.getText().toString());
					cartActivity.cart.setAdjustment(caparraContantiEdit.getText().toString());
					cartActivity.cart.setRounding(caparraBancaEdit.getText().toString());
					cartActivity.cart.setTip(caparraAssegniEdit.getText().toString());

					cartActivity.calcDocumenti(documentType);
				} else {
					PelveraMobile.showAlert(cartActivity, "Cliente non ammesso", "<b>Non sei abilitato ad emettere documenti all'intestatario corrente</b>");
				}
			}
			catch(Exception err) {
				err.printStackTrace();
			}
		}

		private void setSpeseAccessorieAmount(BigDecimal depositAmount) {
			// Null clears the field. Any other value is rounded half up to the cart's quantity
			// decimals and written without exponent, so with two decimals 12.345 shows as "12.35"
			// and 3 shows as "3.00".
			setSpeseAccessorieText(depositAmount == null ? "" : depositAmount.setScale(cartActivity.cart.getQuantityDecimals(), BigDecimal.ROUND_HALF_UP).toPlainString());
		}

		private void setSpeseAccessorieText(String value) {
			speseAccessorieEdit.setText(value);
		}

		private void setSpeseIncassoAmount(BigDecimal discountAmount) {
			setSpeseIncassoText(discountAmount == null ? "" : discountAmount.setScale(cartActivity.cart.getQuantityDecimals(), BigDecimal.ROUND_HALF_UP).toPlainString());
		}

		private void setSpeseIncassoText(String value) {
			speseIncassoEdit.setText(value);
		}

		private void setSpeseTrasportoAmount(BigDecimal feeAmount) {
			setSpeseTrasportoText(feeAmount == null ? "" : feeAmount.setScale(cartActivity.cart.getQuantityDecimals(), BigDecimal.ROUND_HALF_UP).toPlainString());
		}

		private void setSpeseTrasportoText(String value) {
			speseTrasportoEdit.setText(value);
		}

		/**
		 * Builds the adapter from the company's payment methods and selects the entry for oldCode.
		 * Without a login the spinner is only disabled. Any exception leaves it as it was.
		 */
		private void setupPaymentSpinner(final String oldCode) {
			incrementBusy();

			try {
				ServerSession serverSession = ServerSession.getInstance();

				if (serverSession.isLoggedIn()) {
					PaymentMethod[] paymentMethods = serverSession.getCompany().getKinds();
					PaymentSpinnerAdapter spinnerAdapter = new PaymentSpinnerAdapter(cartActivity, R.layout.pagamenti_spinner_item, paymentMethods);
					paymentSpinner.setAdapter(spinnerAdapter);
					int spinnerPosition = spinnerAdapter.positionOf(oldCode);
					paymentSpinner.setSelection(spinnerPosition);
					paymentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
							// Selections made from code inside a busy block, such as
							// refreshIntestatario's setSelection, stop here.
							if (isBusy()) return;

							incrementBusy();

							try {
								PaymentMethod payment = (PaymentMethod)paymentSpinner.getItemAtPosition(position);
								// A user's choice stores the payment code in the cart and replaces
								// the incasso amount with the method's expenses. onAmountChanged
								// runs after the busy block, so the total is recomputed.
								cartActivity.cart.setProductCode(payment.getCode());

								setSpeseIncassoAmount(payment.getExpenses());
							}
							finally {
								decrementBusy();
							}

							onAmountChanged();
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});

					paymentSpinner.setEnabled(true);
				} else {
					paymentSpinner.setEnabled(false);
				}
			}
			catch (Exception ignored) {

			}
			finally {
				decrementBusy();
			}
		}

		/**
		 * Opens the party search in zoom mode; the choice comes back to onActivityResult under
		 * request code 201.
		 */
		private void pickIntestatario() {
			try {
				Intent intent = new Intent(cartActivity, SearchAnagraficaActivity.class);
				intent.putExtra("zoomMode", true);

				startActivityForResult(intent, 201);
			} catch (Exception err) {
				ActivityUtils.showException(cartActivity, err);
			}
		}

		/**
		 * Same search; the result returns under 211 and becomes the ship-to.
		 */
		private void pickDestMerce() {
			try {
				Intent intent = new Intent(cartActivity, SearchAnagraficaActivity.class);
				intent.putExtra("zoomMode", true);

				startActivityForResult(intent, 211);
			} catch (Exception err) {
				ActivityUtils.showException(cartActivity, err);
			}
		}

		/**
		 * Same search; the result returns under 221 and becomes the bill-to.
		 */
		private void pickDestDocumento() {
			try {
				Intent intent = new Intent(cartActivity, SearchAnagraficaActivity.class);
				intent.putExtra("zoomMode", true);

				startActivityForResult(intent, 221);
			} catch (Exception err) {
				ActivityUtils.showException(cartActivity, err);
			}
		}

		/**
		 * Edits the bill-to party. The dialog is prefilled from getBillTo, which may be null; on
		 * confirm an empty Party is created if needed, filled from the form, shown, and announced
		 * with broadcastSecondary.
		 */
		private void openIntestatarioMenu() {
			final CustomerDialogFragment dialog = CustomerDialogFragment.newInstance(cartActivity.cart.getBillTo());
			dialog.setListener(new CustomerDialogFragment.CustomerListener() {
				@Override
				public void onNegativeClick(DialogFragment dialogFragment) {
					dialogFragment.dismiss();
				}

				@Override
				public void onPositiveClick(DialogFragment dialogFragment) {
					if (cartActivity.cart.getBillTo() == null) {
						cartActivity.cart.setBillTo(Party.create());
					}

					incrementBusy();

					try {
						copyFromForm(cartActivity.cart.getBillTo(), dialog);

						refreshDestDocumento();
					}
					finally {
						decrementBusy();
					}

					refreshSections();
					cartActivity.broadcastSecondary();
				}
			});

			dialog.show(cartActivity.getFragmentManager(), null);
		}

		/**
		 * Same flow as the bill-to editor, applied to the ship-to party and its section.
		 */
		private void openDestMerceMenu() {
			final CustomerDialogFragment dialog = CustomerDialogFragment.newInstance(cartActivity.cart.getShipTo());
			dialog.setListener(new CustomerDialogFragment.CustomerListener() {
				@Override
				public void onNegativeClick(DialogFragment dialogFragment) {
					dialogFragment.dismiss();
				}

				@Override
				public void onPositiveClick(DialogFragment dialogFragment) {
					if (cartActivity.cart.getShipTo() == null) {
						cartActivity.cart.setShipTo(Party.create());
					}

					incrementBusy();

					try {
						copyFromForm(cartActivity.cart.getShipTo(), dialog);

						refreshDestMerce();
					}
					finally {
						decrementBusy();
					}

					refreshSections();
					cartActivity.broadcastSecondary();
				}
			});

			dialog.show(cartActivity.getFragmentManager(), null);
		}

		/**
		 * Same flow for the customer; after the copy refreshIntestatario also resets the payment
		 * selection and amount fields from the cart.
		 */
		private void editIntestatario() {
			final CustomerDialogFragment dialog = CustomerDialogFragment.newInstance(cartActivity.cart.getCustomer());
			dialog.setListener(new CustomerDialogFragment.CustomerListener() {
				@Override
				public void onNegativeClick(DialogFragment dialogFragment) {
					dialogFragment.dismiss();
				}

				@Override
				public void onPositiveClick(DialogFragment dialogFragment) {
					if (cartActivity.cart.getCustomer() == null) {
						cartActivity.cart.setCustomer(Party.create());
					}

					incrementBusy();

					try {
						copyFromForm(cartActivity.cart.getCustomer(), dialog);

						refreshIntestatario();
					}
					finally {
						decrementBusy();
					}

					refreshSections();
					cartActivity.broadcastSecondary();
				}
			});

			dialog.show(cartActivity.getFragmentManager(), null);
		}

		/**
		 * Clears the customer, refreshes its view inside a busy block, then updates buttons,
		 * subtitle and total and notifies other screens.
		 */
		private void clearIntestatario() {
			cartActivity.cart.setCustomer(null);

			incrementBusy();

			try {
				refreshIntestatario();
			}
			finally {
				decrementBusy();
			}

			refreshSections();
			cartActivity.broadcastSecondary();
		}

		private void clearDestMerce() {
			cartActivity.cart.setShipTo(null);

			incrementBusy();

			try {
				refreshDestMerce();
			}
			finally {
				decrementBusy();
			}

			refreshSections();
			cartActivity.broadcastSecondary();
		}

		private void clearDestDocumento() {
			cartActivity.cart.setBillTo(null);

			incrementBusy();

			try {
				refreshDestDocumento();
			}
			finally {
				decrementBusy();
			}

			refreshSections();
			cartActivity.broadcastSecondary();
		}

		private void refreshIntestatario() {
			Party customer = cartActivity.cart.getCustomer();
			View mainView = layoutIntestatario;

			bindDestinazione(
					customer,
					(TextView) mainView.findViewById(R.id.descIntestatario),
					(TextView) mainView.findViewById(R.id.idIntestatario),
					(TextView) mainView.findViewById(R.id.indIntestatario),
					"Seleziona intestatario...");

			// Se il pagamento impostato sul documento è nullo, si seleziona quello generico
			if (paymentSpinner != null && paymentSpinner.getAdapter() != null) {
				// A blank product code selects the generic entry, keyed "*".
				String paymentKey = StringUtils.isBlank(cartActivity.cart.getProductCode()) ? "*" : cartActivity.cart.getProductCode();
				int spinnerPosition = ((PaymentSpinnerAdapter) paymentSpinner.getAdapter()).positionOf(paymentKey);

				paymentSpinner.setSelection(spinnerPosition);
			}

			// Copies the cart's stored amounts into the fields. When called inside a busy block,
			// as everywhere in this fragment, these setText calls do not re-enter onAmountChanged.
			setSpeseIncassoAmount(cartActivity.cart.getDiscount());
			setSpeseTrasportoAmount(cartActivity.cart.getFee());
			setSpeseAccessorieAmount(cartActivity.cart.getDeposit());
		}

		private void refreshDestMerce() {
			// With no ship-to the whole section is hidden rather than showing a placeholder, so
			// bindDestinazione only receives a party here.
			if (cartActivity.cart.getShipTo() == null) {
				sectionDestMerce.setVisibility(View.GONE);
			}
			else {
				Party shipTo = cartActivity.cart.getShipTo();
				View mainView = layoutDestMerce;

				bindDestinazione(
						shipTo,
						(TextView) mainView.findViewById(R.id.descDestMerce),
						(TextView) mainView.findViewById(R.id.idDestMerce),
						(TextView) mainView.findViewById(R.id.indDestMerce),
						"Seleziona destinazione merce...");

				sectionDestMerce.setVisibility(View.VISIBLE);
			}
		}

		private void refreshDestDocumento() {
			if (cartActivity.cart.getBillTo() == null) {
				sectionDestDocumento.setVisibility(View.GONE);
			}
			else {
				Party billTo = cartActivity.cart.getBillTo();
				View mainView = layoutDestDocumento;

				bindDestinazione(
						billTo,
						(TextView) mainView.findViewById(R.id.descDestDocumento),
						(TextView) mainView.findViewById(R.id.idDestDocumento),
						(TextView) mainView.findViewById(R.id.indDestDocumento),
						"Seleziona destinazione documento...");

				sectionDestDocumento.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Overwrites all seventeen fields of the party with the dialog's values, including the
		 * split payment and deferred invoice flags.
		 */
		private void copyFromForm(Party customer, CustomerDialogFragment dialog) {
			customer.setDescription(dialog.getDescription());
			customer.setVatNumber(dialog.getVatNumber());
			customer.setTaxCode(dialog.getFiscalCode());
			customer.setFirstName(dialog.getFirstName());
			customer.setSurname(dialog.getLastName());
			customer.setAddress(dialog.getAddress());
			customer.setLocality(dialog.getLocality());
			customer.setCity(dialog.getCity());
			customer.setPostalCode(dialog.getCap());
			customer.setProvince(dialog.getProvince());
			customer.setEmail(dialog.getEmail());
			customer.setPhone(dialog.getPhone());
			customer.setFax(dialog.getFax());
			customer.setMobile(dialog.getMobile());
			customer.setEInvoiceOfficeId(dialog.getOfficeFe());
			customer.setCustomerSplitPayment(dialog.isSplitPayment());
			customer.setCustomerDeferredPayment(dialog.isDeferredInvoice());
		}

		/**
		 * With a party, shows its description in bold, and shows the id and address lines only
		 * when they are not blank. Without one, shows placeholderText in the disabled colour and
		 * hides both lines.
		 */
		private void bindDestinazione(Party customer, TextView descriptionView, TextView idView, TextView indView, String placeholderText) {
			if (customer != null) {
				descriptionView.setText(customer.getDescription());
				descriptionView.setTextColor(getResources().getColor(R.color.primary_text_default_material_light));
				descriptionView.setTypeface(null, Typeface.BOLD);

				if (StringUtils.isBlank(customer.getPartyId())) {
					idView.setVisibility(View.GONE);
					idView.setText("");
				} else {
					idView.setVisibility(View.VISIBLE);
					idView.setText(customer.getPartyId());
				}

				if (!StringUtils.isBlank(customer.getFormattedAddress())) {
					indView.setVisibility(View.VISIBLE);
					indView.setText(customer.getFormattedAddress());
				} else {
					indView.setVisibility(View.GONE);
					indView.setText("");
				}
			}
			else {
				descriptionView.setText(placeholderText);
				descriptionView.setTypeface(null, Typeface.NORMAL);
				descriptionView.setTextColor(getResources().getColor(R.color.primary_text_disabled_material_light));

				idView.setVisibility(View.GONE);
				idView.setText("");

				indView.setVisibility(View.GONE);
				indView.setText("");
			}
		}

		/**
		 * Skipped while busy. It writes the three live amount fields into the cart before reading
		 * the total, so the total reflects edits still in the form. Exempt customers see the net
		 * total, others the gross; a total of -5 is drawn in negativeColor.
		 */
		private void updateTotale() {
			if (isBusy()) return;

			cartActivity.cart.setDiscount(speseIncassoEdit.getText().toString());
			cartActivity.cart.setFee(speseTrasportoEdit.getText().toString());
			cartActivity.cart.setDeposit(speseAccessorieEdit.getText().toString());

			BigDecimal grossTotal = cartActivity.cart.isCustomerExempt() ? cartActivity.cart.getNetTotal() : cartActivity.cart.getGrossTotal();

			totaleLordoText.setText(cartActivity.cart.formatPrice(grossTotal));
			totaleLordoText.setTextColor(grossTotal.compareTo(BigDecimal.ZERO) < 0 ? negativeColor : normalColor);
		}

		private void onAmountChanged() {
			updateTotale();
		}

		private void refreshSections() {
			// buttonOrdineCli is null until onCreateView has run, and setUserVisibleHint can
			// arrive before that.
			if (buttonOrdineCli == null) return;

			// All five buttons are disabled while the cart has no lines, in addition to any hidden
			// by permissions.
			buttonOrdineCli.setEnabled(!cartActivity.cart.isEmpty());
			buttonFattura.setEnabled(!cartActivity.cart.isEmpty());
			buttonFatturaAcc.setEnabled(!cartActivity.cart.isEmpty());
			buttonDDT.setEnabled(!cartActivity.cart.isEmpty());
			buttonPreventivo.setEnabled(!cartActivity.cart.isEmpty());

			cartActivity.setSubtitleText(rowCountLabel());

			updateTotale();
		}

		private String rowCountLabel() {
			// With 0 lines this returns "Il carrello è vuoto", with 1 "Una riga", and with 3 "3
			// righe".
			int count = cartActivity.cart.getLines().size();

			if (count <= 0) {
				return "Il carrello è vuoto";
			}
			else if (count == 1) {
				return "Una riga";
			}
			else {
				return String.format("%s righe", Integer.toString(count));
			}
		}

		/**
		 * Built on first use and cached in headerIcon, so the three context menus share one
		 * drawable.
		 */
		public Drawable getHeaderIcon() {
			if (headerIcon == null) {
				headerIcon = new IconTextDrawable.Builder(cartActivity, R.string.icon_anagrafica)
						.setColor(getResources().getColor(R.color.full_cart_icon_color))
						.setTextSize(48.0f)
						.build();
			}

			return headerIcon;
		}
	}

	/**
	 * Lines tab. It lists the cart's lines through CartItemAdapter, lets the user edit or delete
	 * them by click or context menu, and shows subtotal, VAT and total in a footer. It also writes
	 * the activity subtitle, so whichever tab refreshed last sets it.
	 */
	public static class CartItemsFragment extends BusyCounterFragment {
		private CartActivity cartActivity;

		private CartItemAdapter adapter;
		private ListView listView;

		private TextView subtotalText;
		private TextView vatText;
		private TextView totalText;

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);

			cartActivity = (CartActivity) activity;
		}

		@Override
		public boolean onContextItemSelected(MenuItem item) {
			// For list context menus the info carries the position of the long-pressed line, which
			// serves as the index into the cart's lines.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

			switch (item.getItemId()) {
			case 101:
				editRow(info.position);
				return true;
			case 102:
				removeRow(info.position);
				return true;
			case 199:
				clearAllRows();
				return true;
			}

			return super.onContextItemSelected(item);
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			super.onCreateContextMenu(menu, v, menuInfo);

			// Only the cart list is registered for a context menu, but the check keeps other views
			// from getting these entries.
			if (v.getId() == R.id.listCartItems) {
				menu.add(ContextMenu.NONE, 101, 0, "Modifica riga");
				menu.add(ContextMenu.NONE, 102, 1, "Elimina riga");
				menu.add(ContextMenu.NONE, 199, 2, "Elimina tutte le righe");
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.fragment_cart_items, container, false);

			adapter = new CartItemAdapter(cartActivity, cartActivity.cart);

			listView = (ListView) view.findViewById(R.id.listCartItems);
			listView.setAdapter(adapter);
			listView.setEmptyView(view.findViewById(R.id.viewCartEmpty));

			view.findViewById(R.id.buttonProdotti).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					cartActivity.openProductSearch();
				}
			});

			this.subtotalText = (TextView)view.findViewById(R.id.totaleImponibile);
			this.vatText = (TextView)view.findViewById(R.id.totaleImposta);
			this.totalText = (TextView)view.findViewById(R.id.totale);

			// Every notifyDataSetChanged on the adapter ends up here, so the footer totals and the
			// broadcast follow any change to the lines.
			adapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					refreshFooter();
					cartActivity.broadcastSecondary();
					super.onChanged();
				}
			});

			registerForContextMenu(listView);

			// Clicks go through DebouncedItemClickListener, built with 500, and are ignored while
			// busy.
			listView.setOnItemClickListener(new DebouncedItemClickListener(500) {
				@Override
				public void onDebouncedItemClick(AdapterView<?> adapterView, View view, int i, long l) {
					if (isBusy()) return;

					incrementBusy();

					try {
						InvoiceLine invoiceLine = (InvoiceLine)adapter.getItem(i);

						showRowDialog(invoiceLine);
					}
					finally {
						decrementBusy();
					}
				}
			});

			refreshFooter();

			return view;
		}

		@Override
		public void onResume() {
			super.onResume();

			// Refreshes on every resume, so the list and footer match the shared cart after other
			// screens have run.
			refreshList();
		}

		@Override
		public void setUserVisibleHint(boolean isVisibleToUser) {
			super.setUserVisibleHint(isVisibleToUser);

			if (isVisibleToUser) {
				refreshList();
			}
		}

		private void removeRow(int position) {
			// Removes by list position, which matches the adapter's order; cart.reset() runs after
			// the removal.
			cartActivity.cart.getLines().remove(position);
			cartActivity.cart.reset();

			adapter.notifyDataSetChanged();
			refreshFooter();

			cartActivity.broadcastSecondary();
		}

		private void clearAllRows() {
			cartActivity.cart.clearLines();

			adapter.notifyDataSetChanged();
			refreshFooter();

			cartActivity.broadcastSecondary();
		}

		private void editRow(int position) {
			InvoiceLine invoiceLine = cartActivity.cart.getLine(position);

			showRowDialog(invoiceLine);
		}

		/**
		 * The dialog is prefilled from the line. Confirming writes its eight texts back into the
		 * same line object, pairing weight with cost price, volume with base amount and packages
		 * with row number, then refreshes footer and list. Cancel only dismisses.
		 */
		private void showRowDialog(final InvoiceLine invoiceLine) {
			final CartItemDialog dialog = CartItemDialog.newInstance(invoiceLine);

			dialog.setListener(new CartItemDialog.OnCartItemActionListener() {
				@Override
				public void onCancelled(DialogFragment fragment) {
					fragment.dismiss();
				}

				@Override
				public void onConfirmed(DialogFragment fragment) {
					invoiceLine.setExtraDescription(dialog.getRowDescriptionText());
					invoiceLine.setQuantityText(dialog.getQuantityText());
					invoiceLine.setAmountText(dialog.getPriceText());
					invoiceLine.setDiscountsText(dialog.getDiscountsText());
					invoiceLine.setDiscountAmountText(dialog.getDiscountAmountText());
					invoiceLine.setCostPriceText(dialog.getWeightText());
					invoiceLine.setBaseAmountText(dialog.getVolumeText());
					invoiceLine.setRowNumberText(dialog.getPackagesText());

					refreshFooter();
					adapter.notifyDataSetChanged();
				}
			});

			dialog.show(cartActivity.getFragmentManager(), null);
		}

		private void refreshFooter() {
			// Null until onCreateView has run, because refreshList can be reached from
			// setUserVisibleHint before the view exists.
			if (subtotalText == null) return;

			// Each amount uses the negative footer colour only when it is below zero; zero counts
			// as positive.
			subtotalText.setText(cartActivity.cart.formatPrice(cartActivity.cart.getSubtotal()));
			subtotalText.setTextColor(
					cartActivity.cart.getSubtotal().compareTo(BigDecimal.ZERO) < 0
							? getResources().getColor(R.color.footer_importo_negativo)
							: getResources().getColor(R.color.footer_importo_positivo));

			vatText.setText(cartActivity.cart.formatPrice(cartActivity.cart.getVatAmount()));
			vatText.setTextColor(
					cartActivity.cart.getVatAmount().compareTo(BigDecimal.ZERO) < 0
							? getResources().getColor(R.color.footer_importo_negativo)
							: getResources().getColor(R.color.footer_importo_positivo));

			totalText.setText(cartActivity.cart.formatPrice(cartActivity.cart.getTotal()));
			totalText.setTextColor(
					cartActivity.cart.getTotal().compareTo(BigDecimal.ZERO) < 0
							? getResources().getColor(R.color.footer_importo_negativo)
							: getResources().getColor(R.color.footer_importo_positivo));

			// Writes the same line-count labels as rowCountLabel in the other tab.
			cartActivity.setSubtitleText(cartSummary());
		}

		private void refreshList() {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}

			refreshFooter();
		}

		/**
		 * With 0 lines this returns "Il carrello è vuoto", with 1 "Una riga", and with 12 "12
		 * righe".
		 */
		private String cartSummary() {
			int count = cartActivity.cart.getLines().size();

			if (count <= 0) {
				return "Il carrello è vuoto";
			}
			else if (count == 1) {
				return "Una riga";
			}
			else {
				return String.format("%s righe", Integer.toString(count));
			}
		}
	}

	/**
	 * The session's cart, shared by both fragments through their cartActivity field; it stays null
	 * when onCreate could not get one.
	 */
	private Cart cart = null;

	/**
	 * References to running tasks so onStop can cancel them; each task sets its own field back to
	 * null when it ends.
	 */
	private ImportDocumentTask importTask;
	private CalcDocumentiTask calcTask;

	private MenuItem productsItem;

	@Override
	protected boolean canOpenCart() {
		return false;
	}

	private void calcDocumenti(String documentType) {
		// A new task per request, since an AsyncTask instance can run only once.
		calcTask = new CalcDocumentiTask(cart, documentType);
		calcTask.execute((Void)null);
	}

	private void importDocumento(String documentType) {
		importTask = new ImportDocumentTask(cart, documentType);
		importTask.execute((Void)null);
	}

	private void openProductSearch() {
		// Stops when the product search service is not available; the search is started with
		// request code 5.
		if (!PelveraMobile.isServiceAvailable(this, "GetZoomProdotti")) return;

		Intent intent = new Intent(this, SearchProdottoActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivityForResult(intent, 5);
	}

	private void showCalcError(String documentType, Exception err) {
		PelveraMobile.showExceptionDialog(this, "Errore", "<b>Si è verificato il seguente errore durante il calcolo del documento.</b>", err);
	}

	private void onCalcResult(final String documentType, List<InvoiceDocument> results) {
		// Null means the task was cancelled or failed, and failures were already shown by
		// showCalcError. An empty list also shows nothing.
		if (results == null) {
			return;
		}

		if (!results.isEmpty()) {
			// Only the first computed document is previewed. Confirming calls importDocumento with
			// the same type, which builds a fresh batch from the cart as it is at that moment.
			DocumentDialogFragment dialog = DocumentDialogFragment.newInstance(cart, results.get(0));

			dialog.setListener(new DocumentDialogFragment.DocumentListener() {
				@Override
				public void onNegativeClick(DialogFragment fragment) {
					fragment.dismiss();
				}

				@Override
				public void onPositiveClick(DialogFragment fragment) {
					importDocumento(documentType);
				}
			});

			dialog.show(getFragmentManager(), null);
		}
	}

	private void showImportError(String documentType, Exception err) {
		PelveraMobile.showExceptionDialog(this, "Errore", "<b>Si è verificato il seguente errore durante il salvataggio del documento.</b>", err);
	}

	private void onImportResult(String documentType, InvoiceDocument document) {
		if (document == null) return;

		openSavedCart(document, documentType);
	}

	/**
	 * Passes the document and its type to CartSavedActivity, plus the lower-cased e-mail of each
	 * party that is set. The extras are read before the session cart is cleared; broadcastPrimary
	 * then lets other screens react, and the activity finishes.
	 */
	private void openSavedCart(InvoiceDocument document, String documentType) {
		Intent intent = new Intent(this, CartSavedActivity.class);
		intent.putExtra("tipo-documento", documentType);
		intent.putExtra("documento", document);

		if (cart.getCustomer() != null) {
			intent.putExtra("int-email", cart.getCustomer().getEmailLower());
		}

		if (cart.getShipTo() != null) {
			intent.putExtra("mer-email", cart.getShipTo().getEmailLower());
		}

		if (cart.getBillTo() != null) {
			intent.putExtra("doc-email", cart.getBillTo().getEmailLower());
		}

		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(intent);

		ServerSession.getInstance().clearCart();
		broadcastPrimary();

		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		applyActionBarIcon();

		// A true result means the connection check failed and an error was shown, so setup stops
		// here.
		if (ActivityUtils.checkConnectionOrShowError(this)) return;

		setContentView(R.layout.activity_cart);

		cart = ServerSession.getInstance().getCart();

		// Without a cart neither tab could work, so the pager is never built.
		if (cart == null) {
			ActivityUtils.showOfflineError(this, "Impossibile creare un nuovo carrello.");
			return;
		}

		// The tabs come in this order: lines first, document second.
		InventoryPagerAdapter adapter = new InventoryPagerAdapter(
				getFragmentManager(),
				FragmentPagerItems.with(this)
						.add("Carrello", CartItemsFragment.class)
						.add("Documento", CartDocumentoFragment.class)
						.create());

		ViewPager viewPager = (ViewPager)findViewById(R.id.viewPager);
		viewPager.setAdapter(adapter);

		SmartTabLayout viewPagerTab = (SmartTabLayout)findViewById(R.id.viewPagerTab);
		viewPagerTab.setViewPager(viewPager);

		// Broadcasts received from here on pass through shouldIgnoreBroadcast below.
		registerReceivers();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		productsItem = menu.add(getResources().getString(R.string.action_prodotti));

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();
		if (menuItem == productsItem) {
			openProductSearch();
			return true;
		}
		else if (id == android.R.id.home) {
			// Up pops a fragment from the back stack if there is one; otherwise it acts like Back.
			if (getFragmentManager().getBackStackEntryCount() > 0) {
				getFragmentManager().popBackStack();
			} else {
				onBackPressed();
			}
			return true;
		}

		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean loggedIn = ServerSession.getInstance().isLoggedIn();
		CompanyInfo company = ServerSession.getInstance().getCompany();
		// The products entry is visible only when the session is logged in and has a company.
		boolean zoomProdotti = loggedIn && company != null;

		productsItem.setVisible(zoomProdotti);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Leaving the screen cancels pending requests without interrupting them; their onCancelled
		// drops the results and clears these fields.
		if (calcTask != null) {
			calcTask.cancel(false);
		}

		if (importTask != null) {
			importTask.cancel(false);
		}
	}

	@Override
	protected boolean shouldIgnoreBroadcast(Context context, Intent intent) {
		// compareNullable returns 0 when the action equals ACTION_LOGOUT. A logout closes this
		// screen, and the broadcast is not handled any further.
		if (StringUtils.compareNullable(intent.getAction(), PelveraMobile.ACTION_LOGOUT) == 0) {
			finish();
			return true;
		}
		return super.shouldIgnoreBroadcast(context, intent);
	}
}
