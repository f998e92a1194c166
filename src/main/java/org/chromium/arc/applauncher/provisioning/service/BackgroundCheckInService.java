/*
 * Schedules and runs a one-off job that asks the app launcher service to repeat its device
 * check-in. scheduleJob queues the job under id 0 with a five-minute minimum delay and any network
 * connection. When the system starts the job, onStartJob hands a BackgroundCheckInTask to one
 * background handler thread shared by all jobs. Stopping the job removes that task if it has not
 * begun.
 */
package org.chromium.arc.applauncher.provisioning.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.concurrent.TimeUnit;

import org.chromium.arc.applauncher.provisioning.task.BackgroundCheckInTask;

/**
 * Job service for running a background device check in.
 */
public class BackgroundCheckInService extends JobService {
    private static final String TAG = "ArcBackgroundCheckInService";
    private static final long MINIMUM_LATENCY = TimeUnit.MINUTES.toMillis(5);

    /**
     * Created on the first onStartJob and then kept for the life of the process, so every job's
     * task runs in turn on the same "BackgroundCheckIn" thread.
     */
    private static Handler sHandler;

    public static void scheduleJob(Context context) {
        final JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        final JobInfo.Builder jobInfoBuilder =
                new JobInfo.Builder(
                        0,
                        new ComponentName(
                                "org.chromium.arc.applauncher",
                                BackgroundCheckInService.class.getName()));
        jobInfoBuilder.setMinimumLatency(MINIMUM_LATENCY);
        jobInfoBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        // Scheduling again with the same id 0 replaces any pending job instead of adding a second
        // one.
        jobScheduler.schedule(jobInfoBuilder.build());
        Log.i(TAG, "Background checkin scheduled.");
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.i(TAG, "Starting background checkin job");
        if (sHandler == null) {
            final HandlerThread handlerThread = new HandlerThread("BackgroundCheckIn");
            handlerThread.start();
            sHandler = new Handler(handlerThread.getLooper());
        }
        // The params object is also the message token, which lets onStopJob remove exactly this
        // job's task. Returning true tells the system the work goes on in the background and the
        // task itself must call jobFinished.
        sHandler.postDelayed(
                new BackgroundCheckInTask(this, getApplicationContext(), params), params, 0);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.i(TAG, "Stopping background checkin job");
        if (sHandler == null) {
            Log.wtf(TAG, "Handler is not available for stopping the job.");
            return true;
        }
        // This only drops the task while it is still queued; a task already running keeps going.
        // Returning true asks the system to reschedule the job.
        sHandler.removeCallbacksAndMessages(params);
        return true;
    }
}
