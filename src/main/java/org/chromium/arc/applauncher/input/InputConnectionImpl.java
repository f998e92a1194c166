/*
 * Connects an Android input method to an IInputConnection through one
 * BlockingInputConnectionAdapter, which the caller feeds with setInputConnection and
 * updateTextInputState and which holds the latest TextInputState. The text queries call
 * requestTextInputState on the adapter, then cut their answer out of the latest state, turning
 * absolute positions into offsets within its text by subtracting mTextStart. commitText,
 * setComposingText, finishComposingText and both delete methods first call notifyEdit, then build
 * one or more adapter calls, in a fixed order, from the state as last held. A RemoteException from
 * the adapter is logged and turned into null or false. Calls the adapter does not take return
 * fixed values.
 */
package org.chromium.arc.applauncher.input;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputContentInfo;

import com.android.server.arc.input_method_manager.IInputConnection;
import com.android.server.arc.input_method_manager.TextInputState;

/**
 * An implementation of {@link InputConnection} that forwards method calls
 * through a {@link BlockingInputConnectionAdapter}, and handles following/updating
 * input connection state per IME requests.
 */
public class InputConnectionImpl implements InputConnection {
    /**
     * Interface used to notify updates when the input connection is used to change the text input state.
     */
    public interface EditListener {
        /**
         * Called before the edit is passed to the adapter, and still called when that forwarding
         * then fails.
         */
        void onImeEdit();
    }

    public interface CursorUpdatesHandler {
        /**
         * Its return value becomes the answer to requestCursorUpdates.
         */
        boolean onRequestCursorUpdates(int cursorUpdateMode);
    }

    /**
     * The one adapter for this connection's lifetime; every forwarded call and every state read
     * goes through it.
     */
    private final BlockingInputConnectionAdapter mAdapter = new BlockingInputConnectionAdapter();
    /**
     * Volatile so that a handler or listener set on one thread is seen by threads calling into
     * this connection. Null means cursor update requests are refused and edits go unreported.
     */
    private volatile CursorUpdatesHandler mCursorUpdatesHandler;
    private volatile EditListener mEditListener;

    public void setEditListener(EditListener editListener) {
        mEditListener = editListener;
    }

    private void notifyEdit() {
        // Read once into a local, so a concurrent setEditListener(null) cannot clear it between
        // the check and the call.
        EditListener listener = mEditListener;
        if (listener != null) {
            listener.onImeEdit();
        }
    }

    public void setCursorUpdatesHandler(CursorUpdatesHandler cursorUpdatesHandler) {
        mCursorUpdatesHandler = cursorUpdatesHandler;
    }

    public void updateTextInputState(TextInputState state) {
        mAdapter.updateTextInputState(state);
    }

    public void setInputConnection(IInputConnection inputConnection) {
        mAdapter.setInputConnection(inputConnection);
    }

    public void setEditorInfo(EditorInfo editorInfo) {
        // With no state yet, only inputType is set, to TYPE_NULL; the other fields of editorInfo
        // are left as the caller had them.
        final TextInputState inputState = mAdapter.getLatestState();
        if (inputState == null) {
            editorInfo.inputType = InputType.TYPE_NULL;
        } else {
            inputState.setEditorInfo(editorInfo);
        }
    }

    @Override
    public CharSequence getTextBeforeCursor(int length, int flags) {
        try {
            // Asked before each read so that the answer comes from the state the adapter holds
            // after this call; a failure gives null.
            mAdapter.requestTextInputState();
        } catch (RemoteException e) {
            Log.e("ArcPlaceholder", "getTextBeforeCursor: RequestTextInputState failed", e);
            return null;
        }
        final TextInputState inputState = mAdapter.getLatestState();
        if (inputState == null || inputState.mText == null) return null;

        // State positions are absolute, while mText begins at mTextStart. For example, mTextStart
        // 10, mCursorPos 14 and text "hello world" give a local cursor of 4, and length 3 returns
        // "ell". A cursor outside the text is clamped to its nearest end.
        final int localCursorPos = inputState.mCursorPos - inputState.mTextStart;
        final int clampedCursorPos = clamp(localCursorPos, 0, inputState.mText.length());

        final int clampedStart = Math.max(0, clampedCursorPos - length);
        return inputState.mText.subSequence(clampedStart, clampedCursorPos);
    }

