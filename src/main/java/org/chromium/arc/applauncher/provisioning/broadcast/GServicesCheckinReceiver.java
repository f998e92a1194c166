/*
 * Watches the services-changed broadcast so that a caller waiting on device checkin learns when it
 * has happened. Each broadcast starts an asynchronous checkin query through CheckinUtil. The
 * shared future is completed only when that query reports the device is checked in.
 */
package org.chromium.arc.applauncher.provisioning.broadcast;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.concurrent.CompletableFuture;

import org.chromium.arc.applauncher.broadcast.ArcBroadcastReceiver;
import org.chromium.arc.applauncher.provisioning.util.CheckinUtil;

/**
 * ArcBroadcastReceiver that receives GServices changed intents and completes the checkin result
 * future once the device is checked in.
 */
public class GServicesCheckinReceiver extends ArcBroadcastReceiver {
    private final CheckinUtil mCheckinUtil;
    /**
     * Owned by the caller and only ever completed with true here; if checkin never succeeds it
     * stays pending.
     */
    private final CompletableFuture<Boolean> mCheckinResultFuture;

    public GServicesCheckinReceiver(
            Context context, CheckinUtil checkinUtil,
            CompletableFuture<Boolean> checkinResultFuture) {
        super(context, new String[] {"com.google.gservices.intent.action.GSERVICES_CHANGED"}, null);
        mCheckinUtil = checkinUtil;
        mCheckinResultFuture = checkinResultFuture;
    }

    @Override
    protected void setupFilter(IntentFilter filter) {
        super.setupFilter(filter);
        // A higher filter priority places this receiver ahead of lower-priority receivers when the
        // broadcast is delivered in order.
        filter.setPriority(999);
    }

    @Override
    protected void onBroadcast(Intent intent) {
        // The lambda runs when the async query finishes, not inside onReceive. Repeated broadcasts
        // may start several queries, but complete on an already completed future has no effect, so
        // extra successes are harmless.
        mCheckinUtil.isCheckedInAsync(false).thenAccept(isCheckedIn -> {
            Log.d(getTag(), "GServices.CHANGED_ACTION intent received: checkedIn=" + isCheckedIn);
            if (!isCheckedIn) {
                return;
            }

            mCheckinResultFuture.complete(true);
        });
    }
}
