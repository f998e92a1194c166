/*
 * Follows the system's task stack for the whole process and relays the tasks of apps to its
 * listeners: AppLauncherService, which reports them to Chrome, and TaskCloserService. A
 * TaskStackListener registered with the activity task manager receives the system's events on a
 * binder thread; they are posted to the main looper, so listeners are called there, one event at
 * a time, in the order the system sent them. Only tasks whose base component passes
 * AppLauncherService's component checks are tracked, and later events of other tasks are dropped.
 * In the other direction it carries out Chrome's requests: setTaskActive moves a task to the front
 * and closeTask removes it, after first offering the close to the registered TaskCloser. The
 * results come back as task stack events.
 */
package org.chromium.arc.applauncher.app;

import android.app.ActivityManager;
import android.app.ActivityTaskManager;
import android.app.TaskStackListener;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;
import android.view.Display;

import com.android.internal.annotations.GuardedBy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.chromium.arc.applauncher.AppLauncherService;

/**
 * Tracks app tasks and carries out task requests. One instance per process, see
 * {@link #getInstance()}.
 */
public class AppTaskTracker {
    private static final String TAG = "ArcAppTaskTracker";

    /**
     * Receives the events of tracked tasks, on the main thread.
     */
    public interface Listener {
        /**
         * A task was created. |baseActivity| is the activity that started it, |baseIntent| the
         * intent of the task's root, or null when the system did not report it.
         */
        void onTaskCreated(int taskId, ComponentName baseActivity, Intent baseIntent);

        void onTaskDestroyed(int taskId);

        void onTaskSetActive(int taskId);

        void onTaskDescriptionChanged(int taskId, ActivityManager.TaskDescription description);
    }

    /**
     * Gets the first chance to handle a close request, see {@link #setTaskCloser}.
     */
    public interface TaskCloser {
        /**
         * Returns true when the closer takes care of closing |taskId|; false lets the tracker
         * remove the task right away.
         */
        boolean handleTaskClose(int taskId);
    }

    private static final Object sInstanceLock = new Object();

    @GuardedBy("sInstanceLock")
    private static AppTaskTracker sInstance;

    private final Object mLock = new Object();

    @GuardedBy("mLock")
    private final List<Listener> mListeners = new ArrayList<>();

    @GuardedBy("mLock")
    private TaskCloser mTaskCloser;

    /**
     * Ids of the tracked tasks. Only touched on the main thread.
     */
    private final Set<Integer> mTrackedTasks = new HashSet<>();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Receives the system's events on a binder thread and moves them to the main thread.
     */
    private final TaskStackListener mTaskStackListener = new TaskStackListener() {
        @Override
        public void onTaskCreated(int taskId, ComponentName componentName) {
            // The base intent is looked up here, while the task surely exists.
            final Intent baseIntent = findBaseIntent(taskId);
            mMainHandler.post(() -> handleTaskCreated(taskId, componentName, baseIntent));
        }

        @Override
        public void onTaskRemoved(int taskId) {
            mMainHandler.post(() -> handleTaskRemoved(taskId));
        }

        @Override
        public void onTaskMovedToFront(int taskId) {
            mMainHandler.post(() -> handleTaskMovedToFront(taskId));
        }

        @Override
        public void onTaskDescriptionChanged(
                int taskId, ActivityManager.TaskDescription description) {
            mMainHandler.post(() -> handleTaskDescriptionChanged(taskId, description));
        }
    };

    /**
     * Returns the process's tracker, creating it, and so registering with the system's task
     * stack, on first use.
     */
    public static AppTaskTracker getInstance() {
        synchronized (sInstanceLock) {
            if (sInstance == null) {
                sInstance = new AppTaskTracker();
            }
            return sInstance;
        }
    }

    private AppTaskTracker() {
        try {
            ActivityTaskManager.getService().registerTaskStackListener(mTaskStackListener);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to register task stack listener.", e);
        }
    }

