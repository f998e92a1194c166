/*
 * Answers the provisioning questions the launcher asks at boot and during sign-in: whether the
 * device is provisioned (Settings.Global), which Google accounts AccountManager holds, which of
 * them is the main account (its name is kept in a system property), whether a main account and a
 * check-in are expected for the account type Chrome gave, and whether a transition between a
 * managed and a regular account is under way.
 */
package org.chromium.arc.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Static helpers about the provisioning state of the device.
 */
public final class ProvisioningUtils {
    private static final String TAG = "ArcProvisioningUtils";

    /** Account type of Google accounts in AccountManager. */
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    /** Chrome's account type code of offline demo mode, which has no Google account. */
    private static final int ACCOUNT_TYPE_OFFLINE_DEMO = 5;

    /** Values of SystemPropertyHelper.getManagementTransition(). */
    private static final int TRANSITION_TO_REGULAR = 1;
    private static final int TRANSITION_TO_MANAGED = 2;

    /** Values returned by getMainAccountResolutionStatus(). */
    private static final int RESOLUTION_STATUS_RESOLVED = 0;
    private static final int RESOLUTION_STATUS_NOT_EXPECTED = 1;
    private static final int RESOLUTION_STATUS_NAME_NOT_SET = 2;
    private static final int RESOLUTION_STATUS_ACCOUNT_NOT_FOUND = 3;

    /** The device admin receiver of the CloudDPC package. */
    public static final ComponentName CLOUDDPC_COMPONENT_NAME = new ComponentName(
            "com.google.android.apps.work.clouddpc.arc",
            "com.google.android.apps.work.clouddpc.arc.receivers.CloudDeviceAdminReceiver");

    private ProvisioningUtils() {}

    /** Returns true if the device was marked provisioned in Settings.Global. */
    public static boolean isDeviceProvisioned(Context context) {
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.DEVICE_PROVISIONED, 0) != 0;
    }

    /** Returns the names of the Google accounts on the device, in AccountManager's order. */
    public static List<String> getGoogleAccountNames(Context context) {
        final List<String> names = new ArrayList<>();
        for (Account account : getGoogleAccounts(context)) {
            names.add(account.name);
        }
        return names;
    }

    /** Returns the Google account with the given name, if the device has it. */
    public static Optional<Account> getGoogleAccountByName(Context context, String accountName) {
        return Arrays.stream(getGoogleAccounts(context))
                .filter(account -> account.name.equals(accountName))
                .findFirst();
    }

    /** Returns the distinct types of all accounts on the device, joined by commas. */
    public static String getAccountTypesInUse(Context context) {
        final Set<String> types = new LinkedHashSet<>();
        for (Account account : AccountManager.get(context).getAccounts()) {
            types.add(account.type);
        }
        return TextUtils.join(",", types);
    }

    /** Stores {@code accountName} as the name of the main account. */
    public static void setMainAccount(String accountName) {
        Log.i(TAG, "Setting main account");
        SystemPropertyHelper.setMainAccountName(accountName);
    }

    /**
     * Returns the main account, or null when no main account was stored or the device no longer
     * has it.
     */
    public static Account getMainAccount(Context context) {
        final String name = SystemPropertyHelper.getMainAccountName();
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        return getGoogleAccountByName(context, name).orElse(null);
    }

    /** Returns the name of the main account, or null when there is none on the device. */
    public static String getMainAccountName(Context context) {
        final Account account = getMainAccount(context);
        return account != null ? account.name : null;
    }

    /** Returns true if {@code accountName} names the main account. */
    public static boolean isMainAccount(Context context, String accountName) {
        return accountName != null && accountName.equals(getMainAccountName(context));
    }

    /**
     * Returns true if the device should have a main account: the sign-in came with credentials and
     * the account type is one with a Google account (every type but offline demo).
     */
    public static boolean isMainAccountExpected(Context context) {
        return SystemPropertyHelper.isLoginEnforced()
                && SystemPropertyHelper.getMainAccountType() != ACCOUNT_TYPE_OFFLINE_DEMO;
    }

    /** Returns true if a main account is expected but is not on the device. */
    public static boolean isMainAccountUnknown(Context context) {
        return isMainAccountExpected(context) && getMainAccount(context) == null;
    }

    /**
     * Makes the work account the main account: the account added by the managed sign-in, which is
     * the only Google account on the device then.
     * @return true if a main account was set.
     */
    public static boolean setWorkAccountAsMain(Context context) {
        final Account[] accounts = getGoogleAccounts(context);
        if (accounts.length != 1) {
            Log.e(TAG, "Cannot pick a work account among " + accounts.length
                    + " Google accounts.");
            return false;
        }
        setMainAccount(accounts[0].name);
        return true;
    }

    /**
     * Tells how far the main account could be resolved: 0 resolved, 1 not expected, 2 no name
     * stored, 3 the stored account is not on the device.
     */
    public static int getMainAccountResolutionStatus(Context context) {
        if (!isMainAccountExpected(context)) {
            return RESOLUTION_STATUS_NOT_EXPECTED;
        }
        if (TextUtils.isEmpty(SystemPropertyHelper.getMainAccountName())) {
            return RESOLUTION_STATUS_NAME_NOT_SET;
        }
        return getMainAccount(context) != null
                ? RESOLUTION_STATUS_RESOLVED : RESOLUTION_STATUS_ACCOUNT_NOT_FOUND;
    }

    /** Returns true if the device is expected to check in; offline demo mode never does. */
    public static boolean isCheckinExpected() {
        return SystemPropertyHelper.getMainAccountType() != ACCOUNT_TYPE_OFFLINE_DEMO;
    }

    /** Returns true if a provisioned device is still moving from a regular to a managed account. */
    public static boolean isTransitioningToManaged(Context context) {
        return isTransitionPending(context, TRANSITION_TO_MANAGED);
    }

    /** Returns true if a provisioned device is still moving from a managed to a regular account. */
    public static boolean isTransitioningToRegular(Context context) {
        return isTransitionPending(context, TRANSITION_TO_REGULAR);
    }

    private static boolean isTransitionPending(Context context, int transition) {
        return SystemPropertyHelper.getManagementTransition() == transition
                && !SystemPropertyHelper.isManagementTransitionCompleted()
                && isDeviceProvisioned(context);
    }

    private static Account[] getGoogleAccounts(Context context) {
        return AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
    }
}
