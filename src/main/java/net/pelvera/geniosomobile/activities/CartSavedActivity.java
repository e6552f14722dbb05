/*
 * Shows the confirmation screen for a document that has just been saved and offers two actions:
 * opening the document as a PDF and emailing it through the server. onCreate reads the document
 * type, the document and three recipient addresses, either from the intent extras or from the
 * saved state. It then builds the success message and sets up one checkbox per distinct address.
 * The send button runs collectRecipients, then validateRecipients, then sendEmail, and they must
 * run in that order because the first one fills the shared address, subject and option fields that
 * the other two read. SendEmailTask builds the PDF on the UI thread, uploads it as multipart form
 * data in the background, deletes the file and reports the outcome in a dialog.
 */
package net.pelvera.geniosomobile.activities;

import app.invoice.InvoiceDocument;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.JsonReader;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.invoice.pdf.InvoicePdf;
import app.server.ServerSession;
import app.util.ActivityUtils;
import app.util.DocumentFormatter;
import app.util.JsonHelper;
import app.util.MultipartWriter;
import app.util.StorageUtils;
import app.util.StringUtils;

import provider.FileProviderCompat;

import error.StatusCodeException;

import java.io.File;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.util.HashSet;

import net.pelvera.geniosomobile.PelveraMobile;
import net.pelvera.geniosomobile.R;

public class CartSavedActivity extends BaseCartActivity {
	/**
	 * Read from the "tipo-documento" extra and used as the key prefix for the saved subject and
	 * body templates.
	 */
	private String documentType;
	private InvoiceDocument document;
	private boolean pdfSupported;
	/**
	 * The running send, or null when nothing is in flight. The task clears it when it finishes or
	 * is cancelled, and onStop cancels it.
	 */
	private SendEmailTask sendTask;

	private SharedPreferences prefs;
	private View viewPdfButton;
	private View sendMailButton;

	private EditText customEmailField;
	private CheckBox urgentCheck;
	private CheckBox notifyReadCheck;
	private EditText subjectField;
	private EditText bodyField;
	private CheckBox savePrefsCheck;

	/**
	 * The first three addresses come from the extras or saved state; the user address comes from
	 * the server session each time the activity is created.
	 */
	private String intestatarioEmail;
	private String merceEmail;
	private String documentoEmail;
	private String utenteEmail;

	/**
	 * A snapshot of the form taken by collectRecipients. Each call resets these fields, and they
	 * stay null when PDF is unsupported.
	 */
	private String toAddresses;
	private String ccAddresses;
	private String bccAddresses;
	private String emailSubject;
	private String emailBody;
	private String customEmail;
	private boolean urgent;
	private boolean notifyRead;
	private CheckBox customCheck;
	private CheckBox utenteCheck;
	private CheckBox documentoCheck;
	private CheckBox merceCheck;
	private CheckBox intestatarioCheck;

	/**
	 * Does nothing and returns false when PDF is unsupported. Otherwise it may save the templates,
	 * expands the bracket placeholders of subject and body against the document, and starts the
	 * task. It relies on collectRecipients having just filled the snapshot fields.
	 */
	private boolean sendEmail() {
		if (!pdfSupported)
			return false;

		if (savePrefsCheck.isChecked())
			saveEmailPrefs();

		sendTask = new SendEmailTask(
				this, document,
				ServerSession.getInstance().getCompany().getEmail(),
				toAddresses,
				ccAddresses, bccAddresses,
				document.getPriIdAnagrafica(),
				DocumentFormatter.expandBrackets(emailSubject, document, false),
				DocumentFormatter.expandBrackets(emailBody, document, false),
				urgent, notifyRead
		);

		sendTask.execute((Void)null);
		return true;
	}

	/**
	 * The custom address field is editable only while its checkbox is both enabled and checked,
	 * and only if both views are visible. Because isCartMenuShown returns false in this class, the
	 * guard never returns early here.
	 */
	private void updateCustomEmailState() {
		if (isCartMenuShown())
			return;

		if ((customCheck.getVisibility() == View.VISIBLE) && (customEmailField.getVisibility() == View.VISIBLE)) {
			customEmailField.setEnabled(customCheck.isEnabled() && customCheck.isChecked());
		}
	}

