/*
 * Binder IPC interface with three calls: query shortcut items across apps, list one package's
 * shortcut items, and launch one item on a display. The two query calls deliver results through an
 * IArcAppShortcutsReceiver callback. On the service side, Stub.asInterface turns a binder into the
 * local object or a Proxy, and onTransact unpacks each call by its transaction code. On the client
 * side, Proxy writes the interface token and arguments in a fixed order, sends a synchronous
 * transaction and rethrows any exception reported in the reply. Stub and Proxy must read and write
 * the arguments in the same order.
 */
package org.chromium.arc.applauncher;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IArcAppShortcutsService extends IInterface
{
  /** Default implementation for IArcAppShortcutsService. */
  public static class Default implements IArcAppShortcutsService
  {
    /**
     * Every method of Default does nothing and its asBinder returns null. Proxy calls it only when
     * it is installed as sDefaultImpl and a transaction is not handled.
     */
    @Override public void getAppShortcutGlobalQueryItems(String query, int maxResultsPerApp, IArcAppShortcutsReceiver receiver) throws RemoteException
    {
    }
    @Override public void getAppShortcutItems(String packageName, IArcAppShortcutsReceiver receiver) throws RemoteException
    {
    }
    @Override public void launchAppShortcutItem(String packageName, String id, int displayId) throws RemoteException
    {
    }
    @Override
    public IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends Binder implements IArcAppShortcutsService
  {
    /**
     * Proxy writes this string as the interface token and enforceInterface checks it in
     * onTransact, so both sides must use the same value.
     */
    private static final java.lang.String DESCRIPTOR = "org.chromium.arc.applauncher.IArcAppShortcutsService";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an org.chromium.arc.applauncher.IArcAppShortcutsService interface,
     * generating a proxy if needed.
     */
    public static IArcAppShortcutsService asInterface(IBinder obj)
    {
      // A null binder yields null rather than a proxy.
      if ((obj==null)) {
        return null;
      }
      // For a binder in this process whose Stub constructor attached the interface, this returns
      // the Stub itself and calls skip parceling; any other binder is wrapped in a Proxy.
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof IArcAppShortcutsService))) {
        return ((IArcAppShortcutsService)iin);
      }
      return new IArcAppShortcutsService.Stub.Proxy(obj);
    }
    @Override public IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      switch (code)
      {
        // A descriptor query is answered with the descriptor, and no interface token check is
        // made.
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_getAppShortcutGlobalQueryItems:
        {
          // Arguments are read in the order Proxy wrote them: the query string, the int, then the
          // receiver binder.
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          int _arg1;
          _arg1 = data.readInt();
          IArcAppShortcutsReceiver _arg2;
          // A null binder from the parcel becomes a null receiver through asInterface.
          _arg2 = IArcAppShortcutsReceiver.Stub.asInterface(data.readStrongBinder());
          this.getAppShortcutGlobalQueryItems(_arg0, _arg1, _arg2);
          // Marks the reply as successful, so readException in Proxy finds no error.
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_getAppShortcutItems:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          IArcAppShortcutsReceiver _arg1;
          _arg1 = IArcAppShortcutsReceiver.Stub.asInterface(data.readStrongBinder());
          this.getAppShortcutItems(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_launchAppShortcutItem:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          java.lang.String _arg1;
          _arg1 = data.readString();
          int _arg2;
          _arg2 = data.readInt();
          this.launchAppShortcutItem(_arg0, _arg1, _arg2);
          reply.writeNoException();
          return true;
        }
        default:
        {
          // Codes not listed here fall back to Binder's own handling.
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements IArcAppShortcutsService
    {
      private IBinder mRemote;
      Proxy(IBinder remote)
      {
        mRemote = remote;
      }
      @Override public IBinder asBinder()
      {
        return mRemote;
      }
      @Override public void getAppShortcutGlobalQueryItems(java.lang.String query, int maxResultsPerApp, IArcAppShortcutsReceiver receiver) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(query);
          _data.writeInt(maxResultsPerApp);
          // A null receiver is sent as a null binder.
          _data.writeStrongBinder((((receiver!=null))?(receiver.asBinder()):(null)));
          // Flags 0 make the transaction synchronous: the call waits until the service has
          // replied.
          boolean _status = mRemote.transact(Stub.TRANSACTION_getAppShortcutGlobalQueryItems, _data, _reply, 0);
          // A false status means the remote did not handle the code. If a default implementation
          // is installed, the call is repeated on it locally and the reply is never read.
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().getAppShortcutGlobalQueryItems(query, maxResultsPerApp, receiver);
            return;
          }
          // Rethrows an exception that the service recorded in the reply.
          _reply.readException();
        }
        finally {
          // Both parcels go back to the pool on every path, including a thrown exception.
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void getAppShortcutItems(java.lang.String packageName, IArcAppShortcutsReceiver receiver) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(packageName);
          _data.writeStrongBinder((((receiver!=null))?(receiver.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_getAppShortcutItems, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().getAppShortcutItems(packageName, receiver);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void launchAppShortcutItem(java.lang.String packageName, java.lang.String id, int displayId) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(packageName);
          _data.writeString(id);
          _data.writeInt(displayId);
          boolean _status = mRemote.transact(Stub.TRANSACTION_launchAppShortcutItem, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().launchAppShortcutItem(packageName, id, displayId);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      /**
       * While this is null, a false transact status is ignored and the reply is read as usual.
       */
      public static IArcAppShortcutsService sDefaultImpl;
    }
    /**
     * The codes are offsets from FIRST_CALL_TRANSACTION. Stub and Proxy both dispatch on these
     * constants, so any other side built against this interface must use the same values.
     */
    static final int TRANSACTION_getAppShortcutGlobalQueryItems = (IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_getAppShortcutItems = (IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_launchAppShortcutItem = (IBinder.FIRST_CALL_TRANSACTION + 2);
    public static IArcAppShortcutsService getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  public void getAppShortcutGlobalQueryItems(java.lang.String query, int maxResultsPerApp, IArcAppShortcutsReceiver receiver) throws RemoteException;
  public void getAppShortcutItems(java.lang.String packageName, IArcAppShortcutsReceiver receiver) throws RemoteException;
  public void launchAppShortcutItem(java.lang.String packageName, java.lang.String id, int displayId) throws RemoteException;
}
