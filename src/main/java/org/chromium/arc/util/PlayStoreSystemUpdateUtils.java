/*
 * Applies, early on each boot, the host's choice about system updates through the Play Store. The
 * boot property ro.boot.play_store_system_update holds "1" (enable), "0" (disable) or nothing (no
 * override); the choice is written to a global setting that the Play Store reads, so a boot
 * without the property clears an override left by an earlier boot.
 */
package org.chromium.arc.util;

import android.content.Context;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;

/**
 * Overrides whether the Play Store may apply system updates.
 */
public final class PlayStoreSystemUpdateUtils {
    private static final String TAG = "ArcPlayStoreSystemUpdateUtils";

    private static final String PROP_SYSTEM_UPDATE = "ro.boot.play_store_system_update";
    private static final String SETTING_SYSTEM_UPDATE_ENABLED =
            "arc_play_store_system_update_enabled";

    private PlayStoreSystemUpdateUtils() {}

    /**
     * Sets the override for the current boot from the boot property.
     */
    public static void setEnabledOverride(Context context) {
        final String value = SystemProperties.get(PROP_SYSTEM_UPDATE);
        final String override;
        switch (value) {
            case "0":
            case "1":
                override = value;
                break;
            case "":
                override = null;
                break;
            default:
                Log.wtf(TAG, "Unknown property " + PROP_SYSTEM_UPDATE + " " + value);
                return;
        }
        Log.i(TAG, "Play Store system update override: "
                + (override == null ? "none" : override));
        Settings.Global.putString(
                context.getContentResolver(), SETTING_SYSTEM_UPDATE_ENABLED, override);
    }
}
