/*
 * Receives install-status broadcasts and only logs them. It is registered with INSTALL_PACKAGES as
 * the base receiver's third argument, and it changes no state.
 */
package org.chromium.arc.applauncher.app.broadcast;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.chromium.arc.applauncher.broadcast.ArcBroadcastReceiver;

/**
 * BroadcastReceiver for intents from Google Play Installed Packages Api.
 */
public class InstallStatusReceiver extends ArcBroadcastReceiver {
    public InstallStatusReceiver(Context context) {
        super(context,
                new String[] {"com.google.android.finsky.installapi.ACTION_INSTALL_STATUS"},
                Manifest.permission.INSTALL_PACKAGES);
    }

    @Override
    protected void onBroadcast(Intent intent) {
        String packageName = intent.getStringExtra("package_name");
        // Missing int extras default to 0, so an absent event or error code logs as 0 and looks
        // the same as a real 0. A missing package name logs as null.
        int packageEvent = intent.getIntExtra("package_event", 0);
        int statusCode = intent.getIntExtra("error_code", 0);
        Log.i(getTag(),
                "onInstallEvent for package " + packageName + ", event=" + packageEvent
                        + ", status_code=" + statusCode);
    }
}