	private void showSendError(InvoiceDocument document, Exception e) {
		PelveraMobile.showExceptionDialog(
				this,
				"Errore invio email",
				"<b>Si è verificato il seguente errore durante l'invio del messaggio email.</b>", e
		);
	}

	private void showSendSuccess(InvoiceDocument document, boolean queued) {
		PelveraMobile.showInfoDialog(
				this,
				"Email inviata",
				"<b>L'email con il documento in formato PDF è stata inviata correttamente.</b>"
		);
	}

	/**
	 * Subject and body are stored per document type, so each type keeps its own template, while
	 * the urgent and read-notification flags are shared by all types. commit writes synchronously
	 * on the calling thread.
	 */
	private void saveEmailPrefs() {
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString(documentType + "-email-subject", emailSubject);
		ed.putString(documentType + "-email-body", emailBody);
		ed.putBoolean("doc-email-urgent", urgent);
		ed.putBoolean("doc-email-notify-read", notifyRead);
		ed.commit();
	}

	/**
	 * Clears any earlier error first, then flags just one case: the custom recipient is checked
	 * but its trimmed address is blank. It reads customEmail, so collectRecipients must run before
	 * it.
	 */
	private boolean validateRecipients() {
		boolean canceled = false;

		customEmailField.setError(null);

		if (pdfSupported) {
			if (customCheck.isChecked() && StringUtils.isBlank(customEmail)) {
				customEmailField.setError("Indirizzo email non specificato.");
				canceled = true;
			}
		}

		return !canceled;
	}

	/**
	 * Generates the PDF synchronously on the UI thread and exposes it through a content URI whose
	 * authority is the package name plus ".provider". The read grant lets the external viewer open
	 * the file, and NO_HISTORY keeps the viewer out of the back stack.
	 */
	private void openPdf() {
		InvoicePdf pdf = new InvoicePdf(this, document);
		pdf.generate();

		String authority = pdf.getContext().getApplicationContext().getPackageName() + ".provider";
		Uri uri = FileProviderCompat.getUriForFile(pdf.getContext(), authority, new File(pdf.getOutputPath()));

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/pdf");
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		try {
			startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			PelveraMobile.showAlert(
					this,
					"Visualizzatore PDF non installato",
					"<b>Non hai installato nessuna applicazione per la visualizzazione dei files in formato PDF.</b>"
			);
		}
	}

	/**
	 * The first checked address, in the order intestatario, merce, documento, utente, custom,
	 * becomes To. Later checked document addresses go to cc, and a later utente or custom address
	 * goes to bcc. For example, intestatario and utente checked gives To=intestatario and
	 * bcc=utente; merce and documento checked gives To=merce and cc=documento. With nothing
	 * checked, To is an empty string. Each checkbox tag holds the address set in onCreate.
	 */
	public void collectRecipients() {
		StringBuilder mainMail = new StringBuilder();
		StringBuilder carbonCopy = new StringBuilder();
		StringBuilder blindCarbonCopy = new StringBuilder();

		// Reset first so that a value from an earlier press never survives into this send.
		toAddresses = null;
		ccAddresses = null;
		bccAddresses = null;
		emailSubject = null;
		emailBody = null;
		customEmail = null;
		if (!pdfSupported)
			return;

		// Intestatario
		if ((intestatarioCheck.getVisibility() == View.VISIBLE) && intestatarioCheck.isChecked()) {
			if (mainMail.length() == 0)
				mainMail.append((String)intestatarioCheck.getTag());
			else {
				if (carbonCopy.length() > 0)
					carbonCopy.append(",");
				carbonCopy.append((String)intestatarioCheck.getTag());
			}
		}

		// Destinatario merce
		if ((merceCheck.getVisibility() == View.VISIBLE) && merceCheck.isChecked()) {
			if (mainMail.length() == 0)
				mainMail.append((String)merceCheck.getTag());
			else {
				if (carbonCopy.length() > 0)
					carbonCopy.append(",");
				carbonCopy.append((String)merceCheck.getTag());
			}
		}

		// Destinatario documento
		if ((documentoCheck.getVisibility() == View.VISIBLE) && documentoCheck.isChecked()) {
			if (mainMail.length() == 0)
				mainMail.append((String)documentoCheck.getTag());
			else {
				if (carbonCopy.length() > 0)
					carbonCopy.append(",");
				carbonCopy.append((String)documentoCheck.getTag());
			}
		}

		// Utente
		if ((utenteCheck.getVisibility() == View.VISIBLE) && utenteCheck.isChecked()) {
			if (mainMail.length() == 0)
				mainMail.append((String)utenteCheck.getTag());
			else {
				if (blindCarbonCopy.length() > 0)
					blindCarbonCopy.append(",");
				blindCarbonCopy.append((String)utenteCheck.getTag());
			}
		}

		// Destinatario custom
		if ((customCheck.getVisibility() == View.VISIBLE) && customCheck.isChecked()) {
			// The custom address is trimmed and lowercased. A blank one is left out of every list
			// here and is reported later by validateRecipients.
			customEmail = customEmailField.getText().toString().trim().toLowerCase();
			if (!StringUtils.isBlank(customEmail)) {
				if (mainMail.length() == 0)
					mainMail.append(customEmail);
				else {
					if (blindCarbonCopy.length() > 0)
						blindCarbonCopy.append(",");
					blindCarbonCopy.append(customEmail);
				}
			}
		}

		// Empty builders give empty strings, not null; doInBackground sends no form field for a
		// blank value.
		toAddresses = mainMail.toString();
		ccAddresses = carbonCopy.toString();
		bccAddresses = blindCarbonCopy.toString();
		emailSubject = subjectField.getText().toString();
		emailBody = bodyField.getText().toString();
		urgent = urgentCheck.isChecked();
		notifyRead = notifyReadCheck.isChecked();
	}

