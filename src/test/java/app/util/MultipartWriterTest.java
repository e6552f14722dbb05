/*
 * Writes a form field and a file through MultipartWriter into an HttpURLConnection that keeps the
 * body in memory, then builds the expected bytes and compares them exactly. The boundary is read
 * back from the content-type request property, since its digits are not fixed.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MultipartWriterTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Keeps what is written to it instead of sending it. */
	private static class Capture extends HttpURLConnection {
		/**
		 * Everything MultipartWriter writes lands here, and connect and disconnect do nothing, so
		 * no request is ever sent.
		 */
		final ByteArrayOutputStream body = new ByteArrayOutputStream();

		Capture() throws Exception {
			super(new URL("http://localhost/SendMail"));
		}

		@Override public ByteArrayOutputStream getOutputStream() { return body; }
		@Override public void connect() { }
		@Override public void disconnect() { }
		@Override public boolean usingProxy() { return false; }
	}

	@Test
	public void textPartsThenTheFileBytesAsTheyAreThenTheClosingBoundary() throws Exception {
		// The zero byte and bytes that are not valid UTF-8 mean that any text conversion of the
		// file would change them.
		byte[] pdf = {'%', 'P', 'D', 'F', 0, (byte) 0xE8, (byte) 0xFF, '\n'};
		File file = folder.newFile("fattura-1-02.03.2015.pdf");
		Files.write(file.toPath(), pdf);
		Capture connection = new Capture();

		MultipartWriter writer = new MultipartWriter(connection, "UTF-8");
		writer.addFormField("subject", "Fattura Nr. 1 - caffè");
		writer.addFile("file", file);
		writer.finish();

		String type = connection.getRequestProperty("content-type");
		// The regex checks the boundary's shape, === then digits then ===, without fixing the
		// number.
		assertTrue(type, type.matches("multipart/form-data; charset=UTF-8; boundary====\\d+==="));
		// Each part starts with the boundary after two dashes, and 9 is the length of "boundary=".
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		// The subject is encoded as UTF-8, so è takes two bytes.
		expected.write((boundary + "\r\ncontent-disposition: form-data; name=\"subject\"\r\ncontent-type: text/plain; charset=UTF-8\r\n\r\n"
				+ "Fattura Nr. 1 - caffè\r\n" + boundary + "\r\ncontent-disposition: form-data; name=\"file\"; filename=\"fattura-1-02.03.2015.pdf\"\r\n"
				+ "content-type: application/pdf\r\ncontent-transfer-encoding: binary\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		expected.write(pdf);
		// The last boundary carries two trailing dashes and follows the CRLF that ends the file
		// part.
		expected.write(("\r\n" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		assertArrayEquals(expected.toByteArray(), connection.body.toByteArray());
	}
}
