/*
 * Checks the saved-document screen, its PDF and its mail sending against a StandInServer.
 * openSavedDocument, called first by every test, logs in, posts one FTV document to
 * ImportDocumenti and reads the new id from the reply. It then fetches the full document back with
 * GetDocumento and opens CartSavedActivity with it, keeping the activity's controller so a test
 * can drive its lifecycle. The tests build the PDF into the external files directory, open it
 * through the file provider, mail it, and cancel a mail by leaving the screen.
 */
package net.pelvera.geniosomobile.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.JsonReader;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.invoice.DocumentRef;
import app.invoice.InvoiceDocument;
import app.server.ServerSession;
import app.util.JsonHelper;
import backend.StandInServer;
import content.ValueHolder;
import params.BasicNameValue;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.pelvera.geniosomobile.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import testsupport.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class DocumentTest {
	/**
	 * File name the screen gives this document's PDF, built from the imported document's number
	 * and date. It is used to read the file and to check the provider URI and the mail attachment.
	 */
	private static final String PDF_NAME = "fattura-1-02.03.2015.pdf";

	private StandInServer server;
	/**
	 * Set by openSavedDocument, so a test can pause and stop the same activity instance it works
	 * with.
	 */
	private ActivityController<CartSavedActivity> controller;

	@Rule
	public final TestRule stopServer = AppTestSupport.stopAfter(() -> server);

	@Test
	public void savedDocumentIsShownAndItsPdfBuiltIntoTheAppFiles() throws Exception {
		CartSavedActivity activity = openSavedDocument();
		String message = ((TextView) activity.findViewById(R.id.textSuccessMessage)).getText().toString();
		assertTrue(message, message.contains("Fattura\nNr. 1 del 02/03/2015"));

		assertTrue(activity.findViewById(R.id.buttonViewPdf).isEnabled());
		activity.findViewById(R.id.buttonViewPdf).performClick();
		// Reading as ISO-8859-1 maps each byte to one char, so the PDF's text operands can be
		// searched as plain strings.
		String pdf = new String(Files.readAllBytes(new File(activity.getExternalFilesDir(null), PDF_NAME).toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(pdf.startsWith("%PDF-"));
		// "/Count 1 " in the page tree means the document has a single page.
		assertTrue(pdf.contains("/Count 1 "));
		// The expected texts include a bitmap draw, both parties, the page header and the C300
		// line. 55.50 is 3 × 18.5, and 73.65 is 60.90 of goods (55.50 plus 12 × 0.45 = 5.40) plus
		// 12.75 tax. That tax equals 12.21 at 22% on 55.50 plus 0.54 at 10% on 5.40.
		for (String text : new String[] {"Bitmap at (90.708664,28.346458) 141.73227x141.73227", "(Alfa Distribuzione Srl)", "(Rossi Mario Srl)", "(Nr. 1 del 02/03/2015 - Pagina: 1)",
				"(Caffè in grani 1 kg)", "(55.50)", "(22 Aliquota 22%)", "(12.75)", "(73.65)", "(01/05/2015)", "(36.83)"})
			assertTrue(text, pdf.contains(text));
	}

	@Test
	public void pdfOpensInAViewerThroughTheFileProvider() throws Exception {
		CartSavedActivity activity = openSavedDocument();
		activity.findViewById(R.id.buttonViewPdf).performClick();

		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		// The URI uses the provider's authority and files path. FLAG_GRANT_READ_URI_PERMISSION
		// lets the viewer read it, and FLAG_ACTIVITY_NO_HISTORY keeps the viewer off the back
		// stack.
		assertEquals("content://net.pelvera.geniosomobile.provider/files/" + PDF_NAME, view.getData().toString());
		assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_HISTORY, view.getFlags());
		try (InputStream served = activity.getContentResolver().openInputStream(view.getData())) {
			// The provider must serve exactly the bytes written to the external files directory.
			assertArrayEquals(Files.readAllBytes(new File(activity.getExternalFilesDir(null), PDF_NAME).toPath()), served.readAllBytes());
		}
	}

	@Test
	public void pdfIsMailedToTheCheckedRecipients() throws Exception {
		CartSavedActivity activity = openSavedDocument();
		CheckBox custom = activity.findViewById(R.id.editSendEmailCustom);
		// With the custom-address box checked and its field empty, sending sets an error on that
		// field instead of mailing.
		custom.performClick();
		assertTrue(activity.findViewById(R.id.buttonSendMail).isEnabled());
		activity.findViewById(R.id.buttonSendMail).performClick();
		assertEquals("Indirizzo email non specificato.", ((EditText) activity.findViewById(R.id.editEmailCustom)).getError().toString());

		// Unchecking the box lets the mail go to the recipients that remain checked.
		custom.performClick();
		activity.findViewById(R.id.buttonSendMail).performClick();
		AppTestSupport.idleUntil(() -> AppTestSupport.lastDialog() != null);
		assertEquals("Email inviata: L'email con il documento in formato PDF è stata inviata correttamente.", AppTestSupport.lastDialog());
		// The server recorded exactly one mail. Its form fields carry sender, recipient, blind
		// copy, party id, subject and message, and its attachment is the PDF under its file name.
		assertEquals(1, server.getSentMails().size());
		StandInServer.SentMail mail = server.getSentMails().get(0);
		assertEquals("ordini@alfa.example", mail.fields().get("from"));
		assertEquals("acquisti@rossi.example", mail.fields().get("to"));
		assertEquals("mario.rossi@example.com", mail.fields().get("bcc"));
		assertEquals("C00012", mail.fields().get("idAnagrafica"));
		assertEquals("Fattura Nr. 1 del 02/03/2015", mail.fields().get("subject"));
		assertEquals("In allegato il file in formato elettronico del documento riportato in oggetto.", mail.fields().get("message"));
		assertEquals(PDF_NAME, mail.fileName());
		assertTrue(new String(mail.file(), StandardCharsets.ISO_8859_1).contains("(Nr. 1 del 02/03/2015 - Pagina: 1)"));
		// After sending, no PDF is left in the external files directory.
		assertFalse(new File(activity.getExternalFilesDir(null), PDF_NAME).exists());
		// Subject and message become the defaults only when their box is checked
		assertFalse(AppTestSupport.prefs().contains("doc-email-urgent"));
	}

	@Test
	public void mailCancelledByLeavingTheScreenIsNotReportedAsSent() throws Exception {
		CartSavedActivity activity = openSavedDocument();
		activity.findViewById(R.id.buttonSendMail).performClick();
		// Pausing and stopping the activity right after the tap, before the looper runs, must
		// leave no success or error dialog behind.
		controller.pause().stop();
		AppTestSupport.idle();
		assertNull(AppTestSupport.lastDialog());
	}

	/** Stores a document and reads it back as CartActivity's import does, then opens the screen with it as CartActivity does. */
	private CartSavedActivity openSavedDocument() throws Exception {
		server = AppTestSupport.startLoggedIn();
		HttpURLConnection connection = ServerSession.getInstance().openPostConnectionWithTimeouts("ImportDocumenti", -1, 0);
		// The content type must be set before getOutputStream, which connects; HttpURLConnection
		// refuses request properties once connected.
		connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
		try (OutputStream out = connection.getOutputStream()) {
			// One FTV document with a holder, payment RB3060 and two lines: C300, 3 × 18.5 at tax
			// id 22, and B200, 12 × 0.45 at tax id 10.
			out.write(("{\"PelveraDocumenti\":{\"IDAzienda\":\"A\",\"IDUtente\":\"mario\",\"Documenti\":[{\"Tipo\":\"FTV\",\"DataDoc\":\"2015-03-02\","
					+ "\"Intestatario\":{\"PartitaIva\":\"09876543210\",\"Descrizione\":\"Rossi Mario Srl\",\"Indirizzo\":\"Via Verdi 12\",\"Citta\":\"Milano\",\"Cap\":\"20100\",\"Provincia\":\"MI\"},"
					+ "\"Pagamento\":{\"ID\":\"RB3060\",\"Descrizione\":\"Ri.Ba. 30/60 gg\"},"
					+ "\"Righe\":[{\"IDProdotto\":\"C300\",\"DescProdotto\":\"Caffè in grani 1 kg\",\"UMDoc\":\"PZ\",\"QtaDoc\":3,\"PrzImp\":18.5,\"IDIva\":\"22\"},"
					+ "{\"IDProdotto\":\"B200\",\"DescProdotto\":\"Acqua minerale naturale 1,5 l\",\"UMDoc\":\"PZ\",\"QtaDoc\":12,\"PrzImp\":0.45,\"IDIva\":\"10\"}]}]}}")
					.getBytes(StandardCharsets.UTF_8));
		}
		JsonReader reader = new JsonReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
		// After readIsValid the reader must stand at an array; its first element is the stored
		// document's reference and gives its id.
		JsonHelper.readIsValid(reader);
		reader.beginArray();
		long id = DocumentRef.fromJson(reader).getDocumentId();
		// GetDocumento is asked for that id in company A, and its reply is parsed into an
		// InvoiceDocument the same way.
		connection = ServerSession.getInstance().openPostWithFilteredParams("GetDocumento", new ValueHolder[] {
				new BasicNameValue("idAzienda", "A"), new BasicNameValue("idDocumento", Long.toString(id))});
		reader = new JsonReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
		JsonHelper.readIsValid(reader);
		InvoiceDocument document = InvoiceDocument.fromJson(reader);

		// The extras are the document type, the parcelled document and the holder's email, which
		// the saved screen uses as the mail recipient.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CartSavedActivity.class);
		intent.putExtra("tipo-documento", "FTV");
		intent.putExtra("documento", document);
		intent.putExtra("int-email", "acquisti@rossi.example");
		// setup runs create, start and resume. The controller is kept for the lifecycle calls a
		// test makes later.
		return (controller = Robolectric.buildActivity(CartSavedActivity.class, intent).setup()).get();
	}
}
