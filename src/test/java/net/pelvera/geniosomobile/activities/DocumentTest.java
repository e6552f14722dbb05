package net.pelvera.geniosomobile.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.pelvera.geniosomobile.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPaint;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import testsupport.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DocumentTest.ShadowPdfDocument.class, DocumentTest.ShadowBaseCanvas.class,
		DocumentTest.ShadowSizedPaint.class})
public class DocumentTest {
	private static final String PDF_NAME = "fattura-1-02.03.2015.pdf";

	private StandInServer server;

	@Rule
	public final TestRule stopServer = AppTestSupport.stopAfter(() -> server);

	@Test
	public void savedDocumentIsShownAndItsPdfBuiltIntoTheAppFiles() throws Exception {
		CartSavedActivity activity = openSavedDocument();
		String message = ((TextView) activity.findViewById(R.id.textSuccessMessage)).getText().toString();
		assertTrue(message, message.contains("Fattura\nNr. 1 del 02/03/2015"));

		activity.findViewById(R.id.buttonViewPdf).performClick();
		String pdf = new String(Files.readAllBytes(new File(activity.getExternalFilesDir(null), PDF_NAME).toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(pdf.startsWith("%PDF-"));
		assertTrue(pdf.contains("/Count 1 "));
		for (String text : new String[] {"Bitmap at (34", "(Alfa Distribuzione Srl)", "(Rossi Mario Srl)", "(Nr. 1 del 02/03/2015 - Pagina: 1)",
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
		assertEquals("content://net.pelvera.geniosomobile.provider/files/" + PDF_NAME, view.getData().toString());
		assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_HISTORY, view.getFlags());
		try (InputStream served = activity.getContentResolver().openInputStream(view.getData())) {
			assertArrayEquals(Files.readAllBytes(new File(activity.getExternalFilesDir(null), PDF_NAME).toPath()), served.readAllBytes());
		}
	}

	@Test
	public void pdfIsMailedToTheCheckedRecipients() throws Exception {
		CartSavedActivity activity = openSavedDocument();
		CheckBox custom = activity.findViewById(R.id.editSendEmailCustom);
		custom.performClick();
		activity.findViewById(R.id.buttonSendMail).performClick();
		assertEquals("Indirizzo email non specificato.", ((EditText) activity.findViewById(R.id.editEmailCustom)).getError().toString());

		custom.performClick();
		activity.findViewById(R.id.buttonSendMail).performClick();
		AppTestSupport.idleUntil(() -> AppTestSupport.lastDialog() != null);
		assertEquals("Email inviata: L'email con il documento in formato PDF è stata inviata correttamente.", AppTestSupport.lastDialog());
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
		assertFalse(new File(activity.getExternalFilesDir(null), PDF_NAME).exists());
	}

	/** Stores a document and reads it back as CartActivity's import does, then opens the screen with it as CartActivity does. */
	private CartSavedActivity openSavedDocument() throws Exception {
		server = AppTestSupport.startLoggedIn();
		HttpURLConnection connection = ServerSession.getInstance().openPostConnectionWithTimeouts("ImportDocumenti", -1, 0);
		connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(("{\"PelveraDocumenti\":{\"IDAzienda\":\"A\",\"IDUtente\":\"mario\",\"Documenti\":[{\"Tipo\":\"FTV\",\"DataDoc\":\"2015-03-02\","
					+ "\"Intestatario\":{\"PartitaIva\":\"09876543210\",\"Descrizione\":\"Rossi Mario Srl\",\"Indirizzo\":\"Via Verdi 12\",\"Citta\":\"Milano\",\"Cap\":\"20100\",\"Provincia\":\"MI\"},"
					+ "\"Pagamento\":{\"ID\":\"RB3060\",\"Descrizione\":\"Ri.Ba. 30/60 gg\"},"
					+ "\"Righe\":[{\"IDProdotto\":\"C300\",\"DescProdotto\":\"Caffè in grani 1 kg\",\"UMDoc\":\"PZ\",\"QtaDoc\":3,\"PrzImp\":18.5,\"IDIva\":\"22\"},"
					+ "{\"IDProdotto\":\"B200\",\"DescProdotto\":\"Acqua minerale naturale 1,5 l\",\"UMDoc\":\"PZ\",\"QtaDoc\":12,\"PrzImp\":0.45,\"IDIva\":\"10\"}]}]}}")
					.getBytes(StandardCharsets.UTF_8));
		}
		JsonReader reader = new JsonReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
		JsonHelper.readIsValid(reader);
		reader.beginArray();
		long id = DocumentRef.fromJson(reader).getDocumentId();
		connection = ServerSession.getInstance().openPostWithFilteredParams("GetDocumento", new ValueHolder[] {
				new BasicNameValue("idAzienda", "A"), new BasicNameValue("idDocumento", Long.toString(id))});
		reader = new JsonReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
		JsonHelper.readIsValid(reader);
		InvoiceDocument document = InvoiceDocument.fromJson(reader);

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CartSavedActivity.class);
		intent.putExtra("tipo-documento", "FTV");
		intent.putExtra("documento", document);
		intent.putExtra("int-email", "acquisti@rossi.example");
		return Robolectric.buildActivity(CartSavedActivity.class, intent).setup().get();
	}

	/** Robolectric has no PdfDocument: each page gets a plain canvas, the texts drawn on it are kept, and writeTo writes them as a small PDF. */
	@Implements(PdfDocument.class)
	public static class ShadowPdfDocument {
		static final Map<Long, List<String>> texts = new HashMap<>();
		private final List<PdfDocument.Page> pages = new ArrayList<>();

		@Implementation
		protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
			Canvas canvas = new Canvas(Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888));
			texts.put(canvas.getNativeCanvasWrapper(), new ArrayList<>());
			return ReflectionHelpers.callConstructor(PdfDocument.Page.class, ClassParameter.from(Canvas.class, canvas),
					ClassParameter.from(PdfDocument.PageInfo.class, info));
		}

