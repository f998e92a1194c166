/*
 * Sets boolean flags of the GMS helper package. Each setter starts the helper's SET_FLAG service
 * with the flag's name and value; the helper stores the value for the GMS feature it controls.
 * Nothing comes back; a failed start is only logged.
 */
package org.chromium.arc.applauncher.provisioning.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Overrides flags of the GMS helper package.
 */
public final class FlagsUtil {
    private static final String TAG = "ArcFlagsUtil";

    private static final String PACKAGE_GMS = "org.chromium.arc.gms";
    private static final String ACTION_SET_FLAG = "org.chromium.arc.gms.action.SET_FLAG";
    private static final String EXTRA_FLAG_NAME = "flag_name";
    private static final String EXTRA_FLAG_VALUE = "flag_value";

    /** Whether check-in sends DroidGuard results. */
    private static final String FLAG_DROIDGUARD_RESULTS_FOR_CHECKIN =
            "droidguard_results_for_checkin_enabled";
    /** Whether the Chimera config check-in runs; set by tests only. */
    private static final String FLAG_CHIMERA_CONFIG_CHECKIN =
            "chimera_config_checkin_enabled";
    /** Whether the IPA GCM task Chimera service (media store maintenance) runs. */
    private static final String FLAG_IPA_GCM_TASK_CHIMERA_SERVICE =
            "ipa_gcm_task_chimera_service_enabled";

    private FlagsUtil() {}

    /**
     * Enables or disables sending DroidGuard results with the check-in.
     */
    public static void enableDroidGuardResultsForCheckin(Context context, boolean enable) {
        setFlag(context, FLAG_DROIDGUARD_RESULTS_FOR_CHECKIN, enable);
    }

    /**
     * Enables or disables the Chimera config check-in, for tests.
     */
    public static void enableChimeraConfigCheckinForTest(Context context, boolean enable) {
        setFlag(context, FLAG_CHIMERA_CONFIG_CHECKIN, enable);
    }

    /**
     * Disables the IPA GCM task Chimera service, for tests.
     */
    public static void disableIpaGcmTaskChimeraServiceForTest(Context context) {
        setFlag(context, FLAG_IPA_GCM_TASK_CHIMERA_SERVICE, false);
    }

    private static void setFlag(Context context, String name, boolean value) {
        Log.i(TAG, "Setting flag " + name + " to " + value);
        final Intent intent = new Intent(ACTION_SET_FLAG)
                .setPackage(PACKAGE_GMS)
                .putExtra(EXTRA_FLAG_NAME, name)
                .putExtra(EXTRA_FLAG_VALUE, value);
        if (context.startForegroundService(intent) == null) {
            Log.e(TAG, "Could not start " + PACKAGE_GMS + " to set flag " + name);
        }
    }
}
