/*
 * Calls AppLauncherService.disableReauthForTesting for every broadcast delivered, whatever its
 * context or intent, so the filter it is registered with alone decides when it fires.
 */
package org.chromium.arc.applauncher.provisioning.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.chromium.arc.applauncher.AppLauncherService;

/**
 * BroadcastReceiver that triggers AppLauncherService.disableReauthForTesting on any broadcast it
 * receives.
 */
public final class DisableReauthForTesting extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppLauncherService.disableReauthForTesting();
    }
}
