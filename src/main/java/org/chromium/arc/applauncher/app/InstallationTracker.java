/*
 * Reports package installs to Chrome while it is connected. It listens to the package installer's
 * sessions: once a session's package is known (at creation, or on a later session event when the
 * installer names the package only then) Chrome is told the installation started, and when the
 * session finishes it is told the result. Hosts older than the version that has these calls get
 * nothing and no listener is registered. Session events arrive on the main thread; the host is
 * cleared by stop() under this object's lock, so an event racing with stop is dropped.
 */
package org.chromium.arc.applauncher.app;

import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import com.android.internal.annotations.GuardedBy;

import org.chromium.arc.mojom.AppHost;
import org.chromium.arc.mojom.InstallationResult;

/**
 * Watches install sessions and relays their start and result to Chrome.
 */
public class InstallationTracker extends PackageInstaller.SessionCallback {
    private static final String TAG = "ArcInstallationTracker";

    /**
     * First AppHost version with onInstallationStarted and onInstallationFinished.
     */
    private static final int MIN_HOST_VERSION_FOR_INSTALLATION_EVENTS = 24;

    private final PackageInstaller mPackageInstaller;

    @GuardedBy("this")
    private AppHost mAppHost;

    /**
     * Package names of the sessions reported as started, by session id. Main thread only.
     */
    private final SparseArray<String> mStartedSessions = new SparseArray<>();

    public InstallationTracker(PackageManager packageManager, AppHost appHost, int hostVersion) {
        mPackageInstaller = packageManager.getPackageInstaller();
        if (hostVersion < MIN_HOST_VERSION_FOR_INSTALLATION_EVENTS) {
            Log.i(TAG, "AppHost version " + hostVersion + " takes no installation events.");
            return;
        }
        mAppHost = appHost;
        mPackageInstaller.registerSessionCallback(this, new Handler(Looper.getMainLooper()));
        Log.d(TAG, "Start tracking installations.");
    }

    /**
     * Stops reporting; later session events are ignored.
     */
    public void stop() {
        Log.d(TAG, "Stop tracking installations.");
        synchronized (this) {
            mAppHost = null;
        }
        mPackageInstaller.unregisterSessionCallback(this);
    }

    @Override
    public void onCreated(int sessionId) {
        reportStartedIfKnown(sessionId);
    }

    @Override
    public void onBadgingChanged(int sessionId) {
        reportStartedIfKnown(sessionId);
    }

    @Override
    public void onActiveChanged(int sessionId, boolean active) {
        reportStartedIfKnown(sessionId);
    }

    @Override
    public void onProgressChanged(int sessionId, float progress) {
        reportStartedIfKnown(sessionId);
    }

    @Override
    public void onFinished(int sessionId, boolean success) {
        // Only sessions whose start was reported get a result.
        final String packageName = mStartedSessions.get(sessionId);
        if (packageName == null) {
            return;
        }
        mStartedSessions.remove(sessionId);
        Log.i(TAG, "Installation of " + packageName + " finished, success: " + success + ".");
        final InstallationResult result = new InstallationResult();
        result.packageName = packageName;
        result.success = success;
        synchronized (this) {
            if (mAppHost == null) {
                return;
            }
            mAppHost.onInstallationFinished(result);
        }
    }

    /**
     * Reports the start of the session once, as soon as its package name is known.
     */
    private void reportStartedIfKnown(int sessionId) {
        if (mStartedSessions.get(sessionId) != null) {
            return;
        }
        final PackageInstaller.SessionInfo info = mPackageInstaller.getSessionInfo(sessionId);
        if (info == null || info.getAppPackageName() == null) {
            return;
        }
        final String packageName = info.getAppPackageName();
        mStartedSessions.put(sessionId, packageName);
        Log.i(TAG, "Installation of " + packageName + " started.");
        synchronized (this) {
            if (mAppHost == null) {
                return;
            }
            mAppHost.onInstallationStarted(packageName);
        }
    }
}
