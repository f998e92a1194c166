/*
 * Keeps the last state passed on to the input method manager and sends selection and
 * extracted-text updates only when the editor state differs from it. Callers pass the current
 * TextInputState on each change. Nested begin and end batch-edit calls hold back any sending until
 * the outermost batch ends. Extracted-text updates are opt-in through start and stop monitoring,
 * which also set the token sent back with them. The first send after construction always reports
 * selection, since there is no earlier state to compare.
 */
package org.chromium.arc.applauncher.input;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.android.internal.annotations.VisibleForTesting;
import com.android.server.arc.input_method_manager.TextInputState;

/**
 * Reports changes of the text input state of an input view to the
 * {@link InputMethodManager}.
 */
public class TextInputStateReporter {
    private final View mInputView;
    private final InputMethodManager mImm;

    /**
     * Depth of nested batch edits; updates go out only when it is zero or below.
     */
    private int mBatchEditNestCount;
    /**
     * Replaced on every call that gets past the null and batch checks, even when nothing was sent.
     */
    private TextInputState mLastNotifiedState;
    private boolean mIsExtractedTextUpdateRequested;
    private int mExtractedTextRequestToken;

    public TextInputStateReporter(View view) {
        this(view,
             view.getContext().getSystemService(InputMethodManager.class));
    }

    @VisibleForTesting
    public TextInputStateReporter(View view, InputMethodManager imm) {
        mInputView = view;
        mImm = imm;
        mBatchEditNestCount = 0;
        mIsExtractedTextUpdateRequested = false;
        mExtractedTextRequestToken = 0;
    }

    /** Starts to batch edit. */
    public void beginBatchEdit() {
        mBatchEditNestCount++;
    }

    /** Ends batch edit and tries to send an update. */
    public void endBatchEdit(TextInputState current) {
        // For begin, begin, end, end, the first end leaves the count at 1 and sends nothing; the
        // second drops it to 0 and sends one update covering all changes.
        mBatchEditNestCount--;
        sendUpdateIfNeeded(current);
    }

    /** Sends update of the current state based on whether the state has been changed. */
    public void sendUpdateIfNeeded(TextInputState current) {
        if (current == null) {
            return;
        }

        // Delay to send update while the current editor is being batch edited.
        if (mBatchEditNestCount > 0) {
            return;
        }

        if (isSelectionUpdated(current)) {
            sendUpdateSelection(current);
        }

        if (isExtractedTextUpdated(current)) {
            sendUpdateExtractedText(current);
        }

        // Recorded even when neither update was sent, so later comparisons run against the latest
        // state seen outside a batch.
        mLastNotifiedState = current;
    }

    /**
     * Starts monitoring extracted text updates. While this is turned on, each time
     * when sendUpdateIfNeeded is called, updateExtractedText method will be called
     * if text was updated from last call.
     *
     * @param token Token to be sent as |token| parameter of updateExtractedText method.
     */
    public void startMonitoringExtractedTextUpdates(int token) {
        mIsExtractedTextUpdateRequested = true;
        mExtractedTextRequestToken = token;
    }

    /** Stops monitoring extracted text updates. */
    public void stopMonitoringExtractedTextUpdates() {
        mIsExtractedTextUpdateRequested = false;
        // Resets the token, so a later start must supply it again.
        mExtractedTextRequestToken = 0;
    }

    /** Returns true if current selection or composition differs from the previous one. */
    private boolean isSelectionUpdated(TextInputState current) {
        // With no earlier state, selection is always reported.
        if (mLastNotifiedState == null) {
            return true;
        }
        TextInputState last = mLastNotifiedState;

        return (current.mSelectionStart != last.mSelectionStart
                || current.mSelectionEnd != last.mSelectionEnd
                || current.mCompositionStart != last.mCompositionStart
                || current.mCompositionEnd != last.mCompositionEnd);
    }

    /** Request to update IME selection status. */
    private void sendUpdateSelection(TextInputState current) {
        // With no manager, the IME call is skipped, but the state is still recorded as notified.
        if (mImm == null) {
            return;
        }

        mImm.updateSelection(
                mInputView,
                current.mSelectionStart,
                current.mSelectionEnd,
                current.mCompositionStart,
                current.mCompositionEnd);
    }

    /**
     * Returns true if the latest extracted text differs from the previous text
     * (and monitoring extracted text update feature is turned on).
     */
    private boolean isExtractedTextUpdated(TextInputState current) {
        if (!mIsExtractedTextUpdateRequested) {
            return false;
        }

        if (mLastNotifiedState == null) {
            return true;
        }
        TextInputState last = mLastNotifiedState;

        // A selection move alone also triggers an extracted-text update while monitoring. mText is
        // compared with equals, so it must be non-null in the current state.
        return (!current.mText.equals(last.mText)
                || current.mTextStart != last.mTextStart
                || current.mTextEnd != last.mTextEnd
                || current.mSelectionStart != last.mSelectionStart
                || current.mSelectionEnd != last.mSelectionEnd);
    }

    /** Requests to update IME extracted text status. */
    private void sendUpdateExtractedText(TextInputState current) {
        if (mImm == null) {
            return;
        }

        mImm.updateExtractedText(
                mInputView, mExtractedTextRequestToken, current.generateExtractedText());
    }
}
