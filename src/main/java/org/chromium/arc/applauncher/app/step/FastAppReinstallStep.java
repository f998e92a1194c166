/*
 * Starts a foreground service in the org.chromium.arc.gms package, passing an account name and an
 * array of package names, and does not wait for any reply. Nothing is started when the account
 * name is null.
 */
package org.chromium.arc.applauncher.app.step;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Performs fast app reinstall service launch request and handles it on the service side.
 */
public class FastAppReinstallStep implements Runnable {
    private static final String TAG = "ArcFastAppReinstallStep";

    private static final String ACTION_START_PLAY_FAST_APP_REINSTALL =
            "org.chromium.arc.gms.action.START_PLAY_FAST_APP_REINSTALL";

    private final Context mContext;
    private final String mAccountName;
    private final String[] mArcPackageNames;

    public FastAppReinstallStep(
            Context context,
            String accountName,
            String[] arcPackageNames) {
        mContext = context;
        mAccountName = accountName;
        mArcPackageNames = arcPackageNames;
    }

    @Override
    public void run() {
        Log.i(TAG, "FastAppReinstallStep...");
        // Only null is rejected here. Unlike PAIStep, an empty account name still starts the
        // service.
        if (mAccountName == null) {
            Log.e(TAG, "No accounts available, cannot setup FastAppReinstall.");
            return;
        }

        final Intent intent = new Intent(ACTION_START_PLAY_FAST_APP_REINSTALL);
        // Services must be started with an explicit intent. setPackage limits delivery to a
        // service in that one package.
        intent.setPackage("org.chromium.arc.gms");
        intent.putExtra("account_name", mAccountName);
        intent.putExtra("package_names", mArcPackageNames);

        // startForegroundService will return null on failure and Exception on SecurityException.
        mContext.startForegroundService(intent);
    }
}
