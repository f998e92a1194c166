/* Stand-in in stubs/: the system's job scheduler part; runs this app's pending jobs through their JobService, as the system does once a job's constraints hold. */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Takes the pending jobs from Robolectric's JobScheduler and runs each: its JobService is
 * created, gets {@code onStartJob} and, when it works on in the background, the device runs
 * until it calls {@code jobFinished}. A job that finished without asking for a reschedule is
 * done and leaves the scheduler; one that wants a reschedule stays pending.
 */
public final class JobRunner {
    /** How one job run ended. */
    public static final class Run {
        public final JobInfo job;
        public final boolean finished;
        public final boolean reschedule;

        Run(JobInfo job, boolean finished, boolean reschedule) {
            this.job = job;
            this.finished = finished;
            this.reschedule = reschedule;
        }

        @Override
        public String toString() {
            String account = job.getExtras().getString("account_name");
            return "job " + job.getId() + " " + job.getService().getShortClassName()
                    + (account != null ? " " + account : "")
                    + (finished ? ": finished, reschedule " + reschedule : ": still running");
        }
    }

    private JobRunner() {
    }

    /** Runs every pending job of {@code device}, each for at most {@code timeoutMs}. */
    @SuppressWarnings("unchecked")
    static List<Run> runPending(Device device, long timeoutMs) throws ReflectiveOperationException {
        JobScheduler scheduler = device.app.getSystemService(JobScheduler.class);
        List<Run> runs = new ArrayList<>();
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            Class<? extends JobService> cls =
                    (Class<? extends JobService>) Class.forName(job.getService().getClassName());
            ServiceController<? extends JobService> controller =
                    Robolectric.buildService(cls).create();
            JobService service = controller.get();
            JobParameters params = new JobParameters(null, null, job.getId(), job.getExtras(),
                    job.getTransientExtras(), null, 0, false, false, false, null, null, null);
            boolean finished = !service.onStartJob(params)
                    || device.runUntil(() -> shadowOf(service).getIsJobFinished(), timeoutMs);
            boolean reschedule = shadowOf(service).getIsRescheduleNeeded();
            if (finished && !reschedule) {
                scheduler.cancel(job.getId());
            }
            controller.destroy();
            runs.add(new Run(job, finished, reschedule));
        }
        return runs;
    }
}
