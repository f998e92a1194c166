/* Stand-in in stubs/: the Play Store (com.android.vending) with a catalogue given as input; serves the app discovery service behind the helper app's PlayStoreProxyService, the Play install service (installs catalogue apps on the device), and the helper app's app-details, PAI, fast-reinstall and auto-update requests. */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.finsky.installapi.IPlayInstallService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.chromium.arc.appdiscoveryservice.IArcAppDiscoveryReceiver;
import org.chromium.arc.appdiscoveryservice.IArcAppDiscoveryService;
import org.chromium.arc.appdiscoveryservice.PlayStoreAppInfo;

/**
 * The store. Its answers are posted to the main looper, as a remote process's callbacks would
 * arrive on their own thread, so the device's pump delivers them. Nothing is paid for: the price
 * is only shown, and an install needs no purchase.
 */
public final class PlayStore {
    public static final String PACKAGE = "com.android.vending";
    static final ComponentName PROXY_SERVICE = new ComponentName(GmsHelperApp.PACKAGE,
            "org.chromium.arc.gms.playstore.PlayStoreProxyService");
    static final ComponentName INSTALL_SERVICE = new ComponentName(PACKAGE,
            "com.google.android.finsky.installapi.PlayInstallService");
    private static final String ACTION_PREFIX = GmsHelperApp.PACKAGE + ".action.";
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    /** One app of the catalogue. */
    public static final class App {
        public final String packageName;
        public final String label;
        public final String publisher;
        /** Shown price, e.g. "$1.99"; null for a free app. */
        public final String price;
        public final float rating;
        /** Whether the app is in the device's PAI (auto-install) set. */
        public boolean pai;
        public boolean instant;

        public App(String packageName, String label, String publisher, String price,
                float rating) {
            this.packageName = packageName;
            this.label = label;
            this.publisher = publisher;
            this.price = price;
            this.rating = rating;
        }
    }

    /** A search the store holds until it is cancelled. */
    private static final class Search {
        final IArcAppDiscoveryReceiver receiver;
        final List<PlayStoreAppInfo> apps;

        Search(IArcAppDiscoveryReceiver receiver, List<PlayStoreAppInfo> apps) {
            this.receiver = receiver;
            this.apps = apps;
        }
    }

    public final DiscoveryService discovery = new DiscoveryService();
    public final InstallService installService = new InstallService();

    private final Device mDevice;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, App> mCatalogue = new LinkedHashMap<>();
    /** Apps this store installed for the user: its "recent" apps. */
    private final Set<String> mInstalled = new LinkedHashSet<>();
    private final Map<Integer, Search> mHeldSearches = new HashMap<>();
    private final List<String> mCalls = new ArrayList<>();
    private boolean mHoldSearches;
    private int mSearchFailure;
    private Boolean mAutoUpdate;

    PlayStore(Device device) {
        mDevice = device;
        shadowOf(device.app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(PROXY_SERVICE), PROXY_SERVICE, discovery);
        shadowOf(device.app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setPackage(PACKAGE)
                        .setAction("com.google.android.finsky.BIND_PLAY_INSTALL_SERVICE"),
                INSTALL_SERVICE, installService);
    }

    /** Lists {@code app} in the store. */
    public synchronized App add(App app) {
        mCatalogue.put(app.packageName, app);
        return app;
    }

    /** While set, searches wait until they are cancelled (a slow store). */
    public synchronized void holdSearches(boolean hold) {
        mHoldSearches = hold;
    }

    /** Searches fail with this status code (3, 4, 100, 101, 102...); 0 for none. */
    public synchronized void failSearches(int statusCode) {
        mSearchFailure = statusCode;
    }

    /** Auto-update as the helper app last set it, or null. */
    public synchronized Boolean autoUpdate() {
        return mAutoUpdate;
    }

    /** The apps this store installed for the user, in order. */
    public synchronized List<String> installs() {
        return new ArrayList<>(mInstalled);
    }

    /** The calls the store got, in order, e.g. "findApps 1 1 5 false maps", "cancel 0". */
    public synchronized List<String> calls() {
        return new ArrayList<>(mCalls);
    }

