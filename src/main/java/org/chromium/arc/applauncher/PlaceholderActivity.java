package org.chromium.arc.applauncher;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.CursorAnchorInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.android.server.arc.input_method_manager.IArcInputMethodManagerService;
import com.android.server.arc.input_method_manager.IDispatchKeyEventCallback;
import com.android.server.arc.input_method_manager.IInputConnection;
import com.android.server.arc.input_method_manager.IInputMethod;
import com.android.server.arc.input_method_manager.TextInputState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.chromium.arc.applauncher.input.InputConnectionImpl;

/**
 * Invisible 1x1 activity that binds itself as an input method to
 * arc_input_method_manager_service and hosts a tiny input view that relays Chrome OS text input
 * to the Android IME (and back).
 */
public final class PlaceholderActivity extends Activity {
    private static final String TAG = "ArcPlaceholder";

    private InputMethodManager mImm;
    private IArcInputMethodManagerService mArcImmService;
    private PlaceholderInputView mInputView;
    private InputMethodImpl mInputMethodImpl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        mImm = getSystemService(InputMethodManager.class);

        // Shrink the window to 1x1 and make it not touchable.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = 1;
        lp.height = 1;
        lp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        getWindow().setAttributes(lp);

        // Host a 1x1 input view that serves as the IME target.
        FrameLayout root = new FrameLayout(this);
        mInputView = new PlaceholderInputView(this);
        root.addView(mInputView, new FrameLayout.LayoutParams(1, 1));
        setContentView(root);

