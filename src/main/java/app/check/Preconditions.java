package app.check;

/**
 * Validation of method arguments.
 */
public class Preconditions {
    /**
     * Checks that the given object reference is not null. If it is, throws an
     * {@link IllegalArgumentException}.
     *
     * @param objectTested object to be checked.
     * @param argumentName argument name (or path) containing the given object.
     * @return The object.
     */
    public static <T> T checkNotNull(T objectTested, String argumentName) {
        // Only null is rejected. Empty strings, zero and other "empty" values pass through
        // unchanged.
        if (objectTested == null) {
            throw new IllegalArgumentException(argumentName + " may not be null");
        }
        // Returning the argument lets callers check and assign in one expression.
        return objectTested;
    }

    /**
     * Checks that the {@link CharSequence} is not null or blank. If it is, throws an
     * {@link IllegalArgumentException}.
     *
     * @param sequence     {@link CharSequence} to be checked.
     * @param argumentName argument name (or path) containing the given object.
     * @return The {@link CharSequence} itself.
     */
    public static <T extends CharSequence> T checkNotBlank(T sequence, String argumentName) {
        // Null is tested before blankness so that each failure gets its own message and isBlank
        // never receives null.
        if (sequence == null) {
            throw new IllegalArgumentException(argumentName + " may not be null");
        }
        if (TextUtils2.isBlank(sequence)) {
            throw new IllegalArgumentException(argumentName + " may not be blank");
        }
        return sequence;
    }

    /**
     * Checks that the expression is 'true'. If it is not, throws an
     * {@link IllegalArgumentException}.
     */
    public static void checkArgument(boolean valid, String errorMsg) {
        // The message is thrown as given; no argument name is added.
        if (!valid) {
            throw new IllegalArgumentException(errorMsg);
        }
    }

    /**
     * Checks that the integer greater or equals to zero. If it is not, throws an
     * {@link IllegalArgumentException}.
     *
     * @param value        value to be checked.
     * @param argumentName argument name (or path) containing the given object.
     * @return The integer itself.
     */
    public static int checkNotNegative(int value, String argumentName) {
        // Zero passes; only values below zero throw.
        if (value < 0) {
            throw new IllegalArgumentException(argumentName + " may not be negative");
        }
        return value;
    }
}
