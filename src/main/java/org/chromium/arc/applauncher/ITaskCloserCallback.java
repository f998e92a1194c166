/*
 * Binder callback an app registers with ITaskCloserService.setHandler for one of its tasks. When
 * the task is to be closed, TaskCloserService calls onCloseRequest instead of removing the task
 * right away; the app then answers through ITaskCloserService. The call is one-way, so the service
 * is never blocked by the app.
 */
package org.chromium.arc.applauncher;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Told when a close of the app's task was requested.
 */
public interface ITaskCloserCallback extends IInterface {
    public static abstract class Stub extends Binder implements ITaskCloserCallback {
        private static final String DESCRIPTOR =
                "org.chromium.arc.applauncher.ITaskCloserCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the object itself for an in-process binder and wraps any other binder in a
         * Proxy. A null binder yields null.
         */
        public static ITaskCloserCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (iface != null && iface instanceof ITaskCloserCallback) {
                return (ITaskCloserCallback) iface;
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
                case TRANSACTION_onCloseRequest:
                    data.enforceInterface(DESCRIPTOR);
                    onCloseRequest();
                    // One-way: there is no reply to write.
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ITaskCloserCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onCloseRequest() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    mRemote.transact(TRANSACTION_onCloseRequest, data,
                                     /*reply=*/null, Binder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }

    /**
     * The receiver must use this same code.
     */
    static final int TRANSACTION_onCloseRequest = IBinder.FIRST_CALL_TRANSACTION + 0;

    void onCloseRequest() throws RemoteException;
}
