/*
 * String helpers: comparisons in which null sorts first, natural ordering of mixed words and
 * numbers, charset and label parsing, document titles, quantity formatting with a letter for the
 * fraction, and bold highlighting of search matches. extractLabel and parseSuffixInt read the two
 * halves of a "label:number" value in the same way. Both first cut the value at a double quote
 * with stripQuotedPart.
 */
package app.util;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.TextAppearanceSpan;

import app.text.DelimitedTextUtils;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.Date;

public class StringUtils {
	public static int compareNullable(String left, String right) {
		if (left == null && right == null) {
			return 0;
		} else if (left == null) {
			return -1;
		} else if (right == null) {
			return 1;
		}

		return left.compareTo(right);
	}

	public static int compareStrings(String left, String right) {
		return compareStringsWithOptions(left, right, false, false);
	}

	/**
	 * Empty strings count as null. With ignoreEmpty, whitespace-only strings also count as null
	 * and the rest are trimmed, so ("  ", "a") gives -1 and (" a", "a") gives 0. ignoreCase
	 * lowercases both strings only after the null checks.
	 */
	public static int compareStringsWithOptions(String left, String right, boolean ignoreCase, boolean ignoreEmpty) {
		if (left == null && right == null) {
			return 0;
		}

		if (TextUtils.isEmpty(left)) {
			left = null;
		} else if (ignoreEmpty) {
			left = left != null && !isBlank(left) ? left.trim() : null;
		}

		if (TextUtils.isEmpty(right)) {
			right = null;
		} else if (ignoreEmpty) {
			right = right != null && !isBlank(right) ? right.trim() : null;
		}

		if (left == null && right == null) {
			return 0;
		} else if (left == null) {
			return -1;
		} else if (right == null) {
			return 1;
		} else if (ignoreCase) {
			left = left.toLowerCase();
			right = right.toLowerCase();
		}

		return left.compareTo(right);
	}

	public static int compareNatural(String title1, String title2) {
		if (title1 == null && title2 == null) {
			return 0;
		} else if (title1 == null) {
			return -1;
		} else if (title2 == null) {
			return 1;
		}

		String[] parts1 = title1.split("[^a-zA-Z0-9]+");
		String[] parts2 = title2.split("[^a-zA-Z0-9]+");

		// The loop runs one step past the shorter array so the end checks fire: "a" against "a b"
		// returns -1, and equal lengths return 0.
		for (int i = 0; i <= Math.min(parts1.length, parts2.length); i++) {
			if (i == parts1.length) {
				return i != parts2.length ? -1 : 0;
			} else if (i == parts2.length) {
				return 1;
			}

			// Parts that are not integers stay at MAX_VALUE, so a number sorts before a word in
			// the same position, and two words fall back to plain string order. "Item 2" against
			// "Item 10" compares 2 with 10 and returns a negative value.
			int int1 = Integer.MAX_VALUE;
			int int2 = Integer.MAX_VALUE;

			try {
				int1 = Integer.parseInt(parts1[i]);
			} catch (Exception exception) {
			}

			try {
				int2 = Integer.parseInt(parts2[i]);
			} catch (Exception exception) {
			}

			if (int1 == int2) {
				int comparison = parts1[i].compareTo(parts2[i]);
				if (comparison != 0) {
					return comparison;
				}
			} else {
				return int1 - int2;
			}
		}

		return 0;
	}

	public static String stripPathSeparators(String path) {
		if (TextUtils.isEmpty(path)) {
			return null;
		}

		return path.replace("/", "").replace("\\", "");
	}

	public static Charset charsetOf(String charset) {
		return Charset.forName(parseCharset(charset, "UTF-8"));
	}

	public static String parseCharset(String charset, String defaultValue) {
		String match = "";

		// In "text/html; charset=ISO-8859-1" the part after "charset=" is taken, and if it appears
		// more than once the last one wins. No match gives defaultValue.
		for (String part : charset.split(";")) {
			part = part.trim();

			if (part.toLowerCase().startsWith("charset=")) {
				match = part.substring(8);
			}
		}

		if (TextUtils.isEmpty(match)) {
			match = defaultValue;
		}

		return match;
	}

	public static String buildDocumentTitle(String label, String prefix, String keyword, Date date) {
		StringBuilder value = new StringBuilder();

		// The title starts with label, else prefix, else "Documento". It then adds "Nr. " plus
		// keyword and "del " plus the date as dd/MM/yyyy, each after a space.
		if (TextUtils.isEmpty(label)) {
			if (!TextUtils.isEmpty(prefix)) {
				value.append(prefix);
			} else {
				value.append("Documento");
			}
		} else {
			value.append(label);
		}

		if (!TextUtils.isEmpty(keyword)) {
			if (value.length() > 0) {
				value.append(" ");
			}

			value.append("Nr. ");
			value.append(keyword);
		}

		if (date != null) {
			if (value.length() > 0) {
				value.append(" ");
			}

			value.append("del ");
			value.append(DateFormat.format("dd/MM/yyyy", date));
		}

		return value.toString();
	}

