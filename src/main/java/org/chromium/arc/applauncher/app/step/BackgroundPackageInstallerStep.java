/*
 * Asks an install service, through GooglePlayInstallHelper, to install one package for one
 * account, and only logs the outcome. run() stops early when there is no account. Otherwise it
 * obtains a helper, builds a Bundle of install options from the ArcPackageInfo, calls
 * installPackage and reads the status from the reply. The helper is closed on every path.
 */
package org.chromium.arc.applauncher.app.step;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import libcore.io.IoUtils;

import org.chromium.arc.applauncher.app.util.GooglePlayInstallHelper;
import org.chromium.arc.mojom.ArcPackageInfo;

/**
 * Performs install request and handles it on the service side.
 */
public class BackgroundPackageInstallerStep implements Runnable {
    private static final String TAG = "ArcBackgroundPackageInstallerStep";

    private final Context mContext;
    private final String mAccountName;
    private final ArcPackageInfo mPackageInfo;

    public BackgroundPackageInstallerStep(
            Context context,
            String accountName,
            ArcPackageInfo packageInfo) {
        mContext = context;
        mAccountName = accountName;
        mPackageInfo = packageInfo;
    }

    @Override
    public void run() {
        Log.i(TAG, "InstallPackage for " + mPackageInfo.packageName);
        // A null account name is the only precondition checked here. Nothing is sent and no result
        // goes back to any caller.
        if (mAccountName == null) {
            Log.e(TAG, "No accounts available, cannot install package " + mPackageInfo.packageName);
            return;
        }

        Log.e(TAG, "FIXME: BackgroundPackageInstallerStep.run() not fully implemented.");
        GooglePlayInstallHelper helper = null;
        try {
            // The helper is obtained with a blocking call, which is why InterruptedException is
            // caught below.
            helper = GooglePlayInstallHelper.getHelperBlocking(mContext);
            Bundle params = new Bundle();
            params.putBoolean("charging", false);
            params.putBoolean("idle", false);
            params.putLong("android_id", mPackageInfo.lastBackupAndroidId);
            params.putString("account_name", mAccountName);
            // Priority is added only when it is non-zero, so a zero priority leaves the key out of
            // the bundle entirely.
            if (mPackageInfo.priority != 0) params.putInt("priority", mPackageInfo.priority);
            params.putBoolean("show_completion", false);
            params.putBoolean("show_errors", false);
            final Bundle result =
                helper.installPackage(mContext.getPackageName(), mPackageInfo.packageName, params);
            if (result != null) {
                // A reply with no status_code reads as Integer.MIN_VALUE, which is non-zero and so
                // takes the error branch. Only exactly 0 skips it.
                final int statusCode = result.getInt("status_code", Integer.MIN_VALUE);
                Log.i(TAG, "installPackage returned " + statusCode);
                if (statusCode != 0) {
                    final Bundle errorBundle = result.getBundle("error");
                    if (errorBundle != null) {
                        Log.e(TAG, "error reason=" +
                                errorBundle.getString("reason") +
                                ", exception_type=" +
                                errorBundle.getString("exception_type"));
                    }
                }
            } else {
                Log.w(TAG, "installPackage returned null");
            }
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the thread's interrupt flag. Setting it again
            // lets code further up this thread still see the interruption.
            Thread.currentThread().interrupt();  // Restore the interrupted status.
            Log.e(TAG, "Interrupted while using IPlayInstallService: ", e);
        } catch (RemoteException e) {
            Log.e(TAG, "Cannot install package using IPlayInstallService: ", e);
        } finally {
            // Runs after success, remote failure or interruption alike. If getHelperBlocking
            // threw, helper is still null at this point.
            IoUtils.closeQuietly(helper);
        }
    }
}
