/*
 * Runs device checkin, account check and sign-in by sending foreground-service intents to a helper
 * package, then waiting on a future that a reply message completes. Each step wraps a
 * SingleMessageHandler in a Messenger, puts it in the intent and blocks with a timeout. Timeouts,
 * interrupts and execution failures become error results or SetupFailedException. Checkin runs
 * once per authorizer on its own handler thread through AsyncCheckinFlow, guarded by this object's
 * monitor, and later callers wait on that same flow. Static helpers write the provisioned and
 * setup-complete settings.
 */
package org.chromium.arc.applauncher.provisioning;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Messenger;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.android.internal.annotations.GuardedBy;
import com.google.android.gsf.UseLocationForServices;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.chromium.arc.applauncher.broadcast.ArcBroadcastReceiverCollection;
import org.chromium.arc.applauncher.provisioning.broadcast.GServicesCheckinReceiver;
import org.chromium.arc.applauncher.provisioning.result.AccountCheckResult;
import org.chromium.arc.applauncher.provisioning.result.NetworkWaitResult;
import org.chromium.arc.applauncher.provisioning.result.SignInResult;
import org.chromium.arc.applauncher.provisioning.util.ArcProvisioningResultUtil;
import org.chromium.arc.applauncher.provisioning.util.CheckinUtil;
import org.chromium.arc.applauncher.provisioning.util.NetworkUtil;
import org.chromium.arc.applauncher.util.SingleMessageHandler;
import org.chromium.arc.applauncher.util.TimingUtil;
import org.chromium.arc.util.ProvisioningUtils;
import org.chromium.arc.util.SystemPropertyHelper;

/**
 * Drives device checkin, account check and GmsCore sign-in steps of the provisioning flow.
 */
public class ArcAuthorizer {

    private static final String TAG = "ArcAuthorizer";

    private final Context mContext;
    private final CheckinUtil mCheckinUtil;

    // Handler to ensure checkin functionality is executed on its own thread.
    private Handler mCheckinFlowHandler;
    /**
     * Never cleared in this class once set, so the forced flag takes effect only on the first
     * schedule.
     */
    @GuardedBy("this")
    private AsyncCheckinFlow mAsyncCheckinFlow = null;
    /**
     * Holds the checkin receiver only while performCheckinFlow is waiting.
     */
    private final ArcBroadcastReceiverCollection mBroadcastReceivers =
        new ArcBroadcastReceiverCollection();

    public ArcAuthorizer(Context context, CheckinUtil checkinUtil) {
        mContext = Objects.requireNonNull(context);
        mCheckinUtil = Objects.requireNonNull(checkinUtil);
    }

    /**
     * Starts checkin skipping the ensuring checkin state step and without result report.
     */
    public void requestCheckin() {
        // No messenger is attached, so no result comes back and the caller does not wait.
        mContext.startForegroundService(new Intent("org.chromium.arc.gms.action.START_CHECKIN")
                .setPackage("org.chromium.arc.gms"));
    }

    /**
     * Un-registers all BroadcastReceivers registered before.
     */
    public void unregisterReceivers() {
        mBroadcastReceivers.unregisterAll();
    }

    /**
     * Start asynchronous device checkin.
     *
     * @param forced true if initiating fresh checkin.
     */
    public void scheduleDeviceCheckin(boolean forced) {
        // Holding the monitor makes the check and the creation one step, so concurrent callers
        // start at most one thread and one flow.
        synchronized (this) {
            if (mAsyncCheckinFlow != null) {
                return;
            }
            // The flow gets its own looper thread, so the blocking waits in performCheckinFlow do
            // not hold up the caller.
            HandlerThread checkinHandlerThread = new HandlerThread("CheckinFlow");
            checkinHandlerThread.start();
            mCheckinFlowHandler = new Handler(checkinHandlerThread.getLooper());
            mAsyncCheckinFlow = new AsyncCheckinFlow(this, forced);
            mCheckinFlowHandler.post(mAsyncCheckinFlow);
        }
    }

