/* Stand-in in stubs/: the start's steps for launching and tasks; Chrome launches an app, the system starts a task, Chrome closes it, and each prints what came back. */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.chromium.arc.bridge.ArcBridgeSupport;
import org.chromium.arc.mojom.Rect;
import org.chromium.arc.mojom.WindowInfo;
import org.robolectric.shadows.ShadowActivity;

/**
 * Steps:
 * <ul>
 * <li>{@code launchApp:PACKAGE/ACTIVITY[,CHROME_DISPLAY_ID[,LEFT,TOP,RIGHT,BOTTOM]]}: Chrome
 * shows the display and calls launchAppWithWindowInfo; prints the activity start.</li>
 * <li>{@code openTask:PACKAGE/ACTIVITY}: the system starts a task for the activity; prints the
 * task calls Chrome received.</li>
 * <li>{@code closeTask:PACKAGE}: Chrome calls closeTask for the package's front task; prints the
 * task calls Chrome received.</li>
 * </ul>
 */
public final class TaskSteps {
    private TaskSteps() {
    }

    static void register() {
        Steps.register("launchApp", TaskSteps::launchApp);
        Steps.register("openTask", TaskSteps::openTask);
        Steps.register("closeTask", TaskSteps::closeTask);
    }

    private static void launchApp(Device device, List<String> args) {
        final ComponentName component = ComponentName.unflattenFromString(args.get(0));
        final WindowInfo windowInfo = new WindowInfo();
        if (args.size() > 1) {
            windowInfo.displayId = Long.parseLong(args.get(1));
            device.displays.addDisplay(windowInfo.displayId);
        }
        if (args.size() > 5) {
            windowInfo.bounds = new Rect();
            windowInfo.bounds.left = Integer.parseInt(args.get(2));
            windowInfo.bounds.top = Integer.parseInt(args.get(3));
            windowInfo.bounds.right = Integer.parseInt(args.get(4));
            windowInfo.bounds.bottom = Integer.parseInt(args.get(5));
        }
        device.chrome.appInstance.launchAppWithWindowInfo(
                component.getPackageName(), component.getClassName(), windowInfo);
        device.pump();
        final ShadowActivity.IntentForResult started =
                shadowOf(device.app).getNextStartedActivityForResult();
        if (started == null) {
            System.out.println("  nothing started");
            return;
        }
        final ActivityOptions options = ActivityOptions.fromBundle(started.options);
        System.out.println("  started " + started.intent.getComponent().flattenToShortString()
                + " flags 0x" + Integer.toHexString(started.intent.getFlags())
                + " on display " + options.getLaunchDisplayId()
                + " bounds " + options.getLaunchBounds());
    }

    private static void openTask(Device device, List<String> args) {
        final ComponentName component = ComponentName.unflattenFromString(args.get(0));
        // The launcher adds its task listener on the mojo thread after the package list started.
        final AtomicBoolean ready = new AtomicBoolean();
        ArcBridgeSupport.getInstance().runOnMojoThread(() -> ready.set(true));
        device.runUntil(ready::get, 5_000);
        final int before = device.chrome.calls().size();
        final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        final int taskId = device.tasks.createTask(component, intent);
        System.out.println("  task " + taskId);
        device.runUntil(() -> device.chrome.calls("onTaskSetActive").stream()
                .anyMatch(call -> call.args[0].equals(taskId)), 5_000);
        printTaskCalls(device, before);
        for (String report : device.metrics.reports) {
            if (report.startsWith("primaryAbi")) {
                System.out.println("  metrics " + report);
            }
        }
    }

    private static void closeTask(Device device, List<String> args) {
        final int before = device.chrome.calls().size();
        for (int taskId : device.tasks.taskIds()) {
            final Intent intent = device.tasks.baseIntent(taskId);
            if (intent != null && intent.getComponent().getPackageName().equals(args.get(0))) {
                device.chrome.appInstance.closeTask(taskId);
                device.runUntil(() -> !device.tasks.taskIds().contains(taskId)
                        && device.chrome.calls().size() > before, 5_000);
                break;
            }
        }
        printTaskCalls(device, before);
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
