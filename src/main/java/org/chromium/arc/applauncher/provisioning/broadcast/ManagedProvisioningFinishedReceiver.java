/*
 * Converts one provisioning-finished broadcast into a ProvisionResult future. The status and
 * failure-reason extras are validated into known ranges before the future is completed. A reason
 * is read only when the status is the failure value, so any other status carries reason -1.
 */
package org.chromium.arc.applauncher.provisioning.broadcast;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.internal.annotations.VisibleForTesting;

import java.util.concurrent.CompletableFuture;

import org.chromium.arc.applauncher.broadcast.ArcBroadcastReceiver;

/**
 * ArcBroadcastReceiver that receives CloudDPC provisioning finished intents while
 * ARC is being provisioned.
 */
public class ManagedProvisioningFinishedReceiver extends ArcBroadcastReceiver {
    /**
     * Immutable pair of validated status and reason, as produced by onBroadcast.
     */
    public static class ProvisionResult {
        public final int status;
        public final int reason;

        public ProvisionResult(int status, int reason) {
            this.status = status;
            this.reason = reason;
        }

        /**
         * Only status 100 counts as success; 101 and any value that was coerced to 101 do not.
         */
        public boolean isSuccessful() {
            return status == 100;
        }
    }

    @VisibleForTesting
    public static final String ACTION_PROVISIONING_FINISHED =
            "com.google.android.apps.work.clouddpc.ACTION_PROVISIONING_FINISHED";
    @VisibleForTesting
    public static final String EXTRA_PROVISION_RESULT =
            "com.google.android.apps.work.clouddpc.PROVISION_RESULT";
    @VisibleForTesting
    public static final String EXTRA_PROVISION_FAILURE_REASON =
            "com.google.android.apps.work.clouddpc.PROVISION_FAILURE_REASON";

    /**
     * Completed at most once; a second broadcast does not change the result already seen by
     * waiters.
     */
    private final CompletableFuture<ProvisionResult> mResultFuture = new CompletableFuture<>();

    public ManagedProvisioningFinishedReceiver(Context context) {
        super(context, new String[] {ACTION_PROVISIONING_FINISHED},
                "org.chromium.arc.initializer.MANAGED_SIGN_IN");
    }

    public CompletableFuture<ProvisionResult> resultFuture() {
        return mResultFuture;
    }

    @Override
    protected void onBroadcast(Intent intent) {
        // Trace: a missing result extra gives -1, which is logged and becomes 101, so the reason
        // extra is then read; a reason of 5 is kept, giving ProvisionResult(101, 5).
        final int result = verifyCloudProvisioningResult(
                intent.getIntExtra(EXTRA_PROVISION_RESULT, -1));
        // If the status is failure, we try to find the reason. Otherwise, the reason would be -1.
        final int reason =
                (result == 101) ? verifyCloudProvisioningReason(intent.getIntExtra(
                        EXTRA_PROVISION_FAILURE_REASON, -1)) : -1;
        Log.d(getTag(),
                "clouddpc.ACTION_PROVISIONING_FINISHED intent received: result=" + result
                        + ", reason=" + reason);
        mResultFuture.complete(new ProvisionResult(result, reason));
    }

    private int verifyCloudProvisioningResult(int result) {
        // Invalid results are treated as failures.
        final int unknown = 101;
        // Anything except 100 or 101, including the -1 default, is coerced to 101, so callers only
        // ever see these two statuses.
        if (result != 100 && result != 101) {
            Log.wtf(getTag(), "Invalid CloudDPC provisioning result: " + result);
            return unknown;
        }
        return result;
    }

    private int verifyCloudProvisioningReason(int reason) {
        final int unknown = 0;

        // Valid reasons are 0 to 26 inclusive; for example, 27 or the -1 default becomes 0.
        if (reason < 0 || reason > 26) {
            Log.wtf(getTag(), "Invalid CloudDPC provisioning reason: " + reason);
            return unknown;
        }
        return reason;
    }
}