	@Override
	protected boolean canOpenCart() {
		return false;
	}

  @Override
  protected boolean isCartMenuShown() {
    return false;
  }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

		applyActionBarIcon();

		// When the check returns true, setup stops here, before the layout is set and before
		// receivers are registered.
		if (ActivityUtils.checkConnectionOrShowError(this))
			return;

		setContentView(R.layout.activity_cart_saved);

		Bundle bundle;
		Object obj;
		// A fresh start reads from the intent extras and a recreation reads from the saved state.
		// Both paths then read the address keys from the same bundle, which is why
		// onSaveInstanceState writes those same keys.
		if (savedInstanceState == null) {
			bundle = getIntent().getExtras();
			this.documentType = bundle.getString("tipo-documento");
			obj = bundle.getParcelable("documento");
		} else {
			bundle = savedInstanceState;
			this.documentType = savedInstanceState.getString("tipo-documento");
			obj = savedInstanceState.get("documento");
		}
		document = (InvoiceDocument)obj;
		intestatarioEmail = bundle.getString("int-email");
		merceEmail = bundle.getString("mer-email");
		documentoEmail = bundle.getString("doc-email");
		utenteEmail = ServerSession.getInstance().getNormalizedEmail();

		StringBuilder msg = new StringBuilder();
		msg.append("Il documento è stato salvato correttamente.<br/><br/>");
		msg.append("<b><big>");
		msg.append(document.getDescrizioneCausale());
		msg.append("</big></b><br/>");
		boolean any = false;
		// The number is shown only when it is greater than zero, and the date gets a leading space
		// only when a number came before it. For example, number 12 with a date gives "Nr. 12 del
		// dd/MM/yyyy", while number 0 with a date gives "del dd/MM/yyyy".
		if (document.getDocNumDoc().compareTo(BigDecimal.ZERO) > 0) {
			msg.append("Nr. ");
			msg.append(StringUtils.formatQuantity(document.getDocNumDoc()));
			any = true;
		}
		if (document.getDocData() != null) {
			if (any)
				msg.append(" ");

			msg.append("del ");
			msg.append(DateFormat.format("dd/MM/yyyy", document.getDocData()));
		}

		TextView successMessage = (TextView)findViewById(R.id.textSuccessMessage);
		successMessage.setText(Html.fromHtml(msg.toString()));

		this.prefs = getSharedPreferences("PelveraMobile", MODE_PRIVATE);

		viewPdfButton = findViewById(R.id.buttonViewPdf);

