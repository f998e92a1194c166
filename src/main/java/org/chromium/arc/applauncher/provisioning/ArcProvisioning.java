/*
 * Drives one ARC provisioning or re-authentication run and reports a Boolean outcome through an
 * ExactlyOnceCallback. start() first decides whether to run the cloud DPC graduation flow or go
 * straight to provisionDeviceIfNeeded(). That method wraps the callback in a notifier with a
 * four-minute deadline, then picks fresh provisioning, re-auth or an account check. Every path
 * that reaches sign-in ends in beginProvisioning(), which asks the auth service for Chrome account
 * info; authorize() then performs the sign-in. start() must run before the other steps because it
 * stores the auth service they all use, and unregisterReceivers() releases the helpers afterwards.
 */
package org.chromium.arc.applauncher.provisioning;

import android.accounts.Account;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.server.arc.metrics.IArcMetricsService;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.chromium.arc.DeadlineCallbackNotifier;
import org.chromium.arc.ExactlyOnceCallback;
import org.chromium.arc.applauncher.AppVisibilityHandler;
import org.chromium.arc.applauncher.provisioning.callback.ChromeAccountInfoCallback;
import org.chromium.arc.applauncher.provisioning.callback.GraduationFinishedCallback;
import org.chromium.arc.applauncher.provisioning.callback.ProvisionFinishedCallback;
import org.chromium.arc.applauncher.provisioning.result.AccountCheckResult;
import org.chromium.arc.applauncher.provisioning.result.SignInResult;
import org.chromium.arc.applauncher.provisioning.service.ArcAuthService;
import org.chromium.arc.applauncher.provisioning.util.ArcCloudDpcUtil;
import org.chromium.arc.applauncher.provisioning.util.ArcProvisioningResultUtil;
import org.chromium.arc.applauncher.provisioning.util.CheckinUtil;
import org.chromium.arc.mojom.ArcSignInResult;
import org.chromium.arc.util.ProvisioningUtils;
import org.chromium.arc.util.SystemPropertyHelper;

/**
 * Runs the ACE (Android Core Experience) provisioning procedure for a given account.
 * For each ACE provisioning/re-auth, it consists of following phases:
 * <ol>
 * <li> determine if cloud dpc needs be disabled
 * <li> checking if ARC was provisioned before or need to provision a fresh device with account
 * <li> if provision a fresh device is required, run pre-provisioning CheckIn
 * <li> ARC Device Policy Controller (DPC) setup, if account is managed
 * <li> GMS Core setup, if account is not managed
 * </ol>
 * Newly created instance is initialized with {@link #start(ArcAuthService, ExactlyOnceCallback)}
 * method. After runs on {@link #start(ArcAuthService, ExactlyOnceCallback)} instances
 * should be destroyed with {@link #unregisterReceivers()} method.
 */
public class ArcProvisioning {
    // Deadline for the provisioning flow to report a result.
    private static final TimeUnit PROVISIONING_MONITORING_TIME_UNIT = TimeUnit.MINUTES;
    /**
     * Combined with the unit above, this gives a four-minute deadline that
     * getProvisionFinishedCallback() sets on every provisioning notifier.
     */
    private static final long PROVISIONING_MONITORING_TIME_AMOUNT = 4;
    private static final String TAG = "ArcProvisioning";

    private final Context mContext;
    private final Account mAccount;

    private final CheckinUtil mCheckinUtil;
    private final IArcMetricsService mArcMetricsService;

    /**
     * Chooses between first-time device provisioning, which needs a null account, and per-account
     * re-authentication, which uses mAccount.
     */
    private final boolean mFirstTimeProvisioning;

    /** Reports metrics of the current provisioning run. */
    private ArcMetricsReporter mMetricsReporter;
    private final ArcAuthorizer mAuthorizer;
    private final ArcCloudDpcUtil mCloudDpcUtil;

    /**
     * Set by start() and read by every later step, so start() must run before
     * provisionDeviceIfNeeded() or authorize().
     */
    private ArcAuthService mArcAuthService;

