/*
 * Wraps an ExactlyOnceCallback and lets several parties race to finish it: the first of complete,
 * completeExceptionally, cancel (direct or through a CancellationRelay) and the deadline decides
 * the outcome, and everything after it is ignored. The deadline is a message posted on a caller's
 * Handler that fails the callback with a TimeoutException; it is removed once an outcome is known.
 */
package org.chromium.arc;

import android.os.Handler;
import android.util.Log;

import com.android.internal.annotations.GuardedBy;

import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Delivers exactly one outcome to the wrapped callback.
 *
 * @param <T> Type of the successful result.
 */
public class DeadlineCallbackNotifier<T> {
    private static final String TAG = "ArcDeadlineCallbackNotifier";

    private final ExactlyOnceCallback<T> mCallback;

    @GuardedBy("this")
    private boolean mDone;

    @GuardedBy("this")
    private Handler mDeadlineHandler;

    @GuardedBy("this")
    private Runnable mDeadlineRunnable;

    public DeadlineCallbackNotifier(ExactlyOnceCallback<T> callback) {
        mCallback = callback;
    }

    /**
     * Fails the callback with a {@link TimeoutException} unless another outcome arrives within the
     * given time. The time is measured from this call and runs on {@code handler}'s looper. A
     * later call replaces an earlier deadline; after an outcome this does nothing.
     */
    public void setDeadline(Handler handler, long amount, TimeUnit timeUnit) {
        final Runnable deadline = new Runnable() {
            @Override
            public void run() {
                if (finish(this)) {
                    mCallback.onFailure(new TimeoutException(
                            "Deadline of " + amount + " " + timeUnit + " exceeded"));
                }
            }
        };
        synchronized (this) {
            if (mDone) {
                return;
            }
            removeDeadlineLocked();
            mDeadlineHandler = handler;
            mDeadlineRunnable = deadline;
        }
        handler.postDelayed(deadline, timeUnit.toMillis(amount));
    }

    /**
     * Attaches this notifier to {@code relay}, so cancelling the relay cancels this notifier.
     */
    public void addCancellationRelay(CancellationRelay relay) {
        relay.attach(this);
    }

    /**
     * Passes {@code result} to the callback's onSuccess if no outcome was delivered yet.
     * @return true if this call delivered the outcome.
     */
    public boolean complete(T result) {
        if (!finish(null)) {
            Log.d(TAG, "Ignoring result, the outcome was already delivered");
            return false;
        }
        mCallback.onSuccess(result);
        return true;
    }

    /**
     * Passes {@code cause} to the callback's onFailure if no outcome was delivered yet.
     * @return true if this call delivered the outcome.
     */
    public boolean completeExceptionally(Throwable cause) {
        if (!finish(null)) {
            Log.d(TAG, "Ignoring failure, the outcome was already delivered", cause);
            return false;
        }
        mCallback.onFailure(cause);
        return true;
    }

    /**
     * Fails the callback with a {@link CancellationException} if no outcome was delivered yet.
     * @param mayInterruptIfRunning Kept for the Future-like shape; there is no running work owned
     *         by this notifier to interrupt.
     * @return true if this call delivered the outcome.
     */
    public boolean cancel(boolean mayInterruptIfRunning) {
        if (!finish(null)) {
            return false;
        }
        mCallback.onFailure(new CancellationException("Cancelled"));
        return true;
    }

    /**
     * Marks the outcome as decided and removes the pending deadline.
     * @param deadline The deadline runnable that is finishing, or null for any other outcome; a
     *         replaced deadline that still runs is ignored.
     * @return true if the caller is the first and has to deliver its outcome.
     */
    private synchronized boolean finish(Runnable deadline) {
        if (mDone || (deadline != null && deadline != mDeadlineRunnable)) {
            return false;
        }
        mDone = true;
        removeDeadlineLocked();
        return true;
    }

    @GuardedBy("this")
    private void removeDeadlineLocked() {
        if (mDeadlineHandler != null) {
            mDeadlineHandler.removeCallbacks(mDeadlineRunnable);
            mDeadlineHandler = null;
            mDeadlineRunnable = null;
        }
    }
}
