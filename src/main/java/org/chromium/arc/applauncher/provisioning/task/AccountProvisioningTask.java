/*
 * Runs on a background thread to make sure one account is present in the app launcher service,
 * then reports the outcome to the job that started it. run binds to the service and passes itself
 * in as the completion callback. It then blocks on its own monitor until onSuccess or onFailure
 * marks it complete, and the binding stays open for that whole wait. Every exit path calls
 * jobFinished and chooses whether the system should retry.
 */
package org.chromium.arc.applauncher.provisioning.task;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.internal.annotations.GuardedBy;

import org.chromium.arc.ExactlyOnceCallback;
import org.chromium.arc.applauncher.AppLauncherService;
import org.chromium.arc.applauncher.provisioning.service.ArcAuthService;
import org.chromium.arc.applauncher.util.BlockingServiceConnection;
import org.chromium.arc.applauncher.util.Preconditions;

public class AccountProvisioningTask implements Runnable, ExactlyOnceCallback<Boolean> {
    private static final String TAG = "ArcAccountProvisioningTask";

    private final JobService mOwner;
    private final Context mContext;
    private final JobParameters mParams;
    private final String mAccountName;

    /**
     * Set once by markJobComplete and read under the same lock in waitForCompletion.
     */
    @GuardedBy("this")
    private boolean mComplete = false;

    public AccountProvisioningTask(JobService owner, Context context, JobParameters params) {
        mOwner = owner;
        mContext = context;
        mParams = params;
        // Read from the job's extras under "account_name"; an empty or missing value makes run
        // finish the job with no retry.
        mAccountName = params.getExtras().getString("account_name");
    }

    @Override
    public void run() {
        Preconditions.ensureNotOnMainThread();

        if (TextUtils.isEmpty(mAccountName)) {
            Log.wtf(TAG, "Could not find an accountName associated with the job. Exiting.");
            mOwner.jobFinished(mParams, /*wantReschedule=*/ false);
            return;
        }

        Log.i(TAG, "Start for " + mAccountName);

        try (BlockingServiceConnection conn = new BlockingServiceConnection()) {
            if (!conn.tryBindAsSystem(mContext, AppLauncherService.class)) {
                Log.e(TAG, "Failed to bind AppLauncherService. Will retry.");
                mOwner.jobFinished(mParams, /*wantReschedule=*/ true);
                return;
            }
            final AppLauncherService service =
                    ((AppLauncherService.LocalBinder) conn.getService()).getService();
            // Finishing with no reschedule here drops this job rather than retrying it.
            if (!service.isProvisioningVerified()) {
                // The service may have been restarted and lost its provisioning state.
                Log.w(TAG, "Detected racy request to verify account. Restarted after crash?");
                mOwner.jobFinished(mParams, false);
                return;
            }
            service.upsertAccountIfRequiredInternal(mAccountName, this);
            // The callback may fire on another thread, before or after this point; waiting on
            // mComplete handles both orders.
            waitForCompletion();
        } catch (InterruptedException e) {
            Log.e(TAG, "Failed to wait for AppLauncherService. Will retry.", e);
            Thread.currentThread().interrupt();
            mOwner.jobFinished(mParams, /*wantReschedule=*/ true);
        }
    }

    @Override
    public void onSuccess(Boolean upToDate) {
        if (upToDate) {
            Log.i(TAG, "Account " + mAccountName + " is up to date.");
        } else {
            Log.i(TAG, "Successfully signed in " + mAccountName);
        }
        markJobComplete(false);
    }

    @Override
    public void onFailure(Throwable error) {
        boolean wantReschedule = true;
        if (error instanceof ArcAuthService.SignInException) {
            // Only a SignInException marked persistent stops retries; every other error type is
            // rescheduled.
            wantReschedule = !((ArcAuthService.SignInException) error).persistentError;
        }
        Log.e(TAG, "Failed to reauth. " + (wantReschedule ? "Will retry." : "Stop retrying."),
                error);
        markJobComplete(wantReschedule);
    }

    private void waitForCompletion() throws InterruptedException {
        synchronized (this) {
            // The loop checks the flag again after each wakeup, so a spurious wakeup does not end
            // the wait. If the callback already finished first, it skips waiting entirely.
            while (!mComplete) {
                this.wait();
            }
        }
    }

    private void markJobComplete(boolean retry) {
        // jobFinished is reported before the waiting thread is released.
        mOwner.jobFinished(mParams, retry);
        synchronized (this) {
            mComplete = true;
            this.notify();
        }
    }
}
