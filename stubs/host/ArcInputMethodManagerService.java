/* Stand-in in stubs/: the system's arc_input_method_manager_service; keeps the input method PlaceholderActivity binds, relays Chrome's text field events to it and records the settings requests. */
package host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.KeyEvent;

import com.android.server.arc.input_method_manager.IArcInputMethodManagerService;
import com.android.server.arc.input_method_manager.IDispatchKeyEventCallback;
import com.android.server.arc.input_method_manager.IInputMethod;

import java.util.ArrayList;
import java.util.List;

import org.chromium.arc.applauncher.InputMethodSettingsActivity;
import org.chromium.arc.applauncher.PlaceholderActivity;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * Registered by {@link Device} under "arc_input_method_manager_service". Chrome's side reaches the
 * bound {@link IInputMethod} through {@link #inputMethod}; a focused {@link ChromeTextField}
 * answers the edits it gets.
 */
public final class ArcInputMethodManagerService extends IArcInputMethodManagerService.Stub {
    public static final String NAME = "arc_input_method_manager_service";

    /** "bind", "unbind" and "settings IME_ID", in order. */
    public final List<String> requests = new ArrayList<>();
    private IInputMethod mInputMethod;

    /** Creates the service and registers it with the service manager. */
    public static ArcInputMethodManagerService register() {
        ArcInputMethodManagerService service = new ArcInputMethodManagerService();
        ShadowServiceManager.addBinderService(
                NAME, IArcInputMethodManagerService.class, service);
        return service;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public synchronized void bindInputMethod(IInputMethod callback) {
        requests.add("bind");
        mInputMethod = callback;
    }

    @Override
    public synchronized void unbindInputMethod(IInputMethod callback) {
        requests.add("unbind");
        if (mInputMethod != null && mInputMethod.asBinder() == callback.asBinder()) {
            mInputMethod = null;
        }
    }

    @Override
    public synchronized void showSettingsActivity(String imeId) {
        requests.add("settings " + imeId);
    }

    /** The input method bound now, or null. */
    public synchronized IInputMethod inputMethod() {
        return mInputMethod;
    }

    /** The system starts the placeholder activity, which binds its input method. */
    public ActivityController<PlaceholderActivity> startPlaceholder() {
        return Robolectric.buildActivity(PlaceholderActivity.class).setup();
    }

    /** The settings app opens the settings of the input method {@code imeId} (null: no extra). */
    public Activity openSettings(String imeId) {
        Intent intent = new Intent();
        if (imeId != null) {
            intent.putExtra("imeId", imeId);
        }
        return Robolectric.buildActivity(InputMethodSettingsActivity.class, intent).setup().get();
    }

    /** Chrome focuses {@code field}: the input method gets its connection and state. */
    public void focus(ChromeTextField field) throws RemoteException {
        field.attach(this);
        inputMethod().OnFocus(field, field.state(false));
    }

    /** Chrome's text field loses focus. */
    public void blur() throws RemoteException {
        inputMethod().OnBlur();
    }

    /** Chrome hands a key event to the input method; the answer goes to {@code callback}. */
    public void dispatchKey(KeyEvent key, IDispatchKeyEventCallback callback)
            throws RemoteException {
        inputMethod().DispatchKeyEvent(key, callback);
    }

    /** Chrome's caret moved to {@code bounds} (screen coordinates). */
    public void caretBounds(Rect bounds) throws RemoteException {
        inputMethod().UpdateCaretBounds(bounds);
    }
}
