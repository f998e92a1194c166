/*
 * Defines a binder interface with one call, which translates a display id into an id shared with
 * Wayland clients. asInterface returns the local implementation when the binder lives in this
 * process; otherwise it wraps the binder in Proxy. Proxy marshals the call into Parcels: it writes
 * the interface token and then the id, transacts, and reads back either a thrown exception or the
 * long result. If the transaction is not handled and a default implementation has been set, Proxy
 * sends the call there instead.
 */
package org.chromium.arc.wayland;

import android.os.IBinder;

/**
 * Interface capable of mapping housing allocated internal display
 * ids to ids in the Wayland space.
 */
public interface IWaylandService extends android.os.IInterface {
    abstract class Stub extends android.os.Binder implements IWaylandService {
        /**
         * Returns an IWaylandService instance that is synchronously backed by a
         * |binder| created by an async stub.
         */
        public static IWaylandService asInterface(IBinder binder) {
            // A null binder gives a null interface, so callers must check the result.
            if (binder == null) return null;
            android.os.IInterface iface =
                    binder.queryLocalInterface(
                            org.chromium.arc.wayland.IWaylandService.class.getName());
            // In the same process, queryLocalInterface returns the implementing object itself, so
            // calls made through it skip parcel marshalling.
            if ((iface != null)
                    && (iface instanceof org.chromium.arc.wayland.IWaylandService))
                return ((org.chromium.arc.wayland.IWaylandService) iface);
            return new Proxy(binder);
        }

        /**
         * Returns the static fallback used by Proxy when a transaction goes unhandled; it stays
         * null unless something assigns it.
         */
        public static IWaylandService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        private static class Proxy implements IWaylandService {
            /**
             * Every call made through this proxy is sent through this binder.
             */
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) { mRemote = remote; }

            @Override
            public android.os.IBinder asBinder() { return mRemote; }

            public static IWaylandService sDefaultImpl;

            @Override
            public long translateDisplayId(long displayId) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                long _result;
                try {
                    // The token lets the receiving side check that the parcel was meant for this
                    // interface; the receiver must read the token and then the long in this same
                    // order.
                    _data.writeInterfaceToken(IWaylandService.class.getName());
                    _data.writeLong(displayId);
                    // The receiver must dispatch translateDisplayId on this same transaction code;
                    // flags 0 makes this a blocking call that waits for the reply.
                    boolean _status = mRemote.transact(IBinder.FIRST_CALL_TRANSACTION + 11, _data,
                                                       _reply, 0);
                    // transact returns false when the call was not handled; only in that case, and
                    // only with a default implementation set, is the call sent to that
                    // implementation.
                    if (!_status
                        && org.chromium.arc.wayland.IWaylandService.Stub.getDefaultImpl()
                                != null) {
                        return org.chromium.arc.wayland.IWaylandService.Stub.getDefaultImpl()
                                .translateDisplayId(displayId);
                    }
                    // Rethrows any exception that the remote side wrote into the reply before the
                    // result is read.
                    _reply.readException();
                    _result = _reply.readLong();
                } finally {
                    // Runs on every path, including the early delegation return and thrown
                    // exceptions, so both parcels are always returned to the pool.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }

    /**
     * Translates |displayId| into a new ID that is shared between ARC and Wayland
     * clients.
     */
    public long translateDisplayId(long displayId) throws android.os.RemoteException;
}
