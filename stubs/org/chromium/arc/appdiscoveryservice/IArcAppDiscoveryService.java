/* Stand-in in stubs/: replacement for the app discovery service's AIDL interface (Play Store app
 * search), hand-written binder code for findApps and cancel. */
package org.chromium.arc.appdiscoveryservice;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Searches the Play Store for apps; answers arrive through an IArcAppDiscoveryReceiver.
 */
public interface IArcAppDiscoveryService extends android.os.IInterface {
    /** Local-side base class; the discovery service implements findApps and cancel. */
    abstract class Stub extends android.os.Binder implements IArcAppDiscoveryService {
        private static final String DESCRIPTOR = IArcAppDiscoveryService.class.getName();

        static final int TRANSACTION_findApps = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_cancel = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local implementation when |binder| lives in this process, a Proxy
         * otherwise, or null for a null binder.
         */
        public static IArcAppDiscoveryService asInterface(IBinder binder) {
            if (binder == null) return null;
            android.os.IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            if (iface instanceof IArcAppDiscoveryService) return (IArcAppDiscoveryService) iface;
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
                case TRANSACTION_findApps: {
                    data.enforceInterface(DESCRIPTOR);
                    int sessionId = data.readInt();
                    int requestCode = data.readInt();
                    int maxResults = data.readInt();
                    boolean recentOnly = data.readBoolean();
                    String query = data.readString();
                    IArcAppDiscoveryReceiver receiver =
                            IArcAppDiscoveryReceiver.Stub.asInterface(data.readStrongBinder());
                    findApps(sessionId, requestCode, maxResults, recentOnly, query, receiver);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_cancel: {
                    data.enforceInterface(DESCRIPTOR);
                    cancel(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IArcAppDiscoveryService {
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
            public void findApps(int sessionId, int requestCode, int maxResults,
                    boolean recentOnly, String query, IArcAppDiscoveryReceiver receiver)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(sessionId);
                    data.writeInt(requestCode);
                    data.writeInt(maxResults);
                    data.writeBoolean(recentOnly);
                    data.writeString(query);
                    data.writeStrongBinder(receiver != null ? receiver.asBinder() : null);
                    mRemote.transact(TRANSACTION_findApps, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void cancel(int requestCode) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(requestCode);
                    mRemote.transact(TRANSACTION_cancel, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Starts a search for at most |maxResults| apps matching |query|. The answer goes to
     * |receiver| with |requestCode|, and every app in it carries |sessionId| and |requestCode|.
     * With |recentOnly| only the user's recent apps are searched.
     */
    void findApps(int sessionId, int requestCode, int maxResults, boolean recentOnly,
            String query, IArcAppDiscoveryReceiver receiver) throws RemoteException;

    /**
     * Cancels the search with |requestCode| if it is still running; its receiver then gets
     * status 2 with the apps found so far. Unknown codes are ignored.
     */
    void cancel(int requestCode) throws RemoteException;
}