    /**
     * Ensure that device is checked in and in the case it is not checked in, schedule checkin.
     * If checkin is already running, ensure it is successfully completed.
     *
     * @param reporter is instance of {@link ArcMetricsReporter}.
     * @throws SetupFailedException indicates that checkin failed.
     */
    public void ensureDeviceCheckedIn(ArcMetricsReporter reporter) throws SetupFailedException {
        // Scheduling does nothing if a flow already exists, so this joins a running or finished
        // checkin rather than starting another.
        scheduleDeviceCheckin(false);
        AsyncCheckinFlow asyncCheckinFlow;
        synchronized (this) {
            // Read under the monitor, then awaited outside it, so scheduleDeviceCheckin is not
            // blocked during the wait.
            asyncCheckinFlow = mAsyncCheckinFlow;
        }
        if (asyncCheckinFlow == null) {
            return;
        }
        asyncCheckinFlow.ensureCompletedSuccessfully(reporter);
    }

    /**
     * Start checkin asynchronously to enforce request new android id.
     *
     * @param reporter is instance of {@link ArcMetricsReporter}.
     * @throws SetupFailedException indicates that checkin failed.
     */
    public void reCheckin(ArcMetricsReporter reporter) throws SetupFailedException {
        // Forcing matters only if no flow exists yet; otherwise this waits on the existing flow
        // just as ensureDeviceCheckedIn does.
        scheduleDeviceCheckin(true);
        AsyncCheckinFlow asyncCheckinFlow;
        synchronized (this) {
            asyncCheckinFlow = mAsyncCheckinFlow;
        }
        if (asyncCheckinFlow == null) {
            return;
        }
        asyncCheckinFlow.ensureCompletedSuccessfully(reporter);
    }

    /**
     * Waits for the network, checks the checkin status and, if required, performs the checkin.
     *
     * @param asyncCheckinFlow is {@link AsyncCheckinFlow}.
     * @throws SetupFailedException if checkin failed.
     */
    void performCheckinFlow(AsyncCheckinFlow asyncCheckinFlow) throws SetupFailedException {
        // The network wait result is stored on the flow before it is checked, so it is there even
        // when this step fails.
        NetworkWaitResult networkWaitResult =
                new NetworkUtil(mContext).waitForNetworkConnection(1L);
        asyncCheckinFlow.setNetworkWaitingResult(networkWaitResult);
        if (!networkWaitResult.succeeded()) {
            throw new SetupFailedException(
                    ArcProvisioningResultUtil.fromGeneralSignInError(3));
        }

        Log.i(TAG, "Ensuring that device is checked in...");
        // A device that is already checked in skips the rest unless the flow was forced, in which
        // case a fresh checkin is still requested.
        if (mCheckinUtil.isCheckedIn(false)) {
            if (!asyncCheckinFlow.isForced()) {
                Log.i(TAG, "Device is already checked in.");
                asyncCheckinFlow.setAlreadyCheckedIn();
                return;
            }
            Log.i(TAG, "Device is already checked in, enforcing fresh.");
        }

        final long startCheckinMs = SystemClock.elapsedRealtime();
        // Shared by the reply handler below and the receiver, which is given the same future;
        // CompletableFuture keeps only the first completion.
        CompletableFuture<Boolean> checkinFuture = new CompletableFuture<>();
        GServicesCheckinReceiver broadcastReceiver =
            new GServicesCheckinReceiver(mContext, mCheckinUtil, checkinFuture);
        // Registered before the service is started, so a broadcast sent in response is not missed.
        mBroadcastReceivers.register(broadcastReceiver);

        SingleMessageHandler handler = new SingleMessageHandler("ArcCheckinCompleteHandler", 1);
        handler.messageFuture()
                .thenAccept(message -> {
                    // The reply carries success in arg1 (nonzero means success) and the attempt
                    // count in arg2; arg1=1, arg2=2 records two attempts and completes the future
                    // with true.
                    boolean checkinSuccessful = message.arg1 != 0;
                    asyncCheckinFlow.setCheckinAttempts(message.arg2);
                    checkinFuture.complete(checkinSuccessful);
                });
        mContext.startForegroundService(new Intent("org.chromium.arc.gms.action.ENSURE_CHECKIN")
                .setPackage("org.chromium.arc.gms")
                .putExtra("messenger",
                        new Messenger(handler)));
        boolean isCheckinSuccessful = false;
        try {
            // Blocks this checkin thread for up to 150 seconds; a false result from either source
            // fails the step.
            isCheckinSuccessful = checkinFuture.get(150L, TimeUnit.SECONDS);
            if (!isCheckinSuccessful) {
                Log.e(TAG, "Failed to ensure device checkin");
                throw new SetupFailedException(
                        ArcProvisioningResultUtil.fromGmsCheckInError(1));
            }
        } catch (TimeoutException e) {
            Log.w(TAG, "Ensuring checkin timed out.");
            throw new SetupFailedException(
                    ArcProvisioningResultUtil.fromGmsCheckInError(2));
        } catch (InterruptedException e) {
            // Restores the interrupt flag that get cleared, so callers further up the thread can
            // still see it.
            Thread.currentThread().interrupt();
            throw new SetupFailedException(
                    ArcProvisioningResultUtil.fromGmsCheckInError(3), e);
        } catch (ExecutionException e) {
            throw new SetupFailedException(
                    ArcProvisioningResultUtil.fromGmsCheckInError(3), e);
        } finally {
            // Runs on every exit path, so the receiver is always removed and the flow always gets
            // a result and elapsed time; on timeout isCheckinSuccessful stays false.
            mBroadcastReceivers.unregister(GServicesCheckinReceiver.class);

            int timeSpentMs = TimingUtil.getTimeSinceMs(startCheckinMs);
            if (isCheckinSuccessful) {
                Log.i(TAG, "Checkin succeeded in " + timeSpentMs + " ms.");
            } else {
                Log.e(TAG, "Checkin failed in " + timeSpentMs + " ms.");
            }
            asyncCheckinFlow.setCheckinResult(isCheckinSuccessful, timeSpentMs);
        }
    }

