/*
 * Checks the InputFilter sets from InputFilters by setting text on an EditText that carries them
 * and reading back what was kept. The filters act on each edit, so both a whole string set at once
 * and characters added one by one pass through them.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import android.text.InputFilter;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InputFiltersTest {
	private static String typed(InputFilter[] filters, String text) {
		EditText edit = new EditText(RuntimeEnvironment.getApplication());
		edit.setFilters(filters);
		// setText runs the filters over the whole string as one change.
		edit.setText(text);
		return edit.getText().toString();
	}

	/** The customer dialog's fields: CAP, province, VAT number, tax code, phones, e-invoice office, description. */
	@Test
	public void customerFieldsKeepOnlyWhatTheirCodesAllow() {
		assertEquals("20121", typed(InputFilters.digits5Filters(), "201215"));
		// The letter o is dropped rather than ending the input, so the digits after it still
		// count.
		assertEquals("212", typed(InputFilters.digits5Filters(), "2o12"));
		assertEquals("MI", typed(InputFilters.upperCaseLettersFilters(), "mi"));
		// The digit is dropped and the letter is upper-cased.
		assertEquals("M", typed(InputFilters.upperCaseLettersFilters(), "m1"));
		assertEquals("IT01234567890", typed(InputFilters.upperCaseAlphanumericFilters(), "it01234567890"));
		assertEquals("0123", typed(InputFilters.upperCaseAlphanumericFilters(), "01a23"));
		// The text is upper-cased, then cut to 16 characters.
		assertEquals("RSSMRA80A01F205X", typed(InputFilters.upperCaseMaxLength16Filters(), "rssmra80a01f205xy"));
		// The dash is removed, while digits, spaces and parentheses are kept.
		assertEquals("021234 (5)", typed(InputFilters.phoneFilters(), "02-1234 (5)"));
		assertEquals("ABC12", typed(InputFilters.upperCaseAlphanumeric6Filters(), "abc-12"));
		assertEquals(100, typed(InputFilters.maxLength100Filters(), "x".repeat(120)).length());
	}

	/** Amount fields take as many decimals as their setting, typed at once or one by one. */
	@Test
	public void decimalFieldsLimitTheirDecimals() {
		InputFilter[] twoDecimals = {new InputFilters.DecimalKeyListener(2)};
		assertEquals("1.23", typed(twoDecimals, "1.23"));
		// A single change with too many decimals is rejected whole, which leaves the field empty.
		assertEquals("", typed(twoDecimals, "1.234"));
		EditText edit = new EditText(RuntimeEnvironment.getApplication());
		edit.setFilters(twoDecimals);
		edit.setText("1.2");
		// Adding one character at a time, the 3 fills the second decimal and the 4 is rejected.
		// The 9 inserted before the point is accepted because it is not a decimal, giving 91.23.
		edit.getText().append("3");
		edit.getText().append("4");
		edit.getText().insert(0, "9");
		assertEquals("91.23", edit.getText().toString());
		// A selected decimal is replaced while the decimals are full
		edit.getText().replace(4, 5, "5");
		assertEquals("91.25", edit.getText().toString());
	}
}