    /**
     * Constructor of {@link ArcProvisioning}.
     *
     * @param context non-null context to use in operations
     * @param account account for which provisioning process is initialized.
     * @param checkinUtil non-null instance of {@link CheckinUtil} for getting Android ID.
     * @param arcMetricsService to report ARC provisioning progress at pre-sign-in.
     * @param firstTimeProvisioning whether the current provisioning is first time.
     *
     * @throws NullPointerException if one of the parameters is {@code null}
     * @throws IllegalArgumentException in case the provisioning flag is set to {@code true} but the
     *      {@code account} is not {@code null}.
     */
    public ArcProvisioning(Context context, Account account, CheckinUtil checkinUtil,

            IArcMetricsService arcMetricsService,
            boolean firstTimeProvisioning) {

        // null account is allowed
        mContext = Objects.requireNonNull(context);
        // A null account is the first-time case; the check at the end of the constructor rejects a
        // non-null account when first-time provisioning is set.
        mAccount = account;
        mCheckinUtil = Objects.requireNonNull(checkinUtil);

        mArcMetricsService = Objects.requireNonNull(arcMetricsService);

        mFirstTimeProvisioning = firstTimeProvisioning;

        mAuthorizer = new ArcAuthorizer(mContext, mCheckinUtil);
        mCloudDpcUtil = new ArcCloudDpcUtil(mContext);

        // Runs after the helpers are built, so a bad combination still throws before the object is
        // returned; a first-time run with account "a@x" throws here.
        if (mFirstTimeProvisioning) {
            if (mAccount != null) {
                throw new IllegalArgumentException("First time provisioning is called for non"
                        + " primary account or re-authentication");
            }
        }
    }

    /**
     * Disables cloud dpc if needed, otherwise starts provisioning. Results are reported
     * to given {@code callback} object asynchronously.
     */
    public void start(ArcAuthService arcAuthService, ExactlyOnceCallback<Boolean> callback) {
        mArcAuthService = arcAuthService;
        // First-time provisioning never enters graduation, even when cloud DPC would otherwise be
        // disabled; every other run enters graduation only when shouldDisableCloudDpc() says so.
        if (!mCloudDpcUtil.shouldDisableCloudDpc(mArcAuthService) || mFirstTimeProvisioning) {
            provisionDeviceIfNeeded(callback);
            return;
        }

        Log.i(TAG, "Initiating graduation flow.");

        // Graduation receives this instance together with the caller's callback, so provisioning
        // can still be resumed from GraduationFinishedCallback once cloud DPC is handled.
        mCloudDpcUtil.disableCloudDpc(
                mArcAuthService,
                new DeadlineCallbackNotifier<Boolean>(
                        new GraduationFinishedCallback(
                               this, callback)));
    }

    /**
     * Creates the notifier that passes the provisioning result on to given {@code callback}.
     * Returned object already has a deadline set.
     */
    private DeadlineCallbackNotifier<ArcSignInResult> getProvisionFinishedCallback(
            ExactlyOnceCallback<Boolean> callback) {
        // ProvisionFinishedCallback gets the account and first-time flag, so it can act on the
        // final ArcSignInResult for this particular run.
        DeadlineCallbackNotifier<ArcSignInResult> deadlineCallbackNotifier =
                new DeadlineCallbackNotifier<ArcSignInResult>(
                        new ProvisionFinishedCallback(
                                mContext,
                                mArcAuthService,
                                mCloudDpcUtil,
                                callback,
                                mAccount,
                                mFirstTimeProvisioning));

        // Bound the time the provisioning flow may take.
        deadlineCallbackNotifier.setDeadline(
                new Handler(Looper.getMainLooper()), PROVISIONING_MONITORING_TIME_AMOUNT,
                PROVISIONING_MONITORING_TIME_UNIT);
        // The deadline is posted on the main looper's Handler, so the four-minute limit is
        // measured from the moment this notifier is created.
        return deadlineCallbackNotifier;
    }

    /** Runs provisioning after cloud dpc state is checked and disabled. */
    public void provisionDeviceIfNeeded(ExactlyOnceCallback<Boolean> callback) {
        DeadlineCallbackNotifier<ArcSignInResult> provisioningFlowCallback =
                getProvisionFinishedCallback(callback);
        // First-time runs split on whether the device was provisioned before: provisioned devices
        // go through the re-auth checks, new ones through fresh provisioning. Runs for a specific
        // account go through the account-state check instead.
        if (mFirstTimeProvisioning) {
            if (ProvisioningUtils.isDeviceProvisioned(mContext)) {
                reauthDeviceIfNeeded(provisioningFlowCallback);
            } else {
                provisionFreshDevice(provisioningFlowCallback);
            }
        } else {
            checkAccountAndProvisionDeviceIfNeeded(provisioningFlowCallback);
        }
    }

