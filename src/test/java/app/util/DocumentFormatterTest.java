package app.util;

import static org.junit.Assert.assertEquals;

import android.util.JsonReader;

import app.invoice.InvoiceDocument;

import java.io.IOException;
import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DocumentFormatterTest {
	/** The PDF file name as InvoicePdf builds it, and the saved screen's default e-mail subject. */
	private static final String FILE_NAME = "[caudoc]-[nrdoc]-[dd.gg].[dd.mm].[dd.yyyy].pdf";
	private static final String SUBJECT = "[caudoc] Nr. [nrdoc] del [dd.gg]/[dd.mm]/[dd.yyyy]";

	private static InvoiceDocument document(String json) throws IOException {
		return InvoiceDocument.fromJson(new JsonReader(new StringReader(json)));
	}

	@Test
	public void fileNameAndMailTemplatesTakeTheDocumentFields() throws IOException {
		InvoiceDocument doc = document("{\"DescCauDoc\":\" Fattura Accompagnatoria \",\"DocNumDoc\":12.02,\"DocNumInt\":7,\"DocDataDoc\":\"2015-03-02\"}");
		// A number with a fraction carries its letter: 12/B, written 12b in the file name.
		assertEquals("fattura-accompagnatoria-12b-02.03.2015.pdf", DocumentFormatter.expandBrackets(FILE_NAME, doc, true));
		assertEquals("Fattura Accompagnatoria Nr. 12/B del 02/03/2015", DocumentFormatter.expandBrackets(SUBJECT, doc, false));
		// "!" writes the next character as it is; an unknown placeholder stays as written.
		assertEquals("[nrdoc] 7 [totale]", DocumentFormatter.expandBrackets("![nrdoc!] [nrint] [totale]", doc, false));
		assertEquals("[nrint", DocumentFormatter.expandBrackets("[nrint", doc, false));
		// Without a document reason, the movement reason.
		assertEquals("Ordine cliente", DocumentFormatter.expandBrackets("[caudoc]", document("{\"DescCauMov\":\"Ordine cliente\"}"), false));
	}

	/** A document numbered 0 is shown without its number by the saved screen and the PDF header: the templates leave it out too. */
	@Test
	public void unnumberedDocumentLeavesTheNumbersOut() throws IOException {
		InvoiceDocument doc = document("{\"DescCauDoc\":\"Ordine\",\"DocDataDoc\":\"2015-03-02\"}");
		assertEquals("ordine--02.03.2015.pdf", DocumentFormatter.expandBrackets(FILE_NAME, doc, true));
		assertEquals("Ordine Nr.  del 02/03/2015 ", DocumentFormatter.expandBrackets(SUBJECT + " [nrint]", doc, false));
	}
}