		TextView emailSupport = (TextView)findViewById(R.id.labelEmailUnavailable);
		intestatarioCheck = (CheckBox) findViewById(R.id.editEmailIntestatario);
		merceCheck = (CheckBox)findViewById(R.id.editEmailMerce);
		documentoCheck = (CheckBox)findViewById(R.id.editEmailDocumento);
		utenteCheck = (CheckBox)findViewById(R.id.editEmailUtente);
		TextView emailOptions = (TextView)findViewById(R.id.labelEmailOptions);
		urgentCheck = (CheckBox)findViewById(R.id.editOptionUrgent);
		notifyReadCheck = (CheckBox)findViewById(R.id.editOptionNotifyRead);
		customCheck = (CheckBox)findViewById(R.id.editSendEmailCustom);
		customEmailField = (EditText)findViewById(R.id.editEmailCustom);
		TextView emailSubject = (TextView)findViewById(R.id.labelEmailSubject);
		subjectField = (EditText)findViewById(R.id.editEmailSubject);
		TextView emailBody = (TextView)findViewById(R.id.labelEmailBody);
		bodyField = (EditText)findViewById(R.id.editEmailBody);
		savePrefsCheck = (CheckBox)findViewById(R.id.editSaveEmailPrefs);
		sendMailButton = findViewById(R.id.buttonSendMail);

		// PDF generation and sending need API level 19 or later.
		pdfSupported = (android.os.Build.VERSION.SDK_INT >= 19);

		// Both buttons are disabled unless external storage is mounted and writable.
		boolean canSend = StorageUtils.isExternalStorageMounted() && !StorageUtils.isExternalStorageReadOnly();
		viewPdfButton.setEnabled(canSend);
		sendMailButton.setEnabled(canSend);

		// Collects the addresses already shown, so a duplicate is hidden and only the first shown
		// document address starts checked. For example, if intestatario and merce hold the same
		// address, the merce box is hidden. In demo mode all four boxes are hidden.
		HashSet<String> destinatari = new HashSet<String>();

		boolean demo = ServerSession.getInstance().isDemo();
		if (!demo && !StringUtils.isBlank(intestatarioEmail) && !destinatari.contains(intestatarioEmail)) {
			intestatarioCheck.setVisibility(View.VISIBLE);
			intestatarioCheck.setText(Html.fromHtml(String.format("<b>%s</b> (Intestatario)", intestatarioEmail)));
			intestatarioCheck.setTag(intestatarioEmail);
			intestatarioCheck.setChecked(destinatari.isEmpty());
			destinatari.add(intestatarioEmail);
		}
		else
			intestatarioCheck.setVisibility(View.GONE);

		if (!demo && !StringUtils.isBlank(merceEmail) && !destinatari.contains(merceEmail)) {
			merceCheck.setVisibility(View.VISIBLE);
			merceCheck.setText(Html.fromHtml(String.format("<b>%s</b> (Dest. merce)", merceEmail)));
			merceCheck.setTag(merceEmail);
			merceCheck.setChecked(destinatari.isEmpty());
			destinatari.add(merceEmail);
		}
		else
			merceCheck.setVisibility(View.GONE);

		if (!demo && !StringUtils.isBlank(documentoEmail) && !destinatari.contains(documentoEmail)) {
			documentoCheck.setVisibility(View.VISIBLE);
			documentoCheck.setText(Html.fromHtml(String.format("<b>%s</b> (Dest. documento)", documentoEmail)));
			documentoCheck.setTag(documentoEmail);
			documentoCheck.setChecked(destinatari.isEmpty());
			destinatari.add(documentoEmail);
		}
		else
			documentoCheck.setVisibility(View.GONE);

		// The user address is always pre-checked and is not added to the set. Its label shows the
		// session's user email lowercased, while its tag holds the normalized email that is
		// actually sent.
		if (!demo && !StringUtils.isBlank(utenteEmail) && !destinatari.contains(utenteEmail)) {
			utenteCheck.setVisibility(View.VISIBLE);
			utenteCheck.setText(Html.fromHtml(String.format("<b>%s</b> (Utente)", ServerSession.getInstance().getUserEmail().toLowerCase())));
			utenteCheck.setTag(utenteEmail);
			utenteCheck.setChecked(true);
		}
		else
			utenteCheck.setVisibility(View.GONE);

		urgentCheck.setVisibility(View.VISIBLE);
		urgentCheck.setChecked(prefs.getBoolean("doc-email-urgent", false));

		notifyReadCheck.setVisibility(View.VISIBLE);
		notifyReadCheck.setChecked(prefs.getBoolean("doc-email-notify-read", false));