    /**
     * Checks the state of the given account.
     *
     * @param accountName The account to check the state.
     * @param reporter is instance of {@link ArcMetricsReporter}.
     * @return |AccountCheckResult| with the status and the time spent.
     */
    public AccountCheckResult checkAccountState(String accountName, ArcMetricsReporter reporter) {
        final long accountCheckStartMs = SystemClock.elapsedRealtime();
        // A name not among the device's accounts returns status 1 at once without contacting the
        // service; its time still covers the lookup.
        if (!ProvisioningUtils.getGoogleAccountNames(mContext).contains(accountName)) {
            Log.d(TAG, "Checked account does not exist.");
            return logFinalAccountCheckResult(1, reporter, accountCheckStartMs);
        }

        int accountCheckState;

        CompletableFuture<Integer> result = new CompletableFuture<>();

        SingleMessageHandler handler = new SingleMessageHandler("ArcAccountCheckHandler", 2);
        // The reply's data bundle carries the state as an int under account_check_response_state;
        // Bundle.getInt reads a missing key as 0.
        handler.messageFuture()
                .thenAccept(message -> result.complete(
                        message.getData().getInt("account_check_response_state")));

        Intent intent = new Intent("org.chromium.arc.gms.action.ACCOUNT_CHECK");
        intent.setPackage("org.chromium.arc.gms");
        intent.putExtra("account_name", accountName);
        intent.putExtra("messenger", new Messenger(handler));

        mContext.startForegroundService(intent);

        try {
            // Any failure to get a reply within 15 seconds maps to -1, which the reporter does not
            // send as a status, and no exception reaches the caller.
            accountCheckState = result.get(15L, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            Log.w(TAG, "Account check timed out in 15s.");
            accountCheckState = -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Log.w(TAG, "Account check failed.", e);
            accountCheckState = -1;
        } catch (ExecutionException e) {
            Log.w(TAG, "Account check failed.", e);
            accountCheckState = -1;
        }

        return logFinalAccountCheckResult(accountCheckState, reporter, accountCheckStartMs);
    }

    /**
     * Every path of checkAccountState ends here, so the system property, the metrics and the log
     * are each updated once per check, timed from the start of the check.
     */
    private AccountCheckResult logFinalAccountCheckResult(int status, ArcMetricsReporter reporter,
            long accountCheckStartMs) {
        final AccountCheckResult result = new AccountCheckResult(
                status, TimingUtil.getTimeSinceMs(accountCheckStartMs));
        SystemPropertyHelper.setAccountCheckResult(result.toShortString());
        reporter.reportAccountCheckMetrics(result);
        Log.i(TAG, "Account check result: " + result);
        return result;
    }

    /**
     * Sign into the GmsCore.
     *
     * @param authCode the code for fetching the token for user.
     * @param accountName account name where the authCode is requested.
     * @param result will be filled with the sign-in time.
     * @throws SetupFailedException if failed in the processing.
     */
    public void gmsCoreSignIn(String authCode, String accountName, SignInResult result)
            throws SetupFailedException {
        final long signInStarted = SystemClock.elapsedRealtime();

        CompletableFuture<String> signInResult = new CompletableFuture<>();

        // The reply carries a status string under signing_in_response_status for
        // ensureSuccessfulGmsSignIn to check; Bundle.getString gives null when the key is missing.
        SingleMessageHandler handler = new SingleMessageHandler("ArcSigninFinishedHandler", 1);
        handler.messageFuture()
                .thenAccept(message -> signInResult.complete(
                        message.getData().getString("signing_in_response_status")));
        Intent intent = new Intent("org.chromium.arc.gms.action.SIGN_IN");
        intent.setPackage("org.chromium.arc.gms");
        intent.putExtra("auth_code", authCode);
        intent.putExtra("messenger", new Messenger(handler));

        // The account is treated as backup account if the device is not provisioned yet or
        // it is the main account.
        final boolean isBackupAccount = !ProvisioningUtils.isDeviceProvisioned(mContext)
                || ProvisioningUtils.isMainAccount(mContext, accountName);
        intent.putExtra("is_backup_account", isBackupAccount);
        mContext.startForegroundService(intent);

        try {
            // Waits up to two minutes; a timeout and a failed or interrupted wait map to different
            // sign-in error results.
            final String signinResultStatus = signInResult.get(2L, TimeUnit.MINUTES);
            ArcProvisioningResultUtil.ensureSuccessfulGmsSignIn(signinResultStatus);
        } catch (TimeoutException e) {
            throw new SetupFailedException(
                    ArcProvisioningResultUtil.fromGmsSignInError(5));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SetupFailedException(
                    ArcProvisioningResultUtil.fromGmsSignInError(6), e);
        } catch (ExecutionException e) {
            throw new SetupFailedException(
                    ArcProvisioningResultUtil.fromGmsSignInError(6), e);
        } finally {
            // Sign-in time is recorded whether the sign-in succeeded, failed the status check or
            // timed out.
            result.setSigninTimeMs(TimingUtil.getTimeSinceMs(signInStarted));
        }
    }

    /**
     * Writes the global provisioned flag as 1 or 0.
     */
    private static void markAsProvisioned(Context context, boolean isProvisioned) {
        Settings.Global.putInt(context.getContentResolver(),
                Settings.Global.DEVICE_PROVISIONED, isProvisioned ? 1 : 0);
    }

    /**
     * Sets the global provisioned flag and the per-user setup-complete flag to the same value, so
     * both agree after this call.
     */
    public static void markAsSetupCompleted(Context context, boolean isCompleted) {
        markAsProvisioned(context, isCompleted);
        Settings.Secure.putInt(context.getContentResolver(),
                Settings.Secure.USER_SETUP_COMPLETE, isCompleted ? 1 : 0);
    }

    public static void forceSetUseLocationForServices(Context context) {
        // The wrapper overrides only sendBroadcast, pinning every broadcast sent through it to one
        // target package; other calls go to the given context.
        UseLocationForServices.forceSetUseLocationForServices(new ContextWrapper(context) {
            @Override
            public void sendBroadcast(Intent intent) {
                intent.setPackage("com.google.android.gms");
                context.sendBroadcast(intent);
            }
        }, true);
    }
}
