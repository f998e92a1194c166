/*
 * Acts as the guest side of the Mojo auth interface. start() asks ArcBridgeSupport for a bridge
 * proxy, onBridgeReady registers this instance, and init() stores a thread-safe AuthHost proxy and
 * its version before completing the start callback. A version mismatch fails that callback
 * instead, and the wait is bounded by a 30 second deadline. Outgoing calls all go through
 * invokeHost, which runs them only when a host is stored and its version is at least
 * MIN_HOST_VERSION. Incoming host calls are forwarded to the owning AppLauncherService and helper
 * handlers. mHost, mHostVersion and mClosed are shared across threads under the instance lock, and
 * close() or a connection error drops the host so later calls take their failure paths.
 */
package org.chromium.arc.applauncher.provisioning.service;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.android.internal.annotations.GuardedBy;

import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.chromium.arc.CancellationRelay;
import org.chromium.arc.DeadlineCallbackNotifier;
import org.chromium.arc.ExactlyOnceCallback;
import org.chromium.arc.applauncher.AppLauncherService;
import org.chromium.arc.applauncher.provisioning.ArcMetricsReporter;
import org.chromium.arc.applauncher.provisioning.ChromeAccountInfo;
import org.chromium.arc.applauncher.provisioning.GaiaIdsFetchHandler;
import org.chromium.arc.applauncher.provisioning.SetAccountsHandler;
import org.chromium.arc.applauncher.provisioning.util.ArcProvisioningResultUtil;
import org.chromium.arc.bridge.ArcBridgeSupport;
import org.chromium.arc.bridge.ArcService;
import org.chromium.arc.mojom.AccountInfo;
import org.chromium.arc.mojom.ArcAccountInfo;
import org.chromium.arc.mojom.ArcBridgeHost;
import org.chromium.arc.mojom.ArcSignInAccount;
import org.chromium.arc.mojom.ArcSignInError;
import org.chromium.arc.mojom.ArcSignInResult;
import org.chromium.arc.mojom.AuthHost;
import org.chromium.arc.mojom.AuthInstance;
import org.chromium.arc.util.ProvisioningUtils;
import org.chromium.mojo.system.MojoException;

/**
 * Auth service that talks to the Chrome side over Mojo for account info, account updates and
 * sign-in results.
 */
public class ArcAuthService implements ArcService, AuthInstance {
    private static final String TAG = "ArcAuthService";
    private static final String SIGN_OUT_ACTION_ID = "org.chromium.arc.gms.action.SIGN_OUT";
    private static final String ARC_GMS_PROXY_PACKAGE_NAME = "org.chromium.arc.gms";

    // Minimum host version required for the host calls made here.
    private static final int MIN_HOST_VERSION = 27;

    /**
     * Carries the sign-in error and whether it is persistent, so callers of getChromeAccountInfo
     * and start can read both fields instead of parsing the message.
     */
    public static final class SignInException extends Exception {
        public final ArcSignInError error;
        public final boolean persistentError;
        public SignInException(ArcSignInError error, boolean persistentError) {
            super("Error: " + ArcProvisioningResultUtil.errorToString(error) + " persistent: " +
                    persistentError);
            this.error = error;
            this.persistentError = persistentError;
        }
    }

    /**
     * Cancelled by closeOnMojoThread. start() attaches it to the start notifier, so closing the
     * connection also reaches a pending start.
     */
    private final CancellationRelay mCancellationRelay = new CancellationRelay();
    /**
     * Created once in start(), and a second start() throws because this is already set. It is
     * completed by init() on success or by onBridgeVersionMismatch on failure.
     */
    private DeadlineCallbackNotifier<Void> mHostCallbackNotifier;

    @GuardedBy("this")
    private AuthHost mHost;

    @GuardedBy("this")
    private int mHostVersion;

    /**
     * Once true, init() closes any newly built host proxy instead of storing it.
     */
    @GuardedBy("this")
    private boolean mClosed;

    private final AppLauncherService mOwner;

    public ArcAuthService(AppLauncherService owner) {
        mOwner = owner;
    }

    /**
     * Injects this service into ArcBridge.
     * @param context Context within which to create Mojo connection.
     * @param callback Callback to invoke when the service is ready or completed exceptionally with
     * an exception annotated with CancellationException on cancellation.
     */
    @Override
    public void start(Context context, ExactlyOnceCallback<Void> callback) {
        Log.d(TAG, "Requesting ARC bridge proxy");

        // The notifier is created under the lock before the bridge is requested, so the callbacks
        // that complete it, init and onBridgeVersionMismatch, find it set.
        synchronized (this) {
            if (mHostCallbackNotifier != null) {
                throw new IllegalStateException("Cannot start twice");
            }
            mHostCallbackNotifier = new DeadlineCallbackNotifier<>(callback);
        }

        mHostCallbackNotifier.addCancellationRelay(mCancellationRelay);
        ArcBridgeSupport.getInstance().requestArcBridgeProxyAsync(context, this, 1);
        // Bounds the wait for init to 30 seconds, timed on the main looper.
        mHostCallbackNotifier.setDeadline(
                new Handler(Looper.getMainLooper()),
                30,
                TimeUnit.SECONDS);
    }

