/*
 * Supplies InputFilter arrays for text fields. Most are built on LengthCharFilter, which first
 * applies the platform length cap and then drops each inserted char that its subclass's acceptChar
 * rejects. Where AllCaps comes first in an array, letters are upper-cased before the char rules
 * see them. getNumericFilter lazily creates one shared filter, and DecimalKeyListener adds a
 * separate cap on digits after the decimal point.
 */
package app.util;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;

/**
 * Class with reusable {@link android.text.InputFilter}
 */
public class InputFilters {

    /**
     * Each factory call returns a new array with new filter instances.
     */
    public static InputFilter[] digits5Filters() {
        return new InputFilter[]{new InputFilters.Digits5Filter()};
    }

    public static InputFilter[] maxLength100Filters() {
        return new InputFilter[]{new LengthCharFilter(100)};
    }

    /**
     * Upper-cases, then caps the text at 16 chars with no char rule.
     */
    public static InputFilter[] upperCaseMaxLength16Filters() {
        return new InputFilter[]{new InputFilter.AllCaps(), new MaxLength16Filter()};
    }

    public static InputFilter[] maxLength25Filters() {
        return new InputFilter[]{new LengthCharFilter(25)};
    }

    /**
     * Uses the platform LengthFilter directly, so only the 60-char cap applies.
     */
    public static InputFilter[] maxLength60Filters() {
        return new InputFilter[]{new InputFilter.LengthFilter(60)};
    }

    public static InputFilter[] maxLength80Filters() {
        return new InputFilter[]{new LengthCharFilter(80)};
    }

    public static InputFilter[] maxLength100AltFilters() {
        return new InputFilter[]{new LengthCharFilter(100)};
    }

    public static InputFilter[] maxLength25AltFilters() {
        return new InputFilter[]{new LengthCharFilter(25)};
    }

    public static InputFilter[] upperCaseAlphanumericFilters() {
        return new InputFilter[]{new InputFilter.AllCaps(), new Alphanumeric13Filter()};
    }

    public static InputFilter[] upperCaseLettersFilters() {
        return new InputFilter[]{new InputFilter.AllCaps(), new LettersFilter()};
    }

    private static InputFilter numericFilterCache;

