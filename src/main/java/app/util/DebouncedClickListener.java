/*
 * Drops a click that comes less than the interval after the previous click, even if that one was
 * dropped too, so steady fast tapping stays blocked; accepted clicks go to onDebouncedClick.
 */
package app.util;

import android.view.View;

public abstract class DebouncedClickListener implements View.OnClickListener {

    private long lastClickTime;
    private final long minIntervalMillis;


    protected DebouncedClickListener(long minIntervalMillis) {
        this.minIntervalMillis = Math.max(minIntervalMillis, 0);
    }


    public abstract void onDebouncedClick(View v);

    @Override
    public final void onClick(View v) {
        long prevClickTime = lastClickTime;
        lastClickTime = System.currentTimeMillis();
        if(lastClickTime - prevClickTime < minIntervalMillis) {
            return;
        }
        onDebouncedClick(v);
    }

}
