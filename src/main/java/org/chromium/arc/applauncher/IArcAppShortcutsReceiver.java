/*
 * Binder callback through which the home app's shortcuts service delivers the results of a query
 * made on IArcAppShortcutsService. The call is one-way, so the service never waits for the
 * receiver. Proxy writes the interface token and the list as a typed list; Stub.onTransact reads
 * them back in the same order and calls onReceiveResults.
 */
package org.chromium.arc.applauncher;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Receives the app shortcut items found by a query.
 */
public interface IArcAppShortcutsReceiver extends IInterface {
    public static abstract class Stub extends Binder implements IArcAppShortcutsReceiver {
        private static final String DESCRIPTOR =
                "org.chromium.arc.applauncher.IArcAppShortcutsReceiver";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the object itself for an in-process binder and wraps any other binder in a
         * Proxy. A null binder yields null.
         */
        public static IArcAppShortcutsReceiver asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (iface != null && iface instanceof IArcAppShortcutsReceiver) {
                return (IArcAppShortcutsReceiver) iface;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onReceiveResults:
                    data.enforceInterface(DESCRIPTOR);
                    onReceiveResults(data.createTypedArrayList(AppShortcutItemInfo.CREATOR));
                    // One-way: there is no reply to write.
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IArcAppShortcutsReceiver {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onReceiveResults(List<AppShortcutItemInfo> resultsList)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeTypedList(resultsList);
                    mRemote.transact(TRANSACTION_onReceiveResults, data,
                                     /*reply=*/null, Binder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }

    /**
     * The sender must use this same code.
     */
    static final int TRANSACTION_onReceiveResults = IBinder.FIRST_CALL_TRANSACTION + 0;

    void onReceiveResults(List<AppShortcutItemInfo> resultsList) throws RemoteException;
}
