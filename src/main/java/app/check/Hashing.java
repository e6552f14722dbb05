package app.check;

/**
 * Provides utilities for writing {@link Object#hashCode()} methods.
 */
public final class Hashing {
    public static int hashOf(int hash, Object object) {
        // Null contributes 0, so a null field hashes like a field whose hashCode is 0.
        return combine(hash, object != null ? object.hashCode() : 0);
    }

    public static int combine(int hash, int value) {
        // Order matters: combine(combine(h, a), b) differs from swapping a and b. For example,
        // combine(1, 2) = 39. Overflow wraps silently.
        return hash * 37 + value;
    }

    /**
     * Determines whether two possibly-null objects are equal. Returns:
     * <ul>
     * <li>{@code true} if {@code a} and {@code b} are both null.
     * <li>{@code true} if {@code a} and {@code b} are both non-null and they are
     *     equal according to {@link Object#equals(Object)}.
     * <li>{@code false} in all other situations.
     * </ul>
     * <p>
     * This assumes that any non-null objects passed to this function conform
     * to the {@code equals()} contract.
     *
     * @return true iff object a and b are equal
     */
    public static boolean equal(Object a, Object b) {
        return (a == null) ? b == null : a.equals(b);
    }
}
