/* Stand-in in stubs/: the system's package manager side of package changes; installs, updates, changes and removes packages as their installer asks, carries out the uninstalls apps requested, runs install sessions, and sends the broadcasts the system sends for each. */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.chromium.webapk.lib.client.WebApkConstants;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Packages installed here are launcher apps (activity {@code .MainActivity}) installed by the
 * Play Store, each with a uid of its own and the runtime permissions it requests, none granted.
 * Each change ends with the broadcasts the system sends for it.
 */
public final class Packages {
    /** The installer of the packages installed here. */
    public static final String PLAY_STORE = "com.android.vending";
    /** The broadcast the backup manager sends when a package's backup finished. */
    public static final String ACTION_BACKUP_FINISHED = "android.intent.action.BACKUP_FINISHED";

    private final Device mDevice;
    private final Map<String, Integer> mUids = new HashMap<>();
    private int mNextUid = 10_100;

    Packages(Device device) {
        mDevice = device;
    }

    /** Installs {@code packageName} requesting {@code permissions}; PACKAGE_ADDED follows. */
    public void install(String packageName, String label, String... permissions) {
        install(packageName, label, info -> {
            if (permissions.length > 0) {
                info.requestedPermissions = permissions;
                info.requestedPermissionsFlags = new int[permissions.length];
            }
        });
    }

    /**
     * Installs a WebAPK: signed with the WebAPK key, its web app in the manifest's meta-data
     * ({@code themeColor} as WebAPK manifests write it, e.g. "4294901760L").
     */
    public void installWebApk(String packageName, String name, String startUrl, String scope,
            String themeColor) {
        install(packageName, name, info -> {
            info.signatures = new Signature[] {new Signature(WebApkConstants.PUBLIC_KEY)};
            Bundle metaData = new Bundle();
            metaData.putString("org.chromium.webapk.shell_apk.name", name);
            metaData.putString("org.chromium.webapk.shell_apk.startUrl", startUrl);
            metaData.putString("org.chromium.webapk.shell_apk.scope", scope);
            metaData.putString("org.chromium.webapk.shell_apk.themeColor", themeColor);
            info.applicationInfo.metaData = metaData;
        });
    }

    private void install(String packageName, String label, Consumer<PackageInfo> setup) {
        mDevice.installLauncherApp(packageName, ".MainActivity", label);
        PackageInfo info = pm().getInternalMutablePackageInfo(packageName);
        int uid = mNextUid++;
        info.applicationInfo.uid = uid;
        setup.accept(info);
        pm().setPackagesForUid(uid, packageName);
        mDevice.app.getPackageManager().setInstallerPackageName(packageName, PLAY_STORE);
        synchronized (this) {
            mUids.put(packageName, uid);
        }
        send(Intent.ACTION_PACKAGE_ADDED, packageName, false);
    }

    /** Updates an installed package to a new version: the removed and added halves follow. */
    public void update(String packageName, long versionCode, String versionName) {
        send(Intent.ACTION_PACKAGE_REMOVED, packageName, true);
        PackageInfo info = pm().getInternalMutablePackageInfo(packageName);
        info.setLongVersionCode(versionCode);
        info.versionName = versionName;
        send(Intent.ACTION_PACKAGE_ADDED, packageName, true);
    }

    /** A component of the package changed (e.g. enabled or disabled): PACKAGE_CHANGED. */
    public void change(String packageName) {
        Intent intent = intent(Intent.ACTION_PACKAGE_CHANGED, packageName, false);
        intent.putExtra(Intent.EXTRA_CHANGED_COMPONENT_NAME_LIST, new String[] {packageName});
        mDevice.app.sendBroadcast(intent);
    }

    /** Removes the package with its data: PACKAGE_REMOVED follows. */
    public void remove(String packageName) {
        pm().deletePackage(packageName);
        send(Intent.ACTION_PACKAGE_REMOVED, packageName, false);
    }

    /**
     * Carries out the uninstalls that apps asked for (PackageManager.deletePackage): each
     * deleted package's observer is told, and PACKAGE_REMOVED follows.
     */
    public void completeUninstalls() {
        Set<String> before = new HashSet<>(pm().getDeletedPackages());
        pm().doPendingUninstallCallbacks();
        for (String packageName : pm().getDeletedPackages()) {
            if (!before.contains(packageName)) {
                send(Intent.ACTION_PACKAGE_REMOVED, packageName, false);
            }
        }
    }

    /** The backup manager finished backing up {@code packageName}. */
    public void backupFinished(String packageName) {
        // The backup manager's broadcast: only receivers that need the BACKUP permission hear it.
        shadowOf(mDevice.app).grantPermissions("android.permission.BACKUP");
        mDevice.app.sendBroadcast(
                new Intent(ACTION_BACKUP_FINISHED).putExtra("packageName", packageName));
    }

    /** An installer creates and opens an install session for {@code packageName}; gives its id. */
    public int startInstallSession(String packageName) throws IOException {
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(packageName);
        int sessionId = installer().createSession(params);
        installer().openSession(sessionId);
        return sessionId;
    }

    /**
     * The session ends: committed, the package is installed; otherwise the installer gives the
     * session up. Either way the session's watchers hear it finished.
     */
    public void finishInstallSession(int sessionId, boolean success) throws IOException {
        if (success) {
            installer().openSession(sessionId).commit(PendingIntent.getBroadcast(mDevice.app,
                    sessionId, new Intent("host.INSTALL_SESSION_STATUS").setPackage(PLAY_STORE),
                    PendingIntent.FLAG_IMMUTABLE).getIntentSender());
        } else {
            installer().abandonSession(sessionId);
        }
    }

    private PackageInstaller installer() {
        return mDevice.app.getPackageManager().getPackageInstaller();
    }

    private ShadowPackageManager pm() {
        return shadowOf(mDevice.app.getPackageManager());
    }

    private void send(String action, String packageName, boolean replacing) {
        mDevice.app.sendBroadcast(intent(action, packageName, replacing));
    }

    private synchronized Intent intent(String action, String packageName, boolean replacing) {
        Intent intent = new Intent(action, Uri.fromParts("package", packageName, null));
        if (mUids.containsKey(packageName)) {
            intent.putExtra(Intent.EXTRA_UID, (int) mUids.get(packageName));
        }
        if (replacing) {
            intent.putExtra(Intent.EXTRA_REPLACING, true);
        }
        if (Intent.ACTION_PACKAGE_REMOVED.equals(action) && !replacing) {
            intent.putExtra(Intent.EXTRA_DATA_REMOVED, true);
        }
        return intent;
    }
}