    @Override
    public CharSequence getTextAfterCursor(int length, int flags) {
        try {
            mAdapter.requestTextInputState();
        } catch (RemoteException e) {
            Log.e("ArcPlaceholder", "getTextAfterCursor: RequestTextInputState failed", e);
            return null;
        }
        final TextInputState inputState = mAdapter.getLatestState();
        if (inputState == null || inputState.mText == null) return null;

        final int localCursorPos = inputState.mCursorPos - inputState.mTextStart;
        final int clampedCursorPos = clamp(localCursorPos, 0, inputState.mText.length());

        // Stops at the end of the text, so near the end fewer than length chars come back. From
        // local cursor 4 in "hello world", length 3 gives "o w".
        final int clampedEnd = Math.min(clampedCursorPos + length, inputState.mText.length());
        return inputState.mText.subSequence(clampedCursorPos, clampedEnd);
    }

    @Override
    public CharSequence getSelectedText(int flags) {
        try {
            mAdapter.requestTextInputState();
        } catch (RemoteException e) {
            Log.e("ArcPlaceholder", "getSelectedText: RequestTextInputState failed", e);
            return null;
        }
        final TextInputState inputState = mAdapter.getLatestState();
        if (inputState == null || inputState.mText == null) return null;

        int localSelectionStart = inputState.mSelectionStart - inputState.mTextStart;
        int localSelectionEnd = inputState.mSelectionEnd - inputState.mTextStart;
        // An empty selection is reported as null, not as an empty string.
        if (localSelectionStart == localSelectionEnd) {
            return null;
        }

        // When the selection start lies after its end, the two are swapped so that subSequence
        // gets them in order.
        if (localSelectionStart > localSelectionEnd) {
            int tmp = localSelectionEnd;
            localSelectionEnd = localSelectionStart;
            localSelectionStart = tmp;
        }

        final int clampedStart = clamp(localSelectionStart, 0, inputState.mText.length());
        final int clampedEnd = clamp(localSelectionEnd, 0, inputState.mText.length());
        // A selection lying wholly outside mText clamps to an empty range and also yields null.
        if (clampedStart >= clampedEnd) {
            return null;
        }
        return inputState.mText.subSequence(clampedStart, clampedEnd);
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        notifyEdit();
        try {
            mAdapter.commitText(text, newCursorPosition);
        } catch (RemoteException e) {
            Log.e("ArcPlaceholder", "commitText failed", e);
            return false;
        }
        return true;
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        notifyEdit();
        // Works from the state as last held, without calling requestTextInputState first.
        final TextInputState inputState = mAdapter.getLatestState();
        if (inputState == null) return false;

        final int selectionStart = Math.min(inputState.mSelectionStart, inputState.mSelectionEnd);
        final int selectionEnd = Math.max(inputState.mSelectionStart, inputState.mSelectionEnd);
        // Only the text that exists before the selection can be deleted, and none for a negative
        // length; the selection shifts left by this count.
        final int deletedBefore = Math.max(0, Math.min(beforeLength, selectionStart));

        try {
            // The leading text is deleted with the cursor collapsed at the selection start, so the
            // selected text itself is left alone. A count of zero or less skips this step.
            if (beforeLength > 0) {
                mAdapter.setSelection(selectionStart, selectionStart);
                mAdapter.deleteSurroundingText(beforeLength, 0);
            }

            if (afterLength > 0) {
                // The first deletion removed deletedBefore chars ahead of the selection, so its end
                // has shifted left by that much. For example, a selection of 5..8 with before 2
                // and after 3 deletes 3..5, then puts the cursor at 6 to delete 6..9, and ends
                // with a selection of 3..6.
                mAdapter.setSelection(selectionEnd - deletedBefore, selectionEnd - deletedBefore);
                mAdapter.deleteSurroundingText(0, afterLength);
            }

            // Puts back the original selection, moved left by the chars removed ahead of it.
            mAdapter.setSelection(selectionStart - deletedBefore, selectionEnd - deletedBefore);
        } catch (RemoteException e) {
            Log.e("ArcPlaceholder", "deleteSurroundingText failed", e);
            return false;
        }

        return true;
    }

