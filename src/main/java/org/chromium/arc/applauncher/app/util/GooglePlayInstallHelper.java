/*
 * Binds to the Play Store's install service and exposes its installPackage call through a blocking
 * helper that must be closed to release the binding. getHelperBlocking binds, waits for the binder
 * and wraps it together with the connection. installPackage forwards to that binder, and close
 * unbinds once. Both blocking entry points refuse to run on the main thread, and the class
 * implements AutoCloseable so it fits try-with-resources.
 */
package org.chromium.arc.applauncher.app.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.finsky.installapi.IPlayInstallService;

import org.chromium.arc.applauncher.util.BlockingServiceConnection;
import org.chromium.arc.applauncher.util.Preconditions;

/**
 * A helper class to ease communications with Google Play Install Service.
 */
public class GooglePlayInstallHelper implements AutoCloseable {
    /**
     * The explicit package plus action means only that package's service can match the bind.
     */
    private static final Intent GOOGLE_PLAY_INSTALL_SERVICE_INTENT =
            new Intent()
                    .setPackage("com.android.vending")
                    .setAction(
                            "com.google.android.finsky"
                                    + ".BIND_PLAY_INSTALL_SERVICE");

    private final Context mContext;
    private final IPlayInstallService mPlayInstallService;
    private BlockingServiceConnection mConnection;

    /**
     * Returns an initialized instance of this object. It should be called on a non-UI thread to not
     * block the UI interaction.
     *
     * @param context the instance of Context
     * @throws InterruptedException if connecting to the service has been interrupted
     * @throws RemoteException if cannot bind to service.
     */
    public static GooglePlayInstallHelper getHelperBlocking(Context context)
            throws InterruptedException, RemoteException {
        // Ensure we are not on the main thread to not block it.
        Preconditions.ensureNotOnMainThread();
        BlockingServiceConnection connection = new BlockingServiceConnection();
        // A false result means the bind was not started, so nothing needs unbinding before the
        // exception is thrown.
        if (!context.bindService(
                GOOGLE_PLAY_INSTALL_SERVICE_INTENT, connection, Context.BIND_AUTO_CREATE)) {
            throw new RemoteException("Cannot bind to PlayInstallService");
        }

        // connection.getService can throw InterruptedException while waiting; in that case the
        // binding already made is released and the thread's interrupt flag is restored before
        // rethrowing, so callers still see the interruption.
        try {
            return new GooglePlayInstallHelper(
                    context, IPlayInstallService.Stub.asInterface(connection.getService()),
                    connection);
        } catch (InterruptedException e) {
            context.unbindService(connection);
            Thread.currentThread().interrupt();
            throw e;
        }
    }

    protected GooglePlayInstallHelper(
            Context context, IPlayInstallService service, BlockingServiceConnection connection) {
        // Keeps the context that bound the service, since an unbind must go through the context
        // that made the bind; close later unbinds through this stored context.
        mContext = context;
        mPlayInstallService = service;
        mConnection = connection;
    }

    /**
     * Triggers installation of a App Archive (APK).
     *
     * @param installerPackageName package name of the intended installer
     * @param callingPackage package for attribution on the install.
     * @param extras extra install parameters.
     * @return the Bundle returned by the Play Store app
     * @throws RemoteException on internal error
     */
    public Bundle installPackage(
            String installerPackageName, String callingPackage, Bundle extras)
            throws RemoteException {
        // Ensure we are not on the main thread to not block it.
        Preconditions.ensureNotOnMainThread();

        // A null binder is turned into a RemoteException, so callers handle a single failure type.
        if (mPlayInstallService == null) {
            throw new RemoteException(
                    "Service not available");
        }
        return mPlayInstallService.installPackage(installerPackageName, callingPackage, extras);
    }

    @Override
    public void close() {
        // Repeated close calls only log a warning and return.
        if (mConnection == null) {
            Log.w(
                    "ArcAppLauncher.GooglePlayInstallHelper",
                    "Closing already closed helper.");
            return;
        }
        try {
            // The finally block clears the connection even if unbindService throws, so any later
            // close takes the already-closed path.
            mContext.unbindService(mConnection);
        } finally {
            mConnection = null;
        }
    }
}
