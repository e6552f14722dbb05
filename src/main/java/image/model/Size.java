/*
 * Immutable pair of integer width and height; every operation returns a new Size.
 */
package image.model;

@SuppressWarnings("unused")
public class Size {
    private final int width;
    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Swaps the sides when rotation is not a multiple of 180. For example, 640x480 with rotation
     * 90 or 270 becomes 480x640, while with 180 it stays 640x480.
     */
    public Size(int width, int height, int rotation) {
        if (rotation % 180 == 0) {
            this.width = width;
            this.height = height;
        } else {
            this.width = height;
            this.height = width;
        }
    }

    public int getHeight() {
        return this.height;
    }

    public int getWidth() {
        return this.width;
    }

    /**
     * Multiplies and then truncates toward zero, so 0.5 on 641x481 gives 320x240.
     */
    public Size scale(float val) {
        return new Size((int)(val * this.width), (int)(val * this.height));
    }

    /**
     * Integer division drops remainders, so 641x481 divided by 2 gives 320x240; val 0 throws
     * ArithmeticException.
     */
    public Size divide(int val) {
        return new Size(this.width / val, this.height / val);
    }

    /**
     * Prints as width, x, height, e.g. 640x480; the builder grows past its initial capacity when
     * needed.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder(9);
        return sb.append(this.width).append("x").append(this.height).toString();
    }
}
