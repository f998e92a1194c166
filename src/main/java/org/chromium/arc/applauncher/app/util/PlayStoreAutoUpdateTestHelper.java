/*
 * Reads the boot property ro.boot.play_store_auto_update and, when it is "0" or "1", forces Play
 * Store auto-update off or on for tests. Forcing sets a test flag through FlagsUtil, then starts a
 * foreground service in the org.chromium.arc.gms package as the system user, passing the choice as
 * the "enable" extra.
 */
package org.chromium.arc.applauncher.app.util;

import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.util.Log;

import org.chromium.arc.applauncher.provisioning.util.FlagsUtil;

/**
 * Helper class for tests to set up Play Store auto-update state.
 */
public class PlayStoreAutoUpdateTestHelper {
    private static final String TAG = "ArcPlayStoreAutoUpdateHelper";

    /**
     * Overrides Play Store auto-update state if ro.boot.play_store_auto_update is set.
     */
    public static void overridePlayStoreAutoUpdate(Context context) {
        final String readValue = SystemProperties.get("ro.boot.play_store_auto_update");

        switch (readValue) {
            // An unset property reads as an empty string, which leaves the auto-update state
            // untouched.
            case "":
                break;
            case "0":
                overridePlayStoreAutoUpdate(context, false);
                break;
            case "1":
                overridePlayStoreAutoUpdate(context, true);
                break;
            default:
                Log.wtf(TAG,
                        "Unknown property ro.boot.play_store_auto_update " + readValue);
                break;
        }
    }

    private static void overridePlayStoreAutoUpdate(Context context, boolean enable) {
        Log.i(TAG, "Play Store auto-update is forced to " + (enable ? "on" : "off"));
        FlagsUtil.enableChimeraConfigCheckinForTest(context, enable);

        // Asks a GMS service to enable or disable Play Store auto-update.
        final Intent serviceIntent =
                new Intent("org.chromium.arc.gms.action.ENABLE_PLAY_STORE_AUTO_UPDATE");
        serviceIntent.setPackage("org.chromium.arc.gms");
        serviceIntent.putExtra("enable", enable);
        // startForegroundServiceAsUser returns null when no matching service exists; that is only
        // logged, and the flag set above stays in effect.
        if (context.startForegroundServiceAsUser(serviceIntent, UserHandle.SYSTEM) == null) {
            Log.wtf(TAG,
                    "Could not start service for enable Play Store auto-update");
        }
    }
}