    private synchronized void record(String call) {
        mCalls.add(call);
    }

    /** The helper app's requests that reach the store; others are left to the helper app. */
    void handleHelperRequest(Intent intent) {
        String action = intent.getAction() == null ? "" : intent.getAction();
        Messenger messenger = intent.getParcelableExtra("messenger", Messenger.class);
        String account = intent.getStringExtra("account_name");
        switch (action.replace(ACTION_PREFIX, "")) {
            case "GET_APP_DETAILS": {
                record("appDetails " + intent.getStringExtra("package_name"));
                GmsHelperApp.reply(messenger, 10, 0, 0,
                        appDetails(intent.getStringExtra("package_name")));
                break;
            }
            case "START_PLAY_AUTOINSTALL": {
                record("pai " + account);
                if (!hasAccount(account)) {
                    // No such account on the device: the flow has no main account.
                    GmsHelperApp.reply(messenger, 6, 2, 0, null);
                    break;
                }
                List<String> pai = new ArrayList<>();
                synchronized (this) {
                    for (App app : mCatalogue.values()) {
                        if (app.pai) {
                            pai.add(app.packageName);
                        }
                    }
                }
                for (String packageName : pai) {
                    install(packageName);
                }
                GmsHelperApp.reply(messenger, 6, 0, 0, null);
                break;
            }
            case "START_PLAY_FAST_APP_REINSTALL": {
                String[] packages = intent.getStringArrayExtra("package_names");
                record("fastAppReinstall " + account + " " + Arrays.toString(packages));
                if (hasAccount(account) && packages != null) {
                    for (String packageName : packages) {
                        if (listed(packageName)) {
                            install(packageName);
                        }
                    }
                }
                break;
            }
            case "ENABLE_PLAY_STORE_AUTO_UPDATE":
                synchronized (this) {
                    mAutoUpdate = intent.getBooleanExtra("enable", false);
                }
                record("autoUpdate " + mAutoUpdate);
                break;
            default:
                break;
        }
    }

    /** Details of a listed app: title, star rating and the intent of its store page. */
    private Bundle appDetails(String packageName) {
        Bundle details = new Bundle();
        App app;
        synchronized (this) {
            app = mCatalogue.get(packageName);
        }
        if (app != null) {
            details.putString("title", app.label);
            details.putFloat("star_rating", app.rating);
            details.putParcelable("details_intent", PendingIntent.getActivity(mDevice.app, 0,
                    storePage(packageName), PendingIntent.FLAG_IMMUTABLE));
        }
        return details;
    }

    private synchronized boolean listed(String packageName) {
        return mCatalogue.containsKey(packageName);
    }

    private boolean hasAccount(String name) {
        return name != null && Arrays.asList(AccountManager.get(mDevice.app)
                .getAccountsByType(GOOGLE_ACCOUNT_TYPE)).contains(
                        new Account(name, GOOGLE_ACCOUNT_TYPE));
    }