    /** Starts fresh device provisioning. */
    private void provisionFreshDevice(DeadlineCallbackNotifier<ArcSignInResult> callback) {
        Log.i(TAG, "First time to setup the device. Try to signin.");
        // A fresh device does not force checkin, and it is reported to metrics as a fresh device.
        scheduleCheckinAndBeginProvisioning(callback, /*forceCheckin=*/ false,
                /*isFreshDevice=*/ true);
    }

    /** Reauthenticate the device if conditions are met. */
    private void reauthDeviceIfNeeded(DeadlineCallbackNotifier<ArcSignInResult> callback) {
        // This reporter is created as a fresh-device reporter only to record why re-auth happens;
        // beginProvisioning() later creates its own reporter for the sign-in.
        final ArcMetricsReporter metricsReporter =
                mArcAuthService.createMetricsReporter(
                        /*isFreshDevice=*/ true);
        // The reasons are checked in order: a forced re-auth wins over a missing Android id, which
        // wins over a missing main account. Each reason is logged and then falls through to
        // re-authentication.
        if (SystemPropertyHelper.getForceReauthOnNextBoot()) {
            Log.i(TAG, "Force re-auth requested.");
            metricsReporter.reportAccountReauthReason(2 /* force re-auth */);
        } else if (ProvisioningUtils.isCheckinExpected()
                && !mCheckinUtil.isCheckedIn(/*canBlock=*/ true)) {
            Log.e(TAG, "Device provisioned but Android id is missing.");

            metricsReporter.reportAccountReauthReason(0 /* missing Android id */);
        } else {
            // Because of short-circuit evaluation, setWorkAccountAsMain() is tried only when the
            // main account is unknown. If it succeeds, the device counts as already provisioned
            // and no sign-in is run.
            if (!ProvisioningUtils.isMainAccountUnknown(mContext)
                    || ProvisioningUtils.setWorkAccountAsMain(mContext)) {
                Log.i(TAG, "Device is already provisioned on start.");
                callback.complete(
                        ArcProvisioningResultUtil.fromSuccess(2 /* previously provisioned */));

                metricsReporter.reportAccountReauthReason(3 /* already provisioned */);
                // Returns before any checkin or sign-in, so the notifier completes right away with
                // a previously-provisioned success.
                return;
            }

            Log.e(TAG, "Device provisioned but main account is unknown.");

            metricsReporter.reportAccountReauthReason(1 /* missing main account */);
        }

        Log.i(TAG, "Re-authenticating the device.");
        // Re-authentication forces a new checkin and reports as a non-fresh device, unlike
        // provisionFreshDevice().
        scheduleCheckinAndBeginProvisioning(
                callback, /*forceCheckin=*/ true, /*isFreshDevice=*/ false);
    }

    /**
     * Checks account existence and proceeds to provisioning.
     */
    private void checkAccountAndProvisionDeviceIfNeeded(
            DeadlineCallbackNotifier<ArcSignInResult> callback) {
        // mAccount is dereferenced without a null check, so this path relies on the constructor
        // rule that only first-time runs have a null account. Any account type other than
        // "com.google" fails the notifier exceptionally and stops.
        if (!mAccount.type.equals("com.google")) {
            Log.wtf(TAG, "Unsupported account type '" + mAccount.type + "'. Cannot check "
                    + "account.");
            callback.completeExceptionally(
                    new ArcAuthService.SignInException(
                            ArcProvisioningResultUtil.fromGeneralSignInError(
                                    6 /* Unsupported arg */),
                            true /* log */));
            return;
        }

        // While a transition to a managed account is active, the account-state query is skipped
        // and re-auth always proceeds.
        if (ProvisioningUtils.isTransitioningToManaged(mContext)) {
            Log.i(TAG, "Transition to managed account is active. Continue with re-auth.");
        } else {
            Log.i(TAG, "Verify account " + mAccount.name + " is provisioned.");
            AccountCheckResult accountCheckResult =
                    mAuthorizer.checkAccountState(
                            mAccount.name,
                            mArcAuthService.createMetricsReporter(/*isFreshDevice=*/ true));

            // A failed status query is not treated as an error; it falls through to a new sign-in,
            // just as a missing or unauthorized account does.
            if (!accountCheckResult.completedSuccessfully()) {
                Log.e(TAG, "Failed to check account status. Continue with new sign-in.");
            } else {
                // Only status 0 ends the run early with success. Statuses 1, 2 and any unknown
                // value all break out to beginProvisioning().
                switch (accountCheckResult.getStatus()) {
                    case 0: // authorized
                        Log.d(TAG, "Account is already signed in. Re-auth skipped");
                        // Account is already active.
                        callback.complete(ArcProvisioningResultUtil.fromSuccess(2));
                        return;
                    case 2: // not authorized
                        Log.w(TAG, "Found account in non-authorized state. Continue with re-auth.");
                        break;
                    case 1: // no account
                        Log.d(TAG, "No account reported. Continue with re-auth.");
                        break;
                    default:
                        Log.w(TAG, "Found account in unknown state " + accountCheckResult.getStatus()
                                + ". Continue with re-auth.");
                }
            }
        }

        // No checkin is scheduled on this path, unlike the first-time paths, which go through
        // scheduleCheckinAndBeginProvisioning().
        beginProvisioning(callback, /*isFreshDevice=*/ false);
    }