		@Implementation
		protected void finishPage(PdfDocument.Page page) {
			pages.add(page);
		}

		@Implementation
		protected void writeTo(OutputStream out) throws IOException {
			List<String> objects = new ArrayList<>();
			objects.add("<< /Type /Catalog /Pages 2 0 R >>");
			StringBuilder kids = new StringBuilder();
			for (int i = 0; i < pages.size(); i++)
				kids.append(3 + 2 * i).append(" 0 R ");
			objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
			for (PdfDocument.Page page : pages) {
				// The bitmaps drawn (the logo) as comments, then one text run a line.
				StringBuilder content = new StringBuilder("% " + shadowOf(page.getCanvas()).getDescription().replace("\n", "\n% ") + "\nBT /F1 8 Tf 10 TL 20 830 Td");
				for (String text : texts.get(page.getCanvas().getNativeCanvasWrapper()))
					content.append("\n(").append(text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '");
				content.append("\nET");
				objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + page.getInfo().getPageWidth() + " " + page.getInfo().getPageHeight()
						+ "] /Resources << /Font << /F1 " + (3 + 2 * pages.size()) + " 0 R >> >> /Contents " + (objects.size() + 2) + " 0 R >>");
				objects.add("<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream");
			}
			objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
			ByteArrayOutputStream pdf = new ByteArrayOutputStream();
			pdf.write("%PDF-1.4\n".getBytes(StandardCharsets.ISO_8859_1));
			StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
			for (int i = 0; i < objects.size(); i++) {
				xref.append(String.format("%010d 00000 n \n", pdf.size()));
				pdf.write(((i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n").getBytes(StandardCharsets.ISO_8859_1));
			}
			xref.append("trailer\n<< /Size " + (objects.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + pdf.size() + "\n%EOF\n");
			pdf.write(xref.toString().getBytes(StandardCharsets.ISO_8859_1));
			pdf.writeTo(out);
		}
	}

	/** Robolectric gives text lines 35 units, too tall for a page: lines get the 12 units of the PDF's 10-point text. */
	@Implements(Paint.class)
	public static class ShadowSizedPaint extends ShadowPaint {
		@Implementation
		protected static int nGetFontMetricsInt(long paint, Paint.FontMetricsInt metrics, boolean useLocale) {
			if (metrics != null) {
				metrics.top = metrics.ascent = -9;
				metrics.bottom = metrics.descent = 3;
			}
			return 12;
		}
	}

	/** Keeps the text runs that layouts draw on a PDF page's canvas. */
	@Implements(className = "android.graphics.BaseCanvas", isInAndroidSdk = false)
	public static class ShadowBaseCanvas {
		@Implementation
		protected static void nDrawTextRun(long canvas, char[] text, int start, int count, int contextStart, int contextCount,
				float x, float y, boolean isRtl, long paint, long measuredText) {
			List<String> page = ShadowPdfDocument.texts.get(canvas);
			if (page != null)
				page.add(new String(text, start, count));
		}
	}
}
