/*
 * Drives a simulated device and a recording Chrome through task-stack events and Chrome's task
 * calls, then checks the calls Chrome recorded. Each test first runs boot(), which waits for the
 * mojo thread so the launcher's task listener exists before any task is created. Each task change
 * is followed by mDevice.pump() before the recorded calls are read, and taskCall picks out the
 * call Chrome got for one task id. The close tests register ClosingApp as an app-side close
 * handler, count its requests and answers, and move the main looper's clock with idleFor to reach
 * the close timeout.
 */
package org.chromium.arc.applauncher.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import host.Chrome;
import host.ClosingApp;
import host.Device;

import java.time.Duration;
import java.util.Arrays;

import org.chromium.arc.mojom.RawIconPngData;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Task events from the system's task stack to Chrome, and Chrome's setTaskActive and
 * closeTask with the apps' close handlers.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskJobsTest {
    /**
     * The launcher activity that boot() installs; onTaskCreated reports its label "Notes" as the
     * task's name.
     */
    private static final ComponentName NOTES =
            new ComponentName("com.example.notes", "com.example.notes.NotesActivity");

    private final Chrome mChrome = new Chrome();
    /**
     * The device is built around this Chrome, so tests read Chrome's recorded calls from mChrome
     * and make Chrome-side calls through mChrome.appInstance.
     */
    private final Device mDevice = new Device(mChrome);

    /** Boots; returns once the launcher service listens to the task tracker. */
    private void boot() {
        mDevice.installLauncherApp(NOTES.getPackageName(), NOTES.getClassName(), "Notes");
        mDevice.setChromeAccount("user@example.com", "code123", false);
        // Stops the test here if the boot never reaches the connected state, so later failures are
        // not taken for task faults.
        assertTrue(mDevice.bootUntilConnected());
        // The launcher adds its task listener on the mojo thread after the package list started.
        assertTrue(mDevice.awaitMojoThread(5_000));
    }

    /**
     * Creates a task with a plain MAIN intent and pumps once so its events have reached Chrome;
     * callers can read taskCall right after.
     */
    private int openTask(ComponentName component) {
        int taskId = mDevice.tasks.createTask(component, new Intent(Intent.ACTION_MAIN));
        mDevice.pump();
        return taskId;
    }

    /** Chrome's task calls with this name whose first argument is {@code taskId}. */
    private Object[] taskCall(String name, int taskId) {
        // Returns the arguments of the first matching call, not the last, or null when Chrome got
        // no such call for the id; the tests use null to check that a call was skipped. equals
        // against a boxed int means the first argument must be an Integer.
        return mChrome.calls(name).stream().filter(call -> call.args[0].equals(taskId))
                .map(call -> call.args).findFirst().orElse(null);
    }

    /**
     * A 48x48 red icon with a blue primary colour and a green status bar colour, so the two colour
     * fields can be told apart in what Chrome receives.
     */
    private static ActivityManager.TaskDescription description(String label) {
        Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.RED);
        ActivityManager.TaskDescription description =
                new ActivityManager.TaskDescription(label, icon, Color.BLUE);
        description.setStatusBarColor(Color.GREEN);
        return description;
    }

    @Test
    public void taskEventsReachChrome() {
        boot();
        // The identifier carries a window session id, and onTaskCreated's sixth argument is
        // expected to be the 7 after "window_session_id=".
        Intent intent = new Intent(Intent.ACTION_MAIN).setIdentifier("x;window_session_id=7");
        int taskId = mDevice.tasks.createTask(NOTES, intent);
        mDevice.pump();

        Object[] created = taskCall("onTaskCreated", taskId);
        // Index 4 is left out because it holds the intent URI, which is checked on its own below.
        assertEquals(Arrays.asList(taskId, "com.example.notes", "com.example.notes.NotesActivity",
                "Notes", 7), Arrays.asList(created[0], created[1], created[2], created[3],
                created[5]));
        // setComponent changes the intent and returns it, so the expected URI is the launch intent
        // with the task's activity as its component.
        assertEquals(intent.setComponent(NOTES).toUri(0), created[4]);
        assertTrue(mDevice.metrics.reports.contains("primaryAbi 0"));
        // A newly created task is reported active as well.
        assertTrue(taskCall("onTaskSetActive", taskId) != null);

        mDevice.tasks.setTaskDescription(taskId, description("Draft"));
        mDevice.pump();
        Object[] changed = taskCall("onTaskDescriptionChanged", taskId);
        assertEquals("Draft", changed[1]);
        // The icon reaches Chrome as PNG bytes inside RawIconPngData; only non-emptiness is
        // checked, not the pixels.
        assertTrue(((RawIconPngData) changed[2]).iconPngData.length > 0);
        // Argument 3 is the primary colour and argument 4 the status bar colour, as set in
        // description().
        assertEquals(Arrays.asList(Color.BLUE, Color.GREEN), Arrays.asList(changed[3], changed[4]));

        mDevice.tasks.removeTask(taskId);
        mDevice.pump();
        assertTrue(taskCall("onTaskDestroyed", taskId) != null);
    }

    @Test
    public void hostsBelowVersion46GetTheDescriptionAsPngBytes() {
        // Set before boot so it holds from the start. At version 45 the host gets
        // onTaskDescriptionUpdated with a plain byte array instead of onTaskDescriptionChanged.
        mChrome.setAppHostVersion(45);
        boot();
        int taskId = openTask(NOTES);

        mDevice.tasks.setTaskDescription(taskId, description("Draft"));
        mDevice.pump();

        Object[] updated = taskCall("onTaskDescriptionUpdated", taskId);
        assertEquals("Draft", updated[1]);
        assertTrue(((byte[]) updated[2]).length > 0);
        // This older host does not also receive the newer call.
        assertEquals(null, taskCall("onTaskDescriptionChanged", taskId));
    }

    /** Adds an activity of the notes app with an icon; a launcher one gets the launcher filter. */
    private ComponentName addActivity(String name, int icon, boolean launcher) {
        ComponentName component = new ComponentName(NOTES.getPackageName(), name);
        // Sets the activity's icon resource id; the launcher-activity choice compares these ids.
        shadowOf(mDevice.app.getPackageManager()).addActivityIfNotPresent(component).icon = icon;
        if (launcher) {
            // An activity counts as a launcher activity only with the MAIN action plus the
            // LAUNCHER category.
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(mDevice.app.getPackageManager())
                    .addIntentFilterForActivity(component, filter);
        }
        return component;
    }

    @Test
    public void aTaskIsReportedWithTheOnlyLauncherActivityOfTheSameIcon() {
        boot();
        // NOTES gets icon 1, which Compose shares. Archive and Trash, both launcher activities,
        // share icon 2.
        shadowOf(mDevice.app.getPackageManager()).addActivityIfNotPresent(NOTES).icon = 1;
        addActivity("com.example.notes.Archive", 2, true);
        addActivity("com.example.notes.Trash", 2, true);
        ComponentName compose = addActivity("com.example.notes.Compose", 1, false);
        ComponentName settings = addActivity("com.example.notes.Settings", 3, false);
        ComponentName search = addActivity("com.example.notes.Search", 2, false);

        // One launcher activity with the icon: that one; none or two: the task's own activity.
        assertEquals(NOTES.getClassName(), taskCall("onTaskCreated", openTask(compose))[2]);
        // No launcher activity has icon 3, so Settings reports its own class.
        assertEquals(settings.getClassName(), taskCall("onTaskCreated", openTask(settings))[2]);
        // Icon 2 belongs to two launcher activities, Archive and Trash, so there is no single
        // match and Search reports itself.
        assertEquals(search.getClassName(), taskCall("onTaskCreated", openTask(search))[2]);
    }

    @Test
    public void tasksOfTheHomeAppThisAppAndTheTrampolineAreNotReportedButVoiceInteractionIs() {
        boot();
        // The home app, this app's own activity and the framework trampoline are all expected to
        // go unreported.
        int home = openTask(new ComponentName("org.chromium.arc.home", "org.chromium.arc.Home"));
        int own = openTask(new ComponentName(mDevice.app, "org.chromium.arc.applauncher.Other"));
        int trampoline = openTask(new ComponentName("android",
                "com.android.internal.app.TrampolineActivity"));
        // This voice interaction activity is expected to be reported even though the three above
        // are not.
        int voice = openTask(new ComponentName("org.chromium.arc.applauncher",
                "com.google.android.apps.gsa.staticplugins.opa.ResizableOpaActivity"));

        // A task never reported as created is not reported as destroyed either.
        for (int taskId : new int[] {home, own, trampoline}) {
            assertEquals(null, taskCall("onTaskCreated", taskId));
            mDevice.tasks.removeTask(taskId);
            mDevice.pump();
            assertEquals(null, taskCall("onTaskDestroyed", taskId));
        }
        assertTrue(taskCall("onTaskCreated", voice) != null);
    }

    @Test
    public void setTaskActiveBringsTheTaskToTheFront() {
        boot();
        int first = openTask(NOTES);
        int second = openTask(NOTES);
        // Creating each task already sent onTaskSetActive, so earlier activations are counted and
        // exactly one more is expected.
        int activations = mChrome.calls("onTaskSetActive").size();

        mChrome.appInstance.setTaskActive(first);
        mDevice.pump();

        // Index 0 of taskIds is the front task. first was behind second before the call.
        assertEquals(first, (int) mDevice.tasks.taskIds().get(0));
        assertEquals(activations + 1, mChrome.calls("onTaskSetActive").size());
        // The newest activation carries only the task id.
        assertArrayEquals(new Object[] {first}, mChrome.last("onTaskSetActive"));
    }

    @Test
    public void closeTaskOfAnAppWithoutHandlerRemovesTheTaskAtOnce() {
        boot();
        int taskId = openTask(NOTES);

        // No handler is registered for this task, so closeTask removes it without waiting.
        mChrome.appInstance.closeTask(taskId);
        mDevice.pump();

        assertFalse(mDevice.tasks.taskIds().contains(taskId));
        assertTrue(taskCall("onTaskDestroyed", taskId) != null);
    }

    @Test
    public void closeTaskAsksTheAppsHandlerAndFinishCloseRemovesTheTask() throws Exception {
        boot();
        int taskId = openTask(NOTES);
        // With a close handler registered for the task, closeTask asks the handler instead of
        // removing the task.
        ClosingApp app = ClosingApp.register(mDevice, taskId);

        mChrome.appInstance.closeTask(taskId);
        mDevice.pump();
        assertEquals(1, app.closeRequests.get());
        // The task stays until the handler answers.
        assertTrue(mDevice.tasks.taskIds().contains(taskId));

        app.finishClose();
        mDevice.pump();
        assertFalse(mDevice.tasks.taskIds().contains(taskId));
        assertTrue(taskCall("onTaskDestroyed", taskId) != null);
    }

    private void idleFor(long millis) {
        // Moves the main looper's clock forward, runs whatever falls due, then pumps the device.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        mDevice.pump();
    }

    @Test
    public void anUnansweredCloseRemovesTheTaskOneSecondAfterTheLastProgressNotice()
            throws Exception {
        boot();
        int taskId = openTask(NOTES);
        ClosingApp app = ClosingApp.register(mDevice, taskId);

        mChrome.appInstance.closeTask(taskId);
        // At 800 ms the progress notice restarts the one-second wait from that moment.
        idleFor(800);
        app.notifyCloseInProgress();
        // Another app registering its handler leaves this task's timer running.
        ClosingApp.register(mDevice, openTask(NOTES));
        // 900 ms after the notice (1700 ms after the close) is still under one second, so the task
        // remains.
        idleFor(900);
        assertTrue(mDevice.tasks.taskIds().contains(taskId));

        // 100 ms more makes exactly 1000 ms since the notice, and the task is removed and reported
        // destroyed.
        idleFor(100);
        assertFalse(mDevice.tasks.taskIds().contains(taskId));
        assertTrue(taskCall("onTaskDestroyed", taskId) != null);
    }

    @Test
    public void cancelCloseKeepsTheTaskAndItsHandler() throws Exception {
        boot();
        int taskId = openTask(NOTES);
        ClosingApp app = ClosingApp.register(mDevice, taskId);

        mChrome.appInstance.closeTask(taskId);
        // Cancelled before any time passes. The 2000 ms that follow, twice the close timeout,
        // still leave the task.
        app.cancelClose();
        idleFor(2_000);
        assertTrue(mDevice.tasks.taskIds().contains(taskId));

        // The handler is still registered, so a second close asks it again and the count reaches
        // 2.
        mChrome.appInstance.closeTask(taskId);
        assertEquals(2, app.closeRequests.get());
    }

    @Test
    public void theHandlerOfADestroyedTaskIsDroppedAndItsAnswersLeaveOtherClosesAlone()
            throws Exception {
        boot();
        int taskId = openTask(NOTES);
        ClosingApp app = ClosingApp.register(mDevice, taskId);
        int other = openTask(NOTES);
        ClosingApp.register(mDevice, other);

        // Removing the task drops its handler, so the closeTask below reaches no handler and the
        // count stays 0.
        mDevice.tasks.removeTask(taskId);
        mDevice.pump();
        mChrome.appInstance.closeTask(taskId);
        assertEquals(0, app.closeRequests.get());

        // The other task's close timer runs on although the first app, which has no handler
        // now, finishes and cancels a close.
        mChrome.appInstance.closeTask(other);
        app.finishClose();
        app.cancelClose();
        // 1000 ms with no answer from other's handler is enough for its timer to remove that task.
        idleFor(1_000);
        assertFalse(mDevice.tasks.taskIds().contains(other));
    }
}
