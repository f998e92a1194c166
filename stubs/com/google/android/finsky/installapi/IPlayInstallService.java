/* Stand-in in stubs/: replacement for the Play Store install service's AIDL interface, hand-written
 * binder code for installPackage (install parameters in a Bundle, result in a Bundle). */
package com.google.android.finsky.installapi;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the Play Store's install service, bound with the action
 * "com.google.android.finsky.BIND_PLAY_INSTALL_SERVICE" in package "com.android.vending".
 */
public interface IPlayInstallService extends android.os.IInterface {
    /** Local-side base class; the install service implements installPackage. */
    abstract class Stub extends android.os.Binder implements IPlayInstallService {
        private static final String DESCRIPTOR = IPlayInstallService.class.getName();

        static final int TRANSACTION_installPackage = IBinder.FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local implementation when |binder| lives in this process, a Proxy
         * otherwise, or null for a null binder.
         */
        public static IPlayInstallService asInterface(IBinder binder) {
            if (binder == null) return null;
            android.os.IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            if (iface instanceof IPlayInstallService) return (IPlayInstallService) iface;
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
                case TRANSACTION_installPackage: {
                    data.enforceInterface(DESCRIPTOR);
                    String installerPackageName = data.readString();
                    String packageName = data.readString();
                    Bundle extras = data.readTypedObject(Bundle.CREATOR);
                    Bundle result = installPackage(installerPackageName, packageName, extras);
                    reply.writeNoException();
                    reply.writeTypedObject(result, 0);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IPlayInstallService {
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
            public Bundle installPackage(String installerPackageName, String packageName,
                    Bundle extras) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(installerPackageName);
                    data.writeString(packageName);
                    data.writeTypedObject(extras, 0);
                    mRemote.transact(TRANSACTION_installPackage, data, reply, 0);
                    reply.readException();
                    return reply.readTypedObject(Bundle.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Asks the Play Store to install |packageName| on behalf of |installerPackageName|.
     * |extras| holds the install parameters (account_name, android_id, priority, charging,
     * idle, show_completion, show_errors). The returned Bundle holds "status_code" (0 on
     * success) and, on failure, an "error" Bundle with "reason" and "exception_type".
     */
    Bundle installPackage(String installerPackageName, String packageName, Bundle extras)
            throws RemoteException;
}