    private void scheduleCheckinAndBeginProvisioning(DeadlineCallbackNotifier<ArcSignInResult>
            callback, boolean forceCheckin, boolean isFreshDevice) {
        // Checkin is scheduled and the location setting is forced before account info is
        // requested, so both are in place before authorize() runs.
        mAuthorizer.scheduleDeviceCheckin(forceCheckin);
        ArcAuthorizer.forceSetUseLocationForServices(mContext);

        beginProvisioning(callback, isFreshDevice);
    }

    /**
     * Requests current state chrome account info and continue with provisioning.
     * @param callback initialised callback to be executed at the end of provisioning.
     * @param isFreshDevice whether this is first execution of the provisioning.
     */
    private void beginProvisioning(DeadlineCallbackNotifier<ArcSignInResult> callback,
            boolean isFreshDevice) {
        // mMetricsReporter is only assigned here, and authorize() and setup() use it later, so
        // they depend on beginProvisioning() having run first.
        mMetricsReporter = mArcAuthService.createMetricsReporter(isFreshDevice);
        // First-time runs pass a null account name. ChromeAccountInfoCallback receives this
        // instance and the deadline notifier so it can continue the run once the info arrives.
        mArcAuthService.getChromeAccountInfo(mAccount != null ? mAccount.name : null,
                new ChromeAccountInfoCallback(this, callback));
    }

    /** Unregisters the receivers of the authorizer and the cloud dpc util. */
    public void unregisterReceivers() {
        mAuthorizer.unregisterReceivers();
        mCloudDpcUtil.unregisterReceivers();
    }

    /**
     * Actual setup method, which does all the work to sign in.
     * It could take some time to complete.
     * @param info contains account information either for a regular account or a robot account
     * @return the result of the setup
     */
    public SignInResult authorize(ChromeAccountInfo info) {
        // Apps are hidden for unmanaged accounts; managed accounts make them visible in setup.
        if (!info.accountManaged) {
            // Only hides apps. For managed accounts, setup() makes them visible again after its
            // credential checks pass.
            AppVisibilityHandler.setVisible(mContext, 1 /* managed user packages */,
                    false /* visible */);
        }

        // The main-account properties are written only on the first-time run, before setup(), so
        // they are set even when sign-in later fails.
        if (mFirstTimeProvisioning)  {
            SystemPropertyHelper.setLoginEnforced(info.isEnforced());
            SystemPropertyHelper.setMainAccountType(info.accountType);
            SystemPropertyHelper.setMainAccountManaged(info.accountManaged);

            // The main account is stored only when a name is present and sign-in is enforced.
            // Otherwise setup() may try to work out the main account after sign-in.
            if (!TextUtils.isEmpty(info.accountName) && info.isEnforced()) {
                // If the main account is reported and sign in is enforced, set it as the main
                // account immediately.
                ProvisioningUtils.setMainAccount(info.accountName);
            }
        }

        // Setup failures are turned into a SignInResult that carries the exception's error rather
        // than being propagated, so authorize() always returns a result.
        SignInResult result;
        try {
            result = setup(info);
            result.setResult(ArcProvisioningResultUtil.fromSuccess(1));
        } catch (SetupFailedException e) {
            Log.e(TAG, "Setup failed", e);
            result = new SignInResult();
            result.setResult(ArcProvisioningResultUtil.fromError(e.error));
        }

        // The short form of the result is saved as a system property for both success and failure.
        SystemPropertyHelper.setSignInResult(result.toShortString());
        Log.i(TAG, "Account sign-in result: " + result);

        // Only successful sign-ins are reported through mMetricsReporter; failures are just logged
        // and stored.
        if (result.isSigninSucceeded()) {
            mMetricsReporter.reportSignInMetrics(result);
        }
        return result;
    }

