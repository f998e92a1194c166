/*
 * Schedules one JobScheduler job per account name, with each job id kept in a process-wide map so
 * repeated requests for the same account use the same id. scheduleJob skips scheduling when a job
 * with that id is already pending, and cancelJob removes a pending one. When a job runs,
 * onStartJob posts an AccountProvisioningTask onto a shared background Handler and uses the
 * JobParameters as the message token. That token lets onStopJob remove the still-pending task for
 * the same job.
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
import android.os.PersistableBundle;
import android.util.Log;

import com.android.internal.annotations.GuardedBy;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.chromium.arc.applauncher.provisioning.task.AccountProvisioningTask;

/**
 * Job Service to check the account.
 */
public class AccountCheckerService extends JobService {
    private static final String LOG_TAG = "ArcAccountCheckerService";
    private static final String JOB_KEY_ACCOUNT_NAME = "account_name";

    // Initial backoff delay for retries is 20 sec.
    private static final long INITIAL_RETRY_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(20);

    // Highest job id expected for account checks.
    private static final int LAST_ACCOUNT_CHECK_JOB_ID = 110;

    /**
     * Maps each account name to its job id. Entries are never removed, so an account keeps its id
     * for the life of the process, including after cancelJob.
     */
    @GuardedBy("sAccountNameToJobId")
    private static final Map<String, Integer> sAccountNameToJobId = new HashMap<>();
    /**
     * Holds the last id handed out; ids start at 11 because getJobId increments before use.
     */
    @GuardedBy("sAccountNameToJobId")
    private static int sLastAccountCheckJobId = 10;

    /**
     * Created lazily by the first onStartJob and then shared by all later jobs; its thread is
     * never quit here.
     */
    private static Handler sHandler;

    /**
     * Schedules a job to check the given account.
     * @param context {@code Context} to schedule a job.
     * @param accountName account name to be checked.
     */
    public static void scheduleJob(Context context, String accountName) {
        final JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        final int jobId = getJobId(accountName);
        // A pending job for this id means a check is already queued, so a second request is
        // dropped instead of replacing it.
        if (jobScheduler.getPendingJob(jobId) == null) {
            jobScheduler.schedule(buildAccountCheckJobInfo(accountName));
            Log.i(LOG_TAG, "Account check scheduled for " + accountName);
        } else {
            Log.i(LOG_TAG, "Account check already in progress for "
                + accountName + ". Ignore request.");
        }
    }

    /**
     * Cancel job scheduled for account.
     * @param context {@code Context} to schedule a job.
     * @param accountName account name which schedule for will be removed.
     */
    public static void cancelJob(Context context, String accountName) {
        final JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        final int jobId = getJobId(accountName);
        if (jobScheduler.getPendingJob(jobId) != null) {
            Log.i(LOG_TAG, "Cancelling account check for " + accountName);
            jobScheduler.cancel(jobId);
        }
    }

    private static JobInfo buildAccountCheckJobInfo(String accountName) {
        final int jobId = getJobId(accountName);
        final ComponentName componentName = new ComponentName("org.chromium.arc.applauncher",
            AccountCheckerService.class.getName());
        final JobInfo.Builder builder = new JobInfo.Builder(jobId, componentName);
        // Failed runs are retried by JobScheduler with an exponential backoff that starts at 20
        // seconds.
        builder.setBackoffCriteria(INITIAL_RETRY_INTERVAL_MILLIS,
            JobInfo.BACKOFF_POLICY_EXPONENTIAL);
        // The job waits until some network is connected.
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        final PersistableBundle bundle = new PersistableBundle();
        // The account name travels in the job extras, and onStartJob and onStopJob read it back
        // for logging.
        bundle.putString(JOB_KEY_ACCOUNT_NAME, accountName);
        builder.setExtras(bundle);
        return builder.build();
    }

    /**
     * Returns the known job id for the account check.
     * @param accountName user account name.
     * @return id if exists. Generate a new job id, otherwise.
     */
    private static int getJobId(String accountName) {
        synchronized (sAccountNameToJobId) {
            if (sAccountNameToJobId.containsKey(accountName)) {
                return sAccountNameToJobId.get(accountName);
            }
            // Example: the first new account gets 11 and the next gets 12. A name already in the
            // map returns its stored id without advancing the counter.
            int jobId = sLastAccountCheckJobId + 1;
            sLastAccountCheckJobId = jobId;
            sAccountNameToJobId.put(accountName, jobId);
            // Going past the limit only logs; the id is still stored and returned, so scheduling
            // continues with it.
            if (jobId > LAST_ACCOUNT_CHECK_JOB_ID) {
                Log.wtf(LOG_TAG, "Exceeded max job id for account checks. Generated: "
                    + jobId + " limit: " + LAST_ACCOUNT_CHECK_JOB_ID);
            }
            return jobId;
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.i(LOG_TAG, "Start job for " + params.getExtras().getString(JOB_KEY_ACCOUNT_NAME));
        if (sHandler == null) {
            final HandlerThread handlerThread = new HandlerThread("AccountChecker");
            handlerThread.start();
            sHandler = new Handler(handlerThread.getLooper());
        }
        // A delay of 0 runs the task as soon as the handler thread is free. params is the token
        // that onStopJob removes by.
        sHandler.postDelayed(
               new AccountProvisioningTask(this, getApplicationContext(), params), params, 0);
        // Returning true tells JobScheduler the job keeps running after this method returns.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.i(LOG_TAG, "Stop job for " + params.getExtras().getString(JOB_KEY_ACCOUNT_NAME));
        // Without a handler, no task was ever posted, so there is nothing to remove.
        if (sHandler == null) {
            Log.wtf(LOG_TAG, "Handler is not available for stopping the job.");
            return true;
        }
        // params is used as the token of the posted task.
        sHandler.removeCallbacksAndMessages(params);
        // Permit request again in case of the job stop to resend the call.
        return true;
    }
}
