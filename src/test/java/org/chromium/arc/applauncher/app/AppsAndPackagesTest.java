/*
 * Drives a simulated device through boot and then through policy, locale, package-manager, backup,
 * install-session and app-instance calls, checking which calls the fake Chrome records and with
 * what arguments. boot installs one launcher app, sets the Chrome account, waits for the
 * connection and saves the call count in mMark, so later next lookups skip everything recorded
 * during boot. next hands out recorded calls by index and remembers them in mTaken, so two waits
 * for the same name return two distinct calls. callsSince instead lets the device run and then
 * lists every name after a given index. Each call into appInstance here is posted to the mojo
 * thread.
 */
package org.chromium.arc.applauncher.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import host.Chrome;
import host.Device;

import java.util.List;
import java.util.stream.Collectors;

import org.chromium.arc.bridge.ArcBridgeSupport;
import org.chromium.arc.mojom.AppInfo;
import org.chromium.arc.mojom.ArcPackageInfo;
import org.chromium.arc.mojom.InstallationResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** App list refreshes, package events, categories, uninstalls, web APKs. */
@RunWith(RobolectricTestRunner.class)
public class AppsAndPackagesTest {
    /**
     * JUnit builds a new test instance for each test method, so every test gets its own device and
     * fake Chrome, and recorded calls and installed packages never carry over.
     */
    private final Device mDevice = new Device(new Chrome());
    /**
     * Indexes into chrome.calls() already returned by next; Set.add returns false for an index
     * already used, which is how a call is skipped the second time.
     */
    private final java.util.Set<Integer> mTaken = new java.util.HashSet<>();
    /**
     * Call count right after boot, the lowest index next will look at; it stays 0 in a test that
     * never boots.
     */
    private int mMark;

    private void boot() {
        mDevice.installLauncherApp("com.example.notes", ".NotesActivity", "Notes");
        mDevice.setChromeAccount("user@example.com", "code123", false);
        assertTrue(mDevice.bootUntilConnected());
        // Taken after the connection, so the app-list refresh sent during boot is out of next's
        // reach; the storage test reads that refresh with last instead.
        mMark = mDevice.chrome.calls().size();
    }

