/*
 * Proxy side of the text-editing channel: each method serializes an edit or query against a remote
 * text field into a Parcel and sends it one-way. IInputMethod.Stub obtains an instance through
 * asInterface when OnFocus arrives. Through it an input method can commit or compose text, set the
 * selection or composing region, delete around the cursor, send raw key events, or ask for the
 * text state. None of the calls waits for the remote side, so none returns data.
 */
package com.android.server.arc.input_method_manager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.KeyEvent;

public interface IInputConnection extends IInterface {
    public static abstract class Stub extends Binder implements IInputConnection {
        private static final String DESCRIPTOR =
                "com.android.server.arc.input_method_manager.IInputConnection";

        private static class Proxy implements IInputConnection {
            private IBinder mRemote;

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public void CommitText(CharSequence text, int new_cursor_pos) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Presence marker: 1 followed by the flattened text, or 0 with no text at all,
                    // so the reader must check the int first. For a null text the parcel holds
                    // just the token, 0 and new_cursor_pos.
                    if (text != null) {
                        data.writeInt(1);
                        // TextUtils.writeToParcel keeps ParcelableSpan styling on Spanned text,
                        // where a plain string would drop it.
                        TextUtils.writeToParcel(text, data, /*parcelableFlags=*/0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(new_cursor_pos);
                    // Sent one-way with a null reply: the call returns once queued, and failures
                    // in the remote handler are not reported back.
                    mRemote.transact(TRANSACTION_CommitText, data,
                                     /*reply=*/null, Binder.FLAG_ONEWAY);
                } finally {
                    // The parcel goes back to the pool in finally because transact may throw
                    // RemoteException.
                    data.recycle();
                }
            }

            @Override
            public void DeleteSurroundingText(int before_length, int after_length)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The two lengths go in this order and the receiver reads them by position.
                    // Swapping the arguments would swap which side of the cursor is deleted.
                    data.writeInt(before_length);
                    data.writeInt(after_length);
                    mRemote.transact(TRANSACTION_DeleteSurroundingText, data,
                                     /*reply=*/null, Binder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void FinishComposingText() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Carries only the interface token; the transaction code alone selects the
                    // action.
                    mRemote.transact(TRANSACTION_FinishComposingText, data,
                                     /*reply=*/null, Binder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void SetComposingText(CharSequence text, int text_start, int text_end,
                                         int new_cursor_pos) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Same null-marker scheme as CommitText, followed by three ints in the order
                    // start, end, cursor.
                    if (text != null) {
                        data.writeInt(1);
                        TextUtils.writeToParcel(text, data, /*parcelableFlags=*/0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(text_start);
                    data.writeInt(text_end);
                    data.writeInt(new_cursor_pos);
                    mRemote.transact(TRANSACTION_SetComposingText, data,
                                     /*reply=*/null, Binder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void RequestTextInputState() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Fire-and-forget request: the transaction is one-way with no reply parcel, so
                    // nothing comes back through this call.
                    mRemote.transact(TRANSACTION_RequestTextInputState, data,
                                     /*reply=*/null, Binder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void SetSelection(int text_start, int text_end) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeInt(text_start);
                    data.writeInt(text_end);
                    mRemote.transact(TRANSACTION_SetSelection, data,
                                     /*reply=*/null, Binder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void SendKeyEvent(KeyEvent key) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // writeTypedObject prefixes a 0 or 1 presence marker, so a null key is sent as
                    // 0 with no event body. The receiver must read it with readTypedObject and
                    // KeyEvent.CREATOR.
                    data.writeTypedObject(key, /*parcelableFlags=*/0);
                    mRemote.transact(TRANSACTION_SendKeyEvent, data,
                                     /*reply=*/null, Binder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void SetComposingRegion(int text_start, int text_end) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeInt(text_start);
                    data.writeInt(text_end);
                    mRemote.transact(TRANSACTION_SetComposingRegion, data,
                                     /*reply=*/null, Binder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }

        public static IInputConnection asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Returns the local implementation as is when the binder belongs to this process, and
            // wraps any other binder in a Proxy. A null binder gives null.
            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (iface != null && iface instanceof IInputConnection) {
                return (IInputConnection) iface;
            }
            return new Proxy(obj);
        }
    }

    /**
     * Codes run from 0 to 7 above FIRST_CALL_TRANSACTION, and the receiving side must use the same
     * numbering. Reordering them or inserting a code in the middle would send calls to the wrong
     * handler.
     */
    static final int TRANSACTION_CommitText = IBinder.FIRST_CALL_TRANSACTION + 0;
    static final int TRANSACTION_DeleteSurroundingText = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_FinishComposingText = IBinder.FIRST_CALL_TRANSACTION + 2;
    static final int TRANSACTION_SetComposingText = IBinder.FIRST_CALL_TRANSACTION + 3;
    static final int TRANSACTION_RequestTextInputState = IBinder.FIRST_CALL_TRANSACTION + 4;
    static final int TRANSACTION_SetSelection = IBinder.FIRST_CALL_TRANSACTION + 5;
    static final int TRANSACTION_SendKeyEvent = IBinder.FIRST_CALL_TRANSACTION + 6;
    static final int TRANSACTION_SetComposingRegion = IBinder.FIRST_CALL_TRANSACTION + 7;

    void CommitText(CharSequence text, int new_cursor_pos) throws RemoteException;
    void DeleteSurroundingText(int before_length, int after_length) throws RemoteException;
    void FinishComposingText() throws RemoteException;
    void SetComposingText(CharSequence text, int text_start, int text_end, int new_cursor_pos)
            throws RemoteException;
    void RequestTextInputState() throws RemoteException;
    void SetSelection(int text_start, int text_end) throws RemoteException;
    void SendKeyEvent(KeyEvent key) throws RemoteException;
    void SetComposingRegion(int text_start, int text_end) throws RemoteException;
}
