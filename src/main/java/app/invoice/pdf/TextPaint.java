package app.invoice.pdf;

import java.util.ArrayDeque;

/**
 * Paint for text layouts whose settings can be saved and restored; calls nest.
 */
public class TextPaint extends android.text.TextPaint {
    private final ArrayDeque<android.text.TextPaint> states = new ArrayDeque<android.text.TextPaint>();

    public void saveState() {
        states.push(new android.text.TextPaint(this));
    }

    public void restoreState() {
        set(states.pop());
    }
}
