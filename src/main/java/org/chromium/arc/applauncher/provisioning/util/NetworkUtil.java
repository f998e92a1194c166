/*
 * Waits until the device has a connected network, for the provisioning steps that talk to
 * servers. A network that is already connected returns at once; otherwise a default-network
 * callback is registered and the caller blocks until a network becomes available or the timeout
 * passes. The result carries success and the time spent waiting.
 */
package org.chromium.arc.applauncher.provisioning.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.chromium.arc.applauncher.provisioning.result.NetworkWaitResult;
import org.chromium.arc.applauncher.util.TimingUtil;

/**
 * Network connectivity helpers for provisioning.
 */
public class NetworkUtil {
    private static final String TAG = "ArcNetworkUtil";

    private final Context mContext;

    public NetworkUtil(Context context) {
        mContext = context;
    }

    /**
     * Blocks until a network is connected or the timeout passes. Must not be called on the main
     * thread.
     *
     * @param timeoutMinutes how long to wait, in minutes.
     * @return whether a network got connected and how long the wait took.
     */
    public NetworkWaitResult waitForNetworkConnection(long timeoutMinutes) {
        final long startMs = SystemClock.elapsedRealtime();
        final ConnectivityManager connectivityManager =
                mContext.getSystemService(ConnectivityManager.class);
        if (isConnected(connectivityManager)) {
            return new NetworkWaitResult(true, TimingUtil.getTimeSinceMs(startMs));
        }

        Log.i(TAG, "Waiting for network connection...");
        final CountDownLatch connected = new CountDownLatch(1);
        final ConnectivityManager.NetworkCallback callback =
                new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        connected.countDown();
                    }
                };
        connectivityManager.registerDefaultNetworkCallback(callback);
        boolean succeeded = false;
        try {
            // Checked again after registering, so a connection made in between is not missed.
            succeeded = isConnected(connectivityManager)
                    || connected.await(timeoutMinutes, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Log.w(TAG, "Waiting for network was interrupted.", e);
        } finally {
            connectivityManager.unregisterNetworkCallback(callback);
        }
        final NetworkWaitResult result =
                new NetworkWaitResult(succeeded, TimingUtil.getTimeSinceMs(startMs));
        Log.i(TAG, result.toString());
        return result;
    }

    private static boolean isConnected(ConnectivityManager connectivityManager) {
        final NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