	public static String stripQuotedPart(String source) {
		if (TextUtils.isEmpty(source)) {
			return null;
		}

		int quote = source.indexOf('"');
		if (quote >= 0) {
			// Keeps only the text before the first double quote, trimmed, so 'abc "x"' gives
			// "abc". A string without a quote comes back untrimmed.
			source = source.substring(0, quote).trim();
		}

		return source;
	}

	public static String extractLabel(String value) { // Estrae la parte iniziale della stringa
		value = stripQuotedPart(value);

		if (TextUtils.isEmpty(value)) {
			return null;
		}

		String[] parts = TextUtils.split(value, ":");

		// A bracketed label may contain colons. "[a:b]:5" splits into three parts; the first
		// starts with "[" and the second-last ends with "]", so all but the last are rejoined as
		// "[a:b]". With two parts, "name:5" gives "name". Longer values without brackets stay
		// whole.
		if (parts.length > 2) {
			if (parts[0].startsWith("[") && parts[parts.length - 2].endsWith("]")) {
				value = TextUtils.join(":", Arrays.copyOf(parts, parts.length - 1));
			}
		} else if (parts.length > 1) {
			value = parts[0].trim();
		}

		return value;
	}

	public static String formatQuantity(BigDecimal quantity) { // Formatta la quantità in modo che se ha decimali ha * nro decimale individuato da una lettera maiuscola

		// 12.05 gives "12/E": the integer part, a slash, then a letter for the hundredths, where 1
		// is A and 5 is E. A whole number gives just its digits.
		if(quantity != null && quantity.compareTo(BigDecimal.ZERO) > 0) {
			BigDecimal integerBuffer = quantity.setScale(0, BigDecimal.ROUND_FLOOR);
			int decimaliConRapportoLettera = quantity.subtract(integerBuffer).multiply(new BigDecimal(100)).intValue();
			if (decimaliConRapportoLettera <= 0) {
				return integerBuffer.toPlainString();
			} else {
				// Lera = (decimaliConRapportoLettera + 65) - 1
				return integerBuffer.toPlainString() + "/" + Character.toString((char) (decimaliConRapportoLettera + 65 -1));
			}
		} else {
			return null;
		}
	}

	public static int parseSuffixInt(String value, int defaultValue) {
		value = stripQuotedPart(value);

		if (TextUtils.isEmpty(value)) {
			return -1;
		}

		String[] parts = TextUtils.split(value, ":");

		// Splits the value as extractLabel does but keeps the number: "[a:b]:5" and "name:5" both
		// give 5, and a single part gives defaultValue.
		if (parts.length > 2) {
			if (parts[0].startsWith("[") && parts[parts.length - 2].endsWith("]")) {
				return parseIntOrDefault(parts[parts.length - 1], defaultValue);
			}

			return defaultValue;
		} else if (parts.length <= 2 && parts.length != 1) {
			return parseIntOrDefault(parts[1], defaultValue);
		}

		return defaultValue;
	}

	public static CharSequence highlightMatches(CharSequence subsequence, String text, int transientColor, int primaryColor) {
		// Matches are searched in the lowercase text without diacritics, spans go on the original text
		String normalized = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase();

		// The search runs on the normalized copy, and its indices are reused on the original text.
		// The Math.min calls below keep each span inside text.
		int matchIndex = DelimitedTextUtils.findMatch(normalized, subsequence);
		if (matchIndex < 0) {
			return text;
		}

		Spannable spannable = new SpannableString(text);

		while (matchIndex >= 0) {
			int startIndex = Math.min(matchIndex, text.length());
			int endIndex = Math.min(matchIndex + subsequence.length(), text.length());
			// Pressed and activated states use transientColor, and other enabled states use
			// primaryColor. Each match gets its own bold span with these colors.
			ColorStateList colors = new ColorStateList(new int[][]{{
					android.R.attr.state_pressed}, {
					android.R.attr.state_activated}, {
					android.R.attr.state_enabled}
			}, new int[]{
					transientColor, transientColor, primaryColor
			});

			TextAppearanceSpan span = new TextAppearanceSpan(null, Typeface.BOLD, -1, colors, null);
			spannable.setSpan(span, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// The next search starts where this match ends, so spans never overlap.
			matchIndex = DelimitedTextUtils.findNextMatch(normalized, subsequence, endIndex);
		}

		return spannable;
	}

	public static String toHtmlLines(String input) {
			if (isBlank(input)) {
				return input;
			}

		// Carriage returns are removed first, so "a\r\nb" becomes "a<br/>b" with a single break.
		return input.replace("\r", "").replace("\n", "<br/>");
	}

	public static boolean isBlank(CharSequence value) {
		int strLen;
		if (value != null && (strLen = value.length()) != 0) {
			for (int i = 0; i < strLen; ++i) {
				if (!Character.isWhitespace(value.charAt(i))) {
					return false;
				}
			}

			return true;
		} else {
			return true;
		}
	}

	public static int parseIntOrDefault(String value, int defaultValue) {
		if (TextUtils.isEmpty(value)) {
			return defaultValue;
		}

		int result = Integer.parseInt(value);

		return result;
	}
}
