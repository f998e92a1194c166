/*
 * Runs a device checkin on another thread and lets a synchronous caller block until it finishes.
 * run() creates a fresh AccountCheckInResult, calls the owner's performCheckinFlow() with this
 * object, and completes the wrapping notifier; onSuccess() and onFailure() then mark completion
 * and wake any waiter. While the flow runs, the setter methods record attempts, results and
 * network-wait data under mResultLock. ensureCompletedSuccessfully() supplies the metrics
 * reporter, waits, and rethrows any failure. Metrics of a successful checkin are reported at most
 * once, as soon as the reporter is known and the checkin result is ready.
 */
package org.chromium.arc.applauncher.provisioning;

import android.util.Log;

import com.android.internal.annotations.GuardedBy;

import org.chromium.arc.DeadlineCallbackNotifier;
import org.chromium.arc.ExactlyOnceCallback;
import org.chromium.arc.applauncher.provisioning.result.AccountCheckInResult;
import org.chromium.arc.applauncher.provisioning.result.NetworkWaitResult;
import org.chromium.arc.applauncher.provisioning.util.ArcProvisioningResultUtil;
import org.chromium.arc.util.SystemPropertyHelper;

/**
 * A helper class used to interop between the asynchronous checkin flow
 * and synchronous calls waiting for checkin flow result.
 */
public class AsyncCheckinFlow implements ExactlyOnceCallback<Void>, Runnable {
    private static final String TAG = "ArcAuthorizer";

    private final ArcAuthorizer mOwner;
    /**
     * Wraps this object as its own callback, so run() reports completion through it rather than by
     * calling onSuccess()/onFailure() directly.
     */
    private final DeadlineCallbackNotifier<Void> mNotifier;
    private final boolean mForce;
    private final Object mResultLock = new Object();

    @GuardedBy("mResultLock")
    private AccountCheckInResult mCheckInResult;
    @GuardedBy("mResultLock")
    private NetworkWaitResult mNetworkWaitResult;
    @GuardedBy("mResultLock")
    private boolean mCheckinComplete = false;
    @GuardedBy("mResultLock")
    private ArcMetricsReporter mMetricsReporter = null;
    @GuardedBy("mResultLock")
    private boolean mMetricsReported = false;
    /**
     * Set in onFailure() under mResultLock and read only after the wait loop has seen completion.
     */
    private SetupFailedException mSetupException = null;

    public AsyncCheckinFlow(ArcAuthorizer owner, boolean force) {
        mOwner = owner;
        mForce = force;
        mNotifier = new DeadlineCallbackNotifier<>(this);
    }

    public boolean isForced() {
        return mForce;
    }

    @Override
    public void onSuccess(Void nothing) {
        synchronized (mResultLock) {
            mCheckinComplete = true;
            mResultLock.notify();
        }
    }

    @Override
    public void onFailure(Throwable e) {
        synchronized (mResultLock) {
            // Non-setup exceptions are wrapped into a GMS checkin error with code 3, so waiters
            // always get a SetupFailedException.
            mSetupException = (e instanceof SetupFailedException)
                    ? (SetupFailedException) e
                    : new SetupFailedException(
                            ArcProvisioningResultUtil.fromGmsCheckInError(3), e);
            mCheckinComplete = true;
            mResultLock.notify();
        }
    }

    @Override
    public void run() {
        try {
            synchronized (mResultLock) {
                // Must exist before performCheckinFlow() runs, because the setter methods below
                // dereference mCheckInResult.
                mCheckInResult = new AccountCheckInResult();
            }
            mOwner.performCheckinFlow(this);
            mNotifier.complete(null);
        } catch (SetupFailedException e) {
            // A SetupFailedException thrown by performCheckinFlow() reaches the waiter through the
            // notifier rather than propagating out of run().
            mNotifier.completeExceptionally(e);
        }
    }

    /**
     * Waits for checkin flow completion and throws an exception if the checkin
     * failed or expired.
     */
    public void ensureCompletedSuccessfully(ArcMetricsReporter metricsReporter)
            throws SetupFailedException {
        synchronized (mResultLock) {
            // Save metrics reporter for usage in asynchronous checkin flow.
            mMetricsReporter = metricsReporter;

            try {
                // Need to wait even if an exception was set to ensure the
                // checkin flow is no longer run on another thread.
                Log.d(TAG, "Waiting for checkin flow to complete.");
                // Loops on the flag to guard against spurious wakeups; wait() releases
                // mResultLock, so onSuccess(), onFailure() and the setters can run meanwhile.
                while (!mCheckinComplete) {
                    mResultLock.wait();
                }
                Log.d(TAG, "Checkin flow completed.");
            } catch (InterruptedException e) {
                // Restores the interrupt flag before converting the interruption into a checkin
                // error.
                Thread.currentThread().interrupt();
                throw new SetupFailedException(ArcProvisioningResultUtil.fromGmsCheckInError(
                        3), e);
            }
            if (mSetupException != null) {
                throw mSetupException;
            }

            // Covers the case where every value was set before this method supplied the reporter.
            maybeReportMetrics();

            Log.i(TAG, "Account checkin result: " + mCheckInResult);
            SystemPropertyHelper.setCheckinResult(mCheckInResult.toShortString());
        }
    }

    /**
     * Sets the result of network connectivity waiting for metrics reporting.
     */
    public void setNetworkWaitingResult(NetworkWaitResult networkWaitResult) {
        synchronized (mResultLock) {
            mNetworkWaitResult = networkWaitResult;
            maybeReportMetrics();
        }
    }

    /**
     * Sets the number of GMS server communication attempts for metrics reporting.
     */
    public void setCheckinAttempts(int checkinAttempts) {
        synchronized (mResultLock) {
            mCheckInResult.setAttempts(checkinAttempts);
            maybeReportMetrics();
        }
    }

    public void setCheckinResult(boolean succeeded, int timeMs) {
        synchronized (mResultLock) {
            mCheckInResult.set(succeeded, timeMs);
            maybeReportMetrics();
        }
    }

    public void setAlreadyCheckedIn() {
        synchronized (mResultLock) {
            mCheckInResult.setAlreadyCheckedIn();
            maybeReportMetrics();
        }
    }

    /**
     * Reports account checkin and network wait metrics if all required
     * parameters were collected and haven't been reported yet.
     */
    private void maybeReportMetrics() {
        synchronized (mResultLock) {
            // When the checkin result is ready but did not succeed, the flag is still set without
            // reporting, so failed checkins are never reported later either.
            if (!mMetricsReported && mMetricsReporter != null && mCheckInResult.ready()) {
                if (mCheckInResult.succeeded()) {
                    // Report data collected during checkin.
                    Log.i(TAG, "Reporting checkin metrics.");
                    mMetricsReporter.reportNetworkWaitMetrics(mNetworkWaitResult);
                    mMetricsReporter.reportAccountCheckInMetrics(mCheckInResult);
                }
                mMetricsReported = true;
            }
        }
    }
}
