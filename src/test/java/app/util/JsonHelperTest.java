/*
 * Checks how JsonHelper reads the reply envelope and single values. readIsValid must read IsValid
 * and Error and leave the reader at the start of Data's content for the caller. The value test
 * reads one array element per call, in order, so each reader call must consume exactly one
 * element.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.AppTestSupport.json;

import android.util.JsonReader;
import android.util.JsonToken;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonHelperTest {
	/**
	 * Returns the exception message, or null when the reply was accepted.
	 */
	private static String error(String reply) {
		try {
			JsonHelper.readIsValid(json(reply));
			return null;
		} catch (Exception e) {
			return e.getMessage();
		}
	}

	/** A valid reply leaves the reader inside an object Data (other Data for the caller); otherwise its Error, or "Errore sconosciuto". */
	@Test
	public void envelopeOpensDataOrThrowsTheServerError() throws Exception {
		JsonReader reader = json("{'IsValid':true,'Error':null,'Data':{'IDAzienda':'A'}}");
		assertTrue(JsonHelper.readIsValid(reader));
		// The next token is Data's first name, which shows that the Data object was opened.
		assertEquals("IDAzienda", reader.nextName());
		reader = json("{'IsValid':true,'Data':[1]}");
		assertTrue(JsonHelper.readIsValid(reader));
		// Data that is not an object is left unopened.
		assertEquals(JsonToken.BEGIN_ARRAY, reader.peek());

		assertEquals("Azienda bloccata", error("{'IsValid':false,'Error':'Azienda bloccata','Data':null}"));
		// An empty Error counts the same as a missing one.
		assertEquals("Errore sconosciuto", error("{'IsValid':false,'Error':''}"));
		assertEquals("Errore sconosciuto", error("{'Error':null,'Data':{}}"));
		// IsValid placed after Data is not seen, so the reply is refused as if IsValid were
		// missing.
		assertEquals("Errore sconosciuto", error("{'Data':{},'IsValid':true}"));
		// readResponse given false returns false for this invalid reply instead of throwing.
		assertFalse(JsonHelper.readResponse(json("{'IsValid':false,'Error':'x'}"), false));
	}

	/** Decimals as numbers or text, "" and null as defaults, chars by their first letter, dates cut to the day. */
	@Test
	public void valuesFollowTheirTypingRules() throws Exception {
		JsonReader reader = json("['12.50',12.5,'',null,3,'','AB','','2015-01-28 10:20:30','2015-01-28 10:20:30',null]");
		reader.beginArray();
		// A decimal given as text keeps its written scale, 12.50, while a number gives 12.5.
		assertEquals(new BigDecimal("12.50"), JsonHelper.readBigDecimal(reader));
		assertEquals(new BigDecimal("12.5"), JsonHelper.readBigDecimal(reader));
		// Both '' and null give BigDecimal.ZERO.
		assertEquals(BigDecimal.ZERO, JsonHelper.readBigDecimal(reader));
		assertEquals(BigDecimal.ZERO, JsonHelper.readBigDecimal(reader));
		assertEquals(3, JsonHelper.readInt(reader));
		// '' read as an int gives 0.
		assertEquals(0, JsonHelper.readInt(reader));
		// 'AB' gives its first letter, and the following '' gives the supplied default.
		assertEquals('A', JsonHelper.readChar(reader));
		assertEquals('n', JsonHelper.readCharOrDefault(reader, 'n'));
		// readDate drops the time of day.
		assertEquals("2015-01-28 00:00:00", JsonHelper.getDateTimeFormat().format(JsonHelper.readDate(reader)));
		assertEquals("2015-01-28 10:20:30", JsonHelper.getDateTimeFormat().format(JsonHelper.readDateTime(reader)));
		// null read as a boolean gives false.
		assertFalse(JsonHelper.readBoolean(reader));
	}
}
