/*
 * Tests the launcher's handling of Chrome's Play Store and Google services requests against fakes
 * for Chrome, the Play Store and the GMS helper, plus the boot properties read when the launcher
 * starts. Each test seeds the fake store or the system properties, boots with the Chrome account
 * ACCOUNT, then issues an app-instance call and waits for its callback or for a side effect: an
 * installed package, a recorded helper intent, an entry in the store's call log or a log line.
 * Searches are posted to the mojo thread and awaited by pumping the device, while the other calls
 * are made straight from the test thread. Deadlines are reached by idling the Robolectric main
 * looper forward.
 */
package org.chromium.arc.applauncher.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemProperties;

import host.Chrome;
import host.Device;
import host.GmsHelperApp;
import host.PlayStore;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.chromium.arc.bridge.ArcBridgeSupport;
import org.chromium.arc.mojom.AppDiscoveryResult;
import org.chromium.arc.mojom.ArcPackageInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/** Chrome's Play Store and Google services calls, and the boot properties at launcher start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayStoreJobsTest {
    /**
     * Helper intents and install extras must carry exactly this name, and one test removes it as a
     * com.google account.
     */
    private static final String ACCOUNT = "user@example.com";

    /**
     * A new device per test method, so store contents, installs and properties of one test don't
     * reach another.
     */
    private final Device mDevice = new Device(new Chrome());

    /**
     * Tests seed the store, launcher apps or properties before calling this, since boot reads
     * them.
     */
    private void boot() {
        mDevice.setChromeAccount(ACCOUNT, "code123", false);
        assertTrue(mDevice.bootUntilConnected());
    }

    /** Chrome's search, made on the mojo thread as Chrome's calls arrive; the test pumps. */
    private AtomicReference<Object[]> startSearch(String query, int maxResults) {
        AtomicReference<Object[]> answer = new AtomicReference<>();
        // Posted to the mojo thread and returns at once; the callback packs state and apps into
        // one array so a single reference carries both, and it stays null until then.
        ArcBridgeSupport.getInstance().runOnMojoThread(() -> mDevice.chrome.appInstance
                .getRecentAndSuggestedAppsFromPlayStore(query, maxResults,
                        (state, apps) -> answer.set(new Object[] {state, apps})));
        return answer;
    }

    private Object[] await(AtomicReference<Object[]> answer) {
        // Fails the test if no answer arrives within runUntil's 10_000 limit.
        assertTrue(mDevice.runUntil(() -> answer.get() != null, 10_000));
        return answer.get();
    }

    /**
     * Called from the test thread and pumped once; the holder can still be null afterwards when
     * the answer waits on a deadline, as in the silent-helper test.
     */
    private AtomicReference<Boolean> isInstallable(String packageName) {
        AtomicReference<Boolean> answer = new AtomicReference<>();
        mDevice.chrome.appInstance.isInstallable(packageName, answer::set);
        mDevice.pump();
        return answer;
    }

    /**
     * NameNotFoundException from the package manager means the package is not installed.
     */
    private boolean installed(String packageName) {
        try {
            mDevice.app.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Substring match over every message logged under the tag so far.
     */
    private boolean logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(message));
    }

    @Test
    public void searchAnswersTheListedAppsMatchingTheQuery() {
        mDevice.playStore.add(new PlayStore.App(
                "com.example.mapspro", "Maps Pro", "Example Inc", "$1.99", 4.5f));
        mDevice.playStore.add(new PlayStore.App(
                "com.example.citymaps", "City Maps", "Cities", null, 3.0f));
        mDevice.playStore.add(new PlayStore.App(
                "com.example.notes", "Notes", "Example Inc", null, 4.0f));
        // City Maps is installed, so its result carries a launch intent and no install intent,
        // while Maps Pro only gets the market install intent.
        mDevice.installLauncherApp("com.example.citymaps", ".MainActivity", "City Maps");
        boot();

        Object[] answer = await(startSearch("maps", 5));

        // State 0, and Notes is left out because its label does not match the query.
        assertEquals(0, answer[0]);
        AppDiscoveryResult[] apps = (AppDiscoveryResult[]) answer[1];
        assertEquals(2, apps.length);
        assertEquals("com.example.mapspro", apps[0].packageName);
        assertEquals("Maps Pro", apps[0].label);
        assertEquals("Example Inc", apps[0].publisherName);
        assertEquals("$1.99", apps[0].formattedPrice);
        assertEquals(4.5f, apps[0].reviewScore, 0f);
        assertNull(apps[0].launchIntentUri);
        assertTrue(apps[0].installIntentUri.contains("market://details?id=com.example.mapspro"));
        // Only the first four icon bytes are compared, the start of the PNG signature.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'},
                Arrays.copyOf(apps[0].iconPngData, 4));
        // A null store price comes back as an empty string.
        assertEquals("", apps[1].formattedPrice);
        assertTrue(apps[1].launchIntentUri.contains("com.example.citymaps"));
        assertNull(apps[1].installIntentUri);
        // The second query cancels the first's request code and gets the next one.
        assertEquals(1, ((AppDiscoveryResult[]) await(startSearch("maps", 1))[1]).length);
        // The exact store log in order for both searches; between them only the cancel argument,
        // the second number of findApps and the result limit change.
        assertEquals(Arrays.asList("cancel 0", "findApps 1 1 5 false maps",
                "cancel 1", "findApps 1 2 1 false maps"), mDevice.playStore.calls());
    }

    @Test
    public void searchCancelledByTheNextQueryAnswersState1WithTheAppsFound() {
        mDevice.playStore.add(new PlayStore.App(
                "com.example.mapspro", "Maps Pro", "Example Inc", null, 4.5f));
        boot();
        // The store holds its answers, so the first search is still open when the second starts.
        mDevice.playStore.holdSearches(true);

        AtomicReference<Object[]> first = startSearch("maps", 5);
        // Starting a second search ends the first; its own answer is never awaited.
        startSearch("map", 5);

        Object[] answer = await(first);
        // State 1, yet the apps found so far are still returned.
        assertEquals(1, answer[0]);
        assertEquals("com.example.mapspro", ((AppDiscoveryResult[]) answer[1])[0].packageName);
    }

    @Test
    public void failedSearchAnswersTheStateOfTheStoresStatus() {
        mDevice.playStore.add(new PlayStore.App(
                "com.example.mapspro", "Maps Pro", "Example Inc", null, 4.5f));
        boot();
        // The store fails its searches with 100; the launcher answers state 6 and an empty array,
        // not null.
        mDevice.playStore.failSearches(100);

        Object[] answer = await(startSearch("maps", 5));

        assertEquals(6, answer[0]);
        assertEquals(0, ((AppDiscoveryResult[]) answer[1]).length);
    }

    @Test
    public void searchWithoutAnswerInTwoSecondsAnswersState7AndIsCancelled() {
        boot();
        mDevice.playStore.holdSearches(true);

        AtomicReference<Object[]> answer = startSearch("maps", 5);
        // Waits until the store has received the query, so the two-second clock below starts after
        // the request was sent.
        assertTrue(mDevice.runUntil(
                () -> mDevice.playStore.calls().contains("findApps 1 1 5 false maps"), 10_000));
        // Still unanswered while the store holds the search.
        assertNull(answer.get());
        // Moves the main looper's clock two seconds forward so the search deadline fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(7, await(answer)[0]);
        // The third store call, after the first cancel and findApps, cancels request 1.
        assertEquals("cancel 1", mDevice.playStore.calls().get(2));
    }

    @Test
    public void searchOnTheMainThreadIsDroppedBeforeTheConnectionArrives() {
        boot();
        AtomicReference<Object[]> answer = new AtomicReference<>();

        // The connection is delivered on the main looper, which the waiting call blocks.
        mDevice.chrome.appInstance.getRecentAndSuggestedAppsFromPlayStore("maps", 5,
                (state, apps) -> answer.set(new Object[] {state, apps}));

        // The callback ran before the call returned, with state 3; were it not set, answer.get()
        // would be null and indexing it would throw.
        assertEquals(3, answer.get()[0]);
        // Pumping delivers the queued connection, after which a search posted to the mojo thread
        // answers 0.
        mDevice.pump();
        assertEquals(0, await(startSearch("maps", 5))[0]);
    }

    @Test
    public void isInstallableIsTrueOnlyForAnAppWithDetails() {
        mDevice.playStore.add(new PlayStore.App(
                "com.example.mapspro", "Maps Pro", "Example Inc", null, 4.5f));
        boot();

        assertEquals(Boolean.TRUE, isInstallable("com.example.mapspro").get());
        assertEquals(Boolean.FALSE, isInstallable("com.example.unlisted").get());
        // One appDetails call per package, in call order, and nothing else reaches the store.
        assertEquals(Arrays.asList("appDetails com.example.mapspro",
                "appDetails com.example.unlisted"), mDevice.playStore.calls());
    }

    @Test
    public void silentHelperAppEndsIsInstallableAndPaiAtTheirDeadlines() {
        boot();
        List<Intent> unanswered = Collections.synchronizedList(new ArrayList<>());
        // A peer registered for the helper package records each intent sent to it and never
        // answers.
        mDevice.addPeer(GmsHelperApp.PACKAGE, unanswered::add);
        AtomicReference<Integer> paiState = new AtomicReference<>();

        AtomicReference<Boolean> installable = isInstallable("com.example.mapspro");
        mDevice.chrome.appInstance.startPaiFlow(paiState::set);
        // Both requests, the installability check and the PAI start, must reach the helper before
        // the clock moves.
        assertTrue(mDevice.runUntil(() -> unanswered.size() == 2, 10_000));
        // Seven seconds passes the installability deadline but not PAI's, which stays unanswered
        // until two more minutes pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));

        assertEquals(Boolean.FALSE, installable.get());
        assertNull(paiState.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        // State 9 once the longer deadline fires.
        assertEquals(9, (int) paiState.get());
        // No package: false at once, nothing asked.
        assertEquals(Boolean.FALSE, isInstallable(null).get());
        // Still two intents, so the null package never reached the helper.
        assertEquals(2, unanswered.size());
    }

    @Test
    public void startPaiFlowInstallsThePaiAppsAndAnswersTheHelpersState() {
        mDevice.playStore.add(new PlayStore.App(
                "com.example.mapspro", "Maps Pro", "Example Inc", null, 4.5f)).pai = true;
        boot();
        AtomicReference<Integer> state = new AtomicReference<>();

        mDevice.chrome.appInstance.startPaiFlow(state::set);

        assertTrue(mDevice.runUntil(() -> state.get() != null, 10_000));
        assertEquals(0, (int) state.get());
        Intent request = mDevice.gms.requests("START_PLAY_AUTOINSTALL").get(0);
        assertEquals(ACCOUNT, request.getStringExtra("account_name"));
        // The lookup default is true, so the extra must be present and false for this to pass; the
        // same holds for show_errors below.
        assertFalse(request.getBooleanExtra("dump_pai_result", true));
        // The install is waited for on its own, as it may come after the state is answered.
        assertTrue(mDevice.runUntil(() -> installed("com.example.mapspro"), 10_000));
    }

    @Test
    public void startFastAppReinstallFlowSendsTheAccountAndPackagesToTheHelper() {
        mDevice.playStore.add(new PlayStore.App(
                "com.example.mapspro", "Maps Pro", "Example Inc", null, 4.5f));
        boot();

        // One listed and one unknown package; the helper gets both names unchanged, and only the
        // listed one gets installed.
        mDevice.chrome.appInstance.startFastAppReinstallFlow(
                new String[] {"com.example.mapspro", "com.example.gone"});

        assertTrue(mDevice.runUntil(() -> installed("com.example.mapspro"), 10_000));
        Intent request = mDevice.gms.requests("START_PLAY_FAST_APP_REINSTALL").get(0);
        assertEquals(ACCOUNT, request.getStringExtra("account_name"));
        assertArrayEquals(new String[] {"com.example.mapspro", "com.example.gone"},
                request.getStringArrayExtra("package_names"));
        mDevice.chrome.appInstance.startFastAppReinstallFlow(new String[0]);
        mDevice.chrome.appInstance.startFastAppReinstallFlow(null);
        // Running for 200 gives the empty and null calls time to reach the helper if they would.
        mDevice.runUntil(() -> false, 200);
        // Only the first call sent a request; empty and null package arrays send nothing.
        assertEquals(1, mDevice.gms.requests("START_PLAY_FAST_APP_REINSTALL").size());
    }

    @Test
    public void installPackageInstallsThroughThePlayInstallService() {
        mDevice.playStore.add(new PlayStore.App(
                "com.example.mapspro", "Maps Pro", "Example Inc", null, 4.5f));
        boot();
        // Only package name, backup id and priority are set, and each shows up as an install
        // extra.
        ArcPackageInfo info = new ArcPackageInfo();
        info.packageName = "com.example.mapspro";
        info.lastBackupAndroidId = 77L;
        info.priority = 3;

        mDevice.chrome.appInstance.installPackage(info);

        assertTrue(mDevice.runUntil(() -> installed("com.example.mapspro"), 10_000));
        // The first request holds the calling package, the target package and the extras bundle.
        Object[] request = mDevice.playStore.installService.requests.get(0);
        assertEquals(mDevice.app.getPackageName(), request[0]);
        assertEquals("com.example.mapspro", request[1]);
        Bundle extras = (Bundle) request[2];
        assertEquals(ACCOUNT, extras.getString("account_name"));
        assertEquals(77L, extras.getLong("android_id"));
        assertEquals(3, extras.getInt("priority"));
        assertFalse(extras.getBoolean("show_errors", true));
        // The install step logs the service's return value 0.
        assertTrue(mDevice.runUntil(() -> logged(
                "ArcBackgroundPackageInstallerStep", "installPackage returned 0"), 10_000));
    }

    @Test
    public void installPackageRefusesAgsaAndLogsTheStoresError() {
        boot();
        ArcPackageInfo agsa = new ArcPackageInfo();
        agsa.packageName = "com.google.android.googlequicksearchbox";
        ArcPackageInfo unlisted = new ArcPackageInfo();
        unlisted.packageName = "com.example.unlisted";

        mDevice.chrome.appInstance.installPackage(agsa);
        mDevice.chrome.appInstance.installPackage(unlisted);

        // The store's error for the unlisted package is logged with its reason.
        assertTrue(mDevice.runUntil(() -> logged("ArcBackgroundPackageInstallerStep",
                "reason=Not in the store: com.example.unlisted"), 10_000));
        // A single request, for the unlisted package, so the first call was refused before
        // reaching the install service.
        assertEquals(1, mDevice.playStore.installService.requests.size());
        assertEquals("com.example.unlisted", mDevice.playStore.installService.requests.get(0)[1]);
    }

    @Test
    public void withoutTheMainAccountPaiAnswers2AndNothingIsSent() {
        mDevice.playStore.add(new PlayStore.App(
                "com.example.mapspro", "Maps Pro", "Example Inc", null, 4.5f));
        boot();
        // The account is removed after boot, so the three calls that follow find no account.
        AccountManager.get(mDevice.app).removeAccountExplicitly(
                new Account(ACCOUNT, "com.google"));
        AtomicReference<Integer> state = new AtomicReference<>();
        ArcPackageInfo info = new ArcPackageInfo();
        info.packageName = "com.example.mapspro";

        mDevice.chrome.appInstance.startPaiFlow(state::set);
        mDevice.chrome.appInstance.startFastAppReinstallFlow(new String[] {"com.example.mapspro"});
        mDevice.chrome.appInstance.installPackage(info);

        assertTrue(mDevice.runUntil(() -> state.get() != null, 10_000));
        // PAI answers state 2.
        assertEquals(2, (int) state.get());
        assertTrue(mDevice.runUntil(() -> logged("ArcBackgroundPackageInstallerStep",
                "No accounts available"), 10_000));
        // None of the three calls reached the helper or the install service.
        assertEquals(0, mDevice.gms.requests("START_PLAY_AUTOINSTALL").size());
        assertEquals(0, mDevice.gms.requests("START_PLAY_FAST_APP_REINSTALL").size());
        assertEquals(0, mDevice.playStore.installService.requests.size());
    }

    @Test
    public void getAndroidIdAnswersTheIdFromCheckin() {
        boot();
        AtomicReference<Long> androidId = new AtomicReference<>();

        mDevice.chrome.appInstance.getAndroidId(androidId::set);

        assertTrue(mDevice.runUntil(() -> androidId.get() != null, 10_000));
        // The same id the fake GMS helper reports, and it must be nonzero.
        assertEquals(mDevice.gms.androidId(), (long) androidId.get());
        assertTrue(androidId.get() != 0);
    }

    @Test
    public void bootPropertiesAreAppliedAtLauncherStart() {
        // Properties are set before boot, since the launcher reads them when it starts.
        SystemProperties.set("ro.boot.play_store_auto_update", "1");
        SystemProperties.set("ro.boot.disable_download_provider", "1");
        SystemProperties.set("ro.boot.disable_media_store_maintenance", "1");
        SystemProperties.set("ro.boot.dev_mode", "1");
        SystemProperties.set("ro.boot.arcvm_ureadahead_mode", "generate");
        // The downloads provider must be installed for its enabled setting to be checked.
        mDevice.packages.install("com.android.providers.downloads", "Downloads");

        boot();

        assertEquals(Boolean.TRUE, mDevice.gms.flag("chimera_config_checkin_enabled"));
        assertEquals(Boolean.TRUE, mDevice.playStore.autoUpdate());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, mDevice.app
                .getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads"));
        assertEquals(Boolean.FALSE, mDevice.gms.flag("ipa_gcm_task_chimera_service_enabled"));
        assertEquals("1", SystemProperties.get("sys.arcvm.ureadahead_exit"));
    }

    @Test
    public void unknownBootPropertyValuesAreLoggedAndChangeNothing() {
        SystemProperties.set("ro.boot.play_store_auto_update", "0");
        SystemProperties.set("ro.boot.disable_download_provider", "yes");
        SystemProperties.set("ro.boot.disable_media_store_maintenance", "2");
        // dev_mode is 1 in both property tests, so the differences seen come from the other four
        // values.
        SystemProperties.set("ro.boot.dev_mode", "1");
        SystemProperties.set("ro.boot.arcvm_ureadahead_mode", "fast");

        boot();

        // FALSE here, where the accepted auto-update value of the other test gave TRUE.
        assertEquals(Boolean.FALSE, mDevice.gms.flag("chimera_config_checkin_enabled"));
        assertEquals(Boolean.FALSE, mDevice.playStore.autoUpdate());
        // The flag was never written, so it is null rather than FALSE.
        assertNull(mDevice.gms.flag("ipa_gcm_task_chimera_service_enabled"));
        // The exit property was never written.
        assertEquals("", SystemProperties.get("sys.arcvm.ureadahead_exit"));
        // The download-provider message says property value, while the other two say only
        // property.
        assertTrue(logged("ArcAppLauncherService",
                "Unknown property value ro.boot.disable_download_provider yes"));
        assertTrue(logged("ArcAppLauncherService",
                "Unknown property ro.boot.disable_media_store_maintenance 2"));
        assertTrue(logged("ArcAppLauncherService", "Unknown property ro.boot.arcvm_ureadahead_mode fast"));
    }
}
