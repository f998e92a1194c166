/*
 * Lets a per-task callback intercept task closing. AppTaskTracker routes close requests to
 * handleTaskClose, which notifies the task's registered callback and arms a one-second watchdog
 * message. Through the binder, the callback can restart the watchdog (notifyCloseInProgress),
 * cancel it, or finish early. When the message is handled, InternalHandler closes the task through
 * AppTaskTracker. The callback map is shared by the binder methods, the tracker listener and the
 * watchdog helpers; the binder and tracker calls that reach it hold the service's lock. The
 * service registers with the tracker in onCreate and unregisters in onDestroy.
 */
package org.chromium.arc.applauncher.app.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import java.util.HashMap;

import org.chromium.arc.applauncher.ITaskCloserCallback;
import org.chromium.arc.applauncher.ITaskCloserService;
import org.chromium.arc.applauncher.app.AppTaskTracker;

/**
 * Service to handle close events from Chromebook UI.
 */
public class TaskCloserService extends Service implements AppTaskTracker.Listener,
                                                          AppTaskTracker.TaskCloser {
    private static final String TAG = "ArcTaskCloserService";

    /**
     * This is the only message type. arg1 holds the task id, arg2 holds one of the two codes
     * below, and obj holds the task's callback at the time it was sent.
     */
    private static final int MESSAGE_CLOSE_TASK = 1;

    /**
     * The code in arg2 only chooses the log level when the close runs.
     */
    private static final int UNRESPONSIVE_CLOSED_TASK = 1;
    private static final int RESPONSIVE_CLOSED_TASK = 2;

    /**
     * Maps a task id to its callback. An entry makes handleTaskClose take the custom path, and its
     * value is the obj that identifies that task's watchdog messages.
     */
    private HashMap<Integer, ITaskCloserCallback> mHandlers = new HashMap<>();

    /**
     * Each binder method forwards to the private method of the same name on the service.
     */
    private IBinder mBinder = new ITaskCloserService.Stub() {
        @Override
        public void setHandler(int taskId, ITaskCloserCallback callback) {
            TaskCloserService.this.setHandler(taskId, callback);
        }

        @Override
        public void notifyCloseInProgress(int taskId) {
            TaskCloserService.this.notifyCloseInProgress(taskId);
        }

        @Override
        public void cancelClose(int taskId) {
            TaskCloserService.this.cancelClose(taskId);
        }

        @Override
        public void finishClose(int taskId) {
            TaskCloserService.this.finishClose(taskId);
        }
    };

    private static class InternalHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            if (message.what != MESSAGE_CLOSE_TASK) {
                Log.wtf(TAG, "Unknown message: " + message.what);
                return;
            }

            int taskId = message.arg1;

            if (message.arg2 == UNRESPONSIVE_CLOSED_TASK) {
                Log.w(TAG, "Closing an unresponsive task " + taskId + ".");
            } else {
                Log.d(TAG, "Closing a responsive task " + taskId + ".");
            }

            // The task is closed through the tracker whichever code arg2 holds.
            AppTaskTracker.getInstance().closeTask(taskId, true);
        }
    }

    /**
     * Built with the no-argument Handler constructor during service construction, so it uses the
     * looper of the constructing thread.
     */
    private Handler mHandler = new InternalHandler();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed.
        return Service.START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "Created");
        AppTaskTracker.getInstance().addListener(this);
        // Once registered as the closer, the tracker's close requests reach handleTaskClose.
        AppTaskTracker.getInstance().setTaskCloser(this);
    }

    @Override
    public void onDestroy() {
        // Removing pending messages first keeps a watchdog from closing a task after the service
        // is gone.
        mHandler.removeMessages(MESSAGE_CLOSE_TASK);
        AppTaskTracker.getInstance().setTaskCloser(null);
        AppTaskTracker.getInstance().removeListener(this);
        Log.i(TAG, "Destroyed");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private boolean hasClosingWatchdog(int taskId) {
        // Messages are matched by obj, the task's current callback. A task with no callback has no
        // watchdog; its null obj would make the Handler match close messages for every task.
        return mHandlers.containsKey(taskId)
                && mHandler.hasMessages(MESSAGE_CLOSE_TASK, mHandlers.get(taskId));
    }

    private void cancelClosingWatchdog(int taskId) {
        if (mHandlers.containsKey(taskId)) {
            mHandler.removeMessages(MESSAGE_CLOSE_TASK, mHandlers.get(taskId));
        }
    }

    private void startClosingWatchdog(int taskId) {
        // Without a callback there is nothing to notify, so no watchdog is queued.
        if (!mHandlers.containsKey(taskId)) {
            return;
        }
        // Restart the watchdog if it is already running.
        cancelClosingWatchdog(taskId);
        // Example: a close request at t=0 queues this message for t=1s. A notifyCloseInProgress at
        // t=0.8s requeues it for t=1.8s, and the task closes then unless the close is finished or
        // cancelled first.
        mHandler.sendMessageDelayed(
                mHandler.obtainMessage(MESSAGE_CLOSE_TASK, taskId, UNRESPONSIVE_CLOSED_TASK,
                        mHandlers.get(taskId)),
                1000 /* 1 second */);
    }

    private synchronized void setHandler(int taskId, ITaskCloserCallback callback) {
        // The cancel runs before the map changes, while messages still carry the old callback as
        // obj. Otherwise a pending watchdog would survive with an obj that later lookups no longer
        // match.
        cancelClosingWatchdog(taskId);
        // A null callback unregisters the task, so later closes skip the custom path.
        if (callback != null) {
            if (mHandlers.containsKey(taskId)) {
                Log.w(TAG, "Overwrite existing handler for task " + taskId + ".");
            } else {
                Log.i(TAG, "Set handler for task " + taskId + ".");
            }
            mHandlers.put(taskId, callback);
        } else if (mHandlers.containsKey(taskId)) {
            Log.i(TAG, "Reset existing handler for task " + taskId + ".");
            mHandlers.remove(taskId);
        }
    }

    private synchronized void notifyCloseInProgress(int taskId) {
        // This acts only while a close is pending, and then restarts the full one-second timeout.
        if (!hasClosingWatchdog(taskId)) {
            Log.w(TAG, "Notifying close task " + taskId + " in progress for non-active"
                    + " close request.");
            return;
        }

        startClosingWatchdog(taskId);
    }

    private synchronized void cancelClose(int taskId) {
        if (!hasClosingWatchdog(taskId)) {
            Log.w(TAG, "Cancel close task " + taskId + " for non-active close request.");
            return;
        }

        Log.i(TAG, "Closing the task " + taskId +  " was canceled externally.");
        // The task stays open and its callback stays registered for later close requests.
        cancelClosingWatchdog(taskId);
    }

    private synchronized void finishClose(int taskId) {
        if (!hasClosingWatchdog(taskId)) {
            Log.w(TAG, "Finish closing the task " + taskId + " for non-active close request.");
            return;
        }

        Log.i(TAG, "Finish closing the task " + taskId + ".");

        // Replace the pending watchdog with an immediate close of the task.
        cancelClosingWatchdog(taskId);
        // The message is sent without delay but still goes through the handler, so the close runs
        // on the handler's looper. RESPONSIVE_CLOSED_TASK only lowers the log level.
        mHandler.sendMessage(
                mHandler.obtainMessage(MESSAGE_CLOSE_TASK, taskId, RESPONSIVE_CLOSED_TASK,
                        mHandlers.get(taskId)));
    }

    /** @see AppTaskTracker.Listener */
    @Override
    public void onTaskCreated(
            int taskId, ComponentName baseActivity, Intent baseIntent) {
        // Nothing to do.
    }

    /** @see AppTaskTracker.Listener */
    @Override
    public void onTaskDescriptionChanged(int taskId, ActivityManager.TaskDescription description) {
        // Nothing to do.
    }

    /** @see AppTaskTracker.Listener */
    @Override
    public synchronized void onTaskDestroyed(int taskId) {
        // Only the mapping is dropped, so later close requests for this id take the non-custom
        // path.
        if (mHandlers.containsKey(taskId)) {
            Log.i(TAG, "Reset handler for task " + taskId + " because task was destroyed.");
            mHandlers.remove(taskId);
        }
    }

    /** @see AppTaskTracker.Listener */
    @Override
    public void onTaskSetActive(int taskId) {
        // Nothing to do.
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // TaskCloser
    //

    /**
     * @see AppTaskTracker#setTaskCloser.
     */
    @Override
    public synchronized boolean handleTaskClose(int taskId) {
        // Returns false when no callback is registered or it could not be reached. Returns true
        // only after the callback was notified and the watchdog armed.
        if (!mHandlers.containsKey(taskId)) {
            return false;
        }
        Log.d(TAG, "Custom close for task " + taskId + ".");
        try {
            // A RemoteException, for example from a dead callback process, returns false before
            // any watchdog is armed.
            mHandlers.get(taskId).onCloseRequest();
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to notify handler.", e);
            return false;
        }
        // Without further calls, the task is closed one second after the request.
        startClosingWatchdog(taskId);
        return true;
    }
}
