/*
 * Exercises the bridge between Chrome's text fields and the keyboard on a simulated device. A
 * placeholder activity binds the input method, and Chrome's focus and blur show or hide the
 * keyboard. The keyboard's InputConnection edits reach a ChromeTextField, whose recorded
 * operations and text the tests compare. focus() starts the placeholder and focuses a field, then
 * fetches the connection from the shadowed InputMethodManager; most tests start there. Other tests
 * cover keys answered through IDispatchKeyEventCallback, caret bounds turned into
 * CursorAnchorInfo, the settings trampoline activity, and the assist round through the voice
 * interaction service.
 */
package org.chromium.arc.applauncher.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.os.IBinder;
import android.provider.Settings;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.CursorAnchorInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.android.server.arc.input_method_manager.IDispatchKeyEventCallback;

import host.Chrome;
import host.ChromeTextField;
import host.Device;
import host.ShadowSystemInputMethodManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.chromium.arc.applauncher.PlaceholderActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/**
 * The input method bridge (PlaceholderActivity, InputConnectionImpl, the blocking adapter), the
 * input method settings trampoline and the voice interaction round.
 */
@RunWith(RobolectricTestRunner.class)
public class InputJobsTest {
    private final Device mDevice = new Device(new Chrome());

    /** Chrome's IDispatchKeyEventCallback: records each answer. */
    private static final class KeyAnswers extends IDispatchKeyEventCallback.Stub {
        /**
         * onResult appends on every call, so a key answered twice would show two entries where the
         * tests expect exactly one.
         */
        final List<Boolean> answers = new ArrayList<>();

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public synchronized void onResult(boolean handled) {
            answers.add(handled);
        }
    }

    private ShadowSystemInputMethodManager keyboard() {
        // Shadow.extract returns the Robolectric shadow of the app's InputMethodManager, which
        // exposes the keyboard's connection, editor info and visibility.
        return Shadow.extract(mDevice.app.getSystemService(InputMethodManager.class));
    }

    /** The placeholder is up and Chrome focused {@code field}; returns the keyboard's connection. */
    private InputConnection focus(ChromeTextField field) throws Exception {
        // The placeholder comes first because it binds the input method that serves the focus.
        mDevice.inputMethods.startPlaceholder();
        mDevice.inputMethods.focus(field);
        mDevice.pump();
        // Read after the pump so the focus has reached the keyboard.
        return keyboard().connection();
    }

    @Test
    public void placeholderBindsItsInputMethodWhileItLives() {
        ActivityController<PlaceholderActivity> placeholder =
                mDevice.inputMethods.startPlaceholder();
        // Starting the placeholder issues exactly one bind request.
        assertEquals(Arrays.asList("bind"), mDevice.inputMethods.requests);
        assertTrue(mDevice.inputMethods.inputMethod() != null);

        // Taking the activity through pause, stop and destroy sends the unbind and clears the
        // bound input method.
        placeholder.pause().stop().destroy();
        assertEquals(Arrays.asList("bind", "unbind"), mDevice.inputMethods.requests);
        assertNull(mDevice.inputMethods.inputMethod());
    }

    @Test
    public void focusOnATextFieldShowsTheKeyboardAndBlurHidesIt() throws Exception {
        ChromeTextField field = new ChromeTextField("hello");
        InputConnection connection = focus(field);
        assertTrue(keyboard().isSoftInputVisible());
        EditorInfo editorInfo = keyboard().editorInfo();
        // Only the class bits are compared, so flags in the input type do not matter.
        assertEquals(InputType.TYPE_CLASS_TEXT, editorInfo.inputType & InputType.TYPE_MASK_CLASS);
        // 5 is the length of "hello", so the caret starts at the end of the text.
        assertEquals(5, editorInfo.initialSelStart);
        // Up to 10 characters before the caret return the whole field text.
        assertEquals("hello", connection.getTextBeforeCursor(10, 0).toString());

        mDevice.inputMethods.blur();
        mDevice.pump();
        assertFalse(keyboard().isSoftInputVisible());

        // A field without an input type is focused without a keyboard.
        mDevice.inputMethods.focus(new ChromeTextField("", InputType.TYPE_NULL));
        mDevice.pump();
        assertFalse(keyboard().isSoftInputVisible());
    }

