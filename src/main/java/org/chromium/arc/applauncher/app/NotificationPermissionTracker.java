/*
 * Relays changes of the notification-posting app op to Chrome through an AppHost. The constructor
 * registers this object as the op listener, and each onOpChanged call resolves the package's uid
 * for the current user, reads the op's current mode and forwards allowed as enabled and ignored as
 * disabled. The host is read and cleared only under the caller-supplied lock, so stop() and a
 * callback arriving at the same moment cannot both use it.
 */
package org.chromium.arc.applauncher.app;

import android.app.AppOpsManager;
import android.content.pm.PackageManager;
import android.os.UserHandle;
import android.util.Log;

import com.android.internal.annotations.GuardedBy;

import org.chromium.arc.mojom.AppHost;

/**
 * Watches for changes in the user-granted permission to show notifications. Provides
 * notification permission changes to Chrome.
 */
public class NotificationPermissionTracker extends AppOpsManager.OnOpChangedInternalListener {
    private static final String TAG = "NotificationPermissionTracker";

    private final AppOpsManager mAppOpsManager;
    private final PackageManager mPackageManager;
    private final Object mLock;
    @GuardedBy("mLock")
    private AppHost mAppHost;

    public NotificationPermissionTracker(
            AppOpsManager appOpsManager,
            PackageManager packageManager,
            AppHost appHost,
            Object lock) {
        mAppOpsManager = appOpsManager;
        mPackageManager = packageManager;
        mAppHost = appHost;
        mLock = lock;

        // Passing a null package name asks AppOpsManager for changes to this op in every package,
        // not just one.
        mAppOpsManager.startWatchingMode(AppOpsManager.OP_POST_NOTIFICATION, null, this);
        Log.d(TAG, "Start tracking notification permissions.");
    }

    @Override
    public void onOpChanged(int op, String packageName) {
        if (op != AppOpsManager.OP_POST_NOTIFICATION) {
            Log.wtf(TAG, "onOpChanged called with unexpected op type: " + op);
            return;
        }

        int uid;
        try {
            uid = mPackageManager.getPackageUidAsUser(
                    packageName,
                    UserHandle.myUserId());
        } catch (PackageManager.NameNotFoundException e) {
            Log.wtf(TAG, "Cannot find system package", e);
            return;
        }

        // The op is re-read here rather than trusted from the callback, and checkOpNoThrow reports
        // a mode instead of throwing on a uid and package mismatch.
        int mode = mAppOpsManager.checkOpNoThrow(
                AppOpsManager.OP_POST_NOTIFICATION, uid, packageName);
        // Only allowed and ignored map to a boolean; any other mode is logged and nothing is sent.
        if (mode != AppOpsManager.MODE_ALLOWED && mode != AppOpsManager.MODE_IGNORED) {
            Log.wtf(TAG, "Unexpected mode returned: " + mode);
            return;
        }

        boolean areEnabled = mode == AppOpsManager.MODE_ALLOWED;
        synchronized (mLock) {
            // Null once stop() has run, so a callback racing with stop is dropped instead of
            // reaching a released host.
            if (mAppHost == null) {
                return;
            }
            mAppHost.onNotificationsEnabledChanged(packageName, areEnabled);
        }
    }

    public void stop() {
        Log.d(TAG, "Stop tracking notification permissions.");
        synchronized (mLock) {
            mAppHost = null;
        }
        // Unregistering happens after the host is cleared, so a late callback finds null rather
        // than a stale host.
        mAppOpsManager.stopWatchingMode(this);
    }
}
