/*
 * Drives the CloudDPC side of provisioning through broadcasts and waits for its replies. signIn
 * sends a provisioning request with a mode and token, then blocks for up to three minutes for the
 * managed-provisioning result. disableCloudDpc sends a graduation request and waits the same way.
 * On success it makes sure the device admin is gone before hiding the package and announcing that
 * the management transition is complete. shouldDisableCloudDpc decides whether graduation is still
 * needed and finishes it locally when CloudDPC is no longer device owner. Each flow registers its
 * receiver before broadcasting and removes it by class afterward.
 */
package org.chromium.arc.applauncher.provisioning.util;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.android.internal.annotations.VisibleForTesting;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.chromium.arc.DeadlineCallbackNotifier;
import org.chromium.arc.applauncher.AppVisibilityHandler;
import org.chromium.arc.applauncher.broadcast.ArcBroadcastReceiverCollection;
import org.chromium.arc.applauncher.provisioning.SetupFailedException;
import org.chromium.arc.applauncher.provisioning.broadcast.GraduationFinishedReceiver;
import org.chromium.arc.applauncher.provisioning.broadcast.ManagedProvisioningFinishedReceiver;
import org.chromium.arc.applauncher.provisioning.result.SignInResult;
import org.chromium.arc.applauncher.provisioning.service.ArcAuthService;
import org.chromium.arc.applauncher.util.TimingUtil;
import org.chromium.arc.util.ProvisioningUtils;
import org.chromium.arc.util.SystemPropertyHelper;

/**
 * Util for interacting with CloudDpc.
 */
public class ArcCloudDpcUtil {
    private static final String TAG = ArcCloudDpcUtil.class.getSimpleName();

    @VisibleForTesting
    public static final String ACTION_REQUEST_PROVISIONING =
            "com.google.android.apps.work.clouddpc.ACTION_REQUEST_PROVISIONING";
    @VisibleForTesting
    public static final String ACTION_UPDATE_PROVISIONING =
            "com.google.android.apps.work.clouddpc.ACTION_UPDATE_PROVISIONING";

    @VisibleForTesting
    public static final String EXTRA_AUTH_TOKEN =
            "com.google.android.apps.work.clouddpc.EXTRA_AUTH_TOKEN";
    @VisibleForTesting
    public static final String EXTRA_ACCOUNT_NAME =
            "com.google.android.apps.work.clouddpc.EXTRA_ACCOUNT_NAME";

    @VisibleForTesting
    public static final String EXTRA_ACCOUNT_TYPE =
            "com.google.android.apps.work.clouddpc.EXTRA_ACCOUNT_TYPE";

    @VisibleForTesting
    public static final String EXTRA_ENROLLMENT_TOKEN =
            "com.google.android.apps.work.clouddpc.EXTRA_ENROLLMENT_TOKEN";

    @VisibleForTesting
    public static final String EXTRA_PROVISION_MODE =
            "com.google.android.apps.work.clouddpc.EXTRA_PROVISION_MODE";

    @VisibleForTesting
    public static final String EXTRA_ANDROID_ID =
            "com.google.android.apps.work.clouddpc.EXTRA_ANDROID_ID";

    private final Context mContext;
    /**
     * Holds the receivers registered by signIn and disableCloudDpc; each flow removes its own in a
     * finally block.
     */
    private final ArcBroadcastReceiverCollection mBroadcastReceivers =
            new ArcBroadcastReceiverCollection();

    public ArcCloudDpcUtil(Context context) {
        mContext = context;
    }

    /**
     * Requests CloudDPC to update provisioning parameters.
     *
     * @param accountName Account name.
     * @param accountType Account type.
     * @param androidId Android ID.
     */
    public void requestUpdateProvisioning(String accountName, String accountType, long androidId) {
        // Fire-and-forget: no receiver is registered and nothing waits for CloudDPC to act on the
        // update.
        final Intent intent = new Intent(ACTION_UPDATE_PROVISIONING);
        intent.setPackage("com.google.android.apps.work.clouddpc.arc");
        intent.putExtra(EXTRA_ACCOUNT_NAME, accountName);
        intent.putExtra(EXTRA_ACCOUNT_TYPE, accountType);
        intent.putExtra(EXTRA_ANDROID_ID, androidId);
        mContext.sendBroadcast(intent);
    }

