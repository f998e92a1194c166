/*
 * Listens for the app-policy-changed broadcast and asks the owning AppLauncherService to rebuild
 * its app list. A failure of that asynchronous refresh is logged with Log.wtf and is not rethrown.
 */
package org.chromium.arc.applauncher.app.broadcast;

import android.content.Intent;
import android.util.Log;

import org.chromium.arc.applauncher.AppLauncherService;
import org.chromium.arc.applauncher.broadcast.ArcBroadcastReceiver;

/**
 * BroadcastReceiver for intents ACTION_APP_POLICY_CHANGED sent by CloudDPC.
 */
public class AppPolicyChangedReceiver extends ArcBroadcastReceiver {
    private final AppLauncherService mOwner;

    public AppPolicyChangedReceiver(AppLauncherService owner) {
        super(owner, /* action= */
                new String[] {"com.google.android.apps.work.clouddpc.arc.APP_POLICY_CHANGED"},
                "org.chromium.arc.applauncher.APP_POLICY_CHANGED");
        mOwner = owner;
    }

    @Override
    protected void onBroadcast(Intent intent) {
        // exceptionally only runs when the refresh fails, and returning null completes the derived
        // future normally, so the error stops at the log.
        mOwner.refreshAppList().exceptionally(e -> {
            Log.wtf(getTag(), e);
            return null;
        });
    }
}
