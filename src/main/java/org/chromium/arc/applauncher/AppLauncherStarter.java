/*
 * Starts AppLauncherService for every broadcast it receives unless provisioning is paused; for the
 * boot-completed action it first records boot completion.
 */
package org.chromium.arc.applauncher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.chromium.arc.util.SystemPropertyHelper;

/**
 * Tracks the boot completed event and starts AppLauncherService.
 */
public final class AppLauncherStarter extends BroadcastReceiver {
    private static final String TAG = "ArcAppLauncherStarter";

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            Log.i(TAG, "ArcAppLauncher:started");
            // This is recorded before the pause check, so boot completion is marked even when the
            // service is not started.
            SystemPropertyHelper.setBootCompleted();
        }
        Log.i(TAG, "Event received: " + intent + ".");

        if (SystemPropertyHelper.isProvisioningPaused()) {
            Log.i(TAG, "Provisioning is paused in test image.");
            return;
        }

        AppLauncherService.start(context);
    }
}