    public void addListener(Listener listener) {
        synchronized (mLock) {
            // Adding twice would report each event twice.
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }

    public void removeListener(Listener listener) {
        synchronized (mLock) {
            mListeners.remove(listener);
        }
    }

    /**
     * Sets the closer that closeTask asks first; null removes it.
     */
    public void setTaskCloser(TaskCloser taskCloser) {
        synchronized (mLock) {
            mTaskCloser = taskCloser;
        }
    }

    /**
     * Moves the task to the front. Listeners hear of it through onTaskSetActive once the system
     * reports the move.
     */
    public void setTaskActive(int taskId) {
        try {
            ActivityTaskManager.getService().moveTaskToFront(
                    null /* caller */, "org.chromium.arc.applauncher", taskId, 0 /* flags */,
                    null /* options */);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to set task " + taskId + " active.", e);
        }
    }

    /**
     * Closes the task. Unless |force| is set, the task closer is asked first and, when it takes
     * the request, the task is left to it. Listeners hear of the removal through onTaskDestroyed.
     */
    public void closeTask(int taskId, boolean force) {
        final TaskCloser taskCloser;
        synchronized (mLock) {
            taskCloser = mTaskCloser;
        }
        if (!force && taskCloser != null && taskCloser.handleTaskClose(taskId)) {
            return;
        }
        try {
            if (!ActivityTaskManager.getService().removeTask(taskId)) {
                Log.w(TAG, "Task " + taskId + " was not removed.");
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to close task " + taskId + ".", e);
        }
    }

    /**
     * Tasks of the home app and of this package (apart from the voice interaction activities,
     * which live here but are apps to the user) and tasks started by the system trampoline are
     * not tracked.
     */
    private static boolean isTrackedComponent(ComponentName component) {
        if (component == null) {
            return false;
        }
        if (AppLauncherService.isVoiceInteractionComponent(component)) {
            return true;
        }
        return !AppLauncherService.isArcHomePackage(component)
                && !AppLauncherService.isArcAppLauncherPackage(component)
                && !AppLauncherService.isTrampolineComponent(component);
    }

    /**
     * Returns the base intent of the running task |taskId|, or null if it is not found.
     */
    private static Intent findBaseIntent(int taskId) {
        try {
            final List<ActivityManager.RunningTaskInfo> tasks =
                    ActivityTaskManager.getService().getTasks(Integer.MAX_VALUE,
                            false /* filterOnlyVisibleRecents */, true /* keepIntentExtra */,
                            Display.INVALID_DISPLAY);
            if (tasks != null) {
                for (ActivityManager.RunningTaskInfo task : tasks) {
                    if (task.taskId == taskId) {
                        return task.baseIntent;
                    }
                }
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to get the tasks.", e);
        }
        Log.w(TAG, "No base intent found for task " + taskId + ".");
        return null;
    }

    private List<Listener> getListeners() {
        synchronized (mLock) {
            return new ArrayList<>(mListeners);
        }
    }

    private void handleTaskCreated(int taskId, ComponentName component, Intent baseIntent) {
        if (!isTrackedComponent(component)) {
            Log.d(TAG, "Task " + taskId + " of " + component + " is not tracked.");
            return;
        }
        mTrackedTasks.add(taskId);
        for (Listener listener : getListeners()) {
            listener.onTaskCreated(taskId, component, baseIntent);
        }
    }

    private void handleTaskRemoved(int taskId) {
        if (!mTrackedTasks.remove(taskId)) {
            return;
        }
        for (Listener listener : getListeners()) {
            listener.onTaskDestroyed(taskId);
        }
    }

    private void handleTaskMovedToFront(int taskId) {
        if (!mTrackedTasks.contains(taskId)) {
            return;
        }
        for (Listener listener : getListeners()) {
            listener.onTaskSetActive(taskId);
        }
    }

    private void handleTaskDescriptionChanged(
            int taskId, ActivityManager.TaskDescription description) {
        if (!mTrackedTasks.contains(taskId)) {
            return;
        }
        for (Listener listener : getListeners()) {
            listener.onTaskDescriptionChanged(taskId, description);
        }
    }
}
