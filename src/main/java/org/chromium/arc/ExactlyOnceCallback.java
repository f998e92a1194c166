/*
 * The two-method callback used for every asynchronous step: exactly one of onSuccess or onFailure
 * is expected to run, once. DeadlineCallbackNotifier enforces that for callers that may race.
 */
package org.chromium.arc;

/**
 * Receives the outcome of an asynchronous operation.
 *
 * @param <T> Type of the successful result.
 */
public interface ExactlyOnceCallback<T> {
    /**
     * Called with the result when the operation succeeded.
     * @param result The result, may be null (for example for {@code Void}).
     */
    void onSuccess(T result);

    /**
     * Called when the operation failed, timed out or was cancelled.
     * @param cause The reason of the failure.
     */
    void onFailure(Throwable cause);
}