    /**
     * Created on the first call, with the same instance returned afterwards. It keeps digits, '+'
     * and '.', and has no length limit.
     */
    public static InputFilter getNumericFilter() {
        if (numericFilterCache == null) {
            numericFilterCache = new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    StringBuilder builder = new StringBuilder(end - start);
                    boolean allDigit = true;
                    for (int i = start; i < end; i++) {
                        char ch = source.charAt(i);
                        if (Character.isDigit(ch) || ch == '+' || ch == '.') {
                            builder.append(ch);
                        } else {
                            allDigit = false;
                        }
                    }
                    // null tells the platform to keep the insertion unchanged; otherwise, for
                    // example, typing "12a3" leaves "123".
                    if (allDigit)
                        return null;
                    else if (source instanceof Spanned) {
                        // For spanned input, the kept chars are returned as a SpannableString with
                        // spans copied from the source.
                        SpannableString sp = new SpannableString(builder);
                        TextUtils.copySpansFrom((Spanned) source, start, builder.length(), null, sp, 0);
                        return sp;
                    } else
                        return builder;
                }
            };
        }
        return numericFilterCache;
    }

    public static InputFilter[] phoneFilters() {
        return new InputFilter[]{new PhoneFilter()};
    }

    /**
     * Upper-cases, then accepts only letters and digits, up to 6 chars.
     */
    public static InputFilter[] upperCaseAlphanumeric6Filters() {
        return new InputFilter[]{new InputFilter.AllCaps(), new AlphanumericFilter(6)};
    }

    public static class AlphanumericFilter extends LengthCharFilter {
        public AlphanumericFilter(int max) {
            super(max);
        }

        @Override
        protected boolean acceptChar(char c, int length) {
            // The length hook runs first so that subclasses keep any base rule.
            if (!super.acceptChar(c, length)) {
                return false;
            }
            return (Character.isDigit(c) || Character.isLetter(c));
        }
    }

    public static class PhoneFilter extends LengthCharFilter {
        public PhoneFilter() {
            super(15);
        }

        @Override
        protected boolean acceptChar(char c, int length) {
            if (!super.acceptChar(c, length)) {
                return false;
            }
            // Accepts digits, slash, plus, parentheses and space, up to 15 chars.
            return "0123456789/+() ".indexOf(c) >= 0;
        }
    }

    public static class LettersFilter extends LengthCharFilter {

        public LettersFilter() {
            super(2);
        }

        @Override
        protected boolean acceptChar(char c, int length) {
            if (!super.acceptChar(c, length)) {
                return false;
            }
            // Up to 2 chars, letters only.
            if (!Character.isLetter(c)) return false;
            return true;
        }
    }

    public static class Alphanumeric13Filter extends LengthCharFilter {
        public Alphanumeric13Filter() {
            super(13);
        }

        @Override
        protected boolean acceptChar(char c, int length) {
            if (!super.acceptChar(c, length)) {
                return false;
            }
            if (Character.isDigit(c)) return true;
            // length is the position the char would take in the field, so letters are allowed only
            // at positions 0 and 1. Inserting "1AB" at the start keeps '1' at 0 and 'A' at 1, and
            // drops 'B' at 2, giving "1A".
            if (Character.isLetter(c) && length < 2) return true;
            return false;
        }
    }

    public static class Digits5Filter extends LengthCharFilter {
        public Digits5Filter() {
            super(5);
        }

        @Override
        protected boolean acceptChar(char c, int length) {
            if (!super.acceptChar(c, length)) {
                return false;
            }
            if (!Character.isDigit(c)) return false;
            return true;
        }
    }

    /**
     * Digit-only like Digits5Filter, but the length cap is passed in.
     */
    public static class DigitsFilter extends LengthCharFilter {
        public DigitsFilter(int size) {
            super(size);
        }

        @Override
        protected boolean acceptChar(char c, int length) {
            if (!super.acceptChar(c, length)) {
                return false;
            }
            if (!Character.isDigit(c)) return false;
            return true;
        }
    }

    public static class MaxLength16Filter extends LengthCharFilter {
        public MaxLength16Filter() {
            super(16);
        }
    }

    public static class LengthCharFilter extends InputFilter.LengthFilter {
        public LengthCharFilter(int max) {
            super(max);
        }

        /**
         * Hook for subclasses. c is an inserted char and length is its prospective index in the
         * field: dstart plus the number of chars kept before it. The base accepts every char.
         */
        protected boolean acceptChar(char c, int length) {
            return true;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // The platform filter returns null when the whole insertion fits, or else the
            // truncated text; in that case the checks below run on the truncated text from index
            // 0.
            CharSequence result = super.filter(source, start, end, dest, dstart, dend);
            if (result != null) {
                source = result;
                start = 0;
                end = result.length();
            }
            final int length = end - start;
            // An empty range leaves nothing to check, as for a deletion or when the cap left no
            // room.
            if (length == 0) return source;
            StringBuilder builder = new StringBuilder(length);
            boolean allAccepts = true;
            for (int i = start; i < end; i++) {
                char ch = source.charAt(i);
                // Rejected chars do not advance the position. With Digits5Filter, inserting "1a2"
                // at dstart 0 checks '1' at 0 and '2' at 1, giving "12".
                if (acceptChar(ch, dstart + builder.length())) {
                    builder.append(ch);
                } else {
                    allAccepts = false;
                }
            }
            // The result of the length limit (null when it kept the source) stands when every
            // char is accepted; otherwise the kept chars replace it.
            if (allAccepts)
                return result;
            else if (source instanceof Spanned) {
                SpannableString sp = new SpannableString(builder);
                TextUtils.copySpansFrom((Spanned) source, start, builder.length(), null, sp, 0);
                return sp;
            } else
                return builder;
        }
    }

    /**
     * super(false, true) allows digits and a decimal point without a sign; this class also caps
     * the digits after the point.
     */
    public static class DecimalKeyListener extends DigitsKeyListener {

        private int maxDecimals = 2;

        public DecimalKeyListener(int maxDecimals) {
            super(false, true);
            setMaxDecimals(maxDecimals);
        }

        /**
         * Read on the next filter call; the value is not range-checked.
         */
        public void setMaxDecimals(int maxDecimals) {
            this.maxDecimals = maxDecimals;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            CharSequence out = super.filter(source, start, end, dest, dstart, dend);
            if (out != null) {
                source = out;
                start = 0;
                end = out.length();
            }
            int len = end - start;
            if (len == 0) {
                return source;
            }
            // Current field length, used to count chars after the dot.
            int length = dest.length();
            // A dot before the insertion point limits the digits that may follow it
            for (int i = 0; i < dstart; ) {
                char c = dest.charAt(i);
                ++i;
                if (c == '.') {
                    // Digits after the dot are the dest chars after it, minus the replaced range,
                    // plus the inserted chars. With dest "12.3" and a cap of 2, inserting "4" at 4
                    // gives 4-3-0+1=2, which is accepted; then inserting "5" into "12.34" gives 3
                    // and is rejected.
                    return length - i - (dend - dstart) + len <= maxDecimals ? new SpannableStringBuilder(source, start, end) : "";
                }
            }
            // A dot in the inserted text limits the digits after it
            for (int i = start; i < end; ) {
                char c = source.charAt(i);
                i++;
                if (c == '.') {
                    // The count is the dest chars after dend plus the inserted chars after the
                    // dot. Inserting "." at 1 into "1234" with a cap of 2 gives 4-1+0=3, which is
                    // rejected.
                    if (length - dend + (end - i) > maxDecimals) {
                        return "";
                    }
                    break;
                }
            }
            // Returns a copy of the possibly pre-filtered range as the replacement text.
            return new SpannableStringBuilder(source, start, end);
        }
    }
}