    /**
     * Runs from {@link #authorize(ChromeAccountInfo)} and triggers internal steps for
     * provisioning.
     * @param info contains account information either for a regular account or a robot account
     * @return result of the setup
     *
     * @throws SetupFailedException if the setup failed
     */
    private SignInResult setup(ChromeAccountInfo info) throws SetupFailedException {
        SignInResult result = new SignInResult();

        // Without an auth code or enrollment token, no sign-in or checkin is run and the result is
        // a plain success.
        if (!info.isEnforced()) {
            // If there is no account info provided, skip sign in procedure.
            Log.d(TAG, "Sign-in skipped");
            result.setResult(ArcProvisioningResultUtil.fromSuccess(1));
            return result;
        }

        if (info.accountType == 5 /* offline demo */) {
            // Offline demo accounts need no credentials but must be managed.
            if (!info.accountManaged) {
                Log.wtf(TAG, "Offline demo account must be managed.");
                // Fails setup, so authorize() reports the error rather than a sign-in that did not
                // happen.
                throw new SetupFailedException(ArcProvisioningResultUtil.fromGeneralSignInError(
                        6 /* Unsupported arg */));
            }
        } else {
            // An account with neither an auth code nor an enrollment token fails setup with a GMS
            // sign-in error.
            if (TextUtils.isEmpty(info.authCode) && TextUtils.isEmpty(info.enrollmentToken)) {
                throw new SetupFailedException(ArcProvisioningResultUtil.fromGmsSignInError(
                        6 /* empty credentials */));
            }
            // Only first-time runs make sure the device is checked in before sign-in, using the
            // reporter created in beginProvisioning().
            if (mFirstTimeProvisioning) {
                mAuthorizer.ensureDeviceCheckedIn(mMetricsReporter);
            }
        }
        // Sent once the credential checks pass and before either sign-in branch; a RemoteException
        // is only logged and does not stop setup.
        reportProvisionPreSignIn();
        if (info.accountManaged) {
            // Managed Google accounts and demo accounts fall into the Managed brach.
            AppVisibilityHandler.setVisible(mContext, 1 /* managed user packages */,
                    true /* visible */);
            // Make sure Android Id is ready for cloud dpc call.
            long androidId = mCheckinUtil.getAndroidId(/* canBlock= */ true);
            mCloudDpcUtil.signIn(
                    info.accountType, info.authCode, androidId, result);
            Log.d(TAG, "Managed provisioning completed");
        } else {
            // The non-managed branch signs in through GMS Core and then requests a checkin, while
            // the managed branch goes through cloud DPC.
            mAuthorizer.gmsCoreSignIn(info.authCode, info.accountName, result);
            Log.d(TAG, "Sign-in completed");
            mAuthorizer.requestCheckin();
        }

        // Applies only to first-time runs without a reported account name where a main account is
        // expected. Failing to set a work account as main is logged but does not fail the setup.
        if (mFirstTimeProvisioning && TextUtils.isEmpty(info.accountName) &&
                ProvisioningUtils.isMainAccountExpected(mContext) &&
                !ProvisioningUtils.setWorkAccountAsMain(mContext)) {
            Log.wtf(TAG, "Unable to determine main account after sign-in. "
                    + "Current account types: '" + ProvisioningUtils.getAccountTypesInUse(mContext)
                    + "'");
        }
        return result;
    }

    private void reportProvisionPreSignIn() {
        try {
            mArcMetricsService.reportProvisioningPreSignIn();
        } catch (RemoteException re) {
            // A failed metrics report is logged with wtf and swallowed, so setup continues.
            Log.wtf(TAG, "Exception when trying to report ARC provisioning progress at pre-sign-in.",
                    re);
        }
    }
}
