/* Stand-in in stubs/: replacement for the ARC window manager's AIDL interface, hand-written binder
 * code for the one query this app makes (a package's allowlisted default launch bounds type). */
package com.android.server.wm;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the system's ARC window manager, registered as "arc_window_manager".
 */
public interface IArcWindowManager extends android.os.IInterface {
    /** Local-side base class; a service implements the query and is itself the binder. */
    abstract class Stub extends android.os.Binder implements IArcWindowManager {
        private static final String DESCRIPTOR = IArcWindowManager.class.getName();

        static final int TRANSACTION_getAllowlistedDefaultLaunchBoundsType =
                IBinder.FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local implementation when |binder| lives in this process, a Proxy
         * otherwise, or null for a null binder.
         */
        public static IArcWindowManager asInterface(IBinder binder) {
            if (binder == null) return null;
            android.os.IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            if (iface instanceof IArcWindowManager) return (IArcWindowManager) iface;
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
                case TRANSACTION_getAllowlistedDefaultLaunchBoundsType: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = getAllowlistedDefaultLaunchBoundsType(data.readString());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IArcWindowManager {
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
            public int getAllowlistedDefaultLaunchBoundsType(String packageName)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    mRemote.transact(
                            TRANSACTION_getAllowlistedDefaultLaunchBoundsType, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Returns the launch bounds bits allowlisted for |packageName|: 1 maximize, 2 phone size,
     * 4 tablet size, 8 force unresizable; 0 when the package is not allowlisted.
     */
    int getAllowlistedDefaultLaunchBoundsType(String packageName) throws RemoteException;
}
