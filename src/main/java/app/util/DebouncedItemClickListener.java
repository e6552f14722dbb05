/*
 * Applies the same debounce to list item clicks. An item click that comes less than the interval
 * after the last one, accepted or not, is dropped, and the rest reach onDebouncedItemClick.
 */
package app.util;

import android.view.View;
import android.widget.AdapterView;

public abstract class DebouncedItemClickListener implements AdapterView.OnItemClickListener {

    private long lastItemClickTime;
    private final long minIntervalMillis;


    /**
     * A negative interval is clamped to 0, which lets every click through.
     */
    protected DebouncedItemClickListener(long minIntervalMillis) {
        this.minIntervalMillis = Math.max(minIntervalMillis, 0);
    }


    public abstract void onDebouncedItemClick(AdapterView<?> parent, View view, int position, long id);

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        long prevClickTime = lastItemClickTime;
        lastItemClickTime = System.currentTimeMillis();
        if(lastItemClickTime - prevClickTime < minIntervalMillis) {
            return;
        }
        onDebouncedItemClick(parent, view, position, id);
    }

}
