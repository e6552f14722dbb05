/*
 * Holds constant int arrays of attribute ids, one with a single entry and one with two.
 */
package app.server;

// Styleable attribute id arrays
public final class StyleIds {

    public static final int[] ATTRS_SINGLE = new int[] {
            2130903082
    };
    public static final int[] ATTRS_PAIR = new int[] {
            2130903091,
            2130903092
    };

}
