/*
 * Gives fragment subclasses a busy count. Callers increment it when work starts and decrement it
 * when the work ends, and isBusy reports whether the count is above zero.
 */
package net.pelvera.geniosomobile.views;

import android.app.Fragment;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Superclass of fragment that provides a busy counter and some related methods.
 */
public class BusyCounterFragment extends Fragment {
    private AtomicInteger busyCounter;

    /**
     * The counter is created on first use, so the field can be null before the first call.
     */
    private AtomicInteger getBusyCounter() {
        if (busyCounter == null)
            busyCounter = new AtomicInteger();
        return busyCounter;
    }

    protected boolean isBusy() {
        return getBusyCounter().get() > 0;
    }

    protected void incrementBusy() {
        getBusyCounter().incrementAndGet();
    }

    /**
     * Each call must match an earlier incrementBusy. An extra decrement pushes the count below
     * zero, and isBusy then stays false until enough increments bring it back above zero.
     */
    protected void decrementBusy() {
        getBusyCounter().decrementAndGet();
    }
}
