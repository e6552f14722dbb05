/*
 * Null-safe emptiness checks: isEmpty accepts only null or zero length, while isBlank also accepts
 * text made only of whitespace, such as spaces and tabs.
 */
package app.check;

/**
 * Null-safe checks on character sequences.
 */
public final class TextUtils2 {
    private TextUtils2() {
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isBlank(CharSequence s) {
        if (s == null)
            return true;
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isWhitespace(s.charAt(i)))
                return false;
        }
        return true;
    }
}
