/*
 * Binder interface of TaskCloserService, through which an app takes part in closing its own task:
 * it registers a callback for a task (setHandler, null to reset), and once asked to close it
 * reports that the close is still in progress, cancels it, or finishes it. Calls are synchronous:
 * Proxy writes the interface token and the arguments, transacts, and rethrows any exception the
 * service wrote into the reply. Stub.onTransact reads the arguments in the same order.
 */
package org.chromium.arc.applauncher;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Lets apps handle the close requests for their tasks.
 */
public interface ITaskCloserService extends IInterface {
    public static abstract class Stub extends Binder implements ITaskCloserService {
        private static final String DESCRIPTOR =
                "org.chromium.arc.applauncher.ITaskCloserService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the object itself for an in-process binder and wraps any other binder in a
         * Proxy. A null binder yields null.
         */
        public static ITaskCloserService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (iface != null && iface instanceof ITaskCloserService) {
                return (ITaskCloserService) iface;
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
                case TRANSACTION_setHandler: {
                    data.enforceInterface(DESCRIPTOR);
                    int taskId = data.readInt();
                    // A null binder becomes a null callback, which resets the task's handler.
                    ITaskCloserCallback callback =
                            ITaskCloserCallback.Stub.asInterface(data.readStrongBinder());
                    setHandler(taskId, callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_notifyCloseInProgress:
                    data.enforceInterface(DESCRIPTOR);
                    notifyCloseInProgress(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_cancelClose:
                    data.enforceInterface(DESCRIPTOR);
                    cancelClose(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_finishClose:
                    data.enforceInterface(DESCRIPTOR);
                    finishClose(data.readInt());
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ITaskCloserService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void setHandler(int taskId, ITaskCloserCallback callback)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeInt(taskId);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(TRANSACTION_setHandler, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void notifyCloseInProgress(int taskId) throws RemoteException {
                transactTaskId(TRANSACTION_notifyCloseInProgress, taskId);
            }

            @Override
            public void cancelClose(int taskId) throws RemoteException {
                transactTaskId(TRANSACTION_cancelClose, taskId);
            }

            @Override
            public void finishClose(int taskId) throws RemoteException {
                transactTaskId(TRANSACTION_finishClose, taskId);
            }

            /**
             * Sends a call whose only argument is the task id and waits for the reply.
             */
            private void transactTaskId(int code, int taskId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeInt(taskId);
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * These codes are part of the wire contract. Renumbering them breaks any peer built against
     * the old values.
     */
    static final int TRANSACTION_setHandler = IBinder.FIRST_CALL_TRANSACTION + 0;
    static final int TRANSACTION_notifyCloseInProgress = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_cancelClose = IBinder.FIRST_CALL_TRANSACTION + 2;
    static final int TRANSACTION_finishClose = IBinder.FIRST_CALL_TRANSACTION + 3;

    void setHandler(int taskId, ITaskCloserCallback callback) throws RemoteException;
    void notifyCloseInProgress(int taskId) throws RemoteException;
    void cancelClose(int taskId) throws RemoteException;
    void finishClose(int taskId) throws RemoteException;
}
