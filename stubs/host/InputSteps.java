/* Stand-in in stubs/: the start's steps for the input method bridge, the input method settings, the voice interaction round and the camera proxy. */
package host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import java.util.List;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

/**
 * {@code type:TEXT}, {@code imeSettings:IME_ID}, {@code assist:PACKAGE} and
 * {@code camera:ACTION[,WIDTH,HEIGHT]} (ACTION after "android.media.action.").
 */
final class InputSteps {
    private InputSteps() {
    }

    static void register() {
        Steps.register("type", InputSteps::type);
        Steps.register("imeSettings", (device, args) -> {
            Activity activity = device.inputMethods.openSettings(args.get(0));
            System.out.println("  The service was asked: " + device.inputMethods.requests
                    + "; the activity finished: " + activity.isFinishing());
        });
        Steps.register("assist", (device, args) -> {
            device.voice.requestAssist(args.get(0));
            device.runUntil(() -> device.voice.events.contains("finish"), 5_000);
            System.out.println("  Voice interaction: " + device.voice.events);
        });
        Steps.register("camera", InputSteps::camera);
    }

    /**
     * The system starts the placeholder, Chrome focuses an empty text field, and the keyboard
     * composes TEXT and commits it.
     */
    private static void type(Device device, List<String> args) throws Exception {
        String text = args.get(0);
        device.inputMethods.startPlaceholder();
        ChromeTextField field = new ChromeTextField("");
        device.inputMethods.focus(field);
        device.pump();
        ShadowSystemInputMethodManager keyboard =
                Shadow.extract(device.app.getSystemService(InputMethodManager.class));
        System.out.println("  The service got: " + device.inputMethods.requests
                + "; keyboard shown: " + keyboard.isSoftInputVisible());
        InputConnection connection = keyboard.connection();
        connection.setComposingText(text, 1);
        connection.commitText(text, 1);
        System.out.println("  Chrome's text field: \"" + field.text() + "\" after "
                + field.operations);
    }

    /** An app asks for a capture; the user captures WIDTH x HEIGHT in Chrome's camera app. */
    private static void camera(Device device, List<String> args) throws Exception {
        ActivityController<? extends Activity> controller = Activities.start(device.app,
                new Intent("android.media.action." + args.get(0)));
        if (controller == null) {
            System.out.println("  No activity takes android.media.action." + args.get(0));
            return;
        }
        Activity proxy = controller.get();
        device.pump();
        System.out.println("  The intent helper got: " + device.intentHelper.requests);
        device.intentHelper.capture(args.size() > 2 ? Integer.parseInt(args.get(1)) : 640,
                args.size() > 2 ? Integer.parseInt(args.get(2)) : 480);
        ShadowActivity shadow = Shadow.extract(proxy);
        Intent result = shadow.getResultIntent();
        Bitmap image = result.getParcelableExtra("data", Bitmap.class);
        System.out.println("  The app got: result " + shadow.getResultCode() + " "
                + (image != null ? result.getAction() + " bitmap " + image.getWidth() + "x"
                        + image.getHeight() : result.getData()));
    }
}
