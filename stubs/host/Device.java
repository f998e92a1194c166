/* Stand-in in stubs/: the Android device around the launcher under Robolectric; plays the system's part (creates started and bound services of this app, hands the peer apps their requests, registers the ARC system services, refuses to start an activity that no installed app has) and installs the Settings app's pages and the apps a run asks for. */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.app.usage.IStorageStatsManager;
import android.app.usage.StorageStats;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.provider.Settings;

import com.android.server.arc.metrics.IArcMetricsService;
import com.android.server.wm.IArcWindowManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.chromium.arc.bridge.ArcBridgeSupport;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * One device per run. The system's part runs in {@link #pump}: it idles the main looper and
 * carries out the service starts that the app made: this app's own services are created (once)
 * and get the start command; a request to a peer app goes to that peer's stand-in. As the
 * framework does, an activity start that no installed activity takes is refused with
 * ActivityNotFoundException (Robolectric's activity check); the device holds the Settings app's
 * app details and open-by-default pages.
 */
public final class Device {
    private static final String SETTINGS_PACKAGE = "com.android.settings";

    public final Application app;
    public final Chrome chrome;
    public final GmsHelperApp gms;
    public final CloudDpcApp cloudDpcApp;
    public final PlayStore playStore;
    public final MetricsService metrics = new MetricsService();
    public final WindowManagerService windowManager = new WindowManagerService();
    public final DisplayService displays = DisplayService.register();
    public final TaskStack tasks = TaskStack.SYSTEM;
    public final NotificationService notifications = NotificationService.register();
    public final CloudDpcForceAppList cloudDpc = CloudDpcForceAppList.register();
    public final Packages packages = new Packages(this);
    public final ArcInputMethodManagerService inputMethods =
            ArcInputMethodManagerService.register();
    public final VoiceInteractionSystem voice = VoiceInteractionSystem.register();
    public final IntentHelperApp intentHelper = new IntentHelperApp();
    public final HomeApp home = HomeApp.register();

    private final Map<String, Consumer<Intent>> mPeers = new HashMap<>();
    private final Map<Class<?>, ServiceController<? extends Service>> mServices = new HashMap<>();
    private final Map<String, StorageStats> mStorage = new HashMap<>();
    private final List<Intent> mUnhandledStarts = new ArrayList<>();
    private int mStartId;

    public Device(Chrome chrome) {
        this.app = RuntimeEnvironment.getApplication();
        this.chrome = chrome;
        this.gms = new GmsHelperApp(app);
        this.cloudDpcApp = new CloudDpcApp(app, gms);
        ShadowServiceManager.addBinderService(
                "arc_metrics_service", IArcMetricsService.class, metrics);
        ShadowServiceManager.addBinderService(
                "arc_window_manager", IArcWindowManager.class, windowManager);
        ShadowServiceManager.addBinderService(Context.STORAGE_STATS_SERVICE,
                IStorageStatsManager.class, storageStats());
        this.playStore = new PlayStore(this);
        addPeer(GmsHelperApp.PACKAGE,
                ((Consumer<Intent>) gms::handle).andThen(playStore::handleHelperRequest));
        addPeer(IntentHelperApp.PACKAGE, intentHelper::handle);
        shadowOf(app).checkActivities(true);
        installSettingsApp();
        chrome.connect();
    }

    /** Requests whose package is {@code packageName} go to {@code peer}. */
    public void addPeer(String packageName, Consumer<Intent> peer) {
        mPeers.put(packageName, peer);
    }

    /** Sets the sizes the storage stats service reports for {@code packageName}. */
    public void setStorage(String packageName, long codeBytes, long dataBytes, long cacheBytes) {
        StorageStats stats = new StorageStats();
        stats.codeBytes = codeBytes;
        stats.dataBytes = dataBytes;
        stats.cacheBytes = cacheBytes;
        mStorage.put(packageName, stats);
    }

    /** The system's storage stats service: each package's sizes as set, else all zero. */
    private IStorageStatsManager storageStats() {
        return (IStorageStatsManager) java.lang.reflect.Proxy.newProxyInstance(
                IStorageStatsManager.class.getClassLoader(),
                new Class<?>[] {IStorageStatsManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("queryStatsForPackage")) {
                        return mStorage.getOrDefault((String) args[1], new StorageStats());
                    }
                    return null;
                });
    }

    /** Chrome hands over this account, and the helper app signs in with its auth code. */
    public Device setChromeAccount(String name, String authCode, boolean managed) {
        chrome.setAccount(name, authCode, 1, managed);
        gms.issueAuthCode(authCode, name);
        return this;
    }

    /** Chrome holds this account too, and the helper app signs in with its auth code. */
    public Device addChromeAccount(String name, String authCode) {
        chrome.addAccount(name, authCode, 1, false);
        gms.issueAuthCode(authCode, name);
        return this;
    }

    /**
     * Installs an app whose launcher activity {@code activity} shows {@code label}; an app
     * installed already keeps its activities and gets this one too.
     */
    public void installLauncherApp(String packageName, String activity, String label) {
        PackageInfo packageInfo =
                shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(packageName);
        if (packageInfo == null) {
            ApplicationInfo appInfo = new ApplicationInfo();
            appInfo.packageName = packageName;
            appInfo.name = label;
            appInfo.nonLocalizedLabel = label;
            appInfo.flags = ApplicationInfo.FLAG_INSTALLED;
            appInfo.enabled = true;
            appInfo.storageUuid = StorageManager.UUID_DEFAULT;
            packageInfo = new PackageInfo();
            packageInfo.packageName = packageName;
            packageInfo.versionName = "1.0";
            packageInfo.setLongVersionCode(1);
            packageInfo.applicationInfo = appInfo;
            shadowOf(app.getPackageManager()).installPackage(packageInfo);
        }
        ApplicationInfo appInfo = packageInfo.applicationInfo;
        ComponentName component = new ComponentName(packageName,
                activity.startsWith(".") ? packageName + activity : activity);
        ActivityInfo activityInfo = shadowOf(app.getPackageManager())
                .addActivityIfNotPresent(component);
        activityInfo.nonLocalizedLabel = label;
        activityInfo.exported = true;
        activityInfo.applicationInfo = appInfo;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /**
     * The system app {@code com.android.settings} with the two pages an app's package info opens:
     * app details ({@link Settings#ACTION_APPLICATION_DETAILS_SETTINGS}) and open by default,
     * each taking a {@code package:} URI.
     */
    private void installSettingsApp() {
        ApplicationInfo appInfo = new ApplicationInfo();
        appInfo.packageName = SETTINGS_PACKAGE;
        appInfo.flags = ApplicationInfo.FLAG_INSTALLED | ApplicationInfo.FLAG_SYSTEM;
        appInfo.enabled = true;
        appInfo.storageUuid = StorageManager.UUID_DEFAULT;
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = SETTINGS_PACKAGE;
        packageInfo.applicationInfo = appInfo;
        shadowOf(app.getPackageManager()).installPackage(packageInfo);
        addSettingsPage(appInfo, ".AppDetailsSettings", "App info",
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        addSettingsPage(appInfo, ".OpenByDefaultSettings", "Open by default",
                "com.android.settings.APP_OPEN_BY_DEFAULT_SETTINGS");
    }

    private void addSettingsPage(
            ApplicationInfo appInfo, String activity, String label, String action) {
        ComponentName component = new ComponentName(SETTINGS_PACKAGE, SETTINGS_PACKAGE + activity);
        ActivityInfo activityInfo = shadowOf(app.getPackageManager())
                .addActivityIfNotPresent(component);
        activityInfo.nonLocalizedLabel = label;
        activityInfo.exported = true;
        activityInfo.applicationInfo = appInfo;
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("package");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** The boot: BOOT_COMPLETED goes to the manifest's receivers, then the system runs. */
    public void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        pump();
    }

    /** Boots and runs until Chrome received the package list; tells whether it did in 30 s. */
    public boolean bootUntilConnected() {
        boot();
        return runUntil(() -> chrome.last("onPackageListRefreshed") != null, 30_000);
    }

    /** The next boot: this app's services are destroyed, then the boot runs again. */
    public void reboot() {
        mServices.values().forEach(ServiceController::destroy);
        mServices.clear();
        boot();
    }

    /** Runs the pending scheduled jobs (see {@link JobRunner}); tells how each ended. */
    public List<JobRunner.Run> runJobs(long timeoutMs) throws ReflectiveOperationException {
        return JobRunner.runPending(this, timeoutMs);
    }

    /** The created instance of one of this app's services, or null. */
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = mServices.get(cls);
        return controller == null ? null : cls.cast(controller.get());
    }

    /** Start requests that neither this app nor a peer took. */
    public List<Intent> unhandledStarts() {
        return new ArrayList<>(mUnhandledStarts);
    }

    /** One round of the system's part: idle the main looper, then deliver the service starts. */
    public void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            deliverStart(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Pumps until {@code done} holds or {@code timeoutMs} of real time pass; tells which. */
    public boolean runUntil(BooleanSupplier done, long timeoutMs) {
        long end = SystemClock.uptimeMillis() + timeoutMs;
        long realEnd = System.currentTimeMillis() + timeoutMs;
        while (true) {
            pump();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > realEnd) {
                return false;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /**
     * Runs until the bridge's mojo thread has done what was queued on it before this call;
     * tells whether it did in {@code timeoutMs}.
     */
    public boolean awaitMojoThread(long timeoutMs) {
        AtomicBoolean done = new AtomicBoolean();
        ArcBridgeSupport.getInstance().runOnMojoThread(() -> done.set(true));
        return runUntil(done::get, timeoutMs);
    }

    /**
     * Runs until the app's next activity start is recorded with its options (a start made on
     * another thread is recorded there), and takes it; null if none came in {@code timeoutMs}.
     */
    public ShadowActivity.IntentForResult awaitActivityStart(long timeoutMs) {
        AtomicReference<ShadowActivity.IntentForResult> started = new AtomicReference<>();
        runUntil(() -> started.updateAndGet(start -> start != null ? start
                : shadowOf(app).getNextStartedActivityForResult()) != null, timeoutMs);
        return started.get();
    }

    @SuppressWarnings("unchecked")
    private void deliverStart(Intent intent) {
        ComponentName component = intent.getComponent();
        String packageName = component != null ? component.getPackageName() : intent.getPackage();
        if (app.getPackageName().equals(packageName) && component != null) {
            try {
                Class<? extends Service> cls =
                        (Class<? extends Service>) Class.forName(component.getClassName());
                ServiceController<? extends Service> controller = mServices.get(cls);
                if (controller == null) {
                    controller = Robolectric.buildService(cls, intent).create();
                    mServices.put(cls, controller);
                    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                            new Intent().setComponent(component), component,
                            controller.get().onBind(intent));
                }
                controller.withIntent(intent).startCommand(0, ++mStartId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            return;
        }
        Consumer<Intent> peer = mPeers.get(packageName);
        if (peer != null) {
            peer.accept(intent);
        } else {
            mUnhandledStarts.add(intent);
        }
    }

    /** The system's arc_metrics_service: records what it is told. */
    public static final class MetricsService extends IArcMetricsService.Stub {
        public final List<String> reports = new ArrayList<>();

        @Override
        public synchronized void reportAppKill(int reason, int count) {
            reports.add("appKill " + reason + " " + count);
        }

        @Override
        public synchronized void reportAppPrimaryAbi(int primaryAbi) {
            reports.add("primaryAbi " + primaryAbi);
        }

        @Override
        public synchronized void reportProvisioningPreSignIn() {
            reports.add("provisioningPreSignIn");
        }
    }

    /** The system's arc_window_manager: answers the launch-bounds allowlist from its input. */
    public static final class WindowManagerService extends IArcWindowManager.Stub {
        public final Map<String, Integer> launchBoundsTypes = new HashMap<>();

        @Override
        public synchronized int getAllowlistedDefaultLaunchBoundsType(String packageName) {
            return launchBoundsTypes.getOrDefault(packageName, 0);
        }
    }
}