    private boolean installed(String packageName) {
        try {
            mDevice.app.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Installs a listed app on the device, on the main looper (see {@link Packages#install}). */
    private void install(String packageName) {
        App app;
        synchronized (this) {
            app = mCatalogue.get(packageName);
            mInstalled.add(packageName);
        }
        mHandler.post(() -> {
            if (installed(packageName)) {
                return;
            }
            mDevice.packages.install(packageName, app.label);
        });
    }

    private static Intent storePage(String packageName) {
        return new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + packageName)).setPackage(PACKAGE);
    }

    /** The app discovery service the helper app's PlayStoreProxyService hands out. */
    public final class DiscoveryService extends IArcAppDiscoveryService.Stub {
        @Override
        public void findApps(int sessionId, int requestCode, int maxResults, boolean recentOnly,
                String query, IArcAppDiscoveryReceiver receiver) {
            record("findApps " + sessionId + " " + requestCode + " " + maxResults + " "
                    + recentOnly + " " + query);
            List<PlayStoreAppInfo> found = search(sessionId, requestCode, maxResults, recentOnly,
                    query == null ? "" : query.toLowerCase(Locale.ROOT));
            synchronized (PlayStore.this) {
                if (mSearchFailure != 0) {
                    answer(receiver, requestCode, mSearchFailure, new ArrayList<>());
                } else if (mHoldSearches) {
                    mHeldSearches.put(requestCode, new Search(receiver, found));
                } else {
                    answer(receiver, requestCode, 1, found);
                }
            }
        }

        /** A held search is answered with what it found so far, as cancelled (status 2). */
        @Override
        public void cancel(int requestCode) {
            record("cancel " + requestCode);
            Search search;
            synchronized (PlayStore.this) {
                search = mHeldSearches.remove(requestCode);
            }
            if (search != null) {
                answer(search.receiver, requestCode, 2, search.apps);
            }
        }

        private void answer(IArcAppDiscoveryReceiver receiver, int requestCode, int statusCode,
                List<PlayStoreAppInfo> apps) {
            mHandler.post(() -> {
                try {
                    receiver.onReceiveResults(requestCode, statusCode, apps);
                } catch (RemoteException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    /** Listed apps whose label or package contains the query, tagged for the request. */
    private List<PlayStoreAppInfo> search(int sessionId, int requestCode, int maxResults,
            boolean recentOnly, String query) {
        List<App> matches = new ArrayList<>();
        synchronized (this) {
            for (App app : mCatalogue.values()) {
                if ((app.label.toLowerCase(Locale.ROOT).contains(query)
                        || app.packageName.toLowerCase(Locale.ROOT).contains(query))
                        && (!recentOnly || mInstalled.contains(app.packageName))) {
                    matches.add(app);
                }
            }
        }
        List<PlayStoreAppInfo> found = new ArrayList<>();
        for (App app : matches.subList(0, Math.max(0, Math.min(maxResults, matches.size())))) {
            PlayStoreAppInfo info = new PlayStoreAppInfo();
            info.sessionId = sessionId;
            info.requestCode = requestCode;
            info.packageName = app.packageName;
            info.label = app.label;
            info.publisherName = app.publisher;
            info.formattedPrice = app.price;
            info.reviewScore = app.rating;
            info.isInstantApp = app.instant;
            synchronized (this) {
                info.isRecent = mInstalled.contains(app.packageName);
            }
            if (installed(app.packageName)) {
                info.launchIntent = mDevice.app.getPackageManager()
                        .getLaunchIntentForPackage(app.packageName);
            } else {
                info.installIntent = storePage(app.packageName);
            }
            info.launcherIcon = icon(app.packageName);
            found.add(info);
        }
        return found;
    }

    /** The app's icon: a square in a colour of its own. */
    private static Bitmap icon(String packageName) {
        Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.eraseColor(0xff000000 | (packageName.hashCode() & 0xffffff));
        return icon;
    }

    /**
     * The Play install service: installs a listed app for an account of the device, on behalf of
     * an installer package that is on the device.
     */
    public final class InstallService extends IPlayInstallService.Stub {
        /** Each request: installer, package and extras. */
        public final List<Object[]> requests = Collections.synchronizedList(new ArrayList<>());

        @Override
        public Bundle installPackage(String installerPackageName, String packageName,
                Bundle extras) {
            requests.add(new Object[] {installerPackageName, packageName, extras});
            record("installPackage " + installerPackageName + " " + packageName);
            String account = extras == null ? null : extras.getString("account_name");
            String reason = null;
            if (installerPackageName == null || !installed(installerPackageName)) {
                reason = "Unknown installer " + installerPackageName;
            } else if (!hasAccount(account)) {
                reason = "No account " + account;
            } else if (packageName == null || !listed(packageName)) {
                reason = "Not in the store: " + packageName;
            }
            Bundle result = new Bundle();
            if (reason != null) {
                Bundle error = new Bundle();
                error.putString("reason", reason);
                error.putString("exception_type", "IllegalArgumentException");
                result.putInt("status_code", 1);
                result.putBundle("error", error);
                return result;
            }
            install(packageName);
            result.putInt("status_code", 0);
            return result;
        }
    }
}
