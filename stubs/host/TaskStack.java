/* Stand-in in stubs/: the system's task stack (the activity task manager's tasks and its task stack listeners), handed out by ShadowTaskStackManager as ActivityTaskManager.getService(); the host creates, removes, moves and describes tasks, and every registered listener gets the events. */
package host;

import android.app.ActivityManager;
import android.app.IActivityTaskManager;
import android.app.ITaskStackListener;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * One per process, as the system's is: a listener registered in an earlier test of the same
 * sandbox stays registered, and task ids are never reused. The tasks are kept front first. The
 * events go to the listeners on the thread that made the change, as binder calls from the system
 * would arrive on a binder thread.
 */
public final class TaskStack {
    public static final TaskStack SYSTEM = new TaskStack();

    private final List<ITaskStackListener> mListeners = new ArrayList<>();
    private final List<ActivityManager.RunningTaskInfo> mTasks = new ArrayList<>();
    private int mNextTaskId = 1;
    private IActivityTaskManager mService;

    private TaskStack() {
    }

    /**
     * The activity task manager as the app reaches it: the task calls answer from this stack,
     * every other call goes to {@code base}.
     */
    synchronized IActivityTaskManager service(IActivityTaskManager base) {
        if (mService == null) {
            mService = (IActivityTaskManager) java.lang.reflect.Proxy.newProxyInstance(
                    IActivityTaskManager.class.getClassLoader(),
                    new Class<?>[] {IActivityTaskManager.class}, (proxy, method, args) -> {
                        switch (method.getName()) {
                            case "registerTaskStackListener":
                                synchronized (this) {
                                    mListeners.add((ITaskStackListener) args[0]);
                                }
                                return null;
                            case "unregisterTaskStackListener":
                                synchronized (this) {
                                    mListeners.remove(args[0]);
                                }
                                return null;
                            case "getTasks":
                                return getTasks((int) args[0], (boolean) args[2]);
                            case "moveTaskToFront":
                                moveTaskToFront((int) args[2]);
                                return null;
                            case "removeTask":
                                return removeTask((int) args[0]);
                            default:
                                try {
                                    return method.invoke(base, args);
                                } catch (InvocationTargetException e) {
                                    throw e.getCause();
                                }
                        }
                    });
        }
        return mService;
    }

    /**
     * Starts a task whose root is {@code baseIntent}'s activity {@code component}; it comes to
     * the front. Returns its id.
     */
    public int createTask(ComponentName component, Intent baseIntent) {
        final ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        synchronized (this) {
            task.taskId = mNextTaskId++;
            task.baseActivity = component;
            task.topActivity = component;
            task.baseIntent = new Intent(baseIntent).setComponent(component);
            task.isRunning = true;
            task.numActivities = 1;
            mTasks.add(0, task);
        }
        deliver(listener -> listener.onTaskCreated(task.taskId, component));
        deliver(listener -> listener.onTaskMovedToFront(copy(task, true)));
        return task.taskId;
    }

    /** Removes the task; false if there is none with this id. */
    public boolean removeTask(int taskId) {
        synchronized (this) {
            if (!mTasks.removeIf(task -> task.taskId == taskId)) {
                return false;
            }
        }
        deliver(listener -> listener.onTaskRemoved(taskId));
        return true;
    }

    /** Brings the task to the front; false if there is none with this id. */
    public boolean moveTaskToFront(int taskId) {
        final ActivityManager.RunningTaskInfo task = find(taskId);
        if (task == null) {
            return false;
        }
        synchronized (this) {
            mTasks.remove(task);
            mTasks.add(0, task);
        }
        deliver(listener -> listener.onTaskMovedToFront(copy(task, true)));
        return true;
    }

    /** The task's activity set a new description (label, icon, colours). */
    public void setTaskDescription(int taskId, ActivityManager.TaskDescription description) {
        final ActivityManager.RunningTaskInfo task = find(taskId);
        if (task == null) {
            return;
        }
        synchronized (this) {
            task.taskDescription = description;
        }
        deliver(listener -> listener.onTaskDescriptionChanged(copy(task, true)));
    }

    /** The ids of the running tasks, front first. */
    public synchronized List<Integer> taskIds() {
        final List<Integer> ids = new ArrayList<>();
        for (ActivityManager.RunningTaskInfo task : mTasks) {
            ids.add(task.taskId);
        }
        return ids;
    }

    /** The task's base intent, or null if there is no task with this id. */
    public Intent baseIntent(int taskId) {
        final ActivityManager.RunningTaskInfo task = find(taskId);
        return task == null ? null : new Intent(task.baseIntent);
    }

    private synchronized ActivityManager.RunningTaskInfo find(int taskId) {
        for (ActivityManager.RunningTaskInfo task : mTasks) {
            if (task.taskId == taskId) {
                return task;
            }
        }
        return null;
    }

    private synchronized List<ActivityManager.RunningTaskInfo> getTasks(
            int maxNum, boolean keepIntentExtra) {
        final List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
        for (ActivityManager.RunningTaskInfo task : mTasks) {
            if (tasks.size() < maxNum) {
                tasks.add(copy(task, keepIntentExtra));
            }
        }
        return tasks;
    }

    private static ActivityManager.RunningTaskInfo copy(
            ActivityManager.RunningTaskInfo task, boolean keepIntentExtra) {
        final ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
        info.taskId = task.taskId;
        info.baseActivity = task.baseActivity;
        info.topActivity = task.topActivity;
        info.baseIntent = new Intent(task.baseIntent);
        if (!keepIntentExtra) {
            info.baseIntent.replaceExtras((Bundle) null);
        }
        info.isRunning = task.isRunning;
        info.numActivities = task.numActivities;
        info.taskDescription = task.taskDescription;
        return info;
    }

    private interface Event {
        void send(ITaskStackListener listener) throws RemoteException;
    }

    private void deliver(Event event) {
        final List<ITaskStackListener> listeners;
        synchronized (this) {
            listeners = new ArrayList<>(mListeners);
        }
        for (ITaskStackListener listener : listeners) {
            try {
                event.send(listener);
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
