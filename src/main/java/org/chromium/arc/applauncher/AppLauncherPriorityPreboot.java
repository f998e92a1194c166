/*
 * On an early boot event, applies the Play Store system update override and, on a device that is
 * not yet provisioned, turns off DroidGuard results for check-in and pings the DroidGuard service
 * in GMS Core. It then starts AppLauncherService unless provisioning is paused.
 */
package org.chromium.arc.applauncher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.chromium.arc.applauncher.provisioning.util.FlagsUtil;
import org.chromium.arc.util.PlayStoreSystemUpdateUtils;
import org.chromium.arc.util.ProvisioningUtils;
import org.chromium.arc.util.SystemPropertyHelper;

/**
 * Starts AppLauncherService on an early boot event.
 */
public final class AppLauncherPriorityPreboot extends BroadcastReceiver {
    private static final String TAG = "ArcAppLauncherPriorityPreboot";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "Event received: " + intent + ".");

        // Enable/disable Play Store system update on current boot.
        PlayStoreSystemUpdateUtils.setEnabledOverride(context);

        // Both DroidGuard steps run only while the device is unprovisioned, and they run before
        // the pause check.
        if (!ProvisioningUtils.isDeviceProvisioned(context)) {
            // Disable DroidGuard results for check-in.
            FlagsUtil.enableDroidGuardResultsForCheckin(context, false);
            // Ping the DroidGuard service in GMS Core.
            context.startService(new Intent("com.google.android.gms.droidguard.service.PING")
                    .setPackage("com.google.android.gms"));
        }

        // The service start is skipped here, but the update override and DroidGuard steps above
        // have already run.
        if (SystemPropertyHelper.isProvisioningPaused()) {
            Log.i(TAG, "Provisioning is paused in test image.");
            return;
        }

        // Start main service to handle requests.
        AppLauncherService.start(context);
    }
}
