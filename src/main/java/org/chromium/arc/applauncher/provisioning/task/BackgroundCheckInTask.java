/*
 * Binds to the app launcher service and asks it to check in again, then reports to the owning job
 * whether to retry. Only a reCheckin call that returns without throwing clears the retry flag. A
 * failed bind, an interruption or a SetupFailedException leave the flag set. The finally block
 * calls jobFinished exactly once on every path.
 */
package org.chromium.arc.applauncher.provisioning.task;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.util.Log;

import org.chromium.arc.applauncher.AppLauncherService;
import org.chromium.arc.applauncher.provisioning.SetupFailedException;
import org.chromium.arc.applauncher.util.BlockingServiceConnection;
import org.chromium.arc.applauncher.util.Preconditions;

public class BackgroundCheckInTask implements Runnable {
    private static final String TAG = "ArcBackgroundCheckInTask";

    private final JobService mOwner;
    private final Context mContext;
    private final JobParameters mParams;

    public BackgroundCheckInTask(JobService owner, Context context, JobParameters params) {
        mOwner = owner;
        mContext = context;
        mParams = params;
    }

    @Override
    public void run() {
        Preconditions.ensureNotOnMainThread();
        Log.i(TAG, "Executing background checkin task.");

        // Reschedule unless the check in finished successfully.
        boolean wantReschedule = true;

        try (final BlockingServiceConnection conn = new BlockingServiceConnection()) {
            if (conn.tryBindAsSystem(mContext, AppLauncherService.class)) {
                final AppLauncherService service =
                        ((AppLauncherService.LocalBinder) conn.getService()).getService();
                service.reCheckin();
                Log.i(TAG, "Finished background checkin task.");
                wantReschedule = false;
            } else {
                Log.e(TAG, "Failed to bind AppLauncherService. Will retry.");
            }
        } catch (InterruptedException ex) {
            Log.e(TAG, "Background checkin was interrupted.", ex);
            // Restores the interrupt flag, which catching the exception cleared, so the handler
            // thread can still see it.
            Thread.currentThread().interrupt();
        } catch (SetupFailedException ex) {
            Log.e(TAG, "Failed to perform background checkin.", ex);
        } finally {
            // By the time this runs, the try-with-resources statement has already closed the
            // service connection.
            mOwner.jobFinished(mParams, wantReschedule);
        }
    }
}