    /**
     * Called when the ARC bridge is ready; registers this auth instance with it.
     * @param arcBridge Delivered arc bridge instance
     */
    @Override
    public void onBridgeReady(ArcBridgeHost arcBridge) {
        arcBridge.onAuthInstanceReady(this);
    }

    /**
     * Called when the host bridge version does not support AuthInstance.
     * @param version host bridge version
     */
    @Override
    public void onBridgeVersionMismatch(final int version) {
        Log.e(TAG, "AuthInstance not supported on host bridge version " + version);
        // Fails the start callback with a SignInException flagged persistent, built from general
        // error 1.
        mHostCallbackNotifier.completeExceptionally(
                new SignInException(ArcProvisioningResultUtil.fromGeneralSignInError(1), true));
    }

    /**
     * Called when the host connects to this auth instance.
     * @param hostInstance The host instance to talk to
     * @param response Response to call once the host is stored
     */
    @Override
    public void init(AuthHost hostInstance,
                     InitResponse response) {
        ArcBridgeSupport.buildThreadSafeProxy(
                hostInstance,
                AuthHost.MANAGER,
                this,
                (threadSafeHostInstance, version) -> {
                    Log.d(TAG, "Host version " + version);
                    // The lock makes the closed check and the store atomic with close(), so a
                    // proxy built after close is closed here and never stored.
                    synchronized (this) {
                        if (mClosed) {
                            threadSafeHostInstance.close();
                            return;
                        }
                        mHost = threadSafeHostInstance;
                        mHostVersion = version;
                    }
                    // The host is answered and the start callback completed outside the lock, and
                    // only after mHost is set, so code resumed by the callback can already use
                    // invokeHost.
                    response.call();
                    mHostCallbackNotifier.complete(null);
                });
    }

    /**
     * Called from Mojo mechanism when the connection is closed.
     */
    @Override
    public void close() {
        Log.i(TAG, "Mojo connection closed");
        synchronized (this) {
            // Makes close idempotent: only the first call schedules the Mojo-thread cleanup.
            if (mClosed) {
                return;
            }
            mClosed = true;
        }
        // The rest of the cleanup runs on the Mojo thread.
        ArcBridgeSupport.getInstance().runOnMojoThread(new Runnable(){
            @Override
            public void run() {
               ArcAuthService.this.closeOnMojoThread();
            }
        });
    }

    private synchronized void closeOnMojoThread() {
        // Set again here because onConnectionError reaches this method without going through
        // close().
        mClosed = true;
        mCancellationRelay.cancel(true);
        // Nulling mHost makes every later invokeHost return false, so host calls after close
        // become logged failures or fallbacks.
        if (mHost != null) {
            mHost.close();
            mHost = null;
        }
    }

    /**
     * Called on the Mojo when the connection encounters an error.
     * @param ex MojoException
     */
    @Override
    public void onConnectionError(MojoException ex) {
        Log.e(TAG, "Mojo connection error", ex);
        // Runs the cleanup directly, unlike close(), which posts it to the Mojo thread.
        closeOnMojoThread();
    }

    public void reportCloudDpcTransitionStatus(int status) {
        // A failure to send is only logged, and the status is not retried.
        if (!invokeHost(MIN_HOST_VERSION,
                    hostInstance -> hostInstance.reportManagementChangeStatus(status))) {
            Log.e(TAG, "Unable to report management change status");
        }
    }

    public void getChromeAccountInfo(String accountName,
                                     ExactlyOnceCallback<ChromeAccountInfo> callback) {
        if (!invokeHost(
                MIN_HOST_VERSION,
                host -> {
                    // A null accountName requests the primary account. That reply has no
                    // persistent flag, so false is passed on.
                    if (accountName == null) { // Primary account info.
                        host.requestPrimaryAccountInfo(
                                (status, accountInfo) ->
                                        onAccountInfoCallback(
                                                status, accountInfo, false, callback));
                    } else {
                        host.requestAccountInfo(
                                accountName, (status, accountInfo, persistentError) ->
                                        onAccountInfoCallback(
                                                status, accountInfo, persistentError, callback));
                    }
                })) {
            // When the request could not be sent, the callback fails at once with a persistent
            // general error, so the caller is not left waiting on a request that was never made.
            Log.wtf(TAG, "Failed to request account info from the host");
            callback.onFailure(new SignInException(
                    ArcProvisioningResultUtil.fromGeneralSignInError(0), true));
        }
    }

