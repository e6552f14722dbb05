package app.cart;

import android.app.DialogFragment;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Superclass of dialog fragments that provides a busy counter, like BusyCounterFragment.
 */
public class BusyDialogFragment extends DialogFragment {
	private final AtomicInteger busyCounter = new AtomicInteger();

	protected boolean isBusy() {
		return busyCounter.get() > 0;
	}

	protected void beginBusy() {
		busyCounter.incrementAndGet();
	}

	protected void endBusy() {
		busyCounter.decrementAndGet();
	}
}
