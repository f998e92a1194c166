/*
 * Binder interface with a single one-way call that reports whether a dispatched key event was
 * handled. IInputMethod.Stub receives a binder alongside each key event and turns it into this
 * type through asInterface. Its Proxy writes the descriptor token, then the boolean, under
 * TRANSACTION_onResult.
 */
package com.android.server.arc.input_method_manager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDispatchKeyEventCallback extends IInterface {
    public static abstract class Stub extends Binder implements IDispatchKeyEventCallback {
        private static final String DESCRIPTOR =
                "com.android.server.arc.input_method_manager.IDispatchKeyEventCallback";

        private static class Proxy implements IDispatchKeyEventCallback {
            private IBinder mRemote;

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public void onResult(boolean handled) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeBoolean(handled);
                    // One-way: the sender does not block until the remote onResult has run, and
                    // nothing that onResult throws comes back here.
                    mRemote.transact(TRANSACTION_onResult, _data,
                                     /*reply=*/null, Binder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }

        public static IDispatchKeyEventCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder from the same process yields the local implementation directly; any other
            // binder is wrapped in a Proxy.
            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (iface != null && iface instanceof IDispatchKeyEventCallback) {
                return (IDispatchKeyEventCallback) iface;
            }
            return new Proxy(obj);
        }
    }

    static final int TRANSACTION_onResult = IBinder.FIRST_CALL_TRANSACTION + 0;

    void onResult(boolean handled) throws RemoteException;
}
