/*
 * Receiving side of the input method interface: Stub turns incoming binder transactions into calls
 * on abstract methods that a subclass implements. Calls for focus, blur, text state updates,
 * keyboard show and hide, key events and caret bounds each arrive under their own code. OnFocus
 * hands over an IInputConnection through which edits go back to the text field. DispatchKeyEvent
 * hands over an IDispatchKeyEventCallback for reporting whether the key was handled, and
 * TextInputState is rebuilt from the parcel through its CREATOR.
 */
package com.android.server.arc.input_method_manager;

import android.graphics.Rect;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.KeyEvent;

public interface IInputMethod extends IInterface {
    public static abstract class Stub extends Binder implements IInputMethod {
        private static final String DESCRIPTOR =
                "com.android.server.arc.input_method_manager.IInputMethod";

        public Stub() {
            // Registers this object under the descriptor, so queryLocalInterface in the same
            // process returns it directly instead of a proxy.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // The token is checked only for application call codes, because system codes such as
            // INTERFACE_TRANSACTION carry no token. A mismatched token makes enforceInterface
            // throw before any argument is read.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_OnFocus: {
                    // Arguments are read in exactly the order the sender wrote them: the binder
                    // first, then the state.
                    IInputConnection panel_callback = IInputConnection.Stub.asInterface(
                        data.readStrongBinder());
                    TextInputState new_state = data.readTypedObject(TextInputState.CREATOR);
                    // Throws if unread bytes remain, so a sender that writes extra fields is
                    // rejected rather than silently accepted.
                    data.enforceNoDataAvail();
                    OnFocus(panel_callback, new_state);
                    return true;
                }
                case TRANSACTION_OnBlur: {
                    OnBlur();
                    return true;
                }
                case TRANSACTION_UpdateTextInputState: {
                    TextInputState new_state = data.readTypedObject(TextInputState.CREATOR);
                    data.enforceNoDataAvail();
                    UpdateTextInputState(new_state);
                    return true;
                }
                case TRANSACTION_ShowVirtualKeyboard: {
                    ShowVirtualKeyboard();
                    return true;
                }
                case TRANSACTION_HideVirtualKeyboard: {
                    HideVirtualKeyboard();
                    return true;
                }
                case TRANSACTION_DispatchKeyEvent: {
                    // The key is read before the callback binder. readTypedObject returns null
                    // when the sender wrote a 0 marker.
                    KeyEvent key = data.readTypedObject(KeyEvent.CREATOR);
                    IDispatchKeyEventCallback callback = IDispatchKeyEventCallback.Stub.asInterface(
                        data.readStrongBinder());
                    data.enforceNoDataAvail();
                    DispatchKeyEvent(key, callback);
                    return true;
                }
                case TRANSACTION_UpdateCaretBounds: {
                    Rect caret_bounds = data.readTypedObject(Rect.CREATOR);
                    data.enforceNoDataAvail();
                    UpdateCaretBounds(caret_bounds);
                    return true;
                }
                default: {
                    // Unknown and system codes fall through to Binder, which handles the standard
                    // ones and returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }
    }

    static final int TRANSACTION_OnFocus = IBinder.FIRST_CALL_TRANSACTION + 0;
    static final int TRANSACTION_OnBlur = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_UpdateTextInputState = IBinder.FIRST_CALL_TRANSACTION + 2;
    static final int TRANSACTION_ShowVirtualKeyboard = IBinder.FIRST_CALL_TRANSACTION + 3;
    static final int TRANSACTION_HideVirtualKeyboard = IBinder.FIRST_CALL_TRANSACTION + 4;
    static final int TRANSACTION_DispatchKeyEvent = IBinder.FIRST_CALL_TRANSACTION + 5;
    static final int TRANSACTION_UpdateCaretBounds = IBinder.FIRST_CALL_TRANSACTION + 6;

    void OnFocus(
        IInputConnection panel_callback, TextInputState new_state) throws RemoteException;
    void OnBlur() throws RemoteException;
    void UpdateTextInputState(TextInputState new_state) throws RemoteException;
    void ShowVirtualKeyboard() throws RemoteException;
    void HideVirtualKeyboard() throws RemoteException;
    void DispatchKeyEvent(
        KeyEvent key, IDispatchKeyEventCallback callback) throws RemoteException;
    void UpdateCaretBounds(Rect caret_bounds) throws RemoteException;
}
