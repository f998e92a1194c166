/*
 * Forwards provisioning timings and account-check outcomes to an AuthHost, allowing each report
 * type at most once per instance. Each public method checks its own flag; on a repeat it logs a
 * wtf-level failure and returns without sending. Otherwise it forwards values through
 * reportMetrics or the host's status calls and then sets the flag. A null host means nothing
 * reaches the host, but the once-only flags are still set, except for the reauth reason.
 */
package org.chromium.arc.applauncher.provisioning;

import android.util.Log;

import org.chromium.arc.applauncher.provisioning.result.AccountCheckInResult;
import org.chromium.arc.applauncher.provisioning.result.AccountCheckResult;
import org.chromium.arc.applauncher.provisioning.result.NetworkWaitResult;
import org.chromium.arc.applauncher.provisioning.result.SignInResult;
import org.chromium.arc.mojom.AuthHost;

/**
 * Handles metrics reporting and assures that reporting occurs only once.
 *
 * This class is not thread-safe.
 */
public class ArcMetricsReporter {
    private static final String TAG = "ArcMetricsReporter";

    private final AuthHost mHost;
    /**
     * One flag per report type; each is set only after its report is attempted and is never
     * cleared.
     */
    private boolean mSigninTimeReported = false;
    private boolean mAccountCheckInMetricsReported = false;
    private boolean mAccountCheckMetricsReported = false;
    private boolean mNetworkWaitResultReported = false;
    private boolean mAccountReauthReasonReported = false;

    public ArcMetricsReporter(AuthHost host) {
        mHost = host;
    }

    public void reportNetworkWaitMetrics(NetworkWaitResult networkWaitResult) {
        if (mNetworkWaitResultReported) {
            Log.wtf(TAG, "reportNetworkWaitMetrics already called.");
            return;
        }
        reportMetrics(0, networkWaitResult.getTimeMs());
        mNetworkWaitResultReported = true;
    }

    public void reportAccountCheckInMetrics(AccountCheckInResult accountCheckInResult) {
        if (mAccountCheckInMetricsReported) {
            Log.wtf(TAG, "reportAccountCheckInMetrics already called.");
            return;
        }
        // A result that is not ready is flagged but still reported, so its time and attempt values
        // are sent as they are.
        if (!accountCheckInResult.ready()) {
            Log.wtf(TAG, "AccountCheckInResult not ready.");
        }
        // One result yields two samples: the elapsed time under metric 2 and the attempt count
        // under metric 1.
        reportMetrics(2, accountCheckInResult.getTimeMs());
        reportMetrics(1, accountCheckInResult.getAttempts());
        mAccountCheckInMetricsReported = true;
    }

    public void reportSignInMetrics(SignInResult signInResult) {
        if (mSigninTimeReported) {
            Log.wtf(TAG, "reportSignInMetrics already called.");
            return;
        }
        // An unsuccessful sign-in is logged but its time is still sent and the flag set.
        if (!signInResult.isSigninSucceeded()) {
            Log.wtf(TAG, "SignInResult not successful.");
        }
        reportMetrics(3, signInResult.getSigninTimeMs());
        mSigninTimeReported = true;
    }

    public void reportAccountCheckMetrics(AccountCheckResult accountCheckResult) {
        if (mAccountCheckMetricsReported) {
            Log.wtf(TAG, "reportAccountCheckMetrics already called.");
            return;
        }

        reportAccountCheckStatus(accountCheckResult.getStatus());

        // The status is always forwarded, but the time only when the check completed successfully,
        // so failed or timed-out checks report no duration.
        if (accountCheckResult.completedSuccessfully()) {
            reportMetrics(4,
                    accountCheckResult.getTimeMs());
        }
        mAccountCheckMetricsReported = true;
    }

    public void reportAccountReauthReason(int reason) {
        if (mAccountReauthReasonReported) {
            Log.wtf(TAG, "reportAccountReauthReason already called.");
            return;
        }
        // With no host this returns before the flag is set, so repeated calls are never logged as
        // duplicates.
        if (mHost == null) {
            return;
        }
        mHost.reportAccountReauthReason(reason);
        mAccountReauthReasonReported = true;
    }

    private void reportAccountCheckStatus(int status) {
        if (mHost == null) {
            return;
        }

        // Statuses 0 to 4 are passed through unchanged; -1 is dropped quietly, and any other value
        // is logged as wtf instead of being sent.
        switch (status) {
            case -1:
                // Status -1 is not reported.
                break;
            case 0:
                mHost.reportAccountCheckStatus(0);
                break;
            case 1:
                mHost.reportAccountCheckStatus(1);
                break;
            case 2:
                mHost.reportAccountCheckStatus(2);
                break;
            case 3:
                mHost.reportAccountCheckStatus(3);
                break;
            case 4:
                mHost.reportAccountCheckStatus(4);
                break;
            default:
                Log.wtf(TAG, "Unknown status of account check " + status);
        }
    }

    /**
     * Single null check for the host; every timing and attempt sample goes through here.
     */
    private void reportMetrics(int metricsType, int value) {
        if (mHost == null) {
            return;
        }
        mHost.reportMetrics(metricsType, value);
    }
}