    @Override
    public boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength) {
        notifyEdit();
        final TextInputState inputState = mAdapter.getLatestState();

        if (inputState == null || inputState.mText == null) {
            return false;
        }

        // Both ends are made local to mText, because the code point walk indexes into it.
        final int localSelectionStart =
                Math.min(inputState.mSelectionStart, inputState.mSelectionEnd)
                - inputState.mTextStart;

        final int localSelectionEnd =
                Math.max(inputState.mSelectionStart, inputState.mSelectionEnd)
                - inputState.mTextStart;

        // Code point counts become char positions by walking over surrogate pairs; negative counts
        // are treated as zero.
        final int start = findIndexBackward(inputState.mText,
                localSelectionStart, Math.max(beforeLength, 0));

        final int end = findIndexForward(inputState.mText,
                localSelectionEnd, Math.max(afterLength, 0));

        // -1 comes from a selection outside mText or a broken surrogate pair. The deletion is then
        // dropped, yet success is still returned.
        if (start == -1 || end == -1) {
            Log.w("ArcPlaceholder",
                    "deleteSurroundingTextInCodePoints: invalid index, ignoring");
            return true;
        }
        // Hands over char distances, not positions. With "a😀b" and the cursor at 3, one code point
        // before gives start 1, so two chars are deleted. deleteSurroundingText reads the state
        // again and also calls notifyEdit a second time.
        return deleteSurroundingText(localSelectionStart - start, end - localSelectionEnd);
    }

    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition) {
        notifyEdit();
        final TextInputState inputState = mAdapter.getLatestState();

        // With no state yet, the adapter is given 0 and 0 as the selection.
        final int selectionStart = inputState != null ? inputState.mSelectionStart : 0;
        final int selectionEnd = inputState != null ? inputState.mSelectionEnd : 0;
        try {
            mAdapter.setComposingText(text, selectionStart, selectionEnd, newCursorPosition);
        } catch (RemoteException e) {
            Log.e("ArcPlaceholder", "setComposingText failed", e);
            return false;
        }
        return true;
    }

    @Override
    public boolean setComposingRegion(int start, int end) {
        try {
            // Unlike the other edits that change composition, this one does not call notifyEdit.
            mAdapter.setComposingRegion(start, end);
        } catch (RemoteException e) {
            Log.e("ArcPlaceholder", "setComposingRegion failed", e);
            return false;
        }
        return true;
    }

    @Override
    public boolean finishComposingText() {
        notifyEdit();
        final TextInputState inputState = mAdapter.getLatestState();

        // A span counts as present when either bound is set, -1 marking an unset bound.
        final boolean hasComposingSpan = inputState != null
                && (inputState.mCompositionStart != -1 || inputState.mCompositionEnd != -1);

        if (!hasComposingSpan) {
            // Don't do anything if there's no composing span, but still indicate success.
            return true;
        }

        // Saved before finishing, then compared with the state that getLatestState returns
        // afterwards.
        final int oldCursorPos = inputState.mCursorPos;
        try {
            mAdapter.finishComposingText();

            // Restore the previous cursor position if finishing the composition moved it.
            final TextInputState newState = mAdapter.getLatestState();
            if (newState != null && newState.mCursorPos != oldCursorPos) {
                mAdapter.setSelection(oldCursorPos, oldCursorPos);
            }
        } catch (RemoteException e) {
            Log.e("ArcPlaceholder", "finishComposingText failed", e);
            return false;
        }
        return true;
    }

    @Override
    public boolean setSelection(int selectionStart, int selectionEnd) {
        try {
            mAdapter.setSelection(selectionStart, selectionEnd);
        } catch (RemoteException e) {
            Log.e("ArcPlaceholder", "setSelection failed", e);
            return false;
        }

        return true;
    }

    @Override
    public boolean sendKeyEvent(KeyEvent event) {
        try {
            mAdapter.sendKeyEvent(event);
        } catch (RemoteException e) {
            Log.e("ArcPlaceholder", "sendKeyEvent failed", e);
            return false;
        }

        return true;
    }

    @Override
    public boolean requestCursorUpdates(int cursorUpdateMode) {
        // Read once so that the null check and the call use the same handler.
        final CursorUpdatesHandler cursorUpdatesHandler = mCursorUpdatesHandler;

        return cursorUpdatesHandler != null &&
                cursorUpdatesHandler.onRequestCursorUpdates(cursorUpdateMode);
    }

    /**
     * Walks back numCodePoints code points from index in str, stepping over a low surrogate and
     * its high surrogate as one. For "a😀b" from 3 with one code point, it reaches index 2, finds a
     * low surrogate, checks the high one at 1 and returns 1. Running past the start returns 0. An
     * index outside str, or a low surrogate with no high one before it, returns -1.
     */
    private static int findIndexBackward(CharSequence str, int index, int numCodePoints) {
        if (index < 0 || index > str.length()) {
            return -1;
        }

        int localIndex = index;
        for (int i = 0; i < numCodePoints; ++i) {
            localIndex--;
            if (localIndex < 0) return 0;

            if (Character.isLowSurrogate(str.charAt(localIndex))) {
                localIndex--;
                if (localIndex < 0) return -1;

                if (!Character.isHighSurrogate(str.charAt(localIndex))) {
                    return -1;
                }
            }
        }

        return localIndex;
    }

    /**
     * Walks forward numCodePoints code points, taking a high surrogate and the low one after it as
     * one. For "a😀b" from 1 with one code point, it returns 3. Running off the end returns
     * str.length(). An index outside str, or a high surrogate with no low one after it, returns
     * -1.
     */
    private static int findIndexForward(CharSequence str, int index, int numCodePoints) {
        if (index < 0 || index > str.length()) {
            return -1;
        }

        int localIndex = index;
        for (int i = 0; i < numCodePoints; ++i) {
            if (localIndex >= str.length()) {
                return str.length();
            }

            if (Character.isHighSurrogate(str.charAt(localIndex))) {
                localIndex++;

                if (localIndex >= str.length()) return -1;

                if (!Character.isLowSurrogate(str.charAt(localIndex))) {
                    return -1;
                }
            }
            localIndex++;
        }

        return localIndex;
    }

    /**
     * Expects min to be no greater than max; callers pass 0 and the text length.
     */
    private static int clamp(int n, int min, int max) {
        if (n < min) return min;
        if (n > max) return max;
        return n;
    }

    /* The remaining methods are not forwarded to the adapter and return fixed values. */
    @Override
    public boolean clearMetaKeyStates(int states) {
        return true;
    }

    @Override
    public boolean commitCompletion(CompletionInfo text) {
        return true;
    }

    @Override
    public boolean commitCorrection(CorrectionInfo correctionInfo) {
        return false;
    }

    @Override
    public int getCursorCapsMode(int reqModes) {
        // Always reports sentence capitalisation, whatever reqModes asks for.
        return TextUtils.CAP_MODE_SENTENCES;
    }

    @Override
    public boolean performContextMenuAction(int id) {
        return false;
    }

    @Override
    public boolean performEditorAction(int editorAction) {
        return false;
    }

    @Override
    public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
        return null;
    }

    @Override
    public boolean performPrivateCommand(String action, Bundle data) {
        return false;
    }

    @Override
    public boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle opts) {
        return false;
    }

    @Override
    public boolean reportFullscreenMode(boolean enabled) {
        return true;
    }

    @Override
    public Handler getHandler() {
        return null;
    }

    @Override
    public boolean beginBatchEdit() {
        // Batches are not grouped: each call made inside a batch is still forwarded at once.
        return true;
    }

    @Override
    public boolean endBatchEdit() {
        return true;
    }

    @Override
    public void closeConnection() {
    }
}