        // Connect last: binder callbacks use mInputView right away, so it must exist before
        // bindInputMethod runs.
        connectToArcInputMethodManagerService();
    }

    @Override
    protected void onStart() {
        super.onStart();
        setVisible(true);
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();

        disconnectFromArcInputMethodManagerService();
    }

    private void connectToArcInputMethodManagerService() {
        IBinder binder = ServiceManager.getService("arc_input_method_manager_service");
        // Without the service the activity stays up but gets no callbacks; mInputMethodImpl stays
        // null, so onDestroy skips the unbind.
        if (binder == null) {
            Log.e(TAG, "ARC IMM service not published");
            return;
        }
        mArcImmService = IArcInputMethodManagerService.Stub.asInterface(binder);
        mInputMethodImpl = new InputMethodImpl();
        try {
            mArcImmService.bindInputMethod(mInputMethodImpl);
        } catch (RemoteException e) {
            // Both fields stay set after a failed bind, so onDestroy still attempts an unbind.
            Log.e(TAG, "bindInputMethod failed", e);
        }
    }

    private void disconnectFromArcInputMethodManagerService() {
        if (mArcImmService != null && mInputMethodImpl != null) {
            try {
                mArcImmService.unbindInputMethod(mInputMethodImpl);
            } catch (RemoteException e) {
                Log.e(TAG, "unbindInputMethod failed", e);
            }
        }
    }

    /**
     * Back is consumed here, so it never finishes this activity.
     */
    @Override
    public void onBackPressed() {}

    // Binder callbacks from arc_input_method_manager_service.
    private final class InputMethodImpl extends IInputMethod.Stub {
        @Override
        public void OnFocus(IInputConnection inputConnection, TextInputState state) {
            // Binder callbacks arrive off the main thread. Connection and state go straight into
            // the adapter, which locks itself; anything touching focus or the IMM is posted to the
            // main thread.
            Log.i(TAG, "OnFocus from Chrome OS type=" + (state != null ? state.mTextInputType : -1));
            mInputView.setInputConnection(inputConnection);
            mInputView.updateTextInputState(state);
            mInputView.post(() -> {
                // A null state or a TYPE_NULL type focuses without showing the keyboard.
                if (state != null && state.mTextInputType != InputType.TYPE_NULL) {
                    mInputView.showSoftInput();
                }
            });
        }

        @Override
        public void OnBlur() {
            Log.i(TAG, "OnBlur from Chrome OS");
            // Clearing the connection also drops the latest state and releases any edit still
            // waiting for an update.
            mInputView.setInputConnection(null);
            mInputView.post(() -> mInputView.hideSoftInput());
        }

        @Override
        public void UpdateTextInputState(TextInputState state) {
            // Not posted: a caller blocked in awaitUpdate is released only by this update, so if
            // that caller holds the main thread, a posted update could not run before the 2000 ms
            // timeout.
            mInputView.updateTextInputState(state);
        }

        @Override
        public void ShowVirtualKeyboard() {
            Log.i(TAG, "ShowVirtualKeyboard from Chrome OS");
            mInputView.post(() -> mInputView.showSoftInput());
        }

        @Override
        public void HideVirtualKeyboard() {
            mInputView.post(() -> mInputView.hideSoftInput());
        }

        @Override
        public void UpdateCaretBounds(Rect bounds) {
            mInputView.post(() -> mInputView.updateCaret(bounds));
        }

        @Override
        public void DispatchKeyEvent(KeyEvent keyEvent, IDispatchKeyEventCallback callback) {
            mInputView.post(() -> mInputView.dispatchKeyToIme(keyEvent, callback));
        }
    }

    /**
     * View targeted by the Android IME. It hosts an {@link InputConnectionImpl} that relays the
     * IME's edits to the Chrome OS input connection.
     */
    private final class PlaceholderInputView extends View {
        private final InputConnectionImpl mConnection = new InputConnectionImpl();
        /**
         * Finished-callbacks of dispatchInputEvent run here, on the main thread.
         */
        private final Handler mMainHandler = new Handler(Looper.getMainLooper());

        // Caret rect in screen coordinates (Chrome OS UpdateCaretBounds). Sent to the IME as an
        // android.view.inputmethod.CursorAnchorInfo, but only while the IME has requested cursor
        // updates.
        private Rect mCaretInScreen;
        /**
         * Monitor mode lasts until the IME's next request. An immediate request is one-shot and
         * stays pending until an anchor is actually sent.
         */
        private boolean mCursorMonitor;
        private boolean mCursorImmediatePending;

        // Set while a keyboard show request has not succeeded yet; retried later, including from
        // onCreateInputConnection.
        private boolean mPendingShowSoftInput;

        // Key-down events dispatched to the IME whose Chrome OS DispatchKeyEvent callback has not
        // been answered yet. An edit by the IME answers all of them as handled.
        private final List<PendingKey> mPendingKeyDowns =
                Collections.synchronizedList(new ArrayList<>());

        // One dispatched key event awaiting its Chrome OS DispatchKeyEvent callback; answered at
        // most once.
        private final class PendingKey {
            private final IDispatchKeyEventCallback mCallback;
            private boolean mAnswered;

            PendingKey(IDispatchKeyEventCallback callback) {
                mCallback = callback;
            }

            void answer(boolean handled) {
                // mAnswered is set under the lock and the remote reply is made outside it;
                // concurrent callers still reply at most once.
                synchronized (this) {
                    if (mAnswered) {
                        return;
                    }
                    mAnswered = true;
                }
                reply(mCallback, handled);
            }
        }

        PlaceholderInputView(Context context) {
            super(context);
            setFocusable(false);
            setFocusableInTouchMode(false);
            // Any text change made by the IME answers the held-back key-downs as handled.
            mConnection.setEditListener(this::onImeEdit);
            // The IME may ask for caret updates on every change (monitor) and/or one immediate
            // update. Capture the flags on the main thread where the caret can be sent.
            mConnection.setCursorUpdatesHandler(
                    cursorUpdateMode -> {
                        // The handler may be called off the main thread; the flags are only read
                        // and written on it.
                        post(() -> {
                            // Each request replaces the monitor mode, so a request without MONITOR
                            // stops further updates.
                            mCursorMonitor = (cursorUpdateMode & InputConnection.CURSOR_UPDATE_MONITOR) != 0;
                            if ((cursorUpdateMode & InputConnection.CURSOR_UPDATE_IMMEDIATE) != 0) {
                                mCursorImmediatePending = true;
                                sendCursorAnchorInfo();
                            }
                        });
                        return true;  // Tell the IME we support receiving updates.
                    });
        }

        /**
         * Stores the caret bounds in screen coordinates and forwards them to the IME if it has
         * asked for cursor updates.
         */
        void updateCaret(Rect rectInScreen) {
            // Stored even when no update was requested, so a later immediate request can be
            // answered from it.
            mCaretInScreen = rectInScreen;
            if (mCursorMonitor || mCursorImmediatePending) {
                sendCursorAnchorInfo();
            }
        }

        private void sendCursorAnchorInfo() {
            // Returns without clearing mCursorImmediatePending, so a pending immediate request is
            // sent by the next updateCaret.
            if (mCaretInScreen == null || !mImm.isActive(PlaceholderInputView.this)) {
                return;
            }
            // The caret is given relative to this view; the matrix maps it back to the screen.
            int[] xy = new int[2];
            getLocationOnScreen(xy);
            Matrix matrix = new Matrix();
            matrix.setTranslate(xy[0], xy[1]);
            // Example: view at screen (100, 200) and caret left 150, top 220, bottom 240 give
            // local x 50, top 20, baseline and bottom 40; the matrix adds (100, 200) back. The
            // rect's bottom serves as both baseline and bottom.
            Rect r = mCaretInScreen;
            CursorAnchorInfo anchorInfo =
                    new CursorAnchorInfo.Builder()
                            .setMatrix(matrix)
                            // Caret (collapsed selection): insertion point plus its baseline.
                            .setInsertionMarkerLocation(
                                    r.left - xy[0],
                                    r.top - xy[1],
                                    r.bottom - xy[1],
                                    r.bottom - xy[1],
                                    CursorAnchorInfo.FLAG_HAS_VISIBLE_REGION)
                            .build();
            mImm.updateCursorAnchorInfo(PlaceholderInputView.this, anchorInfo);
            mCursorImmediatePending = false;
        }

        @Override
        public boolean onCheckIsTextEditor() {
            // Lets the IMM start input on this plain View.
            return true;
        }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            mConnection.setEditorInfo(outAttrs);
            Log.i(TAG, "onCreateInputConnection inputType=" + outAttrs.inputType
                    + " pendingShow=" + mPendingShowSoftInput);
            if (mPendingShowSoftInput) {
                // A connection exists now; re-issue the pending keyboard request.
                post(this::showSoftInputIfPending);
            }
            return mConnection;
        }

        void setInputConnection(IInputConnection connection) {
            mConnection.setInputConnection(connection);
        }

        void updateTextInputState(TextInputState state) {
            mConnection.updateTextInputState(state);
        }

        void showSoftInput() {
            // Make the view focusable, rebind the IME to it and show the keyboard.
            setFocusable(true);
            setFocusableInTouchMode(true);
            // Focusability is switched on first because the constructor and hideSoftInput leave it
            // off, and an unfocusable view refuses focus.
            if (!requestFocus()) {
                // The view refused focus; retry after the next layout.
                Log.i(TAG, "showSoftInput: view refused focus (" + getWidth() + "x"
                        + getHeight() + " attached=" + isAttachedToWindow() + "), retrying after layout");
                mPendingShowSoftInput = true;
                requestLayout();
                post(this::showSoftInputIfPending);
                return;
            }
            // restartInput makes the IMM call onCreateInputConnection again, so the IME gets fresh
            // EditorInfo for this view.
            mImm.restartInput(this);
            boolean active = mImm.isActive(this);
            // Not attempted while the IMM isn't serving this view; the pending flag then stays
            // set.
            boolean shown = active && mImm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
            mPendingShowSoftInput = !shown;
            Log.i(TAG, "showSoftInput: size=" + getWidth() + "x" + getHeight()
                    + " hasWindowFocus=" + hasWindowFocus() + " isActive=" + active
                    + " shown=" + shown);
        }

        // Retries a keyboard show request that has not succeeded yet.
        void showSoftInputIfPending() {
            // A single attempt that goes on even if focus is refused. On failure the flag stays
            // set and only the next onCreateInputConnection retries.
            if (!mPendingShowSoftInput) {
                return;
            }
            setFocusable(true);
            setFocusableInTouchMode(true);
            boolean focused = requestFocus();
            mImm.restartInput(this);
            boolean active = mImm.isActive(this);
            boolean shown = active && mImm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
            if (shown) {
                mPendingShowSoftInput = false;
            }
            Log.i(TAG, "showSoftInputIfPending: size=" + getWidth() + "x" + getHeight()
                    + " focus=" + focused + " isActive=" + active + " shown=" + shown);
        }

        /**
         * Forwards a Chrome OS key event to the IME and answers the Chrome OS callback with
         * whether it was handled. Answers unhandled right away when the IME is not active.
         */
        void dispatchKeyToIme(KeyEvent keyEvent, IDispatchKeyEventCallback callback) {
            if (!mImm.isActive(PlaceholderInputView.this)) {
                reply(callback, /*handled=*/false);
                return;
            }
            PendingKey pending = new PendingKey(callback);
            // Only key-downs can be answered by an edit; key-ups wait for the IME's own verdict.
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                // Register before dispatching so an edit made during dispatch can answer it.
                mPendingKeyDowns.add(pending);
            }
            int result = mImm.dispatchInputEvent(keyEvent, /*token=*/null,
                    /*finishedCallback=*/(token, handled) -> {
                        // The removal plus answer's once-only guard mean that a key reached by
                        // both onImeEdit and this callback replies to Chrome OS once.
                        mPendingKeyDowns.remove(pending);
                        pending.answer(handled);
                    },
                    mMainHandler);
            // Any result other than in progress is final, so it is answered here.
            if (result != InputMethodManager.DISPATCH_IN_PROGRESS) {
                mPendingKeyDowns.remove(pending);
                pending.answer(result == InputMethodManager.DISPATCH_HANDLED);
            }
        }

        /** The IME edited the text: answer all held-back key-downs as handled. */
        void onImeEdit() {
            PendingKey[] drained;
            // toArray and clear form one step only under the list's own lock. Answering happens
            // outside it, so remote replies never hold that lock.
            synchronized (mPendingKeyDowns) {
                drained = mPendingKeyDowns.toArray(new PendingKey[0]);
                mPendingKeyDowns.clear();
            }
            for (PendingKey key : drained) {
                key.answer(/*handled=*/true);
            }
        }

        private void reply(IDispatchKeyEventCallback callback, boolean handled) {
            try {
                // A failed reply is only logged; the key still counts as answered.
                callback.onResult(handled);
            } catch (RemoteException e) {
                Log.w(TAG, "DispatchKeyEvent reply failed", e);
            }
        }

        void hideSoftInput() {
            mImm.hideSoftInputFromWindow(getWindowToken(), /*flags=*/0);
            // Drop focus so a subsequent show can focus us again cleanly.
            setFocusable(false);
            setFocusableInTouchMode(false);
        }
    }
}
