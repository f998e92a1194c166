/*
 * Listens for one force-reauth action. On the first delivery it records through
 * SystemPropertyHelper that re-auth must be forced on the next boot, then unregisters so that
 * later deliveries are not handled.
 */
package org.chromium.arc.applauncher.provisioning.broadcast;

import android.content.Context;
import android.content.Intent;

import org.chromium.arc.applauncher.broadcast.ArcBroadcastReceiver;
import org.chromium.arc.util.SystemPropertyHelper;

/**
 * ArcBroadcastReceiver that receives the CloudDPC ACTION_FORCE_REAUTH signal and requests a
 * forced re-auth on the next boot.
 */
public class ForceReauthReceiver extends ArcBroadcastReceiver {
    public ForceReauthReceiver(final Context context) {
        super(context, new String[] {"com.google.android.apps.work.clouddpc.arc.ACTION_FORCE_REAUTH"},
                "org.chromium.arc.applauncher.FORCE_REAUTH");
    }

    /**
     * The intent's extras are never read; the arrival of the action alone is the signal.
     */
    @Override
    protected void onBroadcast(Intent intent) {
        SystemPropertyHelper.setForceReauthOnNextBoot(true);

        // Once reauth is signaled we can safely unregister the receiver.
        unregister();
    }
}
