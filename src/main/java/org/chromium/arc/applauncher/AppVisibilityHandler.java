/*
 * Hides or restores a fixed set of packages for the system user, choosing between a default list
 * and a managed-user list by an integer type. Each package's hidden state is read first and
 * written only when it differs from the one requested, so repeated calls change nothing and log
 * nothing.
 */
package org.chromium.arc.applauncher;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.UserHandle;
import android.util.Log;

public final class AppVisibilityHandler {
    private static final String TAG = "ArcAppVisibilityHandler";

    // Packages that are hidden on boot.
    private static final String[] PACKAGES_TO_HIDE_ON_BOOT_DEFAULT = { "com.android.vending" };
    private static final String[] PACKAGES_TO_HIDE_ON_BOOT_MANAGED_USER = {
            "com.google.android.apps.work.clouddpc.arc" };

    /**
     * Sets a list of packages visible or hidden, depending on the boolean parameter, for a given
     * package list type.
     * @param context  Context to use.
     * @param packageListType  Type of a package list: 0 for the default packages, 1 for the
     *                         managed user packages.
     * @param visible  If true, make packages visible. Hide otherwise.
     */
    public static void setVisible(Context context, int packageListType, boolean visible) {
        PackageManager pm = context.getPackageManager();

        String[] packages;
        // Any type other than 0 or 1 is logged with wtf and leaves every package untouched.
        switch (packageListType) {
            case 0:
                packages = PACKAGES_TO_HIDE_ON_BOOT_DEFAULT;
                break;
            case 1:
                packages = PACKAGES_TO_HIDE_ON_BOOT_MANAGED_USER;
                break;
            default:
                Log.wtf(TAG, "Unrecognized scope of packages: " + packageListType + ".");
                return;
        }

        for (String packageToHide : packages) {
            boolean hidden = pm.getApplicationHiddenSettingAsUser(packageToHide, UserHandle.SYSTEM);
            // getApplicationHiddenSettingAsUser returns TRUE if the application is hidden.
            if (hidden != !visible) {
                pm.setApplicationHiddenSettingAsUser(packageToHide, !visible, UserHandle.SYSTEM);
                if (visible) {
                    Log.i(TAG, "Visibility is restored for the package " + packageToHide + ".");
                } else {
                    Log.i(TAG, "Package " + packageToHide + " was hidden.");
                }
            }
        }
    }
}
