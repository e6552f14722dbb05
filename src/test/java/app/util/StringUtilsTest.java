package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.text.Spanned;
import android.text.style.TextAppearanceSpan;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {
	/** The login field: host, host:port, [IPv6]:port; no port or an empty one gives the default. */
	@Test
	public void loginFieldGivesHostAndPort() {
		String[][] cases = { { "srv.example", "srv.example", "8000" }, { "127.0.0.1:8123", "127.0.0.1", "8123" },
				{ "[::1]:9000", "[::1]", "9000" }, { "[::1]", "[::1]", "8000" }, { "srv.example:", "srv.example", "8000" } };
		for (String[] c : cases) {
			assertEquals(c[0], c[1], StringUtils.extractLabel(c[0]));
			assertEquals(c[0], Integer.parseInt(c[2]), StringUtils.parseSuffixInt(c[0], 8000));
		}
	}

	/** Every match is marked on the original text, ignoring case and accents; no match leaves the text plain. */
	@Test
	public void highlightMarksEveryMatchIgnoringCaseAndAccents() {
		Spanned text = (Spanned) StringUtils.highlightMatches("città", "Citta Alta e CITTÀ bassa", 1, 2);
		TextAppearanceSpan[] spans = text.getSpans(0, text.length(), TextAppearanceSpan.class);
		assertEquals(2, spans.length);
		assertEquals("Citta", text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());
		assertEquals("CITTÀ", text.subSequence(text.getSpanStart(spans[1]), text.getSpanEnd(spans[1])).toString());
		assertFalse(StringUtils.highlightMatches("roma", "Milano", 1, 2) instanceof Spanned);
	}

	/** Replies are read in the charset their Content-Type names, else UTF-8. */
	@Test
	public void replyCharsetComesFromTheContentType() {
		assertEquals(StandardCharsets.UTF_8, StringUtils.charsetOf("application/json"));
		assertEquals(StandardCharsets.ISO_8859_1, StringUtils.charsetOf("application/json; Charset=ISO-8859-1"));
	}
}
