/*
 * Client side of a binder interface that hands over an IInputMethod callback, later withdraws it,
 * and requests a settings screen by IME id. asInterface turns a raw IBinder into either the
 * in-process implementation or a Proxy. Each Proxy method writes the descriptor token, then its
 * argument, into a Parcel and sends it one-way under the matching transaction code. All three
 * calls return once the parcel is queued, so no reply or remote result comes back.
 */
package com.android.server.arc.input_method_manager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IArcInputMethodManagerService extends IInterface {
    public static abstract class Stub extends Binder implements IArcInputMethodManagerService {
        /**
         * Interface token written first in every parcel. The receiver checks it before reading any
         * argument, so it must match the receiving side's descriptor exactly.
         */
        private static final String DESCRIPTOR =
                "com.android.server.arc.input_method_manager.IArcInputMethodManagerService";

        private static class Proxy implements IArcInputMethodManagerService {
            private IBinder mRemote;

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public void bindInputMethod(IInputMethod callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Writes the callback's binder, so the receiver gets a live reference it can
                    // call back into. A null callback is written as a null binder.
                    data.writeStrongInterface(callback);
                    mRemote.transact(TRANSACTION_bindInputMethod, data,
                                     /*reply=*/null, Binder.FLAG_ONEWAY);
                } finally {
                    // Recycled in finally so the pooled parcel is returned even when transact
                    // throws.
                    data.recycle();
                }
            }

            @Override
            public void unbindInputMethod(IInputMethod callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeStrongInterface(callback);
                    mRemote.transact(TRANSACTION_unbindInputMethod, data,
                                     /*reply=*/null, Binder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void showSettingsActivity(String imeId) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(imeId);
                    mRemote.transact(TRANSACTION_showSettingsActivity, data,
                                     /*reply=*/null, Binder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }

        public static IArcInputMethodManagerService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Returns the local object when the binder lives in this process, which skips
            // parceling altogether. Otherwise the binder is wrapped in a Proxy; a null binder
            // gives null.
            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (iface != null && iface instanceof IArcInputMethodManagerService) {
                return (IArcInputMethodManagerService) iface;
            }
            return new Proxy(obj);
        }
    }

    /**
     * The receiving side dispatches on these codes, so each value must match its numbering there.
     * Reordering them would shift every call to the wrong handler.
     */
    static final int TRANSACTION_bindInputMethod = IBinder.FIRST_CALL_TRANSACTION + 0;
    static final int TRANSACTION_unbindInputMethod = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_showSettingsActivity = IBinder.FIRST_CALL_TRANSACTION + 2;

    void bindInputMethod(IInputMethod callback) throws RemoteException;
    void unbindInputMethod(IInputMethod callback) throws RemoteException;
    void showSettingsActivity(String imeId) throws RemoteException;
}