    private ArcSignInResult getProvisioningResult(Integer status) {
        // Maps the host's status code to a sign-in result: 16, 17 and 21 become distinct general
        // errors, 18 becomes success, and any other value becomes general error 0 with a wtf log.
        switch (status) {
            case 16:
                return ArcProvisioningResultUtil.fromError(
                        ArcProvisioningResultUtil.fromGeneralSignInError(4));
            case 17:
                return ArcProvisioningResultUtil.fromError(
                        ArcProvisioningResultUtil.fromGeneralSignInError(5));
            case 21:
                return ArcProvisioningResultUtil.fromError(
                        ArcProvisioningResultUtil.fromGeneralSignInError(7));
            case 18:
                return ArcProvisioningResultUtil.fromSuccess(1);
            default:
                Log.wtf(TAG, "Unexpected sign-in status value: " + status + ".");
                return ArcProvisioningResultUtil.fromError(
                        ArcProvisioningResultUtil.fromGeneralSignInError(0));
        }
    }

    private void onAccountInfoCallback(
            Integer status,
            AccountInfo accountInfo,
            boolean persistentError,
            ExactlyOnceCallback<ChromeAccountInfo> callback) {
        ArcSignInResult result = getProvisioningResult(status);
        // The status is checked before accountInfo, so a failure reports the mapped error with the
        // host's persistent flag even when accountInfo is null.
        if (result.which() != ArcSignInResult.Tag.Success) {
            Log.e(TAG, "Null AccountInfo returned with failure reason "
                    + status + ".");
            callback.onFailure(
                    new SignInException(result.getError(), persistentError));
            return;
        }
        // Example: status 18 with a null accountInfo lands here and fails with a non-persistent
        // general error 0.
        if (accountInfo == null) {
            Log.wtf(TAG, "Null AccountInfo without failure reason.");
            callback.onFailure(new SignInException(
                    ArcProvisioningResultUtil.fromGeneralSignInError(0), false));
            return;
        }
        // On success, only the name, auth code, enrollment token, type and managed flag are copied
        // into ChromeAccountInfo.
        callback.onSuccess(new ChromeAccountInfo(
                accountInfo.accountName, accountInfo.authCode, accountInfo.enrollmentToken,
                accountInfo.accountType, accountInfo.isManaged));
    }

    public void isChromeOsAccountManagerAvailable(ExactlyOnceCallback<Boolean> callback) {
        // When a host is usable, its answer goes straight to callback.onSuccess.
        if (!invokeHost(
                MIN_HOST_VERSION,
                hostInstance -> hostInstance.isAccountManagerAvailable(callback::onSuccess))) {
            // With no usable host, the manager is reported as unavailable rather than as an error.
            callback.onSuccess(false);
        }
    }

    public void handleAddAccountRequest() {
        Log.d(TAG, "handleAddAccountRequest");
        if (!invokeHost(MIN_HOST_VERSION,
                hostInstance -> hostInstance.handleAddAccountRequest())) {
            Log.wtf(TAG, "Received handleAddAccountRequest for unsupported host version");
        }
    }

    public void handleRemoveAccountRequest(String accountName) {
        Log.d(TAG, "handleRemoveAccountRequest");
        if (!invokeHost(MIN_HOST_VERSION,
                hostInstance -> hostInstance.handleRemoveAccountRequest(accountName))) {
            Log.wtf(TAG, "Received handleRemoveAccountRequest for unsupported host version");
        }
    }

    public void handleUpdateCredentialsRequest(String accountName) {
        Log.d(TAG, "handleUpdateCredentialsRequest");
        if (!invokeHost(MIN_HOST_VERSION,
                hostInstance -> hostInstance.handleUpdateCredentialsRequest(accountName))) {
            Log.wtf(TAG, "Received handleUpdateCredentialsRequest for unsupported host version");
        }
    }

    @Override
    public void getGoogleAccounts(GetGoogleAccountsResponse callback) {
        // A fresh handler is built per request. The host's callback is answered when the
        // asynchronous fetch completes, not before this method returns.
        final GaiaIdsFetchHandler gaiaIdsFetchHandler = new GaiaIdsFetchHandler(mOwner);
        gaiaIdsFetchHandler.fetchGaiaIds().thenAccept(
                fetchResult -> callback.call(fetchResult.getAccounts()));
    }

    @Override
    public void getMainAccountResolutionStatus(
            GetMainAccountResolutionStatusResponse callback) {
        // Answered synchronously from the owner's current state.
        callback.call(ProvisioningUtils.getMainAccountResolutionStatus(mOwner));
    }