    @Test
    public void keyboardEditsReachChromeAndEachWaitsForTheUpdatedState() throws Exception {
        ChromeTextField field = new ChromeTextField("say ");
        InputConnection connection = focus(field);
        // Chrome answers late; each edit that waits still sees its own result.
        field.answerDelayMs = 100;

        // Composing on "say " goes out with the range 4 4, the caret at the end of the text.
        connection.setComposingText("wor", 1);
        connection.finishComposingText();
        connection.commitText("ld", 1);
        // The delete is wrapped in SetSelection 9 9 and SetSelection 8 8: "say world" has its
        // caret at 9, and after one character goes the caret is put back at 8 with the text "say
        // worl".
        connection.deleteSurroundingText(1, 0);
        assertEquals("say worl", field.text());
        connection.setSelection(0, 3);
        // getSelectedText adds the RequestTextInputState seen in the expected operations.
        assertEquals("say", connection.getSelectedText(0).toString());
        connection.setComposingRegion(4, 8);
        // DEL reaches the field as a key event rather than an edit and deletes the selected "say",
        // leaving " worl".
        connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));

        assertEquals(" worl", field.text());
        assertEquals(Arrays.asList(
                "SetComposingText wor 4 4 1",
                "FinishComposingText",
                "CommitText ld 1",
                "SetSelection 9 9", "DeleteSurroundingText 1 0", "SetSelection 8 8",
                "SetSelection 0 3",
                "RequestTextInputState",
                "SetComposingRegion 4 8",
                "SendKeyEvent " + KeyEvent.KEYCODE_DEL + " down"), field.operations);
    }

    @Test
    public void deletingMoreBeforeASelectionThanThereIsShiftsItByWhatWent() throws Exception {
        ChromeTextField field = new ChromeTextField("say hi");
        InputConnection connection = focus(field);
        connection.setSelection(1, 3);
        // Selection 1..3 of "say hi" covers "ay".
        assertEquals("ay", connection.getSelectedText(0).toString());

        // Only one character lies before the selection, so the caret goes to 1 and "s" is deleted.
        // The selection shifts by 1 to 0..2, so the caret goes to 2 and the space after it is
        // deleted, giving "ayhi" with 0..2 selected again.
        connection.deleteSurroundingText(4, 1);
        assertEquals("ayhi", field.text());
        // subList from 2 skips the SetSelection 1 3 and the state request made by getSelectedText.
        assertEquals(Arrays.asList("SetSelection 1 1", "DeleteSurroundingText 4 0",
                "SetSelection 2 2", "DeleteSurroundingText 0 1", "SetSelection 0 2"),
                field.operations.subList(2, field.operations.size()));
    }

    @Test
    public void onlyTheAnswerToAnEditEndsItsWaitAndNothingOutlivesTheConnection()
            throws Exception {
        ChromeTextField field = new ChromeTextField("");
        InputConnection connection = focus(field);
        // Chrome sends a late update of the old state before the answer: the edit goes on
        // waiting, so the next edit starts from the answer.
        field.sendLateUpdateFirst();
        // Each edit's answer arrives 300 ms late, after the stale update.
        field.answerDelayMs = 300;
        connection.commitText("hi", 1);
        connection.deleteSurroundingText(1, 0);
        // SetSelection 2 2 shows the delete started from the caret after "hi" in the answer, not
        // from the empty field in the late update.
        assertEquals(Arrays.asList("CommitText hi 1", "SetSelection 2 2",
                "DeleteSurroundingText 1 0", "SetSelection 1 1"), field.operations);

        // After the blur there is no connection: edits are dropped and the old state is gone.
        mDevice.inputMethods.blur();
        mDevice.pump();
        // commitText still returns true after the blur, though nothing reaches the field.
        assertTrue(connection.commitText("lost", 1));
        // null means the connection no longer holds any text state.
        assertNull(connection.getTextBeforeCursor(10, 0));
        EditorInfo editorInfo = new EditorInfo();
        ((InputConnectionImpl) connection).setEditorInfo(editorInfo);
        // Even the editor info of the dead connection reports no input type.
        assertEquals(InputType.TYPE_NULL, editorInfo.inputType);
        // Still the four operations from before the blur, and the "h" they left.
        assertEquals(4, field.operations.size());
        assertEquals("h", field.text());
    }

    @Test
    public void aKeyChromeDispatchesIsAnsweredOnce() throws Exception {
        ChromeTextField field = new ChromeTextField("");
        focus(field);
        // The keyboard types the key: its edit and its own verdict answer it, once in all.
        KeyAnswers typed = new KeyAnswers();
        mDevice.inputMethods.dispatchKey(
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A), typed);
        mDevice.pump();
        assertEquals(Arrays.asList(true), typed.answers);
        assertEquals("a", field.text());

        // A key the keyboard leaves alone goes back to Chrome as not handled.
        KeyAnswers left = new KeyAnswers();
        mDevice.inputMethods.dispatchKey(
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT), left);
        mDevice.pump();
        assertEquals(Arrays.asList(false), left.answers);

        // Without a served input the key is answered not handled right away.
        mDevice.inputMethods.blur();
        mDevice.pump();
        // A TYPE_NULL field is focused without a served input, as in the keyboard visibility test.
        mDevice.inputMethods.focus(new ChromeTextField("", InputType.TYPE_NULL));
        mDevice.pump();
        KeyAnswers inactive = new KeyAnswers();
        mDevice.inputMethods.dispatchKey(
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B), inactive);
        mDevice.pump();
        assertEquals(Arrays.asList(false), inactive.answers);
    }

    @Test
    public void caretBoundsReachTheKeyboard() throws Exception {
        focus(new ChromeTextField("abc"));
        // A caret rectangle 2 pixels wide and 20 tall, with its top-left corner at 150,220.
        mDevice.inputMethods.caretBounds(new Rect(150, 220, 152, 240));
        mDevice.pump();

        List<CursorAnchorInfo> infos = keyboard().cursorAnchorInfos;
        CursorAnchorInfo info = infos.get(infos.size() - 1);
        float[] origin = new float[] {info.getInsertionMarkerHorizontal(),
                info.getInsertionMarkerTop()};
        // The marker position is in local coordinates; mapping it through the info's matrix must
        // give back the rectangle's left and top.
        info.getMatrix().mapPoints(origin);
        assertEquals(150f, origin[0], 0f);
        assertEquals(220f, origin[1], 0f);
        // Bottom minus top equals the rectangle's height, 240 - 220 = 20.
        assertEquals(info.getInsertionMarkerTop() + 20f, info.getInsertionMarkerBottom(), 0f);
    }

    @Test
    public void settingsActivityAsksTheServiceForTheImeSettingsAndFinishes() {
        // The trampoline forwards the imeId as a settings request and finishes at once.
        assertTrue(mDevice.inputMethods.openSettings("org.chromium.arc.ime/.Ime").isFinishing());
        assertEquals(Arrays.asList("settings org.chromium.arc.ime/.Ime"),
                mDevice.inputMethods.requests);

        // Without the imeId extra the service is not asked.
        assertTrue(mDevice.inputMethods.openSettings(null).isFinishing());
        // Still only the request from the first open.
        assertEquals(1, mDevice.inputMethods.requests.size());
    }

    @Test
    public void assistRequestShowsASessionThatFinishesAfterTheAssistData() throws Exception {
        mDevice.setChromeAccount("user@example.com", "code123", false);
        // A plain boot, not bootUntilConnected; the test then waits up to 30 seconds for the
        // voice_interaction_service setting to be written.
        mDevice.boot();
        assertTrue(mDevice.runUntil(() -> Settings.Secure.getString(
                mDevice.app.getContentResolver(), "voice_interaction_service") != null, 30_000));
        // The assistant setting names this app's ArcVoiceInteractionService.
        assertEquals("org.chromium.arc.applauncher/"
                        + "org.chromium.arc.applauncher.input.service.ArcVoiceInteractionService",
                Settings.Secure.getString(mDevice.app.getContentResolver(), "assistant"));

        mDevice.voice.requestAssist("com.example.notes");
        assertTrue(mDevice.runUntil(() -> mDevice.voice.events.contains("finish"), 5_000));
        // The events come in a fixed order: show, the session, the package's assist data, and
        // finish only after that.
        assertEquals(Arrays.asList("show 1", "session", "assist com.example.notes", "finish"),
                mDevice.voice.events);
    }
}
