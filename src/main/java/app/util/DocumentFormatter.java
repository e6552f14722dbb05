/*
 * Fills text templates with fields of an InvoiceDocument and formats the small values those
 * templates use. expandPlaceholders scans a template and passes each bracketed name to
 * formatDocument. formatDocument maps the name to a document field, or hands names that start with
 * "dd." to formatDatePattern. A null result at any step leaves the placeholder text as written.
 * The other methods split and join key/value strings around "|" and ":" and test single code
 * characters, treating "#" and "*" as no value.
 */
package app.util;

import app.invoice.InvoiceDocument;

import android.text.TextUtils;
import android.text.format.DateFormat;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Date;

public class DocumentFormatter {
    /**
     * When total and message2 are both non-zero, this returns message2 - message1 * (message2 -
     * value) / total, rounded half-up to 2 places. The result is raised to at least value, then
     * capped at message2. Otherwise value comes back unchanged. Example: value 80, total 100,
     * message2 100 and message1 50 give 100 - 50 * 0.2 = 90.00.
     */
    public static BigDecimal clampValue(BigDecimal value, BigDecimal total, BigDecimal message2, BigDecimal message1) {
        // DECIMAL128 lets the division finish on quotients such as 1/3 instead of throwing.
        // Rounding to 2 places happens only after the subtraction.
        return total.compareTo(BigDecimal.ZERO) != 0 && message2.compareTo(BigDecimal.ZERO) != 0 ? message2.subtract(message1.multiply(message2.subtract(value).divide(total, MathContext.DECIMAL128))).setScale(2, BigDecimal.ROUND_HALF_UP).max(value).min(message2) : value;
    }

    /**
     * Returns null for a blank key, and just the key when the value is blank, "#" or "*".
     * Otherwise wrapper goes on both sides of delimiter: key a, value b, delimiter ":" and a
     * double-quote wrapper give a":"b.
     */
    public static String buildDelimitedPair(String key, String value, String delimiter, String wrapper) {
        if (StringUtils.isBlank(key)) {
            return null;
        }

        if (!isValidValue(value)) {
            return key;
        }

        return key + wrapper + delimiter + wrapper + value;
    }

    public static String buildColonPair(String key, String value) {
        return buildDelimitedPair(key, value, ":", "");
    }

    /**
     * Returns the text after the first "|", so "A|B|C" gives "B|C". Gives null for empty input,
     * for "#" and when there is no pipe.
     */
    public static String extractAfterPipe(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }

        if ("#".compareTo(value) == 0) {
            return null;
        }

        int match = value.indexOf("|");
        if (match >= 0) {
            return value.substring(match + 1);
        }

