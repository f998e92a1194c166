/* Stand-in in stubs/: a text field in Chrome behind its IInputConnection; applies each edit to its text and answers with the updated TextInputState, on Chrome's own thread. */
package host;

import android.os.IBinder;
import android.os.RemoteException;
import android.text.InputType;
import android.view.KeyEvent;

import com.android.server.arc.input_method_manager.IInputConnection;
import com.android.server.arc.input_method_manager.IInputMethod;
import com.android.server.arc.input_method_manager.TextInputState;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The field's text, selection and composition. Every operation is answered with the field's
 * state flagged as the first update after the operation, sent through the
 * {@link ArcInputMethodManagerService} to the bound input method from the "Chrome" thread, as
 * Chrome's answers come off the app's main thread.
 */
public final class ChromeTextField extends IInputConnection.Stub {
    /** Each operation as received, e.g. "CommitText hi 1". */
    public final List<String> operations = new ArrayList<>();
    /** Milliseconds Chrome takes to answer (after the late update, if it sends one). */
    public volatile long answerDelayMs;

    private final ExecutorService mThread = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "Chrome");
        thread.setDaemon(true);
        return thread;
    });
    private final StringBuilder mText;
    private final int mInputType;
    private int mSelectionStart;
    private int mSelectionEnd;
    private int mCompositionStart = -1;
    private int mCompositionEnd = -1;
    private volatile boolean mLateUpdateFirst;
    private ArcInputMethodManagerService mService;

    /** A field of {@code inputType} holding {@code text} with the caret at its end. */
    public ChromeTextField(String text, int inputType) {
        mText = new StringBuilder(text);
        mInputType = inputType;
        mSelectionStart = mSelectionEnd = text.length();
    }

    public ChromeTextField(String text) {
        this(text, InputType.TYPE_CLASS_TEXT);
    }

    void attach(ArcInputMethodManagerService service) {
        mService = service;
    }

    /** Before each answer, sends an unflagged update of the state before the operation. */
    public void sendLateUpdateFirst() {
        mLateUpdateFirst = true;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    public synchronized String text() {
        return mText.toString();
    }

    /** "start,end" of the selection and "start,end" of the composition (-1 if none). */
    public synchronized String selection() {
        return mSelectionStart + "," + mSelectionEnd + " " + mCompositionStart + ","
                + mCompositionEnd;
    }

    synchronized TextInputState state(boolean firstUpdateAfterOperation) {
        TextInputState state = new TextInputState();
        state.mText = mText.toString();
        state.mTextStart = 0;
        state.mTextEnd = mText.length();
        state.mSelectionStart = mSelectionStart;
        state.mSelectionEnd = mSelectionEnd;
        state.mCursorPos = mSelectionEnd;
        state.mCompositionStart = mCompositionStart;
        state.mCompositionEnd = mCompositionEnd;
        state.mTextInputType = mInputType;
        state.mShouldDoLearning = true;
        state.mFirstUpdateAfterOperation = firstUpdateAfterOperation;
        return state;
    }

    @Override
    public void CommitText(CharSequence text, int newCursorPos) {
        apply("CommitText " + text + " " + newCursorPos, () -> {
            int start = replace(text);
            clearComposition();
            setCursor(newCursorPos > 0 ? start + text.length() + newCursorPos - 1
                    : start + newCursorPos);
        });
    }

    @Override
    public void SetComposingText(CharSequence text, int textStart, int textEnd,
            int newCursorPos) {
        apply("SetComposingText " + text + " " + textStart + " " + textEnd + " " + newCursorPos,
                () -> {
                    if (mCompositionStart == -1) {
                        mSelectionStart = clamp(Math.min(textStart, textEnd));
                        mSelectionEnd = clamp(Math.max(textStart, textEnd));
                    }
                    int start = replace(text);
                    mCompositionStart = start;
                    mCompositionEnd = start + text.length();
                    setCursor(newCursorPos > 0 ? start + text.length() + newCursorPos - 1
                            : start + newCursorPos);
                });
    }

    @Override
    public void FinishComposingText() {
        apply("FinishComposingText", this::clearComposition);
    }

    @Override
    public void DeleteSurroundingText(int beforeLength, int afterLength) {
        apply("DeleteSurroundingText " + beforeLength + " " + afterLength, () -> {
            int selectionStart = Math.min(mSelectionStart, mSelectionEnd);
            int selectionEnd = Math.max(mSelectionStart, mSelectionEnd);
            mText.delete(selectionEnd, clamp(selectionEnd + afterLength));
            int start = clamp(selectionStart - beforeLength);
            mText.delete(start, selectionStart);
            mSelectionStart = start;
            mSelectionEnd = selectionEnd - (selectionStart - start);
            clearComposition();
        });
    }

    @Override
    public void SetSelection(int textStart, int textEnd) {
        apply("SetSelection " + textStart + " " + textEnd, () -> {
            mSelectionStart = clamp(textStart);
            mSelectionEnd = clamp(textEnd);
        });
    }

    @Override
    public void SetComposingRegion(int textStart, int textEnd) {
        apply("SetComposingRegion " + textStart + " " + textEnd, () -> {
            mCompositionStart = clamp(Math.min(textStart, textEnd));
            mCompositionEnd = clamp(Math.max(textStart, textEnd));
        });
    }

    @Override
    public void RequestTextInputState() {
        apply("RequestTextInputState", () -> { });
    }

    @Override
    public void SendKeyEvent(KeyEvent key) {
        apply("SendKeyEvent " + key.getKeyCode() + " "
                + (key.getAction() == KeyEvent.ACTION_DOWN ? "down" : "up"), () -> {
                    if (key.getAction() != KeyEvent.ACTION_DOWN) {
                        return;
                    }
                    clearComposition();
                    // Only the delete key and keys that produce a Unicode character change the
                    // field; every other key, such as an arrow key, leaves the text and caret as
                    // they are, whereas a Chrome text field moves its caret on arrow keys.
                    if (key.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                        if (mSelectionStart == mSelectionEnd && mSelectionStart > 0) {
                            mSelectionStart--;
                        }
                        replace("");
                    } else if (key.getUnicodeChar() != 0) {
                        replace(String.valueOf((char) key.getUnicodeChar()));
                    }
                });
    }

    /** Records the operation, applies it and answers on Chrome's thread. */
    private void apply(String operation, Runnable edit) {
        TextInputState before;
        synchronized (this) {
            operations.add(operation);
            before = state(false);
            edit.run();
        }
        TextInputState after = state(true);
        mThread.execute(() -> {
            try {
                IInputMethod inputMethod = mService.inputMethod();
                if (mLateUpdateFirst) {
                    inputMethod.UpdateTextInputState(before);
                }
                Thread.sleep(answerDelayMs);
                inputMethod.UpdateTextInputState(after);
            } catch (RemoteException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Replaces the composition, or else the selection, with {@code text}; returns its start. */
    private int replace(CharSequence text) {
        int start = mCompositionStart != -1 ? mCompositionStart
                : Math.min(mSelectionStart, mSelectionEnd);
        int end = mCompositionStart != -1 ? mCompositionEnd
                : Math.max(mSelectionStart, mSelectionEnd);
        mText.replace(start, end, text.toString());
        setCursor(start + text.length());
        return start;
    }

    private void clearComposition() {
        mCompositionStart = -1;
        mCompositionEnd = -1;
    }

    private void setCursor(int position) {
        mSelectionStart = mSelectionEnd = clamp(position);
    }

    private int clamp(int position) {
        return Math.max(0, Math.min(position, mText.length()));
    }
}
