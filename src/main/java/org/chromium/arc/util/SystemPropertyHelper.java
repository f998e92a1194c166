/*
 * Names and reads/writes the system properties the launcher keeps its provisioning state in:
 * boot-time switches given by the image (ro.boot.*), state kept across reboots (persist.sys.arc.*)
 * and per-boot results that tools and tests read back (sys.arc.*).
 */
package org.chromium.arc.util;

import android.os.SystemProperties;

/**
 * Typed access to the launcher's system properties.
 */
public final class SystemPropertyHelper {
    /** Set by a test image to keep provisioning from starting until it is resumed. */
    private static final String PROP_PROVISIONING_PAUSED = "ro.boot.arc_pause_provisioning";
    /** Set by the host when the device runs in developer mode. */
    private static final String PROP_DEVELOPER_MODE = "ro.boot.dev_mode";

    /**
     * Set by the host when the account changes between managed and regular: 1 to regular,
     * 2 to managed; unset or 0 when there is no transition.
     */
    private static final String PROP_MANAGEMENT_TRANSITION = "ro.boot.arc_management_transition";

    private static final String PROP_MAIN_ACCOUNT = "persist.sys.arc.main_account";
    private static final String PROP_FORCE_REAUTH = "persist.sys.arc.force_reauth";
    private static final String PROP_MAIN_ACCOUNT_MANAGED = "persist.sys.arc.main_account_managed";
    private static final String PROP_MAIN_ACCOUNT_TYPE = "persist.sys.arc.main_account_type";
    private static final String PROP_LOGIN_ENFORCED = "persist.sys.arc.login_enforced";

    private static final String PROP_BOOT_COMPLETED = "sys.arc.applauncher.boot_completed";
    private static final String PROP_CHECKIN_RESULT = "sys.arc.checkin_result";
    private static final String PROP_ACCOUNT_CHECK_RESULT = "sys.arc.account_check_result";
    private static final String PROP_SIGN_IN_RESULT = "sys.arc.signin_result";
    private static final String PROP_MANAGEMENT_TRANSITION_COMPLETED =
            "sys.arc.management_transition_completed";
    /** Tells the ureadahead pack generator of ARCVM that boot is done and it may exit. */
    private static final String PROP_UREADAHEAD_EXIT = "sys.arcvm.ureadahead_exit";

    private SystemPropertyHelper() {}

    /** Records that the launcher saw the boot completion. */
    public static void setBootCompleted() {
        SystemProperties.set(PROP_BOOT_COMPLETED, "1");
    }

    /** Returns true if the image asks to hold provisioning until it is resumed. */
    public static boolean isProvisioningPaused() {
        return SystemProperties.getBoolean(PROP_PROVISIONING_PAUSED, false);
    }

    /** Returns true if the device runs in developer mode. */
    public static boolean isDeveloperModeOn() {
        return SystemProperties.getBoolean(PROP_DEVELOPER_MODE, false);
    }

    /** Returns the management transition of this boot: 0 none, 1 to regular, 2 to managed. */
    public static int getManagementTransition() {
        return SystemProperties.getInt(PROP_MANAGEMENT_TRANSITION, 0);
    }

    /** Returns the name of the main account, or an empty string when none was stored. */
    public static String getMainAccountName() {
        return SystemProperties.get(PROP_MAIN_ACCOUNT, "");
    }

    /** Stores the name of the main account. */
    public static void setMainAccountName(String accountName) {
        SystemProperties.set(PROP_MAIN_ACCOUNT, accountName);
    }

    /** Returns true if a re-authentication was requested for the next boot. */
    public static boolean getForceReauthOnNextBoot() {
        return SystemProperties.getBoolean(PROP_FORCE_REAUTH, false);
    }

    /** Requests or clears a re-authentication on the next boot. */
    public static void setForceReauthOnNextBoot(boolean forceReauth) {
        SystemProperties.set(PROP_FORCE_REAUTH, forceReauth ? "1" : "0");
    }

    /** Returns true if the main account is a managed account. */
    public static boolean isMainAccountManaged() {
        return SystemProperties.getBoolean(PROP_MAIN_ACCOUNT_MANAGED, false);
    }

    /** Stores whether the main account is a managed account. */
    public static void setMainAccountManaged(boolean managed) {
        SystemProperties.set(PROP_MAIN_ACCOUNT_MANAGED, managed ? "1" : "0");
    }

    /**
     * Returns the type code of the main account as given by Chrome, or -1 when none was stored.
     */
    public static int getMainAccountType() {
        return SystemProperties.getInt(PROP_MAIN_ACCOUNT_TYPE, -1);
    }

    /** Stores the type code of the main account as given by Chrome. */
    public static void setMainAccountType(int accountType) {
        SystemProperties.set(PROP_MAIN_ACCOUNT_TYPE, Integer.toString(accountType));
    }

    /** Returns true if the first sign-in was enforced, i.e. it came with credentials. */
    public static boolean isLoginEnforced() {
        return SystemProperties.getBoolean(PROP_LOGIN_ENFORCED, false);
    }

    /** Stores whether the first sign-in was enforced. */
    public static void setLoginEnforced(boolean enforced) {
        SystemProperties.set(PROP_LOGIN_ENFORCED, enforced ? "1" : "0");
    }

    /** Stores the short form of the last check-in result. */
    public static void setCheckinResult(String result) {
        SystemProperties.set(PROP_CHECKIN_RESULT, result);
    }

    /** Stores the short form of the last account check result. */
    public static void setAccountCheckResult(String result) {
        SystemProperties.set(PROP_ACCOUNT_CHECK_RESULT, result);
    }

    /** Stores the short form of the last sign-in result. */
    public static void setSignInResult(String result) {
        SystemProperties.set(PROP_SIGN_IN_RESULT, result);
    }

    /** Returns true if the management transition was completed during this boot. */
    public static boolean isManagementTransitionCompleted() {
        return SystemProperties.getBoolean(PROP_MANAGEMENT_TRANSITION_COMPLETED, false);
    }

    /** Marks the management transition as completed for this boot. */
    public static void setManagementTransitionCompleted() {
        SystemProperties.set(PROP_MANAGEMENT_TRANSITION_COMPLETED, "1");
    }

    /** Lets the ureadahead pack generator exit. */
    public static void setUReadAheadExit() {
        SystemProperties.set(PROP_UREADAHEAD_EXIT, "1");
    }
}