        return null;
    }

    /**
     * Compares pattern with basePattern plus a token and formats date with the matching DateFormat
     * string. In the tokens g is day, m month, y year, h hour, n minute and s second. With base
     * "dd.", "dd.nn" gives two-digit minutes while "dd.mm" gives the two-digit month. A null date
     * gives an empty string, and an unknown token gives null.
     */
    public static String formatDatePattern(String pattern, String basePattern, Date date) {
        if (date == null) {
            return "";
        }

        if (StringUtils.compareNullable(pattern, basePattern + "full") == 0) {
            return DateFormat.format("dd/MM/yyyy", date).toString();
        }

        if (StringUtils.compareNullable(pattern, basePattern + "g") == 0) {
            return DateFormat.format("d", date).toString();
        }

        if (StringUtils.compareNullable(pattern, basePattern + "gg") == 0) {
            return DateFormat.format("dd", date).toString();
        }

        if (StringUtils.compareNullable(pattern, basePattern + "ggg") == 0) {
            return DateFormat.format("EEE", date).toString();
        }

        if (StringUtils.compareNullable(pattern, basePattern + "gggg") == 0) {
            // In full weekday names, ì is replaced by a plain i.
            return DateFormat.format("EEEE", date).toString().replace('ì', 'i');
        }

        if (StringUtils.compareNullable(pattern, basePattern + "m") == 0) {
            return DateFormat.format("M", date).toString();
        }

        if (StringUtils.compareNullable(pattern, basePattern + "mm") == 0) {
            return DateFormat.format("MM", date).toString();
        }

        if (StringUtils.compareNullable(pattern, basePattern + "mmm") == 0) {
            return DateFormat.format("MMM", date).toString();
        }

        if (StringUtils.compareNullable(pattern, basePattern + "mmmm") == 0) {
            return DateFormat.format("MMMM", date).toString();
        }

        if (StringUtils.compareNullable(pattern, basePattern + "yy") == 0) {
            return DateFormat.format("yy", date).toString();
        }

        if (StringUtils.compareNullable(pattern, basePattern + "yyyy") == 0) {
            return DateFormat.format("yyyy", date).toString();
        }

        if (StringUtils.compareNullable(pattern, basePattern + "h") == 0) {
            return DateFormat.format("h", date).toString();
        }

        if (StringUtils.compareNullable(pattern, basePattern + "hh") == 0) {
            return DateFormat.format("hh", date).toString();
        }

        if (StringUtils.compareNullable(pattern, basePattern + "n") == 0) {
            return DateFormat.format("m", date).toString();
        }

        if (StringUtils.compareNullable(pattern, basePattern + "nn") == 0) {
            return DateFormat.format("mm", date).toString();
        }

        if (StringUtils.compareNullable(pattern, basePattern + "s") == 0) {
            return DateFormat.format("s", date).toString();
        }

        if (StringUtils.compareNullable(pattern, basePattern + "ss") == 0) {
            return DateFormat.format("ss", date).toString();
        }

        return null;
    }

    public static String formatDocument(String identifier, InvoiceDocument document, boolean shouldLowercase) {
        return formatDocumentWithOptions(identifier, document, shouldLowercase, false);
    }

    /**
     * Each branch compares the whole identifier, so "caudoc" matches but "CauDoc" falls through to
     * null. With no document, allowDefaults gives fixed sample values; without it the result is an
     * empty string.
     */
    public static String formatDocumentWithOptions(String identifier, InvoiceDocument document, boolean shouldLowercase, boolean allowDefaults) {
        String replacement;

        if (StringUtils.compareNullable(identifier, "caudoc") == 0) {
            if (document != null) {
                // The document description comes first. If it is blank, the movement description
                // is used, and if that is blank too, an empty string.
                if (!StringUtils.isBlank(document.getDescCauDoc())) {
                    replacement = document.getDescCauDoc();
                } else if (!StringUtils.isBlank(document.getDescCauMov())) {
                    replacement = document.getDescCauMov();
                } else {
                    replacement = "";
                }
            } else {
                replacement = allowDefaults ? "Fattura" : "";
            }

            replacement = replacement.trim();
            // Lowercase mode also turns spaces into hyphens, so "Nota di credito" becomes
            // "nota-di-credito".
            return shouldLowercase ? replacement.toLowerCase().replace(' ', '-') : replacement;
        }

        if (StringUtils.compareNullable(identifier, "caumov") == 0) {
            if (document != null) {
                if (!StringUtils.isBlank(document.getDescCauMov())) {
                    replacement = document.getDescCauMov();
                } else {
                    replacement = "";
                }
            } else {
                replacement = allowDefaults ? "Fattura" : "";
            }

            replacement = replacement.trim();
            return shouldLowercase ? replacement.toLowerCase().replace(' ', '-') : replacement;
        }

        if (StringUtils.compareNullable(identifier, "nrdoc") == 0) {
            // formatQuantity returns null for a null, zero or negative number, and the next line
            // turns that into an empty string. In lowercase mode the slash is dropped, so 12.05
            // gives "12/E" and then "12e".
            replacement = document != null ? StringUtils.formatQuantity(document.getDocNumDoc()) : (allowDefaults ? "1234A" : "");
            replacement = replacement == null ? "" : replacement.trim();
            return shouldLowercase ? replacement.toLowerCase().replace("/", "") : replacement;
        }

        if (StringUtils.compareNullable(identifier, "nrint") == 0) {
            replacement = document != null ? StringUtils.formatQuantity(document.getDocNumInt()) : (allowDefaults ? "6789A" : "");
            replacement = replacement == null ? "" : replacement.trim();
            return shouldLowercase ? replacement.toLowerCase().replace("/", "") : replacement;
        }

        if (StringUtils.compareNullable(identifier, "idana") == 0) {
            return document != null ? document.getPriIdAnagrafica() : (allowDefaults ? "ANAG01" : "");
        }

        if (StringUtils.compareNullable(identifier, "idage") == 0) {
            return document != null ? document.getDocIdAgente() : (allowDefaults ? "AGE01" : "");
        }

        if (StringUtils.compareNullable(identifier, "idcau") == 0) {
            return document != null ? document.getIdCauMov() : (allowDefaults ? "FVEN" : "");
        }

        if (StringUtils.compareNullable(identifier, "cup") == 0) {
            return document != null ? document.getDocCup() : (allowDefaults ? "X99X99999999999" : "");
        }

        if (StringUtils.compareNullable(identifier, "cig") == 0) {
            return document != null ? document.getDocCig() : (allowDefaults ? "X99X999999" : "");
        }

        // The whole identifier goes to formatDatePattern with base "dd.", so "dd.yyyy" yields the
        // year. The current time replaces a missing date only when allowDefaults is set.
        // formatDocument passes false, so bracket expansion gives an empty string for a missing
        // date.
        if (identifier.startsWith("dd.")) {
            Date date = document != null ? document.getDocData() : null;
            return formatDatePattern(identifier, "dd.", date == null && allowDefaults ? DateUtils.now() : date);
        }

        return null;
    }

    // Replaces each startChar...endChar placeholder with the document's value;
    // the character after escapeChar is copied as is.
    public static String expandPlaceholders(String input, char startChar, char endChar, char escapeChar, InvoiceDocument document, boolean shouldLowercase) {
        if (StringUtils.isBlank(input)) {
            return "";
        }

        // start holds the index of the open marker of the placeholder being read, or -1 outside
        // one. The blank check above guarantees the do-while reads at least one character.
        StringBuilder builder = new StringBuilder();
        char[] chars = input.toCharArray();
        int index = 0;
        int start = -1;
        boolean escaping = false;

        do {
            char current = chars[index];

            if (escaping) {
                builder.append(current);
            } else if (escapeChar != '\0' && current == escapeChar) {
                index++;
                escaping = true;
                continue;
            } else {
                if (chars[index] == startChar) {
                    // Two open markers in a row output the first one literally and start the
                    // placeholder at the second, so "[[nrdoc]" gives "[" followed by the number.
                    if (index > 0 && start == index - 1) {
                        builder.append(chars[index]);
                    }
                    start = index;
                } else if (chars[index] == endChar && start >= 0) {
                    // For "[nrdoc]", start is 0 and index is 6: length is 6 and the name is the 5
                    // characters between the markers. An unknown name restores all 7 characters,
                    // brackets included.
                    int length = index - start;
                    String identifier = new String(chars, start + 1, length - 1);
                    String replacement = formatDocument(identifier, document, shouldLowercase);

                    if (replacement == null) {
                        replacement = new String(chars, start, length + 1);
                    }

                    builder.append(replacement);
                    start = -1;
                } else if (start < 0) {
                    builder.append(chars[index]);
                }
            }

            escaping = false;
            index++;
        } while (index < chars.length);

        // An unclosed placeholder at the end, such as "[abc", is copied back as written.
        if (start >= 0) {
            builder.append(new String(chars, start, chars.length - start));
        }

        return builder.toString();
    }

    /**
     * Markers are [ and ], and ! is the escape, so "![" outputs a literal bracket.
     */
    public static String expandBrackets(String input, InvoiceDocument document, boolean shouldLowercase) {
        return expandPlaceholders(input, '[', ']', '!', document, shouldLowercase);
    }

    public static String extractBeforePipe(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }

        if ("#".compareTo(value) == 0) {
            return null;
        }

        int match = value.indexOf("|");
        // Unlike extractAfterPipe, a value without a pipe comes back whole: "A|B" gives "A" and
        // "AB" gives "AB".
        return match < 0 ? value : value.substring(0, match);
    }

    public static boolean isHashValue(String value) {
        return "#".equals(value);
    }

    public static boolean isValidValue(String value) {
        // Blank, "#" and "*" all count as no value; buildDelimitedPair then drops the delimiter.
        return !StringUtils.isBlank(value) && !"#".equals(value) && !"*".equals(value);
    }

    public static boolean isSpecialCode(char code) {
        return code == '*' || code == 's' || code == 'a' || code == 'r' || code == 'x' || code == 'p';
    }

    public static boolean isNotNOrD(char code) {
        return code != 'n' && code != 'd';
    }

    public static boolean isDeletableCode(char code) {
        return code == '*' || code == 'd' || code == 'r';
    }

    public static boolean isNotNAOrP(char code) {
        return code != 'n' && code != 'a' && code != 'p';
    }

    public static boolean isNotNADXOrP(char code) {
        return code != 'n' && code != 'a' && code != 'd' && code != 'x' && code != 'p';
    }

    public static boolean isNotN(char code) {
        return code != 'n';
    }
}
