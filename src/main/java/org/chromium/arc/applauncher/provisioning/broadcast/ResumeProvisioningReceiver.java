/*
 * Restarts AppLauncherService when the resume broadcast arrives, but only if SystemPropertyHelper
 * reports provisioning as paused; otherwise it logs a wtf and does nothing.
 */
package org.chromium.arc.applauncher.provisioning.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.chromium.arc.applauncher.AppLauncherService;
import org.chromium.arc.util.SystemPropertyHelper;

/**
 * BroadcastReceiver that resumes paused provisioning by starting AppLauncherService.
 */
public final class ResumeProvisioningReceiver extends BroadcastReceiver {
    private static final String TAG = "Arc" + ResumeProvisioningReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only resume if provisioning is paused.
        if (!SystemPropertyHelper.isProvisioningPaused()) {
            Log.wtf(TAG, "Provisioning started without being paused");
            return;
        }
        Log.i(TAG, "Resuming provisioning");
        // Starting the service is the whole resume action; no state is cleared here.
        AppLauncherService.start(context);
    }
}
