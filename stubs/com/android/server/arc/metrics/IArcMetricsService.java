/* Stand-in in stubs/: replacement for the ARC metrics service's AIDL interface, hand-written binder
 * code for the three reports this app sends (Stub reads them in onTransact, Proxy writes them). */
package com.android.server.arc.metrics;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the system's ARC metrics service, registered as "arc_metrics_service".
 */
public interface IArcMetricsService extends android.os.IInterface {
    /** Local-side base class; a service implements the three reports and is itself the binder. */
    abstract class Stub extends android.os.Binder implements IArcMetricsService {
        private static final String DESCRIPTOR = IArcMetricsService.class.getName();

        static final int TRANSACTION_reportAppKill = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_reportAppPrimaryAbi = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_reportProvisioningPreSignIn =
                IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local implementation when |binder| lives in this process, a Proxy
         * otherwise, or null for a null binder.
         */
        public static IArcMetricsService asInterface(IBinder binder) {
            if (binder == null) return null;
            android.os.IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            if (iface instanceof IArcMetricsService) return (IArcMetricsService) iface;
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_reportAppKill: {
                    data.enforceInterface(DESCRIPTOR);
                    int reason = data.readInt();
                    int count = data.readInt();
                    reportAppKill(reason, count);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_reportAppPrimaryAbi: {
                    data.enforceInterface(DESCRIPTOR);
                    reportAppPrimaryAbi(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_reportProvisioningPreSignIn: {
                    data.enforceInterface(DESCRIPTOR);
                    reportProvisioningPreSignIn();
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IArcMetricsService {
            /** Every call made through this proxy is sent through this binder. */
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void reportAppKill(int reason, int count) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(reason);
                    data.writeInt(count);
                    mRemote.transact(TRANSACTION_reportAppKill, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void reportAppPrimaryAbi(int primaryAbi) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(primaryAbi);
                    mRemote.transact(TRANSACTION_reportAppPrimaryAbi, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void reportProvisioningPreSignIn() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_reportProvisioningPreSignIn, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Reports |count| kills of an app for |reason| (2: the app was stopped to install a package,
     * 3: the app was stopped after its start failed).
     */
    void reportAppKill(int reason, int count) throws RemoteException;

    /**
     * Reports the primary ABI of a launched app (0 none, 1 32-bit ARM, 2 arm64-v8a, 3 x86,
     * 4 x86_64).
     */
    void reportAppPrimaryAbi(int primaryAbi) throws RemoteException;

    /** Reports that provisioning reached the step just before the account sign-in. */
    void reportProvisioningPreSignIn() throws RemoteException;
}
