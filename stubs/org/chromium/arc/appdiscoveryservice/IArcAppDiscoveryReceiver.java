/* Stand-in in stubs/: replacement for the app discovery service's callback AIDL interface,
 * hand-written binder code for the one answer the service sends back to a findApps caller. */
package org.chromium.arc.appdiscoveryservice;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Receives the answer to one IArcAppDiscoveryService.findApps request.
 */
public interface IArcAppDiscoveryReceiver extends android.os.IInterface {
    /** Local-side base class; the caller of findApps implements onReceiveResults. */
    abstract class Stub extends android.os.Binder implements IArcAppDiscoveryReceiver {
        private static final String DESCRIPTOR = IArcAppDiscoveryReceiver.class.getName();

        static final int TRANSACTION_onReceiveResults = IBinder.FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local implementation when |binder| lives in this process, a Proxy
         * otherwise, or null for a null binder.
         */
        public static IArcAppDiscoveryReceiver asInterface(IBinder binder) {
            if (binder == null) return null;
            android.os.IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            if (iface instanceof IArcAppDiscoveryReceiver) return (IArcAppDiscoveryReceiver) iface;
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
                case TRANSACTION_onReceiveResults: {
                    data.enforceInterface(DESCRIPTOR);
                    int requestCode = data.readInt();
                    int statusCode = data.readInt();
                    List<PlayStoreAppInfo> apps = data.createTypedArrayList(PlayStoreAppInfo.CREATOR);
                    onReceiveResults(requestCode, statusCode, apps);
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IArcAppDiscoveryReceiver {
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
            public void onReceiveResults(int requestCode, int statusCode,
                    List<PlayStoreAppInfo> apps) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(requestCode);
                    data.writeInt(statusCode);
                    data.writeTypedList(apps);
                    mRemote.transact(TRANSACTION_onReceiveResults, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Delivers the apps found for |requestCode|. |statusCode| is 1 for a complete answer, 2 for
     * an answer cut short by cancel, and 3, 4, 100, 101 or 102 for failures (no apps used).
     */
    void onReceiveResults(int requestCode, int statusCode, List<PlayStoreAppInfo> apps)
            throws RemoteException;
}
