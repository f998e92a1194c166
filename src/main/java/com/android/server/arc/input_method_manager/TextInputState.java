/*
 * Value object that carries a text field's contents, cursor, selection, composition range, input
 * type and flag bits across binder calls, and maps them onto an EditorInfo. The parcel has no
 * field names, so writeToParcel and readFromParcel must list the fields in one shared order.
 * CREATOR builds instances through the private Parcel constructor for readers such as
 * IInputMethod.Stub.
 */
package com.android.server.arc.input_method_manager;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;

public final class TextInputState implements Parcelable {
    public int mCursorPos;
    public CharSequence mText;
    public int mTextStart;
    public int mTextEnd;
    public int mSelectionStart;
    public int mSelectionEnd;
    public int mTextInputType;
    public boolean mShouldDoLearning;
    public int mFlags;
    public boolean mFirstUpdateAfterOperation;
    public int mCompositionStart;
    public int mCompositionEnd;

    public TextInputState() {}

    /**
     * A null source leaves every field at its default: zero, false and null text. The text
     * reference is shared with the source rather than duplicated.
     */
    public TextInputState(TextInputState other) {
        if (other == null) {
            return;
        }
        mCursorPos = other.mCursorPos;
        mText = other.mText;
        mTextStart = other.mTextStart;
        mTextEnd = other.mTextEnd;
        mSelectionStart = other.mSelectionStart;
        mSelectionEnd = other.mSelectionEnd;
        mTextInputType = other.mTextInputType;
        mShouldDoLearning = other.mShouldDoLearning;
        mFlags = other.mFlags;
        mFirstUpdateAfterOperation = other.mFirstUpdateAfterOperation;
        mCompositionStart = other.mCompositionStart;
        mCompositionEnd = other.mCompositionEnd;
    }

    private TextInputState(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mCursorPos);
        // Text is flattened to a String, so any spans are lost on the wire; readFromParcel gets
        // back a String or null.
        out.writeString(mText != null ? mText.toString() : null);
        out.writeInt(mTextStart);
        out.writeInt(mTextEnd);
        out.writeInt(mSelectionStart);
        out.writeInt(mSelectionEnd);
        out.writeInt(mTextInputType);
        out.writeBoolean(mShouldDoLearning);
        out.writeInt(mFlags);
        out.writeBoolean(mFirstUpdateAfterOperation);
        out.writeInt(mCompositionStart);
        out.writeInt(mCompositionEnd);
    }

    public void readFromParcel(Parcel in) {
        mCursorPos = in.readInt();
        mText = in.readString();
        mTextStart = in.readInt();
        mTextEnd = in.readInt();
        mSelectionStart = in.readInt();
        mSelectionEnd = in.readInt();
        mTextInputType = in.readInt();
        mShouldDoLearning = in.readBoolean();
        mFlags = in.readInt();
        mFirstUpdateAfterOperation = in.readBoolean();
        mCompositionStart = in.readInt();
        mCompositionEnd = in.readInt();
    }

    public void setEditorInfo(EditorInfo editorInfo) {
        // Overwrites inputType and the initial selection but ORs into imeOptions, so bits the
        // caller set earlier survive. contentMimeTypes is cleared on every call.
        editorInfo.inputType = mTextInputType;
        editorInfo.initialSelStart = mSelectionStart;
        editorInfo.initialSelEnd = mSelectionEnd;

        if (!mShouldDoLearning) {
            editorInfo.imeOptions |= EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING;
        }

        editorInfo.contentMimeTypes = null;

        setCapsMode(editorInfo);
        // The test is exact equality, so an input type with any variation or flag bits skips
        // suggestion handling. It runs after inputType is assigned because setSuggestionsMode ORs
        // into that field.
        if (mTextInputType == EditorInfo.TYPE_CLASS_TEXT) {
            setSuggestionsMode(editorInfo);
        }

        // Disallow the fullscreen IME mode.
        editorInfo.imeOptions |= EditorInfo.IME_FLAG_NO_FULLSCREEN;
    }

    private void setCapsMode(EditorInfo editorInfo) {
        // Checked from 0x80 down, so the first set bit wins: mFlags 0x180 gives CAP_CHARACTERS.
        // With none of the three bits set, initialCapsMode keeps its previous value.
        if ((mFlags & 0x80) != 0) {
            editorInfo.initialCapsMode = InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
        } else if ((mFlags & 0x100) != 0) {
            editorInfo.initialCapsMode = InputType.TYPE_TEXT_FLAG_CAP_WORDS;
        } else if ((mFlags & 0x200) != 0) {
            editorInfo.initialCapsMode = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        }
    }

    private void setSuggestionsMode(EditorInfo editorInfo) {
        // Auto-correct is added only when bit 8 is clear and bit 4 is set: mFlags 0x4 adds it, 0xC
        // does not. The next check follows the same pattern with bits 2 and 1.
        if ((mFlags & 8) == 0 && (mFlags & 4) != 0) {
            editorInfo.inputType |= InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
        }

        if ((mFlags & 2) == 0 && (mFlags & 1) != 0) {
            editorInfo.inputType |= InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE;
        }

        if ((mFlags & 0x20) != 0) {
            editorInfo.inputType |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        }
    }

    public static final Creator<TextInputState> CREATOR = new Creator<TextInputState>() {
        @Override
        public TextInputState createFromParcel(Parcel in) {
            return new TextInputState(in);
        }

        @Override
        public TextInputState[] newArray(int size) {
            return new TextInputState[size];
        }
    };
}