    @Override
    public void onAccountUpdated(String accountName, int updateType) {
        switch (updateType) {
            case 0: // Upsert.
                // An empty name cannot identify an account, so no check is scheduled for it.
                if (TextUtils.isEmpty(accountName)) {
                    Log.wtf(TAG, "Received upsert notification for an empty accountName. Dropping "
                            + "notification.");
                } else {
                    mOwner.scheduleAccountCheck(accountName);
                }
                Log.i(TAG, "Account " + accountName + " is upserted");
                break;
            case 1: // Removal.
                // The account must exist in Android's AccountManager; otherwise nothing is signed
                // out and no check is cancelled.
                Optional<Account> googleAccount = ProvisioningUtils.getGoogleAccountByName(mOwner,
                        accountName);
                if (!googleAccount.isPresent()) {
                    Log.wtf(TAG, "Failed to remove an account. Account is not present in Account "
                            + "Manager: " + accountName);
                    return;
                }
                // Asks the GMS proxy package to sign out the account through a foreground service
                // start, passing the Account object as the "account" extra.
                final Intent gmsProxySignout = new Intent(SIGN_OUT_ACTION_ID);
                gmsProxySignout.setPackage(ARC_GMS_PROXY_PACKAGE_NAME);
                gmsProxySignout.putExtra("account", googleAccount.get());
                final ComponentName result = mOwner.startForegroundService(
                        gmsProxySignout);
                // A null component is only logged, and the account check is still cancelled below.
                if (result == null) {
                    Log.wtf(TAG, "Error in connecting to ArcGmsProxy");
                }
                // Uses the name from the found Account rather than the name in the notification.
                mOwner.cancelAccountCheck(googleAccount.get().name);
                Log.i(TAG, "Account " + googleAccount.get().name + " is removed");
                break;
            default:
                Log.wtf(TAG, "Received unknown updateType. Dropping notification for "
                        + accountName + " of update type " + updateType);
        }
    }

    @Override
    public void setAccounts(
            ArcAccountInfo[] arcAccountInfos) {
        Log.d(TAG, "Received setAccounts call");
        // Each call builds a new handler pair and passes this service along with the accounts.
        new SetAccountsHandler(mOwner, new GaiaIdsFetchHandler(mOwner))
                .startSetAccounts(arcAccountInfos, this);
    }

    /**
     * Reports the authorization result to Chrome.
     * @param result result of authorization
     */
    public void onAuthorizationComplete(
            ArcSignInResult result, boolean initialSignin, Account googleAccount) {
        // A failure to report is only logged, and the result is not kept for a later host.
        if (!invokeHost(
                MIN_HOST_VERSION,
                hostInstance -> hostInstance.onAuthorizationResult(result,
                    getSignInAccount(initialSignin,
                            googleAccount != null ? googleAccount.name : null)))) {
            Log.e(TAG, "Unable to report sign in failure");
        }
    }

    private ArcSignInAccount getSignInAccount(boolean initialSignin, String accountName) {
        ArcSignInAccount signInAccount = new ArcSignInAccount();
        // An initial sign-in is flagged without an account name. Otherwise the name is sent, which
        // is null when googleAccount is null.
        if (initialSignin) {
            signInAccount.setInitialSignin((byte) 1);
        } else {
            signInAccount.setAccountName(accountName);
        }
        return signInAccount;
    }

    /**
     * Creates a new ArcMetricsReporter instance. The returned instance is never null but the host
     * instance in it may be null when this service becomes unable to report UMAs.
     * @param enableLogging Whether the reporter gets the host at all (callers pass whether the
     * device is fresh); when {@code true} and the host instance in this service is null, the error
     * is logged
     */
    public synchronized ArcMetricsReporter createMetricsReporter(boolean enableLogging) {
        // Example: with enableLogging true and no host, the error is logged and the reporter gets
        // null. With enableLogging false, it gets null even when a host exists.
        if (enableLogging) {
            if (mHost == null) {
                Log.e(TAG, "Host unavailable. Disabling metrics reporting.");
                enableLogging = false;
            }
        }
        return new ArcMetricsReporter(enableLogging ? mHost : null);
    }

    // Invokes the consumer on the authorization host instance.
    // Returns true when the consumer is invoked, false when the host is missing or too old.
    private boolean invokeHost(
            int requestMinVersion, Consumer<AuthHost> consumer) {
        AuthHost hostInstance;
        // Host and version are read under the lock, but the consumer runs after the lock is
        // released, so host calls never hold the monitor.
        synchronized (this) {
            hostInstance = mHost;
            if (hostInstance == null) {
                return false;
            }
            // Example: a host at version 26 with requestMinVersion 27 is refused and logged, and
            // the caller takes its fallback path.
            if (mHostVersion < requestMinVersion) {
                Log.wtf(TAG,
                        "Host version is out of date: " + mHostVersion + " vs " + requestMinVersion);
                return false;
            }
        }
        consumer.accept(hostInstance);
        return true;
    }
}
