package app.invoice.pdf;

import android.graphics.Paint;

import java.util.ArrayDeque;

/**
 * Paint for shapes whose settings can be saved and restored; calls nest.
 */
public class ShapePaint extends Paint {
    private final ArrayDeque<Paint> states = new ArrayDeque<Paint>();

    public void saveState() {
        states.push(new Paint(this));
    }

    public void restoreState() {
        set(states.pop());
    }
}