    /**
     * Requests CloudDPC to sign in and wait for provisioning to finish.
     *
     * @param provisionMode Mode of provisioning.
     * @param authToken OAuth token or null for demo mode.
     * @param androidId Android ID.
     * @param result Signin result tracker to accumulate useful signin result fields.
     *
     * @throws SetupFailedException if the broadcast fails for any reason.
     */
    public void signIn(int provisionMode,
                       String authToken,
                       long androidId,
                       SignInResult result) throws SetupFailedException {
        final long startTime = SystemClock.elapsedRealtime();
        final Intent intent = new Intent(ACTION_REQUEST_PROVISIONING);
        intent.setPackage("com.google.android.apps.work.clouddpc.arc");

        // Mode 5 needs no token and sends only the offline demo mode string. Every other mode
        // needs a non-empty token: 1 becomes "arc_user", 4 becomes "arc_child_user", and any other
        // value, for example 2, falls through to "arc_kiosk".
        if (provisionMode == 5) {
            Log.i(TAG, "Launching CloudDpc for offline demo mode.");
            intent.putExtra(EXTRA_PROVISION_MODE,
                    "arc_offline_demo_mode");
        } else {
            if (TextUtils.isEmpty(authToken)) {
                // This is thrown before any receiver is registered, so the finally block below
                // does not run and no sign-in time is recorded.
                throw new SetupFailedException(ArcProvisioningResultUtil.fromGmsSignInError(6));
            }
            Log.i(TAG, "Launching CloudDpc with OAuth token");
            if (provisionMode == 1) {
                intent.putExtra(EXTRA_PROVISION_MODE, "arc_user");
            } else if (provisionMode == 4) {
                intent.putExtra(
                        EXTRA_PROVISION_MODE,
                        "arc_child_user");
            } else {
                intent.putExtra(
                        EXTRA_PROVISION_MODE,
                        "arc_kiosk");
            }
            intent.putExtra(EXTRA_AUTH_TOKEN, authToken);
        }
        intent.putExtra(EXTRA_ANDROID_ID, androidId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        final ManagedProvisioningFinishedReceiver managedProvisioningFinishedReceiver =
                new ManagedProvisioningFinishedReceiver(mContext);
        // Registered before the broadcast goes out, so a quick reply from CloudDPC cannot be
        // missed.
        mBroadcastReceivers.register(managedProvisioningFinishedReceiver);
        // Waits at most 3 minutes for the provisioning result.
        try {
            Log.d(TAG, "Awaiting CloudDpc provisioning.");
            mContext.sendBroadcast(intent);
            ManagedProvisioningFinishedReceiver.ProvisionResult provisionResult =
                    managedProvisioningFinishedReceiver.resultFuture().get(3, TimeUnit.MINUTES);
            // A result that reports failure becomes a cloud flow error carrying the receiver's own
            // reason code.
            if (!provisionResult.isSuccessful()) {
                throw new SetupFailedException(ArcProvisioningResultUtil.fromCloudProvisionFlowError(
                        provisionResult.reason));
            }
        } catch (TimeoutException e) {
            // A timeout maps to cloud flow error 7, while an interruption or an execution failure
            // both map to 0; the caught exception is kept as the cause.
            throw new SetupFailedException(ArcProvisioningResultUtil.fromCloudProvisionFlowError(
                    7), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SetupFailedException(ArcProvisioningResultUtil.fromCloudProvisionFlowError(
                    0), e);
        } catch (ExecutionException e) {
            throw new SetupFailedException(ArcProvisioningResultUtil.fromCloudProvisionFlowError(
                    0), e);
        } finally {
            // Runs on success and on every failure after registration, so the recorded time
            // includes the wait even when it timed out.
            result.setSigninTimeMs(TimingUtil.getTimeSinceMs(startTime));
            mBroadcastReceivers.unregister(ManagedProvisioningFinishedReceiver.class);
        }
    }

    /**
     * Requests CloudDPC to remove device account and reports the graduation status.
     *
     * @param service {@link ArcAuthService} to report graduation result.
     * @param callback Completed with whether the graduation succeeded.
     */
    public void disableCloudDpc(ArcAuthService service,
            DeadlineCallbackNotifier<Boolean> callback) {
        final Intent intent =
                new Intent("com.google.android.apps.work.clouddpc.ACTION_REQUEST_GRADUATION");
        intent.setPackage("com.google.android.apps.work.clouddpc.arc");
        // Each call starts a fresh thread and gives its handler to the receiver, while the calling
        // thread itself blocks in get below; the thread quits once the receiver is unregistered.
        final HandlerThread handlerThread = new HandlerThread("GraduationFlow");
        handlerThread.start();
        final Handler handler = new Handler(handlerThread.getLooper());
        final GraduationFinishedReceiver receiver = new GraduationFinishedReceiver(
                mContext, handler);

        mBroadcastReceivers.register(receiver);
        try {
            Log.d(TAG, "Awaiting CloudDpc graduation.");
            mContext.sendBroadcast(intent);
            // Waits up to three minutes for the receiver's boolean result.
            boolean success = receiver.resultFuture().get(3, TimeUnit.MINUTES);

            int status = 0;

            // Verify deferred removal of device admin has succeeded.
            if (success) {
                Log.i(TAG, "CloudDPC soft delete successful.");
                // A successful broadcast alone is not enough. If the admin is still active after
                // about ten seconds of polling, graduation is reported as failed and the package
                // stays visible.
                if (!waitForAdminRemoval()) {
                    success = false;
                    Log.i(TAG, "Timeout waiting for device admin removal.");
                } else {
                    onGraduationComplete();
                }
            }

            if (!success) {
                // Status 0 is reported on full success and 5 on any failure.
                // notifyGraduationFailure uses the same 5 for the exception paths.
                status = 5;
            }
            service.reportCloudDpcTransitionStatus(status);
            // The normal path completes the callback here; each caught exception completes it with
            // false through notifyGraduationFailure.
            callback.complete(success);
        } catch (TimeoutException e) {
            Log.e(TAG, "CloudDpc graduation failed. Timeout waiting for graduation"
                    + " finished broadcast");
            notifyGraduationFailure(service, callback);
        } catch (ExecutionException e) {
            Log.e(TAG, "CloudDpc graduation failed", e);
            notifyGraduationFailure(service, callback);
        } catch (InterruptedException e) {
            Log.e(TAG, "CloudDpc graduation failed", e);
            Thread.currentThread().interrupt();
            notifyGraduationFailure(service, callback);
        } finally {
            mBroadcastReceivers.unregister(GraduationFinishedReceiver.class);
            handlerThread.quitSafely();
        }
    }

    /**
     * Marks the management transition as completed and notifies the intent helper about it.
     */
    public void notifyManagementTransitionComplete() {
        // Sets the system property first, then tells the intent helper package by broadcast.
        SystemPropertyHelper.setManagementTransitionCompleted();
        final Intent intent =
                new Intent("org.chromium.arc.MANAGEMENT_TRANSITION_COMPLETED")
                        .setPackage("org.chromium.arc.intent_helper");
        mContext.sendBroadcast(intent);
    }

    /**
     * Checks whether CloudDPC has to be disabled for a transition to a regular account. If
     * CloudDPC is already disabled, the graduation is completed here.
     *
     * @param service {@link ArcAuthService} to report graduation result.
     * @return True if graduation is required.
     */
    public boolean shouldDisableCloudDpc(ArcAuthService service) {
        // Returns false at once when no transition to a regular account is in progress.
        if (!ProvisioningUtils.isTransitioningToRegular(mContext)) {
            return false;
        }

        // Disable CloudDpc only if transition has not yet been done.
        if (isCloudDpcEnabled()) {
            return true;
        } else {
            // If CloudDPC is already disabled, we should ensure that callbacks
            // occur as if graduation had occurred.
            waitForAdminRemoval();
            // Graduation is completed locally whatever the admin wait above returned, and status 1
            // is reported instead of the 0 or 5 that disableCloudDpc uses.
            onGraduationComplete();
            service.reportCloudDpcTransitionStatus(1);
            return false;
        }
    }

    /**
     * Unregisters all broadcast receivers from this util.
     */
    public void unregisterReceivers() {
        // Unlike the per-flow cleanup, this removes every remaining receiver whatever its class.
        mBroadcastReceivers.unregisterAll();
    }

    // Hides CloudDPC and notifies that the management transition is complete.
    private void onGraduationComplete() {
        Log.i(TAG, "CloudDPC is disabled. Hiding package.");
        AppVisibilityHandler.setVisible(mContext, 1, false);
        notifyManagementTransitionComplete();
    }

    // Returns true if the CloudDPC package is a device owner.
    private boolean isCloudDpcEnabled() {
        final DevicePolicyManager devicePolicyManager =
                mContext.getSystemService(DevicePolicyManager.class);
        // Only device ownership by the CloudDPC package counts as enabled; being just an active
        // admin does not.
        return devicePolicyManager.isDeviceOwnerApp("com.google.android.apps.work.clouddpc.arc");
    }

    // Wait for the device admin to be completely removed. If the admin is not active, return
    // immediately. Otherwise wait at 500ms intervals for a maximum of 10 seconds for the admin
    // to become inactive.
    private boolean waitForAdminRemoval() {
        Log.i(TAG, "Ensure active admin removed.");
        final DevicePolicyManager devicePolicyManager =
                mContext.getSystemService(DevicePolicyManager.class);
        // Removal is not synchronous, so the admin may still be active when this returns; hence
        // the polling below.
        devicePolicyManager.removeActiveAdmin(ProvisioningUtils.CLOUDDPC_COMPONENT_NAME);
        try {
            for (int i = 0;
                    devicePolicyManager.isAdminActive(ProvisioningUtils.CLOUDDPC_COMPONENT_NAME);
                    ++i) {
                // The counter is only checked while the admin is still active. For i from 0 to 19
                // it sleeps 500 ms. If the admin is still active at the check where i is 20, after
                // 20 sleeps or about 10 seconds, it gives up and returns false.
                if (i < 20) {
                    Log.d(TAG, "Waiting for active admin removal...");
                    Thread.sleep(500L);
                } else {
                    Log.e(TAG, "Failed to wait active admin removal.");
                    return false;
                }
            }
            Log.i(TAG, "Active admin removed.");
            return true;
        } catch (InterruptedException e) {
            Log.e(TAG, "Wait for active admin removal interrupted",
                    e);
            // Restores the interrupt flag and falls through to return false, so callers treat an
            // interrupted wait like a timeout.
            Thread.currentThread().interrupt();
        }
        return false;
    }

    /**
     * Reports status 5 and completes the callback with false; shared by the timeout, execution and
     * interruption paths of disableCloudDpc.
     */
    private void notifyGraduationFailure(ArcAuthService service,
            DeadlineCallbackNotifier<Boolean> callback) {
        service.reportCloudDpcTransitionStatus(5);
        callback.complete(false);
    }

}
