/*
 * A ServiceConnection whose getService blocks until onServiceConnected has delivered the binder,
 * or until a timeout passes. It is used in two ways: a caller binds with it and unbinds it
 * itself, or tryBindAsSystem binds the given service of this app as the system user and waits for
 * the connection, and close unbinds that binding (try-with-resources).
 */
package org.chromium.arc.applauncher.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.UserHandle;
import android.util.Log;

import com.android.internal.annotations.GuardedBy;

import java.util.concurrent.TimeUnit;

/**
 * Service connection that lets a background thread wait for the service's binder.
 */
public class BlockingServiceConnection implements ServiceConnection, AutoCloseable {
    private static final String TAG = "ArcBlockingServiceConnection";

    /** How long getService and tryBindAsSystem wait for the connection. */
    private static final long CONNECTION_TIMEOUT_MS = 30000L;

    @GuardedBy("this")
    private IBinder mService;
    @GuardedBy("this")
    private boolean mConnected = false;
    /** The context bound through tryBindAsSystem, which close unbinds; null when not bound. */
    @GuardedBy("this")
    private Context mBoundContext;

    @Override
    public synchronized void onServiceConnected(ComponentName name, IBinder service) {
        mService = service;
        mConnected = true;
        notifyAll();
    }

    @Override
    public synchronized void onServiceDisconnected(ComponentName name) {
        // The binding stays; onServiceConnected is called again if the service comes back.
        Log.w(TAG, "Service disconnected: " + name);
        mService = null;
        mConnected = false;
    }

    /**
     * Waits until the service is connected and returns its binder.
     *
     * @return the binder, or null if the service did not connect in time.
     * @throws InterruptedException if the wait was interrupted.
     */
    public synchronized IBinder getService() throws InterruptedException {
        if (!waitForConnectionLocked()) {
            Log.e(TAG, "Timed out waiting for the service connection.");
            return null;
        }
        return mService;
    }

    /**
     * Binds the given service of this app as the system user and waits for the connection. On
     * success the binding is kept until {@link #close}.
     *
     * @param context the context to bind from.
     * @param serviceClass the class of the service to bind.
     * @return true if the service is bound and connected.
     * @throws InterruptedException if the wait was interrupted; the binding is released then.
     */
    public boolean tryBindAsSystem(Context context, Class<?> serviceClass)
            throws InterruptedException {
        if (!context.bindServiceAsUser(new Intent(context, serviceClass), this,
                Context.BIND_AUTO_CREATE, UserHandle.SYSTEM)) {
            // No binding exists after a false return, so there is nothing to unbind.
            Log.e(TAG, "Cannot bind " + serviceClass.getName());
            return false;
        }
        boolean connected = false;
        try {
            synchronized (this) {
                connected = waitForConnectionLocked();
                if (connected) {
                    mBoundContext = context;
                }
            }
        } finally {
            if (!connected) {
                context.unbindService(this);
            }
        }
        if (!connected) {
            Log.e(TAG, "Service " + serviceClass.getName() + " did not connect in time.");
        }
        return connected;
    }

    /**
     * Releases the binding made by {@link #tryBindAsSystem}, if any.
     */
    @Override
    public void close() {
        final Context context;
        synchronized (this) {
            context = mBoundContext;
            mBoundContext = null;
            mService = null;
            mConnected = false;
        }
        if (context != null) {
            context.unbindService(this);
        }
    }

    @GuardedBy("this")
    private boolean waitForConnectionLocked() throws InterruptedException {
        // Wall-clock based, so the timeout holds even where SystemClock is driven by a test.
        final long deadlineNs = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(
                CONNECTION_TIMEOUT_MS);
        while (!mConnected) {
            final long remainingMs = TimeUnit.NANOSECONDS.toMillis(deadlineNs - System.nanoTime());
            if (remainingMs <= 0) {
                return false;
            }
            wait(remainingMs);
        }
        return true;
    }
}
