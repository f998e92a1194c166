/*
 * Runs as a started and locally bound Android service that gets the device provisioned, then
 * serves the host side over the ARC bridge as its AppInstance: it lists apps, renders icons,
 * launches activities and shortcuts, and relays task events back through AppHost. onCreate drives
 * a chain of callbacks: connect the auth service, run one ArcProvisioning, then startAppLauncher
 * requests the bridge, whose onBridgeReady and init store the AppHost proxy and start the
 * trackers, receivers and the PackageInfoUpdater. Calls into mAppHost, mWindowInfoArray and
 * mIntentLauncher happen under the service monitor, and every outgoing host call first passes
 * checkAppHostLocked, so events that arrive before init or after close are dropped. Long
 * provisioning and install steps run one at a time on a single-thread executor. close undoes the
 * host-side state and onDestroy undoes the receivers, executor and store helpers.
 */
package org.chromium.arc.applauncher;

import android.accounts.Account;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.INotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseArray;

import com.android.internal.annotations.GuardedBy;
import com.android.server.arc.metrics.IArcMetricsService;

import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.chromium.arc.ExactlyOnceCallback;
import org.chromium.arc.applauncher.app.AppTaskTracker;
import org.chromium.arc.applauncher.app.InstallShortcutHandler;
import org.chromium.arc.applauncher.app.InstallationTracker;
import org.chromium.arc.applauncher.app.NotificationPermissionTracker;
import org.chromium.arc.applauncher.app.PackageInfoUpdater;
import org.chromium.arc.applauncher.app.broadcast.AppPolicyChangedReceiver;
import org.chromium.arc.applauncher.app.broadcast.BackupFinishedReceiver;
import org.chromium.arc.applauncher.app.broadcast.InstallStatusReceiver;
import org.chromium.arc.applauncher.app.broadcast.LocaleChangedReceiver;
import org.chromium.arc.applauncher.app.broadcast.PackageManagerEventReceiver;
import org.chromium.arc.applauncher.app.step.BackgroundPackageInstallerStep;
import org.chromium.arc.applauncher.app.step.DefaultAppsVisibilityRestoredStep;
import org.chromium.arc.applauncher.app.step.FastAppReinstallStep;
import org.chromium.arc.applauncher.app.step.PAIStep;
import org.chromium.arc.applauncher.app.util.AppDetailsHelper;
import org.chromium.arc.applauncher.app.util.AppPrimaryAbiUtil;
import org.chromium.arc.applauncher.app.util.AppShortcutsHelper;
import org.chromium.arc.applauncher.app.util.ChromeOsAccountManagementHelper;
import org.chromium.arc.applauncher.app.util.PackageManagerUtil;
import org.chromium.arc.applauncher.app.util.PlayStoreAppSearchHelper;
import org.chromium.arc.applauncher.app.util.PlayStoreAutoUpdateTestHelper;
import org.chromium.arc.applauncher.broadcast.ArcBroadcastReceiverCollection;
import org.chromium.arc.applauncher.provisioning.ArcAuthorizer;
import org.chromium.arc.applauncher.provisioning.ArcMetricsReporter;
import org.chromium.arc.applauncher.provisioning.ArcProvisioning;
import org.chromium.arc.applauncher.provisioning.SetupFailedException;
import org.chromium.arc.applauncher.provisioning.broadcast.ForceReauthReceiver;
import org.chromium.arc.applauncher.provisioning.broadcast.LoginChangedReceiver;
import org.chromium.arc.applauncher.provisioning.service.AccountCheckerService;
import org.chromium.arc.applauncher.provisioning.service.ArcAuthService;
import org.chromium.arc.applauncher.provisioning.service.BackgroundCheckInService;
import org.chromium.arc.applauncher.provisioning.util.ArcCloudDpcUtil;
import org.chromium.arc.applauncher.provisioning.util.ArcProvisioningResultUtil;
import org.chromium.arc.applauncher.provisioning.util.CheckinUtil;
import org.chromium.arc.applauncher.provisioning.util.FlagsUtil;
import org.chromium.arc.apppermissions.AppPermissionsInstanceImpl;
import org.chromium.arc.bridge.ArcBridgeSupport;
import org.chromium.arc.bridge.ArcService;
import org.chromium.arc.mojom.AppHost;
import org.chromium.arc.mojom.AppInfo;
import org.chromium.arc.mojom.AppInstance;
import org.chromium.arc.mojom.ArcBridgeHost;
import org.chromium.arc.mojom.ArcPackageInfo;
import org.chromium.arc.mojom.RawIconPngData;
import org.chromium.arc.mojom.Rect;
import org.chromium.arc.mojom.ShortcutInfo;
import org.chromium.arc.mojom.WindowInfo;
import org.chromium.arc.util.IconParameters;
import org.chromium.arc.util.IconUtil;
import org.chromium.arc.util.ProvisioningUtils;
import org.chromium.arc.util.SystemPropertyHelper;
import org.chromium.mojo.system.MojoException;
import org.chromium.webapk.lib.client.WebApkConstants;
import org.chromium.webapk.lib.client.WebApkValidator;

/**
 * Provides a set of App Services.
 */
