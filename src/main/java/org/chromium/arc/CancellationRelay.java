/*
 * Passes one cancellation on to every DeadlineCallbackNotifier attached to it. A notifier attached
 * after the relay was cancelled is cancelled at once, so a late attach cannot miss it.
 */
package org.chromium.arc;

import com.android.internal.annotations.GuardedBy;

import java.util.ArrayList;
import java.util.List;

/**
 * Relays a cancellation to the notifiers registered through
 * {@link DeadlineCallbackNotifier#addCancellationRelay(CancellationRelay)}.
 */
public class CancellationRelay {
    @GuardedBy("this")
    private final List<DeadlineCallbackNotifier<?>> mNotifiers = new ArrayList<>();

    @GuardedBy("this")
    private boolean mCancelled;

    @GuardedBy("this")
    private boolean mMayInterruptIfRunning;

    /**
     * Cancels every attached notifier, and every notifier attached from now on.
     * @param mayInterruptIfRunning Passed on to each notifier's cancel.
     */
    public void cancel(boolean mayInterruptIfRunning) {
        final List<DeadlineCallbackNotifier<?>> notifiers;
        synchronized (this) {
            if (mCancelled) {
                return;
            }
            mCancelled = true;
            mMayInterruptIfRunning = mayInterruptIfRunning;
            notifiers = new ArrayList<>(mNotifiers);
            mNotifiers.clear();
        }
        // Notifiers run their callbacks outside the lock, so a callback may touch this relay.
        for (DeadlineCallbackNotifier<?> notifier : notifiers) {
            notifier.cancel(mayInterruptIfRunning);
        }
    }

    /**
     * Attaches a notifier; it is cancelled right away if this relay was already cancelled.
     */
    void attach(DeadlineCallbackNotifier<?> notifier) {
        final boolean mayInterruptIfRunning;
        synchronized (this) {
            if (!mCancelled) {
                mNotifiers.add(notifier);
                return;
            }
            mayInterruptIfRunning = mMayInterruptIfRunning;
        }
        notifier.cancel(mayInterruptIfRunning);
    }
}
