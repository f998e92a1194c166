/* Stand-in in stubs/: the system's input method manager with the user's keyboard; starts input on the focused text editor view, hands it key events and caret updates, as Robolectric's own IMM shadow has no input method. */
package host;

import android.os.Handler;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.CursorAnchorInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowInputMethodManager;

/**
 * Registered in robolectric.properties. {@link #restartInput} starts input on a focused view that
 * is a text editor, as the system does: the keyboard gets the view's InputConnection and asks it
 * for caret updates. A key the keyboard gets types its character through that connection and
 * counts as handled; other keys are left to the app.
 */
@Implements(InputMethodManager.class)
public class ShadowSystemInputMethodManager extends ShadowInputMethodManager {
    private View mServedView;
    private InputConnection mConnection;
    private EditorInfo mEditorInfo;
    /** The caret updates the keyboard received, in order. */
    public final List<CursorAnchorInfo> cursorAnchorInfos = new ArrayList<>();

    @Implementation
    @Override
    protected void restartInput(View view) {
        if (!view.hasFocus() || !view.onCheckIsTextEditor()) {
            return;
        }
        EditorInfo editorInfo = new EditorInfo();
        InputConnection connection = view.onCreateInputConnection(editorInfo);
        if (connection == null) {
            return;
        }
        mServedView = view;
        mEditorInfo = editorInfo;
        mConnection = connection;
        connection.requestCursorUpdates(InputConnection.CURSOR_UPDATE_IMMEDIATE
                | InputConnection.CURSOR_UPDATE_MONITOR);
    }

    @Implementation
    @Override
    protected boolean isActive(View view) {
        return view != null && view == mServedView && view.hasFocus();
    }

    @Implementation
    protected void updateCursorAnchorInfo(View view, CursorAnchorInfo cursorAnchorInfo) {
        if (isActive(view)) {
            cursorAnchorInfos.add(cursorAnchorInfo);
        }
    }

    /** The keyboard takes the key on {@code handler}'s thread and finishes it there. */
    @Implementation
    protected int dispatchInputEvent(InputEvent event, Object token,
            InputMethodManager.FinishedInputEventCallback callback, Handler handler) {
        if (!(event instanceof KeyEvent) || mConnection == null) {
            return InputMethodManager.DISPATCH_NOT_HANDLED;
        }
        KeyEvent key = (KeyEvent) event;
        InputConnection connection = mConnection;
        handler.post(() -> {
            boolean handled = key.getUnicodeChar() != 0;
            if (handled && key.getAction() == KeyEvent.ACTION_DOWN) {
                connection.commitText(String.valueOf((char) key.getUnicodeChar()), 1);
            }
            callback.onFinishedInputEvent(token, handled);
        });
        return InputMethodManager.DISPATCH_IN_PROGRESS;
    }

    /** The connection the keyboard types into, or null before input started. */
    public InputConnection connection() {
        return mConnection;
    }

    /** The editor attributes the view gave when input started. */
    public EditorInfo editorInfo() {
        return mEditorInfo;
    }

    @Resetter
    public static void reset() {
        ShadowInputMethodManager.reset();
    }
}