    /** Waits for the first call {@code name} not yet taken since the boot; gives its arguments. */
    private Object[] next(String name) {
        // A one-element array, because the lambda can only capture effectively final locals but
        // must report the index it found.
        int[] found = {-1};
        // The call name is the assertion message, so a timeout names the call that never arrived;
        // 5_000 is the limit given to runUntil.
        assertTrue(name, mDevice.runUntil(() -> {
            List<Chrome.Call> calls = mDevice.chrome.calls();
            for (int i = mMark; i < calls.size(); i++) {
                // If two onPackageAdded calls sit at indexes 5 and 8, the first next claims 5 and
                // the second finds 5 already in mTaken and returns 8.
                if (calls.get(i).name.equals(name) && mTaken.add(i)) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        }, 5_000));
        // found[0] is set here because runUntil only returns true after the lambda stored an
        // index.
        return mDevice.chrome.calls().get(found[0]).args;
    }

    /** The names of the calls Chrome received since {@code from}, once things settle. */
    private List<String> callsSince(int from) {
        // The condition is never true, so the device simply runs for the whole 700 limit and late
        // calls get recorded before the list is read.
        mDevice.runUntil(() -> false, 700);
        // from must not exceed the current size, or subList throws.
        return mDevice.chrome.calls().subList(from, mDevice.chrome.calls().size()).stream()
                .map(c -> c.name).collect(Collectors.toList());
    }

    /**
     * Sorting the labels makes the comparison independent of the order of the array.
     */
    private static String names(AppInfo[] apps) {
        return java.util.Arrays.stream(apps).map(a -> a.name).sorted()
                .collect(Collectors.joining(","));
    }

    @Test
    public void policyAndLocaleChangesResendTheAppListAndUpdateAppDetailsThePackagesApps() {
        boot();
        mDevice.cloudDpc.applyPolicy();
        // Each next takes a new onAppListRefreshed, so the check after the locale broadcast cannot
        // pass on the refresh caused by the policy.
        assertEquals("Notes", names((AppInfo[]) next("onAppListRefreshed")[0]));
        mDevice.app.sendBroadcast(new android.content.Intent(
                android.content.Intent.ACTION_LOCALE_CHANGED));
        assertEquals("Notes", names((AppInfo[]) next("onAppListRefreshed")[0]));
        ArcBridgeSupport.getInstance().runOnMojoThread(
                () -> mDevice.chrome.appInstance.updateAppDetails("com.example.notes"));
        // The package app-list refresh carries the package name first and its apps second.
        Object[] refreshed = next("onPackageAppListRefreshed");
        assertEquals("com.example.notes", refreshed[0]);
        assertEquals("Notes", names((AppInfo[]) refreshed[1]));
    }

    @Test
    public void appStorageReportsCodeBytesAndDataBytesWhichAlreadyIncludeTheCache() {
        // Set before boot so the refresh sent during boot carries these sizes: with code 10_000,
        // data 40_000 and cache 10_000, the report is 10_000 and 40_000, the cache not added again
        // on top of data.
        mDevice.setStorage("com.example.notes", 10_000, 40_000, 10_000);
        boot();
        // Read with last because this refresh came before mMark.
        AppInfo notes = ((AppInfo[]) mDevice.chrome.last("onAppListRefreshed")[0])[0];
        assertEquals(10_000, notes.appStorage.appSizeInBytes);
        assertEquals(40_000, notes.appStorage.dataSizeInBytes);
    }

    @Test
    public void installedUpdatedChangedAndRemovedPackagesReachChrome() {
        boot();
        mDevice.packages.install("com.example.cam", "Cam", android.Manifest.permission.CAMERA);
        ArcPackageInfo added = (ArcPackageInfo) next("onPackageAdded")[0];
        assertEquals("com.example.cam", added.packageName);
        assertEquals(1, added.packageVersion);
        assertTrue(added.sync);
        assertFalse(added.preinstalled);
        // The camera permission asked for at install is reported, not yet granted.
        assertFalse(added.permissionStates.get(0).granted);
        assertEquals("Cam", names((AppInfo[]) next("onPackageAppListRefreshed")[1]));

        // An update: the remove half is ignored, the add half carries the new version.
        int from = mDevice.chrome.calls().size();
        mDevice.packages.update("com.example.cam", 2, "2.0");
        ArcPackageInfo updated = (ArcPackageInfo) next("onPackageAdded")[0];
        assertEquals(2, updated.packageVersion);
        assertEquals("2.0", updated.versionName);
        // callsSince runs the device first, so a remove call arriving late would still be caught.
        assertFalse(callsSince(from).contains("onPackageRemoved"));

        // A change reaches Chrome only as a package app-list refresh for that package.
        mDevice.packages.change("com.example.cam");
        assertEquals("com.example.cam", next("onPackageAppListRefreshed")[0]);
        mDevice.packages.remove("com.example.cam");
        assertEquals("com.example.cam", next("onPackageRemoved")[0]);
    }

    @Test
    public void backupFinishedMarksThePackageModifiedWithItsBackupTime() {
        boot();
        // lastBackupTime must fall between the clock before the backup and the clock at the check.
        long before = System.currentTimeMillis();
        mDevice.packages.backupFinished("com.example.notes");
        ArcPackageInfo modified = (ArcPackageInfo) next("onPackageModified")[0];
        assertEquals("com.example.notes", modified.packageName);
        assertTrue(modified.lastBackupTime >= before
                && modified.lastBackupTime <= System.currentTimeMillis());
    }

    @Test
    public void installSessionsReachChromeAsStartedAndFinished() throws Exception {
        boot();
        // startInstallSession returns a session id that finishInstallSession takes back, with a
        // flag for success.
        int ok = mDevice.packages.startInstallSession("com.example.new");
        assertEquals("com.example.new", next("onInstallationStarted")[0]);
        mDevice.packages.finishInstallSession(ok, true);
        InstallationResult result = (InstallationResult) next("onInstallationFinished")[0];
        assertEquals("com.example.new", result.packageName);
        assertTrue(result.success);

        int failed = mDevice.packages.startInstallSession("com.example.broken");
        next("onInstallationStarted");
        mDevice.packages.finishInstallSession(failed, false);
        assertFalse(((InstallationResult) next("onInstallationFinished")[0]).success);
    }

    @Test
    public void anOldHostGetsTheRemoveHalfNoPackageAppListsAndNoInstallationEvents()
            throws Exception {
        // Set before boot so the connection is made with app host version 13.
        mDevice.chrome.setAppHostVersion(13);
        boot();
        mDevice.packages.install("com.example.cam", "Cam");
        next("onPackageAdded");
        int from = mDevice.chrome.calls().size();
        mDevice.packages.update("com.example.cam", 2, "2.0");
        mDevice.packages.change("com.example.cam");
        mDevice.packages.startInstallSession("com.example.new");
        // The exact list: at this version the update shows both its remove and add halves, while
        // the change and the install session send nothing.
        assertEquals(List.of("onPackageRemoved", "onPackageAdded"), callsSince(from));
    }

    @Test
    public void packagesForcedByPolicyAndWebApksAreNotSynced() {
        boot();
        // The policy names the package before it is installed, so it counts as forced at install.
        mDevice.cloudDpc.applyPolicy("com.example.forced");
        mDevice.packages.install("com.example.forced", "Forced");
        ArcPackageInfo forced = (ArcPackageInfo) next("onPackageAdded")[0];
        assertFalse(forced.sync);
        assertEquals(0, forced.lastBackupAndroidId);

        // A valid WebAPK: its web app info from the manifest, and not in the app list.
        mDevice.packages.installWebApk("org.chromium.webapk.news", "News",
                "https://news.example/start", "https://news.example/", "4294901760L");
        ArcPackageInfo webApk = (ArcPackageInfo) next("onPackageAdded")[0];
        assertFalse(webApk.sync);
        assertEquals("News", webApk.webAppInfo.title);
        assertEquals("https://news.example/start", webApk.webAppInfo.startUrl);
        assertEquals("https://news.example/", webApk.webAppInfo.scopeUrl);
        // The theme color passed to installWebApk as a string comes back as this long.
        assertEquals(0xFFFF0000L, webApk.webAppInfo.themeColor);
        assertFalse(webApk.webAppInfo.isWebOnlyTwa);
        // last reads the most recent package app-list refresh, which must hold no apps.
        assertEquals(0, ((AppInfo[]) mDevice.chrome.last("onPackageAppListRefreshed")[1]).length);

        // The WebAPK prefix without the WebAPK signature is no web app.
        mDevice.packages.install("org.chromium.webapk.fake", "Fake");
        assertNull(((ArcPackageInfo) next("onPackageAdded")[0]).webAppInfo);
    }

    @Test
    public void getAppCategoryTellsMinecraftEducationIsAGameAndAnUnknownPackageUndefined() {
        boot();
        mDevice.packages.install("com.mojang.minecraftedu", "Minecraft");
        // MIN_VALUE marks a slot with no answer yet.
        int[] categories = {Integer.MIN_VALUE, Integer.MIN_VALUE};
        ArcBridgeSupport.getInstance().runOnMojoThread(() -> {
            mDevice.chrome.appInstance.getAppCategory(
                    "com.mojang.minecraftedu", c -> categories[0] = c);
            mDevice.chrome.appInstance.getAppCategory("com.example.unknown", c -> categories[1] = c);
        });
        // Only the second slot is waited on; the first is then asserted on the assumption that its
        // answer has arrived too.
        assertTrue(mDevice.runUntil(() -> categories[1] != Integer.MIN_VALUE, 5_000));
        assertEquals(ApplicationInfo.CATEGORY_GAME, categories[0]);
        assertEquals(ApplicationInfo.CATEGORY_UNDEFINED, categories[1]);
    }

    @Test
    public void uninstallPackageDeletesAnInstalledPackageAndOnlyLogsAnUnknownOne() {
        boot();
        mDevice.packages.install("com.example.cam", "Cam");
        next("onPackageAdded");
        ArcBridgeSupport.getInstance().runOnMojoThread(() -> {
            mDevice.chrome.appInstance.uninstallPackage("com.example.cam");
            mDevice.chrome.appInstance.uninstallPackage("com.example.unknown");
        });
        // Lets both uninstall requests run before completeUninstalls finishes the pending
        // deletions.
        mDevice.runUntil(() -> false, 500);
        mDevice.packages.completeUninstalls();
        assertEquals("com.example.cam", next("onPackageRemoved")[0]);
        assertThrowsNameNotFound("com.example.cam");
        // The unknown package never enters the shadow package manager's deleted list.
        assertFalse(org.robolectric.Shadows.shadowOf(mDevice.app.getPackageManager())
                .getDeletedPackages().contains("com.example.unknown"));
    }

    /**
     * Passes only when getPackageInfo throws NameNotFoundException; a normal return means the
     * package is still there and fails the test.
     */
    private void assertThrowsNameNotFound(String packageName) {
        try {
            mDevice.app.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        throw new AssertionError(packageName + " is still installed");
    }
}
