/*
 * Looks up an installed package's ApplicationInfo, maps its primary CPU ABI string to a small
 * integer code, and sends that code to IArcMetricsService. logAppPrimaryAbi chains these steps
 * through an Optional. An unknown package or an unrecognized ABI (code -1) ends the chain without
 * recording anything, and a remote failure is only logged.
 */
package org.chromium.arc.applauncher.app.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.util.Log;

import com.android.internal.util.Preconditions;
import com.android.server.arc.metrics.IArcMetricsService;

import java.util.Optional;

/** Utility to record ARC apps' PrimaryAbi usage in metrics */
public class AppPrimaryAbiUtil {

    private static final String TAG = "Arc" + AppPrimaryAbiUtil.class.getSimpleName();

    private final PackageManager mPackageManager;
    private final IArcMetricsService mArcMetricsService;

    public AppPrimaryAbiUtil(
            PackageManager packageManager, IArcMetricsService arcMetricsService) {
        mPackageManager = Preconditions.checkNotNull(packageManager);
        mArcMetricsService = Preconditions.checkNotNull(arcMetricsService);
    }

    /** Logs the primary abi of the app with |packageName|. */
    public void logAppPrimaryAbi(String packageName) {
        // The filter drops -1, so recordMetrics only ever receives codes 0 to 4.
        getApplicationInfo(packageName)
                .map(info -> getPrimaryAbi(info))
                .filter(abi -> abi != -1)
                .ifPresent(abi -> recordMetrics(abi));
    }

    private Optional<ApplicationInfo> getApplicationInfo(String packageName) {
        try {
            // Flags 0 asks for the base info only. An unknown package throws
            // NameNotFoundException, which becomes Optional.empty() below.
            return Optional.of(mPackageManager.getApplicationInfo(packageName, /* flags= */ 0));
        } catch (PackageManager.NameNotFoundException e) {
            Log.wtf(TAG, "Unable to get application info for  " + packageName, e);
            return Optional.empty();
        }
    }

    /**
     * Returns the primary abi of the app referenced by the provided {@link ApplicationInfo},
     * or -1 if it is unknown.
     */
    private int getPrimaryAbi(ApplicationInfo applicationInfo) {
        String abi =
                applicationInfo.primaryCpuAbi != null ? applicationInfo.primaryCpuAbi : "none";
        int primaryAbiInt;

        switch (abi) {
            case "none":
                primaryAbiInt = 0;
                break;
            case "armeabi":
            // Both 32-bit ARM names share code 1. For example, "armeabi-v7a" is recorded as 1, the
            // same as "armeabi".
            case "armeabi-v7a":
                primaryAbiInt = 1;
                break;
            case "arm64-v8a":
                primaryAbiInt = 2;
                break;
            case "x86":
                primaryAbiInt = 3;
                break;
            case "x86_64":
                primaryAbiInt = 4;
                break;
            default:
                Log.wtf(TAG, "Unexpected string for primary abi: "
                        + applicationInfo.primaryCpuAbi + ". Will not record metrics.");
                return -1;

        }

        return primaryAbiInt;
    }

    /** Logs the primaryAbi */
    private void recordMetrics(int primaryAbi) {
        try {
            // A RemoteException is logged and swallowed, so callers of logAppPrimaryAbi never see
            // a failure.
            mArcMetricsService.reportAppPrimaryAbi(primaryAbi);
        } catch (RemoteException e) {
            Log.wtf(TAG, "RemoteException thrown when trying to log app abi.", e);
        }
    }
}