		customCheck.setVisibility(View.VISIBLE);
		// The custom recipient starts checked only when no document address is shown.
		customCheck.setChecked(destinatari.isEmpty());

		customEmailField.setVisibility(View.VISIBLE);
		customEmailField.setText(null);

		emailSubject.setVisibility(View.VISIBLE);
		subjectField.setVisibility(View.VISIBLE);
		// The default subject uses bracket placeholders, which expandBrackets fills from the
		// document when the email is sent.
		subjectField.setText(prefs.getString(this.documentType + "-email-subject",
				"[caudoc] Nr. [nrdoc] del [dd.gg]/[dd.mm]/[dd.yyyy]"));

		emailBody.setVisibility(View.VISIBLE);
		bodyField.setVisibility(View.VISIBLE);
		bodyField.setText(prefs.getString(this.documentType + "-email-body",
				"In allegato il file in formato elettronico del documento riportato in oggetto."));

		savePrefsCheck.setVisibility(View.VISIBLE);
		sendMailButton.setVisibility(View.VISIBLE);

		// Without PDF support every control is disabled and no click listeners are attached, so
		// the buttons cannot start anything.
		if (!pdfSupported) {
			emailSupport.setVisibility(View.VISIBLE);
			emailSupport.setText(Html.fromHtml("La funzione di generazione e invio del documento in formato PDF è disponibile solo per i dispositivi con <b>Android 4.4 (KitKat) e successivi</b>"));
			emailSupport.setTextColor(Color.RED);

			viewPdfButton.setEnabled(false);
			viewPdfButton.setEnabled(false);
			intestatarioCheck.setEnabled(false);
			merceCheck.setEnabled(false);
			documentoCheck.setEnabled(false);
			utenteCheck.setEnabled(false);
			emailOptions.setEnabled(false);
			urgentCheck.setEnabled(false);
			notifyReadCheck.setEnabled(false);
			customCheck.setEnabled(false);
			customEmailField.setEnabled(false);
			emailSubject.setEnabled(false);
			subjectField.setEnabled(false);
			emailBody.setEnabled(false);
			bodyField.setEnabled(false);
			savePrefsCheck.setEnabled(false);
			sendMailButton.setEnabled(false);
		} else {
			emailSupport.setVisibility(View.GONE);

			viewPdfButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openPdf();
				}
			});

			customCheck.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isCartMenuShown())
						return;

					updateCustomEmailState();
				}
			});

			// The fields must be collected before validation and sending, since both read the
			// snapshot.
			sendMailButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					collectRecipients();

					if (!validateRecipients())
						return;

					sendEmail();
				}
			});

			// Sets the custom field's enabled state to match its initial check state.
			updateCustomEmailState();
		}

		registerReceivers();
	}

	/**
	 * Writes the keys that onCreate reads back after a recreation. The user address is not saved,
	 * because it is read again from the session.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		bundle.putString("tipo-documento", this.documentType);
		bundle.putParcelable("documento", document);
		bundle.putString("int-email", intestatarioEmail);
		bundle.putString("mer-email", merceEmail);
		bundle.putString("doc-email", documentoEmail);
	}

	/**
	 * cancel(false) does not interrupt the upload already in progress. onCancelled then runs
	 * instead of onPostExecute, so no result dialog appears, and the background finally block
	 * still deletes the PDF.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (sendTask != null)
			sendTask.cancel(false);
	}

	/**
	 * Holds a fixed copy of the message parameters, so later edits to the form do not affect a
	 * send already under way.
	 */
	private class SendEmailTask extends AsyncTask<Void, String, Boolean> {
		private final InvoiceDocument document;
		private final String toAddress;
		private final String ccAddress;
		private final String bccAddress;
		private final String subject;
		private final String message;
		private final String customerId;
		private final boolean urgent;
		private final boolean notifyRead;
		private final String fromAddress;

		private final Context context;
		private HttpURLConnection connection;

		private InvoicePdf pdfGenerator;

		private final ProgressDialog progressDialog;
		private final CountDownTimer countDownTimer;

		private Exception exception;

		SendEmailTask(
				Context context,
				InvoiceDocument document,
				String fromAddress,
				String toAddress,
				String ccAddress,
				String bccAddress,
				String customerId,
				String subject,
				String message,
				boolean urgent,
				boolean notifyRead
		) {
			this.context = context;
			this.document = document;
			this.customerId = customerId;
			this.fromAddress = fromAddress;
			this.toAddress = toAddress;
			this.ccAddress = ccAddress;
			this.bccAddress = bccAddress;
			this.subject = subject;
			this.message = message;
			this.urgent = urgent;
			this.notifyRead = notifyRead;

			this.progressDialog = new ProgressDialog(CartSavedActivity.this);
			this.progressDialog.setTitle("Invio email");
			this.progressDialog.setIndeterminate(true);
			this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Back cannot dismiss the dialog; its negative button cancels the task without
			// interrupting it.
			this.progressDialog.setCancelable(false);
			this.progressDialog.setButton(
				DialogInterface.BUTTON_NEGATIVE,
				getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cancel(false);
					}
				}
			);

			// Shows the progress dialog only if the task is still running after one second
			this.countDownTimer = new CountDownTimer(1000, 1001) {
				@Override
				public void onTick(long millisUntilFinished) {
				}

				@Override
				public void onFinish() {
					progressDialog.show();
				}
			};
		}

		/**
		 * Safe to call more than once: it deletes the file and nulls the generator, so the second
		 * call returns at the null check.
		 */
		private void deletePdf() {
			if (pdfGenerator == null)
				return;

			new File(pdfGenerator.getOutputPath()).delete();
			pdfGenerator = null;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			this.publishProgress("Connessione con il server...");

			try {
				connection = ServerSession.getInstance().openPostConnectionWithTimeouts("SendMail", -1, 0);

				MultipartWriter writer = new MultipartWriter(connection, "UTF-8");

				writer.addFormField("idAzienda", ServerSession.getInstance().getCompanyId());
				writer.addFormField("idUtente", "*");
				if (!StringUtils.isBlank(customerId))
					writer.addFormField("idAnagrafica", customerId);
				if (!StringUtils.isBlank(fromAddress))
					writer.addFormField("from", fromAddress);
				if (!StringUtils.isBlank(toAddress))
					writer.addFormField("to", toAddress);
				if (!StringUtils.isBlank(ccAddress))
					writer.addFormField("cc", ccAddress);
				if (!StringUtils.isBlank(bccAddress))
					writer.addFormField("bcc", bccAddress);
				if (!StringUtils.isBlank(subject))
					writer.addFormField("subject", subject);
				if (!StringUtils.isBlank(message))
					writer.addFormField("message", message);
				if (urgent)
					writer.addFormField("urgent", Boolean.toString(true));
				if (notifyRead)
					writer.addFormField("notifyRead", Boolean.toString(true));
				// pdfGenerator is set in onPreExecute, which runs on the UI thread before this
				// method.
				if (pdfGenerator != null)
					writer.addFile("file", new File(pdfGenerator.getOutputPath()));
				writer.finish();

				this.publishProgress("Invio email in corso...");

				int statusCode = connection.getResponseCode();
				if (statusCode != HttpURLConnection.HTTP_OK)
					throw new StatusCodeException(statusCode, connection.getResponseMessage());

				return JsonHelper.readIsValid(new JsonReader(new InputStreamReader(connection.getInputStream(), StringUtils.charsetOf(connection.getContentType()))));
			} catch (Exception e) {
				this.exception = e;
				return false;
			} finally {
				// Runs on every outcome, so the connection is closed and the PDF removed right
				// after the upload attempt.
				if (connection != null)
					connection.disconnect();

				deletePdf();
			}
		}

		@Override
		protected void onPostExecute(Boolean queued) {
			deletePdf();
			countDownTimer.cancel();

			if (progressDialog.isShowing())
				progressDialog.dismiss();

			if (exception != null)
				showSendError(document, exception);
			else
				showSendSuccess(document, queued);

			sendTask = null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// Each progress call passes exactly one message, the current step shown in the dialog.
			progressDialog.setMessage(values[0]);
		}

		@Override
		protected void onCancelled() {
			countDownTimer.cancel();

			if (progressDialog.isShowing())
				progressDialog.dismiss();

			sendTask = null;
		}

		@Override
		protected void onPreExecute() {
			this.pdfGenerator = new InvoicePdf(context, document);
			this.pdfGenerator.generate();

			this.countDownTimer.start();
		}
	}
}
