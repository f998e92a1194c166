package org.chromium.arc.applauncher.input;

import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;

import com.android.server.arc.input_method_manager.IInputConnection;
import com.android.server.arc.input_method_manager.TextInputState;

/**
 * Forwards edit operations to the Chrome OS {@link IInputConnection} and blocks each one (up to a
 * short timeout) until the resulting text input state arrives via {@link #updateTextInputState}.
 */
class BlockingInputConnectionAdapter {
    private static final String TAG = "ArcPlaceholder";

    // Guarded by mLock (callers block on mLock.wait() in awaitUpdate()).
    private final Object mLock = new Object();
    private TextInputState mLatestState;
    private IInputConnection mConnection;
    /**
     * All blocking edits share this one flag. The first update marked mFirstUpdateAfterOperation
     * releases every waiting caller, whichever edit it answers.
     */
    private boolean mUpdateDone;

    /** Sets or clears the Chrome OS {@link IInputConnection} and releases any waiting caller. */
    void setInputConnection(IInputConnection inputConnection) {
        synchronized (mLock) {
            mConnection = inputConnection;
            // A new or cleared connection drops the old state and ends any wait, since that wait
            // belonged to the previous connection.
            mLatestState = null;
            mUpdateDone = true;
            mLock.notifyAll();
        }
    }

    /** Returns a snapshot of the latest text input state, or null if none has been received. */
    TextInputState getLatestState() {
        synchronized (mLock) {
            return mLatestState == null ? null : new TextInputState(mLatestState);
        }
    }

    /** Records a text input state update and wakes any pending operation. */
    void updateTextInputState(TextInputState state) {
        synchronized (mLock) {
            mLatestState = state == null ? null : new TextInputState(state);
            // Every update replaces the state, but only one flagged mFirstUpdateAfterOperation
            // ends a wait. A null state clears it without waking anyone.
            if (state != null && state.mFirstUpdateAfterOperation) {
                mUpdateDone = true;
                mLock.notifyAll();
            }
        }
    }

    /** Marks that a fresh update is pending. */
    private void armWait() {
        // Armed before the remote call. If it were armed after, an update arriving in between
        // would be reset and the caller would sit out the full timeout.
        synchronized (mLock) {
            mUpdateDone = false;
        }
    }

    private void awaitUpdate() {
        // Wait at most a short period for the update.
        long timeoutMs = 2000;
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (mLock) {
            while (!mUpdateDone) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) {
                    Log.e(TAG, "Timed out waiting for the new text input state");
                    return;
                }
                try {
                    mLock.wait(remaining);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and gives up waiting.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private IInputConnection connection() {
        // Only the read is locked. The remote call runs without mLock, so an incoming update can
        // take it.
        synchronized (mLock) {
            return mConnection;
        }
    }

    void commitText(CharSequence text, int newCursorPosition) throws RemoteException {
        IInputConnection connection = connection();
        // With no connection the edit is dropped without waiting.
        if (connection == null) {
            return;
        }
        armWait();
        connection.CommitText(text, newCursorPosition);
        awaitUpdate();
    }

    void deleteSurroundingText(int beforeLength, int afterLength) throws RemoteException {
        IInputConnection connection = connection();
        if (connection == null) {
            return;
        }
        armWait();
        connection.DeleteSurroundingText(beforeLength, afterLength);
        awaitUpdate();
    }

    void finishComposingText() throws RemoteException {
        IInputConnection connection = connection();
        if (connection == null) {
            return;
        }
        armWait();
        connection.FinishComposingText();
        awaitUpdate();
    }

    void setComposingText(CharSequence text, int composingStart, int composingEnd,
            int newCursorPosition) throws RemoteException {
        IInputConnection connection = connection();
        if (connection == null) {
            return;
        }
        armWait();
        connection.SetComposingText(text, composingStart, composingEnd, newCursorPosition);
        awaitUpdate();
    }

    void requestTextInputState() throws RemoteException {
        IInputConnection connection = connection();
        if (connection == null) {
            return;
        }
        armWait();
        connection.RequestTextInputState();
        awaitUpdate();
    }

    void setSelection(int start, int end) throws RemoteException {
        IInputConnection connection = connection();
        if (connection == null) {
            return;
        }
        armWait();
        connection.SetSelection(start, end);
        awaitUpdate();
    }

    void sendKeyEvent(KeyEvent keyEvent) throws RemoteException {
        IInputConnection connection = connection();
        // Key events and composing-region changes are sent without arming or waiting.
        if (connection != null) {
            connection.SendKeyEvent(keyEvent);
        }
    }

    void setComposingRegion(int start, int end) throws RemoteException {
        IInputConnection connection = connection();
        if (connection != null) {
            connection.SetComposingRegion(start, end);
        }
    }
}