public class AppLauncherService extends Service
        implements AppInstance, ArcService, AppTaskTracker.Listener,
        InstallShortcutHandler.Listener {
    /**
     * The five voice interaction component names are used only by isVoiceInteractionComponent,
     * which matches a component against any of them with exact package and class equality.
     */
    private static final ComponentName VOICE_INTERACTION_COMPONENT_NAME =
            new ComponentName("org.chromium.arc.applauncher",
                    "com.google.android.apps.gsa.staticplugins.opa.ResizableOpaActivity");

    private static final ComponentName VOICE_INTERACTION_SETTINGS_REDIRECT_COMPONENT_NAME =
            new ComponentName("org.chromium.arc.gms", "org.chromium.arc.gms.OpaSettings");

    private static final ComponentName VOICE_INTERACTION_SETTINGS_COMPONENT_NAME = new ComponentName("org.chromium.arc.applauncher",
            "com.google.android.apps.gsa.assistant.settings.ResizeableAssistantSettingsActivity");

    private static final ComponentName VOICE_INTERACTION_DEEPLINK_COMPONENT_NAME =
            new ComponentName("org.chromium.arc.applauncher",
                    "com.google.android.apps.gsa.staticplugins.deeplink.activity.DeeplinkActivity");

    private static final ComponentName VOICE_INTERACTION_DEEPLINK_ALIAS_COMPONENT_NAME =
            new ComponentName("org.chromium.arc.applauncher",
                    "com.google.android.apps.gsa.deeplink.DeeplinkActivityEntrypoint");

    /**
     * Matched only by isTrampolineComponent.
     */
    private static final ComponentName TRAMPOLINE_COMPONENT_NAME = new ComponentName("android",
            "com.android.internal.app.TrampolineActivity");

    private static final String TAG = "ArcAppLauncherService";

    /**
     * Static, so one call to disableReauthForTesting affects every instance; the same
     * AtomicBoolean object is handed to LoginChangedReceiver, which reads it when it is used
     * rather than a copy taken at registration.
     */
    private static final AtomicBoolean sReauthDisabledForTesting = new AtomicBoolean(false);

    /**
     * A single worker runs the queued steps (default app visibility, PAI, fast reinstall,
     * background installs) one at a time in submission order. After onDestroy calls shutdown,
     * execute throws RejectedExecutionException; only installPackage catches it.
     */
    private final ExecutorService mExecutorService = Executors.newSingleThreadExecutor();

    /**
     * Holds the boot-time receiver registered in onCreate and the receivers added once the host
     * connects in init; onDestroy unregisters all of them at once.
     */
    private final ArcBroadcastReceiverCollection mBroadcastReceivers =
            new ArcBroadcastReceiverCollection();

    /**
     * Set to true only after the startup provisioning in onCreate succeeds, and never set back to
     * false.
     */
    private AtomicBoolean mProvisioningVerified = new AtomicBoolean(false);

    private PackageManager mPackageManager;

    private AppPrimaryAbiUtil mAppPrimaryAbiUtil;

    /**
     * Cached binder proxy, filled lazily by getOrCreateArcMetricsService.
     */
    private IArcMetricsService mArcMetricsService;

    /**
     * Created in the init callback and stopped and cleared in close, so it exists only while a
     * host is connected.
     */
    private NotificationPermissionTracker mNotificationPermissionTracker;

    private final IBinder mBinder = new LocalBinder();

    ///////////// Members related to installation of packages upon provisioning /////////////
    private final PackageManagerUtil mPackageManagerUtil = new PackageManagerUtil(this);
    /**
     * Passed to every ArcProvisioning created here and also used for Android id lookups and
     * re-checkin.
     */
    private final CheckinUtil mCheckinUtil = new CheckinUtil(this);
    /**
     * Used only by triggerDPCAccountCheck, for managed main accounts.
     */
    private final ArcCloudDpcUtil mArcDpcUtil = new ArcCloudDpcUtil(this);
    /**
     * Names of accounts with an upsert provisioning in flight: added when it starts, removed on
     * success or failure, and consulted by scheduleAccountCheck to skip duplicate checks. The
     * synchronized wrapper makes each add, remove and contains call atomic on its own.
     */
    private final Set<String> mPendingAccountChecks =
            Collections.synchronizedSet(new HashSet<>());

    ///////////// Members related to PlayStoreAppSearchHelper /////////////
    // Helper for Play Store's apps search
    private final Object mPlayAppSearchHelperLock = new Object();
    /**
     * Created lazily by getPlayStoreAppSearchHelper and unbound and cleared in onDestroy.
     */
    @GuardedBy("mPlayAppSearchHelperLock")
    private PlayStoreAppSearchHelper mPlayAppSearchHelper;
    /**
     * Created lazily by getAppShortcutsHelper; it shares the search helper's lock, so creating
     * either helper blocks the other.
     */
    @GuardedBy("mPlayAppSearchHelperLock")
    private AppShortcutsHelper mAppShortcutsHelper;

    /**
     * Completed once by initializePackageInfoUpdater. stopPackageInfoUpdater later forces its
     * value to null, so getNow reports no instance and a second complete attempt fails.
     */
    private final CompletableFuture<PackageInfoUpdater> mPackageInfoUpdaterFuture =
            new CompletableFuture<>();

    ///////////// Provisioning related fields /////////////
    private ArcAuthService mAuthService;
    /**
     * Null until the end of startAppLauncher, and the handle*Request methods drop requests while
     * it is null.
     */
    private ChromeOsAccountManagementHelper mChromeOsAccountManagementHelper;
    /**
     * Non-null only while an ArcAuthService start is in flight; getAuthService uses it to refuse a
     * second concurrent start.
     */
    private ExactlyOnceCallback<Void> mAuthServiceStartRequest;

    ///////////// Members related to ArcProvisioning /////////////

    // We can have at most one pending ArcProvisioning intance.
    private final AtomicReference<ArcProvisioning> mPendingArcProvisioning =
            new AtomicReference<>();

    ///////////// Members related to notification jobs /////////////
    private INotificationManager mNotificationManager;

    ///////////// Window states /////////////

    private InstallShortcutHandler mInstallShortcutHandler;

    /**
     * Created first in onCreate, before any bridge call can reach launchIntent or
     * launchAppShortcutItem.
     */
    @GuardedBy("this")
    private IntentLauncher mIntentLauncher;

    /**
     * Window infos sent ahead by updateWindowInfo, keyed by positive window id; launchIntent takes
     * one out when it launches with that id.
     */
    @GuardedBy("this")
    private final SparseArray<WindowInfo> mWindowInfoArray = new SparseArray<WindowInfo>();

    /**
     * Thread-safe proxy stored by init and cleared by close; null means no host is connected.
     */
    @GuardedBy("this")
    private AppHost mAppHost;

    /**
     * Version reported with the proxy; close sets it to -1, and checkAppHostLocked compares it
     * against per-call minimums.
     */
    @GuardedBy("this")
    private int mAppHostVersion;

    /**
     * Created in init with the current host and version, and stopped in close.
     */
    @GuardedBy("this")
    private InstallationTracker mInstallationTracker;

    /**
     * Binder for in-process clients: they bind and call getService to get this instance directly,
     * with no IPC.
     */
    public class LocalBinder extends Binder {
        public AppLauncherService getService() {
            return AppLauncherService.this;
        }
    }

    /** See the super class description. */
    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same LocalBinder, whatever the intent.
        return mBinder;
    }

    /**
     * Starts the service as the system user, so a single instance serves every caller.
     */
    public static void start(Context context) {
        context.startServiceAsUser(new Intent(context, AppLauncherService.class), UserHandle.SYSTEM);
    }

    /**
     * Disables token verification after re-auth in tests.
     */
    public static void disableReauthForTesting() {
        sReauthDisabledForTesting.set(true);
    }

    /**
     * Creates a provisioning run and publishes it as the one pending run. If another run is still
     * registered it is replaced, with a wtf log, and its receivers are not unregistered here.
     * getOrCreateArcMetricsService may throw before anything is published.
     */
    private ArcProvisioning createProvisioning(Account account, boolean supportReauth) {
        final IArcMetricsService arcMetricsService = getOrCreateArcMetricsService();
        final ArcProvisioning provisioning = new ArcProvisioning(
                this, account, mCheckinUtil, arcMetricsService, supportReauth);
        if (mPendingArcProvisioning.getAndSet(provisioning) != null) {
            Log.wtf(TAG, "A new provisioning is unexpected when one is pending.");
        }
        return provisioning;
    }

    /**
     * Clears the pending slot and unregisters the given run's receivers. A mismatch between the
     * stored run and the argument is logged, but the slot is cleared anyway. A null argument with
     * an empty slot, as in onDestroy with nothing pending, passes without logging.
     */
    private void unregisterProvisioning(ArcProvisioning provisioning) {
        if (mPendingArcProvisioning.getAndSet(null) != provisioning) {
            Log.wtf(TAG, "Unexpected ArcProvisioning instance.");
        }
        if (provisioning != null) {
            provisioning.unregisterReceivers();
        }
    }

    /**
     * Becomes true after the startup provisioning callback, before startAppLauncher runs.
     */
    public boolean isProvisioningVerified() {
        return mProvisioningVerified.get();
    }

    /**
     * The three handle*Request methods forward to the account helper and silently drop the request
     * if startAppLauncher has not yet created it.
     */
    public void handleAddAccountRequest() {
        final ChromeOsAccountManagementHelper helper = getChromeOsAccountManagementHelper();
        if (helper == null) {
            return;
        }
        helper.handleAddAccountRequest();
    }

    public void handleRemoveAccountRequest(String name) {
        final ChromeOsAccountManagementHelper helper = getChromeOsAccountManagementHelper();
        if (helper == null) {
            return;
        }
        helper.handleRemoveAccountRequest(name);
    }

    public void handleUpdateCredentialsRequest(String name) {
        final ChromeOsAccountManagementHelper helper = getChromeOsAccountManagementHelper();
        if (helper == null) {
            return;
        }
        helper.handleUpdateCredentialsRequest(name);
    }

    /**
     * Returns null, with a wtf log, until startAppLauncher has set the helper.
     */
    private ChromeOsAccountManagementHelper getChromeOsAccountManagementHelper() {
        if (mChromeOsAccountManagementHelper == null) {
            Log.wtf(TAG, "ChromeOsAccountManagementHelper is not yet ready");
            return null;
        }
        return mChromeOsAccountManagementHelper;
    }

    /**
     * Path taken when startup provisioning reports the device was already provisioned: it queues
     * the visibility restore step, schedules the background check-in job, and checks the main
     * account. The DPC update also runs if that account is managed. With no main account it logs
     * only when one was expected.
     */
    private void handleDeviceAlreadyProvisioned() {
        mExecutorService.execute(new DefaultAppsVisibilityRestoredStep(this));
        BackgroundCheckInService.scheduleJob(this);

        final Account account = ProvisioningUtils.getMainAccount(this);
        if (account != null) {
            scheduleAccountCheck(account.name);
            triggerDPCAccountCheck(account);
        } else {
            if (ProvisioningUtils.isMainAccountExpected(this)) {
                Log.wtf(TAG, "Unable to schedule account check due to missing main account.");
            }
        }
    }

    /**
     * Requests an update only when the system property marks the main account as managed; the
     * account name, type and current Android id are passed on.
     */
    private void triggerDPCAccountCheck(Account account) {
        if (SystemPropertyHelper.isMainAccountManaged()) {
            mArcDpcUtil.requestUpdateProvisioning(account.name,
                    account.type, mCheckinUtil.getAndroidId(false));
        }
    }

    /**
     * Path for a device provisioned for the first time in this run: it clears the
     * force-reauth-on-next-boot flag, enables the check-in flag, makes apps visible, and marks
     * setup as completed.
     */
    private void handleDeviceProvisioned() {
        SystemPropertyHelper.setForceReauthOnNextBoot(false);
        FlagsUtil.enableDroidGuardResultsForCheckin(this, true);
        AppVisibilityHandler.setVisible(this, 0, true);
        ArcAuthorizer.markAsSetupCompleted(this, true);
    }

    /**
     * Looks up the binder by name on first use and caches the proxy. If the lookup yields null,
     * the cache stays null, so the next call retries, and this call throws NullPointerException.
     * In onCreate that throw aborts the service's creation.
     */
    private IArcMetricsService getOrCreateArcMetricsService() throws NullPointerException {
        if (mArcMetricsService == null) {
            final IBinder binder = ServiceManager.getService("arc_metrics_service");
            mArcMetricsService = IArcMetricsService.Stub.asInterface(binder);
        }
        if (mArcMetricsService == null) {
            throw new NullPointerException("Error connecting to ArcMetricsService");
        }
        return mArcMetricsService;
    }

    @Override
    public void onCreate() {
        // Startup order matters: the launcher and package manager are set before anything can use
        // them, the metrics service must exist before provisioning, and receivers are registered
        // before the asynchronous auth and provisioning chain starts.
        Log.i(TAG, "Starting service...");
        super.onCreate();
        synchronized(this) {
            mIntentLauncher = new IntentLauncher(this);
        }
        mPackageManager = getPackageManager();
        IArcMetricsService metrics = getOrCreateArcMetricsService();
        mAppPrimaryAbiUtil = new AppPrimaryAbiUtil(mPackageManager, metrics);
        registerBootBroadcastReceivers();
        getAuthService(new ExactlyOnceCallback<ArcAuthService>() {
            @Override
            public void onSuccess(final ArcAuthService authService) {
                // The startup run has no explicit account and is the only one created with re-auth
                // support.
                final ArcProvisioning provisioning = createProvisioning(
                        null /* account */, /* supportReauth */ true);
                provisioning.start(authService, new ExactlyOnceCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean alreadyProvisioned) {
                        // The run is unregistered first, so a later upsert can register a new one
                        // without tripping the wtf in createProvisioning.
                        unregisterProvisioning(provisioning);
                        mProvisioningVerified.set(true);
                        if (alreadyProvisioned) {
                            handleDeviceAlreadyProvisioned();
                        } else {
                            handleDeviceProvisioned();
                        }
                        // The launcher starts only after provisioning succeeds; on any failure the
                        // service stops itself instead and the bridge is never requested.
                        startAppLauncher(authService);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        Log.e(TAG, "Provisioning failed", e);
                        unregisterProvisioning(provisioning);
                        stopSelf();
                    }
                });
            }

            @Override
            public void onFailure(Throwable e) {
                Log.e(TAG, "Cannot connect to auth service", e);
                stopSelf();
            }
        });
    }

    /**
     * Schedules account check job for given account.
     *
     * @param account Account name to check.
     */
    public void scheduleAccountCheck(String account) {
        // Skips scheduling while an upsert for the same name is in flight; cancelAccountCheck does
        // not touch the pending set.
        if (mPendingAccountChecks.contains(account)) {
            Log.i(TAG, "Account check is already in progress.");
            return;
        }
        AccountCheckerService.scheduleJob(this, account);
    }

    /**
     * Cancels ongoing account check for given account.
     *
     * @param account Account name.
     */
    public void cancelAccountCheck(String account) {
        AccountCheckerService.cancelJob(this, account);
    }

    /**
     * Runs checkin again.
     */
    public void reCheckin() throws SetupFailedException {
        // Runs synchronously on the caller's thread and propagates SetupFailedException to it.
        new ArcAuthorizer(this, mCheckinUtil).reCheckin(new ArcMetricsReporter(null));
    }

    /**
     * Initiates account setup for Chrome OS account with given name. The upsert may result
     * in either *adding* or *re-authorizing* an account to ARC.
     *
     * @param accountName Current account name.
     * @param callback Called when upsert process has been finished.
     */
    public void upsertAccountIfRequiredInternal(
            String accountName, ExactlyOnceCallback<Boolean> callback) {
        // Decides which account to provision. Example: the main account is "a" of type T. A
        // request for "a" is rejected when T is not the account type written below, and accepted
        // otherwise with the existing Account. A request for "b" builds a new Account "b" of that
        // type. No main account fails at once with the same sign-in error.
        Account account = ProvisioningUtils.getMainAccount(this);
        if (account == null) {
            Log.e(TAG, "Unable to upsert account as main account is unknown.");
            callback.onFailure(new ArcAuthService.SignInException(
                    ArcProvisioningResultUtil.fromGeneralSignInError(6), true));
            return;
        }

        final boolean isSameAccount = account.name.equals(accountName);
        if (isSameAccount && !account.type.equals("com.google")) {
            Log.i(TAG, "Dropping re-authorization request for non com.google account: " + account);
            callback.onFailure(new ArcAuthService.SignInException(
                    ArcProvisioningResultUtil.fromGeneralSignInError(6), true));
            return;
        }
        if (!isSameAccount) {
            account = new Account(accountName, "com.google");
        }
        // A final copy is needed because the anonymous callback below captures it while account
        // itself is reassigned.
        final Account finalAccount = account;
        getAuthService(new ExactlyOnceCallback<ArcAuthService>() {
            @Override
            public void onSuccess(ArcAuthService authService) {
                // Marked pending before the run starts and unmarked in both outcomes, so
                // scheduleAccountCheck skips this name for the whole run.
                mPendingAccountChecks.add(accountName);
                // Without re-auth support, unlike the startup run; if a run is already pending,
                // createProvisioning replaces it with a wtf log.
                final ArcProvisioning provisioning = createProvisioning(
                        finalAccount, /* supportReauth */ false);
                provisioning.start(authService, new ExactlyOnceCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean upToDate) {
                        unregisterProvisioning(provisioning);
                        mPendingAccountChecks.remove(accountName);
                        callback.onSuccess(upToDate);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        unregisterProvisioning(provisioning);
                        mPendingAccountChecks.remove(accountName);
                        callback.onFailure(e);
                    }
                });
            }

            @Override
            public void onFailure(Throwable e) {
                Log.e(TAG, "Cannot connect auth service", e);
                callback.onFailure(e);
            }
        });
    }

    /**
     * Delivers the cached auth service at once, or starts one. Only one start may be in flight: a
     * second concurrent call throws IllegalStateException to its caller rather than failing
     * through the callback. On success the service is cached; on failure the request is cleared so
     * the next call retries. Callbacks run outside the monitor.
     */
    private void getAuthService(ExactlyOnceCallback<ArcAuthService> callback) {
        final ArcAuthService authServiceCopy;
        synchronized (this) {
            authServiceCopy = mAuthService;
        }
        if (authServiceCopy != null) {
            // Non-null authServiceCopy implies existing mAuthServiceStartRequest == null value.
            callback.onSuccess(authServiceCopy);
            return;
        }
        synchronized (this) {
            if (mAuthServiceStartRequest != null) {
                throw new IllegalStateException("Cannot have 2 concurrent requests for Auth " +
                        "service.");
            }
            final ArcAuthService authService = new ArcAuthService(this);
            mAuthServiceStartRequest = new ExactlyOnceCallback<Void> () {
                @Override
                public void onSuccess(Void result) {
                    synchronized(AppLauncherService.this) {
                        mAuthService = authService;
                        mAuthServiceStartRequest = null;
                    }
                    callback.onSuccess(authService);
                }

                @Override
                public void onFailure(Throwable e) {
                    synchronized(AppLauncherService.this) {
                        mAuthServiceStartRequest = null;
                    }
                    callback.onFailure(e);
                }
            };
            // Started while holding the monitor, so the in-flight marker is set before another
            // thread can check it.
            authService.start(getApplicationContext(), mAuthServiceStartRequest);
        }
    }

    /**
     * Acts only in developer mode, and sets the exit property only for the "generate" mode; known
     * non-generating modes and an absent property do nothing, and any other value logs wtf.
     */
    private static void setArcVmUreadaheadExit() {
        if (!SystemPropertyHelper.isDeveloperModeOn()) {
            Log.d(TAG, "Could not set arcvm ureadahead exit since not in dev mode.");
            return;
        }
        String ureadaheadMode = SystemProperties.get("ro.boot.arcvm_ureadahead_mode");
        switch (ureadaheadMode) {
            case "generate":
                SystemPropertyHelper.setUReadAheadExit();
                break;
            case "disabled":
            case "readahead":
            case "": // Note that this is the default when the prop does not exist.
                // The "disabled", "readahead" and "" cases do nothing: we only
                // set the property if the mode is to generate pack files, i.e.
                // the property ro.boot.arcvm_ureadahead_mode is "generate".
                break;
            default:
                Log.wtf(TAG, "Unknown property ro.boot.arcvm_ureadahead_mode " + ureadaheadMode);
        }
    }

    /**
     * For value "1" it disables the package, then reads the setting back to confirm, logging wtf
     * if the disable did not take. Absent does nothing, and other values log wtf.
     */
    private void setDisableDownloadProvider() {
        String disableDownloadProvider =
                SystemProperties.get("ro.boot.disable_download_provider");
        switch (disableDownloadProvider) {
            case "1":
                PackageManager pm = getPackageManager();
                pm.setApplicationEnabledSetting("com.android.providers.downloads",
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
                boolean newDownloadProviderState = pm.getApplicationEnabledSetting(
                        "com.android.providers.downloads") ==
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                if (newDownloadProviderState) {
                    Log.i(TAG, "Download provider was disabled.");
                } else {
                    Log.wtf(TAG, "Failed to disable download provider.");
                }
                break;
            case "": // Note that this is the default when the prop does not exist.
                // The empty string case does nothing: the download provider stays enabled.
                break;
            default:
                Log.wtf(TAG, "Unknown property value ro.boot.disable_download_provider " +
                        disableDownloadProvider);
        }
    }

    /**
     * Value "1" sets a flag through FlagsUtil, absent does nothing, and any other value logs wtf.
     */
    private void setMediaStoreMaintenanceScheduling() {
        String disableMediaStoreMaintenance =
                SystemProperties.get("ro.boot.disable_media_store_maintenance");
        switch (disableMediaStoreMaintenance) {
            case "1":
                FlagsUtil.disableIpaGcmTaskChimeraServiceForTest(this);
                break;
            case "":
                // An empty value is the default, so there is nothing to do in that case.
                break;
            default:
                Log.wtf(TAG, "Unknown property ro.boot.disable_media_store_maintenance " +
                        disableMediaStoreMaintenance);
        }
    }

    /**
     * Runs once, after successful startup provisioning. It sets up the notification manager and
     * system packages, requests the bridge proxy (whose readiness later arrives in onBridgeReady),
     * applies the boot properties, points the assistant settings at this package's voice service,
     * removes one hard-coded package, initialises the WebAPK validator, and finally creates the
     * account helper.
     */
    private void startAppLauncher(ArcAuthService authService) {
        setArcVmUreadaheadExit();
        final IBinder service = ServiceManager.getService(Context.NOTIFICATION_SERVICE);
        // Used later by setNotificationsEnabled; it stays null if startAppLauncher never ran.
        mNotificationManager = INotificationManager.Stub.asInterface(service);

        mPackageManagerUtil.loadSystemPackages();
        mPackageManagerUtil.setPaiGenerationEnabled();

        ArcBridgeSupport.getInstance()
                .requestArcBridgeProxyAsync(getApplicationContext(), this, 44);
        PlayStoreAutoUpdateTestHelper.overridePlayStoreAutoUpdate(this);
        setDisableDownloadProvider();
        setMediaStoreMaintenanceScheduling();

        // Register input service to relay assistant request from chrome
        Settings.Secure.putString(getContentResolver(), "assistant",
                "org.chromium.arc.applauncher/org.chromium.arc.applauncher.input.service"
                + ".ArcVoiceInteractionService");

        Settings.Secure.putString(getContentResolver(), "voice_interaction_service",
                "org.chromium.arc.applauncher/org.chromium.arc.applauncher.input.service"
                + ".ArcVoiceInteractionService");

        // Force uninstall agsa apk
        try {
            // getPackageInfo throws NameNotFoundException rather than returning null for an absent
            // package, so the catch below is the not-installed path; uninstallPackage checks again
            // and deletes asynchronously.
            if (mPackageManager.getPackageInfo("com.google.android.googlequicksearchbox", 0) !=
                    null) {
                Log.i(TAG, "Force AGSA uninstall.");
                uninstallPackage("com.google.android.googlequicksearchbox");
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Ignore exception since no package is found and no need to uninstall
        }

        // Initialize the WebAPK client.
        WebApkValidator.init(WebApkConstants.PUBLIC_KEY);

        // Create ChromeOs account management handler.
        mChromeOsAccountManagementHelper = new ChromeOsAccountManagementHelper(this, authService);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Stopping service...");
        // Passing the current slot value makes the mismatch check trivially pass while still
        // unregistering any in-flight run's receivers.
        unregisterProvisioning(mPendingArcProvisioning.get());
        synchronized (this) {
            mBroadcastReceivers.unregisterAll();
            if (mInstallShortcutHandler != null){
                mInstallShortcutHandler.unregister();
                mInstallShortcutHandler = null;
            }
            // shutdown lets already queued steps finish, but any later execute is rejected.
            mExecutorService.shutdown();
        }
        // Both store helpers are unbound under their shared lock, so a concurrent getter cannot
        // hand out a helper while it is being torn down.
        synchronized (mPlayAppSearchHelperLock) {
            if (mPlayAppSearchHelper != null) {
                mPlayAppSearchHelper.unbindFromPlayStoreProxyService();
                mPlayAppSearchHelper = null;
            }
            if (mAppShortcutsHelper != null) {
                mAppShortcutsHelper.unbindFromAppShortcutsArcHomeService();
                mAppShortcutsHelper = null;
            }
        }
        super.onDestroy();
    }

    /**
     * Notifies the Mojo interface is ready for interaction over |bridge|.
     */
    @Override
    public void onBridgeReady(ArcBridgeHost bridge) {
        // Registers this service as the app instance, plus a permissions instance whose change
        // callback feeds onPackagePermissionChanged.
        bridge.onAppInstanceReady(this);
        bridge.onAppPermissionsInstanceReady(new AppPermissionsInstanceImpl(
                getApplicationContext().getPackageManager(), packageName -> {
                    onPackagePermissionChanged(packageName);
                }));
    }

    /**
     * Notifies that the version does not support AppInstance.
     */
    @Override
    public void onBridgeVersionMismatch(int hostVersionOnChrome) {
        // Only logged; the service keeps running without a host connection.
        Log.e(TAG, "AppInstance not supported on host bridge version "  + hostVersionOnChrome);
    }

    @Override
    public void init(final AppHost hostInstance, final InitResponse callback) {
        // The lambda receives the thread-safe proxy and the host version. Inside it, synchronized
        // (this) names the service, as a lambda's this does, so both blocks share one monitor.
        ArcBridgeSupport.buildThreadSafeProxy(
                hostInstance, AppHost.MANAGER, this, (AppHost hostInstanceInner, Integer hostVersion) -> {
                    synchronized (this) {
                        mAppHost = hostInstanceInner;
                        mAppHostVersion = hostVersion;
                        Log.i(TAG, "Host version " + hostVersion);
                    }

                    // The host is answered before receivers and trackers are registered; they need
                    // mAppHost, which was stored just above.
                    callback.call();
                    synchronized (AppLauncherService.this) {
                        registerBroadcastReceivers();
                        mInstallationTracker =
                                new InstallationTracker(mPackageManager, mAppHost, hostVersion);
                        mNotificationPermissionTracker = new NotificationPermissionTracker(
                                (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE),
                                mPackageManager, mAppHost, this);
                    }

                    // join blocks this thread until the full app list has been sent, so the
                    // PackageInfoUpdater and task listener start only after it.
                    refreshAppList().join();
                    final boolean checkinExpected = ProvisioningUtils.isCheckinExpected();
                    final long androidId = mCheckinUtil.getAndroidId(checkinExpected);
                    // When check-in is expected but no Android id is available yet, the rest of
                    // setup is skipped: no PackageInfoUpdater is created and no task events are
                    // relayed, although receivers and trackers stay registered.
                    if (checkinExpected && androidId == 0) {
                        Log.wtf(TAG, "Android id is not available on start");
                        return;
                    }

                    initializePackageInfoUpdater(androidId);
                    AppTaskTracker.getInstance().addListener(this);
                });
    }

    @Override
    public void close() {
        Log.i(TAG, "Mojo connection closed");
        // The task listener is removed first, so no task event arrives after the host fields below
        // are cleared.
        AppTaskTracker.getInstance().removeListener(this);

        synchronized (AppLauncherService.this) {
            if (mInstallationTracker != null) {
                mInstallationTracker.stop();
                mInstallationTracker = null;
            }
            if (mNotificationPermissionTracker != null) {
                mNotificationPermissionTracker.stop();
                mNotificationPermissionTracker = null;
            }

            mAppHost = null;
            mAppHostVersion = -1;
        }

        // Runs outside the monitor; if the updater future has not completed yet, the stop runs
        // later, when it does.
        stopPackageInfoUpdater();
    }

    @Override
    public void onConnectionError(MojoException e) {
        Log.e(TAG, "Mojo connection error", e);
    }

    /**
     * The future can be completed only once. After a stop it holds null and counts as completed,
     * so later calls only log wtf. Only a newly created instance is started and gets its backup
     * receiver.
     */
    private void initializePackageInfoUpdater(long androidId) {
        PackageInfoUpdater instance = new PackageInfoUpdater(this, androidId);
        if (mPackageInfoUpdaterFuture.complete(instance)) {
            instance.startOnMojoThread();
            mBroadcastReceivers.register(new BackupFinishedReceiver(this, instance));
        } else {
            Log.wtf(TAG, "PackageInfoUpdater already initialized.");
        }
    }

    private void stopPackageInfoUpdater() {
        // The action runs only on a completed future, at once if already done, and receives the
        // instance that init created.
        mPackageInfoUpdaterFuture.thenAccept(instance -> {
            // Obtrude the value with null, to prevent initializing the instance again, after
            // stopping.
            mPackageInfoUpdaterFuture.obtrudeValue(null);
            mBroadcastReceivers.unregister(BackupFinishedReceiver.class);
            instance.stopOnMojoThread();
        });
    }

    /**
     * Informs that app's permission changed.
     *
     * @param packageName app's package name, for which permission has changed.
     */
    private void onPackagePermissionChanged(String packageName) {
        // Returns null before init and after stop, so permission events in those windows are
        // dropped.
        final PackageInfoUpdater instance = mPackageInfoUpdaterFuture.getNow(null);
        if (instance == null) {
            Log.d(TAG, "PackageInfoUpdater is NULL, ignoring permission change event.");
            return;
        }
        instance.scheduleNotificationsPermissionsChanged(packageName);
    }

    private void registerBootBroadcastReceivers() {
        // The only receiver that exists before the host connects; it is registered at service
        // creation.
        mBroadcastReceivers.register(new ForceReauthReceiver(this));
    }

    /**
     * Called from init while the monitor is already held, so the host fields copied into
     * PackageManagerEventReceiver are the ones just stored. The shortcut handler is created only
     * once, and onDestroy unregisters it.
     */
    private void registerBroadcastReceivers() {
        mBroadcastReceivers.register(new AppPolicyChangedReceiver(this));
        mBroadcastReceivers.register(new LocaleChangedReceiver(this));
        synchronized (this) {
            mBroadcastReceivers.register(
                    new PackageManagerEventReceiver(this, mPackageInfoUpdaterFuture,
                            mPackageManagerUtil, mAppHost, mAppHostVersion));
        }
        mBroadcastReceivers.register(new InstallStatusReceiver(this));
        mBroadcastReceivers.register(new LoginChangedReceiver(this, sReauthDisabledForTesting));
        if (mInstallShortcutHandler == null) {
            mInstallShortcutHandler = new InstallShortcutHandler(this);
        }
    }

    /**
     * Sends packages list installed already
     */
    public void sendPackagesList(ArcPackageInfo[] packages) {
        // The send* methods forward package events to the host under the monitor and drop them
        // silently, after a log, when no host is connected.
        synchronized (this) {
            if (!checkAppHostLocked(0)) {
                return;
            }
            mAppHost.onPackageListRefreshed(packages);
        }
    }

    /**
     * Sends notification that a new package was added.
     */
    public void sendPackageAdded(ArcPackageInfo packageInfo) {
        synchronized (this) {
            if (!checkAppHostLocked(0)) {
                return;
            }
            mAppHost.onPackageAdded(packageInfo);
        }
    }

    /**
     * Sends notification that a package was modified.
     */
    public void sendPackageModified(ArcPackageInfo packageInfo) {
        synchronized (this) {
            if (!checkAppHostLocked(0)) {
                return;
            }
            mAppHost.onPackageModified(packageInfo);
        }
    }

    /**
     * Sends notification that a package was removed.
     */
    public void sendPackageRemoved(String packageName) {
        synchronized (this) {
            if(!checkAppHostLocked(0)) {
                return;
            }
            mAppHost.onPackageRemoved(packageName);
        }
    }

    /**
     * Resolves the named activity through an explicit launcher intent, so only activities declared
     * with the launcher category match. Returns null when nothing matches.
     */
    private ActivityInfo getActivityInfo(String packageName, String activity) {
        final Intent launchIntent = new Intent(Intent.ACTION_MAIN, null);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launchIntent.setClassName(packageName, activity);

        final List<ResolveInfo> infos =
                mPackageManager.queryIntentActivities(launchIntent, 0 /* no flags */);

        if (infos.size() == 0) {
            Log.e(TAG, "No activity info found for " + packageName + "/" + activity);
            return null;
        }
        if (infos.size() > 1) {
            // Just log the error. Though only the first ResolveInfo is used, this is OK
            // because all found ResolveInfo instances have same ActivityInfo thanks to the
            // supplied package name and activity names.
            Log.e(TAG, "Found more than one activity info for " + packageName + "/" + activity);
        }
        return infos.get(0).activityInfo;
    }

    /**
     * Refreshes the list of installed apps.
     */
    public CompletableFuture<Void> refreshAppList() {
        // Loads the app list asynchronously and pushes it to the host only if one is connected
        // when the list is ready. The returned future lets init wait for the push.
        Log.d(TAG, "Refreshing app list");
        return mPackageManagerUtil.getAppList(null /* existingAppMap */).thenAccept(appList -> {
            synchronized (AppLauncherService.this) {
                if (!checkAppHostLocked(0)) {
                    return;
                }
                mAppHost.onAppListRefreshed(appList.toArray(new AppInfo[appList.size()]));
            }
        });
    }

    /**
     * Falls back from the activity icon to the package icon when the activity is not a launcher
     * entry. A missing package leaves the empty icon, so the host is always answered. This variant
     * sends only the PNG bytes, while getAppIcon sends the whole RawIconPngData.
     */
    @Override
    public void requestAppIcon(String packageName, String activity, int iconDimensionInDp,
            RequestAppIconResponse callback) {
        Log.d(TAG, "Request app icon: " + activity + "/" + iconDimensionInDp);

        RawIconPngData icon = IconUtil.getEmptyIconData();
        final IconParameters iconParameters = IconParameters.createForDimension(iconDimensionInDp);
        try {
            final ActivityInfo activityInfo = getActivityInfo(packageName, activity);
            if (activityInfo != null) {
                icon = IconUtil.getIconDataAsPng(
                    getApplicationContext(), activityInfo, iconParameters);
            } else {
                Log.i(TAG, "Activity info is not found for: " + packageName + "/" + activity
                        + " , " + "use package icon instead.");
                icon = IconUtil.getPackageIconAsPng(
                    getApplicationContext(), packageName, iconParameters);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Cannot find package: " + packageName + ".", e);
        }
        callback.call(icon.iconPngData);
    }

    @Override
    public void getAppIcon(String packageName, String activity, int iconDimensionInDp,
            GetAppIconResponse callback) {
        Log.d(TAG, "Request app icon: " + activity + "/" + iconDimensionInDp);

        RawIconPngData icon = IconUtil.getEmptyIconData();
        final IconParameters iconParameters = IconParameters.createForDimension(iconDimensionInDp);
        try {
            final ActivityInfo activityInfo = getActivityInfo(packageName, activity);
            if (activityInfo != null) {
                icon = IconUtil.getIconDataAsPng(
                    getApplicationContext(), activityInfo, iconParameters);
            } else {
                Log.i(TAG, "Activity info is not found for: " + packageName + "/" + activity
                        + " , " + "use package icon instead.");
                icon = IconUtil.getPackageIconAsPng(
                    getApplicationContext(), packageName, iconParameters);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Cannot find package: " + packageName + ".", e);
        }
        callback.call(icon);
    }

    /**
     * Depends on mInstallShortcutHandler, which registerBroadcastReceivers creates once the host
     * has connected. This variant sends only the PNG bytes, while getAppShortcutIcon sends the
     * whole struct.
     */
    @Override
    public void requestShortcutIcon(
            String shortcutId, int iconDimensionInDp, RequestShortcutIconResponse callback) {
        Log.d(TAG, "Request shortcut icon: " + shortcutId + "/" + iconDimensionInDp);

        callback.call(mInstallShortcutHandler.
            getIconContent(shortcutId,
                IconParameters.createForDimension(iconDimensionInDp)).iconPngData);
    }

    @Override
    public void getAppShortcutIcon(
            String shortcutId, int iconDimensionInDp, GetAppShortcutIconResponse callback) {
        Log.d(TAG, "Request shortcut icon: " + shortcutId + "/" + iconDimensionInDp);

        callback.call(mInstallShortcutHandler.
            getIconContent(shortcutId,
                IconParameters.createForDimension(iconDimensionInDp)));
    }

    /**
     * With normalize set, IconUtil builds the icon; otherwise the raw application icon is scaled
     * via createIconAsPng. An unknown package in the raw path leaves the empty icon.
     */
    @Override
    public void requestPackageIcon(String packageName, int iconDimensionInDp,
            boolean normalize, RequestPackageIconResponse callback) {
        Log.d(TAG, "Request raw package icon: " + packageName + "/" + iconDimensionInDp);
        RawIconPngData icon = IconUtil.getEmptyIconData();
        final IconParameters iconParameters = IconParameters.createForDimension(iconDimensionInDp);
        if (normalize) {
            icon = IconUtil.getPackageIconAsPng(
                getApplicationContext(), packageName, iconParameters);
        } else {
            try {
                icon = IconUtil.createIconAsPng(
                    mPackageManager.getApplicationIcon(packageName), iconParameters);
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(TAG, "Could not get icon for package: " + packageName + ".", e);
            }
        }
        callback.call(icon.iconPngData);
    }

    /**
     * Same lookup as requestPackageIcon, but it answers with the whole RawIconPngData.
     */
    @Override
    public void getPackageIcon(String packageName, int iconDimensionInDp,
            boolean normalize, GetPackageIconResponse callback) {
        Log.d(TAG, "Request raw package icon: " + packageName + "/" + iconDimensionInDp);
        RawIconPngData icon = IconUtil.getEmptyIconData();
        final IconParameters iconParameters = IconParameters.createForDimension(iconDimensionInDp);


        if (normalize) {
            icon = IconUtil.getPackageIconAsPng(
                getApplicationContext(), packageName, iconParameters);
        } else {
            try {
                icon = IconUtil.createIconAsPng(
                    mPackageManager.getApplicationIcon(packageName), iconParameters);
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(TAG, "Could not get icon for package: " + packageName + ".", e);
            }
        }
        callback.call(icon);
    }

    @Override
    public void removeCachedIcon(String iconResourceId) {
        mInstallShortcutHandler.removeCachedIcon(iconResourceId);
    }

    /**
     * Launches the app's launcher entry in a new task, bringing an existing task forward with a
     * reset if one exists.
     */
    @Override
    public void launchAppWithWindowInfo(
            String packageName, String activity, WindowInfo windowInfo) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName(packageName, activity));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        launchIntent(intent, windowInfo);
    }

    @Override
    public void launchIntentWithWindowInfo(String uri, WindowInfo windowInfo) {
        try {
            // setFlags replaces any flags carried in the URI with NEW_TASK alone. A malformed URI
            // is logged and nothing launches.
            final Intent intent = Intent.parseUri(uri, 0 /* flags */);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent(intent, windowInfo);
        } catch (URISyntaxException e) {
            Log.e(TAG, "Failed to parse shortcut launch intent: " + e);
        }
    }

    @Override
    public void updateWindowInfo(WindowInfo windowInfo) {
        // Ids of zero or less are not stored, so they can never be picked up by launchIntent.
        if (windowInfo.windowId <= 0) {
            return;
        }
        synchronized(this) {
            mWindowInfoArray.put(windowInfo.windowId, windowInfo);
        }
    }

    /**
     * A window info stored earlier for the same window id wins over the one passed in, and the
     * stored entry is then removed. Example: updateWindowInfo with id 7 and bounds B, then a
     * launch with id 7 uses B, and a second launch with id 7 uses the passed info. Any throwable
     * from the launch is logged, not thrown.
     */
    private void launchIntent(Intent intent, WindowInfo windowInfo) {
        try {
            synchronized (this) {
                mIntentLauncher.startActivityWithWindowInfo(
                        intent, mWindowInfoArray.get(windowInfo.windowId, windowInfo));
                mWindowInfoArray.delete(windowInfo.windowId);
            }
        } catch (Throwable t) {
            Log.e(TAG, "Cannot launch intent " + intent + ".", t);
        }
    }

    /**
     * Sets only the display id and leaves the window id at its default, so the result matches a
     * stored entry only if that default is positive.
     */
    private WindowInfo makeWindowInfo(long displayId) {
        WindowInfo windowInfo = new WindowInfo();
        windowInfo.displayId = displayId;
        return windowInfo;
    }

    /**
     * Uninstalls the package.
     */
    @Override
    public void uninstallPackage(String packageName) {
        Log.i(TAG, "Received uninstall request of " + packageName);
        try {
            // Confirms the package exists first; an unknown name is logged and no delete is
            // attempted.
            mPackageManager.getPackageInfo(packageName, 0 /* flags */);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Failed to uninstall package: " + packageName + ".", e);
            return;
        }

        // The delete result arrives asynchronously on this observer; it is only logged and not
        // reported to the host.
        IPackageDeleteObserver.Stub localObserver = new IPackageDeleteObserver.Stub() {
            @Override
            public void packageDeleted(String packageName, int returnCode) {
                synchronized (this) {
                    if (returnCode == PackageManager.DELETE_SUCCEEDED) {
                        Log.i(TAG, "Package uninstalled (from Chrome): " + packageName);
                    } else {
                        Log.e(TAG, "Failed to uninstall package " + packageName + ", error: "
                                + returnCode);
                    }
                }
            }
        };
        try {
            // Runtime failures from the delete call are logged as wtf and not thrown back to the
            // bridge caller.
            mPackageManager.deletePackage(packageName, localObserver, 0 /* flags */);
        } catch (RuntimeException e) {
            Log.wtf(TAG, "Failed to uninstall package " + packageName, e);
        }
    }

    @Override
    public void updateAppDetails(String packageName) {
        // The refresh for one package is sent straight to the host under the monitor; with no host
        // connected the request is dropped.
        synchronized (this) {
            if (!checkAppHostLocked(0)) {
                Log.e(TAG, "Ignoring call to refreshAppList due to incompatible AppHost.");
                return;
            }
            mPackageManagerUtil.refreshAppListForPackage(
                    packageName, "updated", mAppHost);
        }
    }

    /**
     * Sets notifications enabled or disabled for the given package
     */
    @Override
    public void setNotificationsEnabled(String packageName, boolean enabled) {
        Log.i(TAG, "setNotificationsEnabled " + packageName);
        try {
            // The uid is looked up for the current user. This method relies on
            // mNotificationManager, which startAppLauncher sets.
            int uid = mPackageManager.getPackageUid(packageName, UserHandle.myUserId());
            mNotificationManager.setNotificationsEnabledForPackage(packageName, uid, enabled);
        } catch (PackageManager.NameNotFoundException | RemoteException e) {
            Log.e(TAG, "Failed to set notification enabled.", e);
        }
    }

    /**
     * Caller must hold the monitor. Returns false when no host is connected or when its version is
     * below the minimum. Example: host version 45 fails a minimum of 46 but passes 0; after close
     * the version is -1, but the null host already fails first.
     */
    @GuardedBy("this")
    private boolean checkAppHostLocked(int minimumVersion) {
        if (mAppHost == null) {
            Log.e(TAG, "AppHost unavailable");
            return false;
        }

        if (mAppHostVersion < minimumVersion) {
            Log.w(TAG, "AppHost version is old: " + mAppHostVersion +
                    " (" + minimumVersion + ").");
            return false;
        }

        return true;
    }

    /**
     * Maps a component to the launcher entry the host knows. An exact launcher match, or an alias
     * whose target is the component, returns at once. Otherwise exactly one launcher activity with
     * the same icon resource wins. Example: pkg/.Inner, not a launcher, with icon R1, and launcher
     * entries .Main (R1) and .Other (R2), maps to pkg/.Main. If two entries had R1, or none, the
     * input is returned unchanged.
     */
    private ComponentName getMappedComponentName(ComponentName name) {
        try {
            ActivityInfo finalActivity = mPackageManager.getActivityInfo(name, 0 /* flags */);
            final Intent launchIntent = new Intent(Intent.ACTION_MAIN, null);
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            launchIntent.setPackage(name.getPackageName());
            final List<ResolveInfo> infos =
                    mPackageManager.queryIntentActivities(launchIntent, 0 /* flags */);
            ComponentName mappedComponentName = null;
            boolean isDuplicate = false;
            for (final ResolveInfo info : infos) {
                final ActivityInfo activity = info.activityInfo;
                if (activity.name.equals(name.getClassName())) {
                    // For components already known to be launchable, return it.
                    return name;
                }

                if (activity.targetActivity != null &&
                        activity.targetActivity.equals(name.getClassName())) {
                    // For components already known to be launchable, return it.
                    return new ComponentName(name.getPackageName(), activity.name);
                }

                // Compares icon resource ids, so two entries drawing the same image from different
                // resources count as different.
                if (activity.getIconResource() != finalActivity.getIconResource()) {
                    // icon is different - continue.
                    continue;
                }

                if (mappedComponentName != null) {
                    // Possible duplicate.
                    isDuplicate = true;
                    continue;
                }

                mappedComponentName = new ComponentName(name.getPackageName(), activity.name);
            }

            if (mappedComponentName == null) {
                Log.w(TAG, "Could not map to launchable activity: " + name + ".");
                return name;
            }

            if (isDuplicate) {
                Log.w(TAG, "Multiple options for launchable activity, user has to disambiguate: "
                        + name + ".");
                return name;
            }

            Log.d(TAG, "Activity " + name + " is mapped to " + mappedComponentName + ".");
            return mappedComponentName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to resolve activity info for " + name + ".", e);
            return name;
        }
    }

    /**
     * Serialises the intent for the host and returns null for a null intent or any failure. When a
     * bad parcelable in the extras prevents serialising the copy, it rebuilds the intent from
     * action, package, component, data, type, flags and categories only, dropping all extras.
     */
    private String getLaunchIntentUri(Intent intent) {
        if (intent == null) {
            return null;
        }
        try {
            try {
                final Intent launchIntent = new Intent(intent);
                return launchIntent.toUri(0 /*flags*/);
            } catch (BadParcelableException e) {
                Log.w(TAG, "Cannot safely decode intent. Use simplified version.");
                final Intent launchIntent = new Intent();
                launchIntent.setAction(intent.getAction());
                launchIntent.setPackage(intent.getPackage());
                launchIntent.setComponent(intent.getComponent());
                launchIntent.setDataAndType(intent.getData(), intent.getType());
                launchIntent.setFlags(intent.getFlags());

                if (intent.getCategories() != null) {
                    for (String s : intent.getCategories()) {
                        launchIntent.addCategory(s);
                    }
                }

                return launchIntent.toUri(0 /*flags*/);
            }
        } catch (Throwable t) {
            Log.e(TAG, "Failed to convert launch intent to URI.", t);
            return null;
        }
    }

    @Override
    public void onTaskCreated(int taskId, ComponentName originalComponent, Intent intent) {
        synchronized (this) {
            // Tasks with no original component are not reported.
            if (!checkAppHostLocked(0) || originalComponent == null) {
                return;
            }

            // The window session id is parsed from the launching intent's identifier; a null
            // intent passes a null identifier.
            final int sessionId = IntentHelperUtils.parseWindowSessionIdFromIdentifier(
                    intent != null ? intent.getIdentifier() : null);

            // This intent only carries the component so ensureValidName can load the activity
            // label; an unresolvable component yields an empty label.
            final Intent dummyIntent = new Intent(Intent.ACTION_MAIN, null);
            dummyIntent.setComponent(originalComponent);
            final String name = ensureValidName(this, dummyIntent, null /* name */);
            final ComponentName mappedComponent = getMappedComponentName(originalComponent);
            // The host receives the mapped launcher component, so tasks started on a non-launcher
            // activity still group with their app entry.
            mAppHost.onTaskCreated(taskId, mappedComponent.getPackageName(),
                    mappedComponent.getClassName(), name, getLaunchIntentUri(intent), sessionId);
            mAppPrimaryAbiUtil.logAppPrimaryAbi(mappedComponent.getPackageName());
        }
    }

    /**
     * Like the other task relays, it is dropped when no host is connected.
     */
    @Override
    public void onTaskDestroyed(int taskId) {
        synchronized (this) {
            if (!checkAppHostLocked(0)) {
                return;
            }

            mAppHost.onTaskDestroyed(taskId);
        }
    }

    /**
     * Returns true if the given component name belongs to the ARC home package.
     */
    public static boolean isArcHomePackage(ComponentName componentName) {
        return "org.chromium.arc.home".equals(componentName.getPackageName());
    }

    /**
     * Returns true if the given component name belongs to the ARC app launcher package.
     */
    public static boolean isArcAppLauncherPackage(ComponentName componentName) {
        return "org.chromium.arc.applauncher".equals(componentName.getPackageName());
    }

    /**
     * Returns true if the given component name corresponds to our magic OPA app.
     */
    public static boolean isVoiceInteractionComponent(ComponentName componentName) {
        // Matches by exact package and class equality against the five voice interaction
        // components; a null argument simply yields false.
        return VOICE_INTERACTION_COMPONENT_NAME.equals(componentName) ||
                VOICE_INTERACTION_SETTINGS_COMPONENT_NAME.equals(componentName) ||
                VOICE_INTERACTION_SETTINGS_REDIRECT_COMPONENT_NAME.equals(componentName) ||
                VOICE_INTERACTION_DEEPLINK_COMPONENT_NAME.equals(componentName) ||
                VOICE_INTERACTION_DEEPLINK_ALIAS_COMPONENT_NAME.equals(componentName);
    }

    /**
     * Returns true if the given component name corresponds to our magic system trampoline app.
     */
    public static boolean isTrampolineComponent(ComponentName componentName) {
        return TRAMPOLINE_COMPONENT_NAME.equals(componentName);
    }

    @Override
    public void onTaskSetActive(int taskId) {
        synchronized (this) {
            if (!checkAppHostLocked(0)) {
                return;
            }

            mAppHost.onTaskSetActive(taskId);
        }
    }

    @Override
    public void onTaskDescriptionChanged(int taskId,
            ActivityManager.TaskDescription taskDescription) {
        synchronized (this) {
            if (!checkAppHostLocked(0)) {
                return;
            }

            final Bitmap icon = taskDescription.getIcon();
            // Hosts older than version 46 only accept the PNG bytes.
            if (!checkAppHostLocked(46)) {
                final String label = taskDescription.getLabel() != null ?
                        taskDescription.getLabel() : "";
                final byte[] pngData =
                        icon != null ?
                        IconUtil.createNormalizedIcon(
                            new BitmapDrawable(getResources(), icon),
                            taskDescription.getPrimaryColor(),
                            IconParameters.createForBitmap(getResources(), icon)).
                            first.iconPngData :
                        new byte [0];
                mAppHost.onTaskDescriptionUpdated(taskId, label, pngData);
            } else {
                mAppHost.onTaskDescriptionChanged(
                        taskId,
                        taskDescription.getLabel() != null ? taskDescription.getLabel() : "",
                        icon != null ?
                        IconUtil.createNormalizedIcon(
                            new BitmapDrawable(getResources(), icon),
                            taskDescription.getPrimaryColor(),
                            IconParameters.createForBitmap(getResources(), icon)).first :
                        IconUtil.getEmptyIconData(),
                        taskDescription.getPrimaryColor(),
                        taskDescription.getStatusBarColor());
            }
        }
    }

    @Override
    public void setTaskActive(int taskId) {
        // Both requests go to the shared AppTaskTracker; their effects come back through this
        // service's listener methods.
        AppTaskTracker.getInstance().setTaskActive(taskId);
    }

    @Override
    public void closeTask(int taskId) {
        AppTaskTracker.getInstance().closeTask(taskId, false);
    }

    @Override
    public void onInstallShortcut(ShortcutInfo shortcutInfo) {
        // The shortcut relays run under the monitor and are dropped when no host is connected.
        synchronized (this) {
            if (!checkAppHostLocked(0)) {
                return;
            }
            mAppHost.onInstallShortcut(shortcutInfo);
        }
    }

    @Override
    public void onUninstallShortcut(String packageName, String shortcutId) {
        synchronized (this) {
            if (!checkAppHostLocked(0)) {
                return;
            }
            mAppHost.onUninstallShortcut(packageName, shortcutId);
        }
    }


    /**
     * Both deprecated entry points ignore the bounds and use display id -1.
     */
    public void showPackageInfoDeprecated(String packageName, Rect bounds) {
        showPackageInfoOnPage(packageName, 0, -1L /* displayId */);
    }

    public void showPackageInfoOnPageDeprecated(String packageName, int pageId, Rect bounds) {
        showPackageInfoOnPage(packageName, pageId, -1L /* displayId */);
    }

    /**
     * Opens the package's settings page in a fresh task. Page 0 opens the app details, 1 opens the
     * open-by-default page, and any other id sets no action, so the intent carries only data and
     * category. The launch uses a window info holding only the display id.
     */
    @Override
    public void showPackageInfoOnPage(String packageName, int pageId, long displayId) {
        Intent intent = new Intent();
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Show Android's App Info activity within the default "Settings" category.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setData(Uri.parse("package:" + packageName));

        switch (pageId) {
            case 0:
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                break;
            case 1:
                intent.setAction("com.android.settings.APP_OPEN_BY_DEFAULT_SETTINGS");
                break;
            default:
                break;
        }
        launchIntent(intent, makeWindowInfo(displayId));
    }

    @Override
    public void startPaiFlow(StartPaiFlowResponse response) {
        // Queued behind any running step; the step itself answers the response.
        mExecutorService.execute(new PAIStep(
                getApplicationContext(), ProvisioningUtils.getMainAccountName(this), response));
    }

    @Override
    public void startFastAppReinstallFlow(String[] packageNames) {
        // Both checks fail fast with a log and no reply; a null or empty package array never
        // queues a step.
        if (ProvisioningUtils.getMainAccountName(this) == null) {
            Log.e(TAG, "No accounts available, cannot start FastAppReinstall flow.");
            return;
        }
        if (packageNames == null || packageNames.length == 0) {
            Log.i(TAG, "No package provided, will not start FastAppReinstall flow.");
            return;
        }
        mExecutorService.execute(new FastAppReinstallStep(
                getApplicationContext(), ProvisioningUtils.getMainAccountName(this),
                packageNames));
    }

    /**
     * Check and use valid name on Intent or return an empty String if there isn't one available.
     */
    public static String ensureValidName(Context context, Intent intent, String name) {
        if (name != null) {
            return name;
        }
        try {
            PackageManager pm = context.getPackageManager();
            return pm.getActivityInfo(intent.getComponent(), 0 /* flags */)
                    .loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Failed to find a name for intent: " + intent);
        }
        return "";
    }

    @Override
    public void installPackage(ArcPackageInfo packageInfo) {
        // The same package that startAppLauncher removes is refused here, so it is never installed
        // through this path.
        if ("com.google.android.googlequicksearchbox".equals(packageInfo.packageName)) {
            Log.i(TAG, "Skip installing AGSA app.");
            return;
        }
        try {
            mExecutorService.execute(new BackgroundPackageInstallerStep(
                    getApplicationContext(), ProvisioningUtils.getMainAccountName(this),
                    packageInfo));
        } catch (RejectedExecutionException e) {
            // Reached after onDestroy has shut the executor down.
            Log.e(TAG, "InstallPackage rejected for package: " + packageInfo.packageName, e);
        }
    }

    /**
     * Binds on first use and waits for the connection while holding the lock, so concurrent
     * callers block until the first bind finishes; later calls reuse the bound helper.
     */
    private PlayStoreAppSearchHelper getPlayStoreAppSearchHelper() {
        synchronized (mPlayAppSearchHelperLock) {
            if (mPlayAppSearchHelper == null) {
                mPlayAppSearchHelper = new PlayStoreAppSearchHelper(getApplicationContext());
                mPlayAppSearchHelper.bindToPlayStoreProxyServiceAndWaitForConnection();
            }
            return mPlayAppSearchHelper;
        }
    }

    @Override
    public void getRecentAndSuggestedAppsFromPlayStore(String query, int maxResults,
            GetRecentAndSuggestedAppsFromPlayStoreResponse response) {
        getPlayStoreAppSearchHelper().getRecentAndSuggestedApps(query, maxResults, response);
    }

    public void getAndroidId(GetAndroidIdResponse response) {
        // The response is sent when the asynchronous id lookup completes; if the lookup fails,
        // thenAccept skips the call and the response is never sent.
        mCheckinUtil.getAndroidIdAsync(true).thenAccept(response::call);
    }

    /**
     * Lazily binds and waits under the same lock as the search helper, so the two cannot bind at
     * the same time.
     */
    private AppShortcutsHelper getAppShortcutsHelper() {
        synchronized (mPlayAppSearchHelperLock) {
            if (mAppShortcutsHelper == null) {
                mAppShortcutsHelper = new AppShortcutsHelper(getApplicationContext());
                mAppShortcutsHelper.bindToAppShortcutsArcHomeServiceAndWaitForConnection();
            }
            return mAppShortcutsHelper;
        }
    }

    /**
     * Returns global query items from App Shortcut ArcHomeService.
     */
    public void getAppShortcutGlobalQueryItems(String query, int maxResults,
            GetAppShortcutGlobalQueryItemsResponse response) {
        getAppShortcutsHelper().getAppShortcutGlobalQueryItems(query, maxResults, response);
    }

    public void getAppShortcutItems(String packageName, GetAppShortcutItemsResponse response) {
        getAppShortcutsHelper().getAppShortcutItems(packageName, response);
    }

    @Override
    public void launchAppShortcutItem(
            String packageName, String shortcutId, long androidDisplayIdOnChrome) {
        int androidDisplayId;
        // The host's display id is translated under the monitor that guards mIntentLauncher; the
        // launch itself happens outside the lock.
        synchronized (this) {
            androidDisplayId =
                    mIntentLauncher.translateChromeDisplayId(androidDisplayIdOnChrome);
        }
        getAppShortcutsHelper().launchAppShortcutItem(packageName, shortcutId, androidDisplayId);
    }

    /** Check whether a packages is installable or not. */
    public void isInstallable(String packageName, IsInstallableResponse response) {
        AppDetailsHelper.runIsInstallable(getApplicationContext(), packageName, response);
    }

    /** Return the ApplicationInfo.Category */
    public void getAppCategory(String packageName, GetAppCategoryResponse response) {
        // A package that cannot be found reports CATEGORY_UNDEFINED. One hard-coded package is
        // always reported as a game, whatever its manifest category.
        int category;
        try {
            PackageManager pm = getPackageManager();
            category = pm.getApplicationInfo(packageName, 0 /* flags */).category;
            // Minecraft Education is always reported as a game.
            if ("com.mojang.minecraftedu".equals(packageName)
                    && category != ApplicationInfo.CATEGORY_GAME) {
                category = ApplicationInfo.CATEGORY_GAME;
            }
        } catch (PackageManager.NameNotFoundException e) {
            category = ApplicationInfo.CATEGORY_UNDEFINED;
        }
        response.call(category);
    }

    /** Not used */
    @Override
    public void setAppLocale(String appName, String locale) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sticky, so the platform recreates the service after it is killed; the start intent
        // itself carries nothing used here.
        return Service.START_STICKY;
    }
}
