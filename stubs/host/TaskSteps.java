/* Stand-in in stubs/: the start's steps for launching and tasks; Chrome launches an app or an intent, sends window infos, shows package info, the system starts a task and its app describes it or takes part in closing it, Chrome activates and closes tasks, and each prints what came back. */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.chromium.arc.mojom.RawIconPngData;
import org.chromium.arc.mojom.Rect;
import org.chromium.arc.mojom.WindowInfo;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * Steps (a CHROME_DISPLAY_ID is a display Chrome shows; a last argument {@code window=ID} gives
 * the launch that window id):
 * <ul>
 * <li>{@code launchApp:PACKAGE/ACTIVITY[,CHROME_DISPLAY_ID[,LEFT,TOP,RIGHT,BOTTOM]][,window=ID]}:
 * Chrome calls launchAppWithWindowInfo; prints the activity start, or that nothing started when
 * the system refused it.</li>
 * <li>{@code launchIntent:URI[,CHROME_DISPLAY_ID[,LEFT,TOP,RIGHT,BOTTOM]][,window=ID]}: Chrome
 * calls launchIntentWithWindowInfo with an intent URI (as {@code Intent.toUri(0)} writes it);
 * prints the activity start.</li>
 * <li>{@code updateWindowInfo:WINDOW_ID,CHROME_DISPLAY_ID[,LEFT,TOP,RIGHT,BOTTOM]}: Chrome sends
 * the window info ahead; the next launch with {@code window=WINDOW_ID} uses it once in place of
 * its own.</li>
 * <li>{@code showPackageInfo:PACKAGE,PAGE[,CHROME_DISPLAY_ID]} (PAGE 0 app details, 1 open by
 * default), {@code showPackageInfoDeprecated:PACKAGE[,LEFT,TOP,RIGHT,BOTTOM]},
 * {@code showPackageInfoOnPageDeprecated:PACKAGE,PAGE[,LEFT,TOP,RIGHT,BOTTOM]}: Chrome asks for
 * the package's Settings page; prints the activity started with its action, data and flags.</li>
 * <li>{@code openTask:PACKAGE/ACTIVITY}: the system starts a task for the activity; prints the
 * task calls Chrome received. A package given a close handler registers it for the new task.</li>
 * <li>{@code setTaskActive:PACKAGE}: Chrome activates the package's front task; prints the task
 * calls Chrome received and the front task.</li>
 * <li>{@code appHostVersion:N} (before the boot): the version of Chrome's AppHost.</li>
 * <li>{@code describeTask:PACKAGE,LABEL[,COLOR]}: the app's front task sets the description
 * LABEL, with a COLOR (#RRGGBB) icon and primary colour when given; prints what Chrome
 * received (onTaskDescriptionUpdated with PNG bytes from an AppHost below version 46).</li>
 * <li>{@code closeHandler:PACKAGE,finish|cancel|silent}: when the package's task opens
 * ({@code openTask}), the app binds TaskCloserService and registers a close handler for it,
 * which answers Chrome's close with finishClose, with cancelClose or not at all.</li>
 * <li>{@code closeTask:PACKAGE}: Chrome calls closeTask for the package's front task; prints
 * what its close handler got and answered, the task calls Chrome received and whether the task
 * is gone, letting the close timer run up to 2 s of the main looper's clock.</li>
 * </ul>
 */
public final class TaskSteps {
    private static final int NO_TASK = -1;
    private static final String WINDOW_ID = "window=";
    private static final String LAUNCHER_TAG = "ArcAppLauncherService";
    private static final long CLOSE_WAIT_MS = 2_000;
    private static final long CLOSE_STEP_MS = 100;

    /** The close handler's answer per package, and the handlers registered per task. */
    private static final Map<String, String> sCloseAnswers = new HashMap<>();
    private static final Map<Integer, ClosingApp> sClosingApps = new HashMap<>();

    private TaskSteps() {
    }

    static void register() {
        Steps.register("launchApp", TaskSteps::launchApp);
        Steps.register("launchIntent", TaskSteps::launchIntent);
        Steps.register("updateWindowInfo", TaskSteps::updateWindowInfo);
        Steps.register("showPackageInfo", (device, args) -> showPackageInfo(device,
                () -> device.chrome.appInstance.showPackageInfoOnPage(args.get(0),
                        Integer.parseInt(args.get(1)), args.size() > 2
                                ? addDisplay(device, Long.parseLong(args.get(2))) : -1L)));
        Steps.register("showPackageInfoDeprecated", (device, args) -> showPackageInfo(device,
                () -> device.chrome.appInstance.showPackageInfoDeprecated(
                        args.get(0), rect(args, 1))));
        Steps.register("showPackageInfoOnPageDeprecated", (device, args) -> showPackageInfo(
                device, () -> device.chrome.appInstance.showPackageInfoOnPageDeprecated(
                        args.get(0), Integer.parseInt(args.get(1)), rect(args, 2))));
        Steps.register("openTask", TaskSteps::openTask);
        Steps.register("setTaskActive", TaskSteps::setTaskActive);
        Steps.register("appHostVersion", (device, args) -> {
            device.chrome.setAppHostVersion(Integer.parseInt(args.get(0)));
            System.out.println("  Chrome's AppHost is version " + args.get(0));
        });
        Steps.register("describeTask", TaskSteps::describeTask);
        Steps.register("closeHandler", TaskSteps::closeHandler);
        Steps.register("closeTask", TaskSteps::closeTask);
    }

    private static void launchApp(Device device, List<String> args) {
        final ComponentName component = ComponentName.unflattenFromString(args.get(0));
        final int logs = ShadowLog.getLogsForTag(LAUNCHER_TAG).size();
        device.chrome.appInstance.launchAppWithWindowInfo(component.getPackageName(),
                component.getClassName(), windowInfo(device, args.subList(1, args.size())));
        device.pump();
        printStart(device, logs, intent -> intent.getComponent().flattenToShortString());
    }

    private static void launchIntent(Device device, List<String> args) {
        final int logs = ShadowLog.getLogsForTag(LAUNCHER_TAG).size();
        device.chrome.appInstance.launchIntentWithWindowInfo(
                args.get(0), windowInfo(device, args.subList(1, args.size())));
        device.pump();
        printStart(device, logs, intent -> intent.toUri(0));
    }

    private static void updateWindowInfo(Device device, List<String> args) {
        final WindowInfo windowInfo = windowInfo(device, args.subList(1, args.size()));
        windowInfo.windowId = Integer.parseInt(args.get(0));
        device.chrome.appInstance.updateWindowInfo(windowInfo);
        System.out.println("  Chrome sent window " + windowInfo.windowId + ": display "
                + windowInfo.displayId + " bounds " + bounds(windowInfo.bounds));
    }

    private static void showPackageInfo(Device device, Runnable call) {
        final int logs = ShadowLog.getLogsForTag(LAUNCHER_TAG).size();
        call.run();
        device.pump();
        printStart(device, logs,
                intent -> "action " + intent.getAction() + " data " + intent.getData());
    }

    /**
     * Chrome's window info from {@code args}: {@code [CHROME_DISPLAY_ID[,LEFT,TOP,RIGHT,BOTTOM]]}
     * and a last {@code window=ID}.
     */
    private static WindowInfo windowInfo(Device device, List<String> args) {
        final WindowInfo windowInfo = new WindowInfo();
        if (!args.isEmpty() && args.get(args.size() - 1).startsWith(WINDOW_ID)) {
            windowInfo.windowId = Integer.parseInt(
                    args.get(args.size() - 1).substring(WINDOW_ID.length()));
            args = args.subList(0, args.size() - 1);
        }
        if (!args.isEmpty()) {
            windowInfo.displayId = addDisplay(device, Long.parseLong(args.get(0)));
        }
        windowInfo.bounds = rect(args, 1);
        return windowInfo;
    }

    /** Chrome shows the display; returns Chrome's id of it. */
    private static long addDisplay(Device device, long chromeDisplayId) {
        device.displays.addDisplay(chromeDisplayId);
        return chromeDisplayId;
    }

    /** The rectangle LEFT,TOP,RIGHT,BOTTOM given from {@code args[from]}, or null. */
    private static Rect rect(List<String> args, int from) {
        if (args.size() < from + 4) {
            return null;
        }
        final Rect rect = new Rect();
        rect.left = Integer.parseInt(args.get(from));
        rect.top = Integer.parseInt(args.get(from + 1));
        rect.right = Integer.parseInt(args.get(from + 2));
        rect.bottom = Integer.parseInt(args.get(from + 3));
        return rect;
    }

    private static android.graphics.Rect bounds(Rect rect) {
        return rect == null ? null
                : new android.graphics.Rect(rect.left, rect.top, rect.right, rect.bottom);
    }

    /**
     * Prints the app's activity start as {@code describe} tells its intent, with its flags,
     * Android display id and bounds; or that nothing started, with the errors the launcher
     * logged after its first {@code logs} log lines.
     */
    private static void printStart(Device device, int logs, Function<Intent, String> describe) {
        final ShadowActivity.IntentForResult started =
                shadowOf(device.app).getNextStartedActivityForResult();
        if (started == null) {
            System.out.println("  nothing started");
            final List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag(LAUNCHER_TAG);
            for (ShadowLog.LogItem item : logged.subList(logs, logged.size())) {
                if (item.type == Log.ERROR) {
                    System.out.println("  logged: " + item.msg
                            + (item.throwable != null ? " " + item.throwable : ""));
                }
            }
            return;
        }
        final ActivityOptions options = ActivityOptions.fromBundle(started.options);
        System.out.println("  started " + describe.apply(started.intent)
                + " flags 0x" + Integer.toHexString(started.intent.getFlags())
                + " on display " + options.getLaunchDisplayId()
                + " bounds " + options.getLaunchBounds());
    }

    private static void openTask(Device device, List<String> args) throws RemoteException {
        final ComponentName component = ComponentName.unflattenFromString(args.get(0));
        // The launcher adds its task listener on the mojo thread after the package list started.
        device.awaitMojoThread(5_000);
        final int before = device.chrome.calls().size();
        final int reports = device.metrics.reports.size();
        final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        final int taskId = device.tasks.createTask(component, intent);
        System.out.println("  task " + taskId);
        device.runUntil(() -> device.chrome.calls("onTaskSetActive").stream()
                .anyMatch(call -> call.args[0].equals(taskId)), 5_000);
        printTaskCalls(device, before);
        for (String report : device.metrics.reports.subList(reports,
                device.metrics.reports.size())) {
            if (report.startsWith("primaryAbi")) {
                System.out.println("  metrics " + report);
            }
        }
        final String answer = sCloseAnswers.get(component.getPackageName());
        if (answer != null) {
            sClosingApps.put(taskId, ClosingApp.register(device, taskId));
            System.out.println("  " + component.getPackageName()
                    + " registered a close handler for task " + taskId + " (" + answer + ")");
        }
    }

    private static void setTaskActive(Device device, List<String> args) {
        final int taskId = frontTask(device, args.get(0));
        if (taskId == NO_TASK) {
            System.out.println("  " + args.get(0) + " has no task");
            return;
        }
        final int before = device.chrome.calls().size();
        device.chrome.appInstance.setTaskActive(taskId);
        device.runUntil(() -> device.chrome.calls().size() > before, 5_000);
        printTaskCalls(device, before);
        System.out.println("  front task " + device.tasks.taskIds().get(0));
    }

    private static void describeTask(Device device, List<String> args) {
        final int taskId = frontTask(device, args.get(0));
        if (taskId == NO_TASK) {
            System.out.println("  " + args.get(0) + " has no task");
            return;
        }
        final ActivityManager.TaskDescription description;
        if (args.size() > 2) {
            final int color = Color.parseColor(args.get(2));
            final Bitmap icon = IconShortcutSteps.square(color);
            description = new ActivityManager.TaskDescription(args.get(1), icon, color);
        } else {
            description = new ActivityManager.TaskDescription(args.get(1));
        }
        final int before = device.chrome.calls().size();
        device.tasks.setTaskDescription(taskId, description);
        device.runUntil(() -> device.chrome.calls().size() > before, 5_000);
        final List<Chrome.Call> calls = device.chrome.calls();
        if (calls.size() == before) {
            System.out.println("  Chrome received nothing");
        }
        for (Chrome.Call call : calls.subList(before, calls.size())) {
            if (call.name.equals("onTaskDescriptionChanged")) {
                System.out.println("  Chrome received onTaskDescriptionChanged: task "
                        + call.args[0] + ", label " + call.args[1] + ", icon "
                        + IconShortcutSteps.describe((RawIconPngData) call.args[2])
                        + ", primary colour " + String.format("#%08x", (int) call.args[3])
                        + ", status bar colour " + String.format("#%08x", (int) call.args[4]));
            } else if (call.name.equals("onTaskDescriptionUpdated")) {
                System.out.println("  Chrome received onTaskDescriptionUpdated: task "
                        + call.args[0] + ", label " + call.args[1] + ", icon "
                        + IconShortcutSteps.describePng((byte[]) call.args[2]));
            } else {
                System.out.println("  Chrome received " + call);
            }
        }
    }

    private static void closeHandler(Device device, List<String> args) {
        final String answer = args.get(1);
        if (!List.of("finish", "cancel", "silent").contains(answer)) {
            throw new IllegalArgumentException("Unknown close answer: " + answer);
        }
        sCloseAnswers.put(args.get(0), answer);
        System.out.println("  " + args.get(0) + " will register a close handler for its task ("
                + answer + ")");
    }

    private static void closeTask(Device device, List<String> args) throws RemoteException {
        final int before = device.chrome.calls().size();
        final int taskId = frontTask(device, args.get(0));
        final ClosingApp app = sClosingApps.get(taskId);
        if (app != null) {
            closeWithHandler(device, app, sCloseAnswers.get(args.get(0)), before);
            return;
        }
        if (taskId != NO_TASK) {
            device.chrome.appInstance.closeTask(taskId);
            device.runUntil(() -> !device.tasks.taskIds().contains(taskId)
                    && device.chrome.calls().size() > before, 5_000);
        }
        printTaskCalls(device, before);
    }

    /**
     * Chrome closes the task of an app with a close handler, which answers as it was told; the
     * close timer then runs on the main looper's clock, which moves only when told to.
     */
    private static void closeWithHandler(Device device, ClosingApp app, String answer,
            int before) throws RemoteException {
        final int requests = app.closeRequests.get();
        device.chrome.appInstance.closeTask(app.taskId);
        device.pump();
        System.out.println("  the close handler got "
                + (app.closeRequests.get() - requests) + " close request(s)");
        if (answer.equals("finish")) {
            app.finishClose();
            System.out.println("  the app answered finishClose");
        } else if (answer.equals("cancel")) {
            app.cancelClose();
            System.out.println("  the app answered cancelClose");
        } else {
            System.out.println("  the app does not answer");
        }
        device.pump();
        long waited = 0;
        while (device.tasks.taskIds().contains(app.taskId) && waited < CLOSE_WAIT_MS) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CLOSE_STEP_MS));
            device.pump();
            waited += CLOSE_STEP_MS;
        }
        printTaskCalls(device, before);
        System.out.println("  task " + app.taskId
                + (device.tasks.taskIds().contains(app.taskId) ? " still open" : " gone")
                + " after " + waited + " ms");
    }

    /** The package's front task, or {@link #NO_TASK}. */
    private static int frontTask(Device device, String packageName) {
        for (int taskId : device.tasks.taskIds()) {
            final Intent intent = device.tasks.baseIntent(taskId);
            if (intent != null && intent.getComponent().getPackageName().equals(packageName)) {
                return taskId;
            }
        }
        return NO_TASK;
    }

    private static void printTaskCalls(Device device, int from) {
        final List<Chrome.Call> calls = device.chrome.calls();
        for (Chrome.Call call : calls.subList(from, calls.size())) {
            if (call.name.startsWith("onTask")) {
                System.out.println("  Chrome received " + call);
            }
        }
    }
}
