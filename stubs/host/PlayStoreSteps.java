/* Stand-in in stubs/: the start's steps for the Play Store and Google services jobs (search, isInstallable, PAI, fast reinstall, installPackage, android id) and the boot properties. */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.chromium.arc.bridge.ArcBridgeSupport;
import org.chromium.arc.mojom.AppDiscoveryResult;
import org.chromium.arc.mojom.ArcPackageInfo;
import org.robolectric.shadows.ShadowLog;

/**
 * Chrome's calls are made as Chrome makes them; a search is made on the mojo thread, since it
 * waits for a connection that the main looper delivers. Each step prints what came back.
 */
final class PlayStoreSteps {
    private static final long TIMEOUT_MS = 10_000;
    private static final String LAUNCHER_TAG = "ArcAppLauncherService";
    private static final String INSTALLER_TAG = "ArcBackgroundPackageInstallerStep";
    private static final String[] BOOT_PROPERTIES = {"ro.boot.play_store_auto_update",
            "ro.boot.disable_download_provider", "ro.boot.disable_media_store_maintenance",
            "ro.boot.dev_mode", "ro.boot.arcvm_ureadahead_mode"};

    private PlayStoreSteps() {
    }

    static void register() {
        // playStoreApp:PACKAGE,LABEL,PUBLISHER,PRICE,RATING[,pai]  (empty PRICE: free)
        Steps.register("playStoreApp", (device, args) -> {
            PlayStore.App app = device.playStore.add(new PlayStore.App(args.get(0), args.get(1),
                    args.get(2), args.get(3).isEmpty() ? null : args.get(3),
                    Float.parseFloat(args.get(4))));
            app.pai = args.contains("pai");
            System.out.println("Play Store lists " + app.packageName + (app.pai ? " (PAI)" : ""));
        });
        // searchPlayStore:QUERY,MAX_RESULTS
        Steps.register("searchPlayStore", (device, args) -> {
            AtomicReference<Object[]> answer = new AtomicReference<>();
            ArcBridgeSupport.getInstance().runOnMojoThread(() -> device.chrome.appInstance
                    .getRecentAndSuggestedAppsFromPlayStore(args.get(0),
                            Integer.parseInt(args.get(1)),
                            (state, apps) -> answer.set(new Object[] {state, apps})));
            if (!device.runUntil(() -> answer.get() != null, TIMEOUT_MS)) {
                System.out.println("  no answer");
                return;
            }
            System.out.println("  state " + answer.get()[0]);
            for (AppDiscoveryResult app : (AppDiscoveryResult[]) answer.get()[1]) {
                System.out.println("  " + app.label + "  " + app.packageName + "  "
                        + app.publisherName + "  price '" + app.formattedPrice + "'  rating "
                        + app.reviewScore + "  " + (app.launchIntentUri != null
                                ? "launch " + app.launchIntentUri
                                : "install " + app.installIntentUri)
                        + "  recent " + app.isRecent + "  instant " + app.isInstantApp
                        + "  icon " + (app.iconPngData == null ? "none"
                                : app.iconPngData.length + " bytes PNG"));
            }
        });
        // isInstallable:PACKAGE
        Steps.register("isInstallable", (device, args) -> {
            AtomicReference<Boolean> answer = new AtomicReference<>();
            device.chrome.appInstance.isInstallable(args.get(0), answer::set);
            device.runUntil(() -> answer.get() != null, TIMEOUT_MS);
            System.out.println("  isInstallable " + args.get(0) + ": " + answer.get());
        });
        Steps.register("startPaiFlow", (device, args) -> {
            AtomicReference<Integer> state = new AtomicReference<>();
            int installs = device.playStore.installs().size();
            device.chrome.appInstance.startPaiFlow(state::set);
            device.runUntil(() -> state.get() != null, TIMEOUT_MS);
            device.pump();
            System.out.println("  PAI flow state " + state.get());
            printInstalled(device, installs);
        });
        // startFastAppReinstallFlow:PACKAGE,PACKAGE...
        Steps.register("startFastAppReinstallFlow", (device, args) -> {
            int before = device.gms.requests("START_PLAY_FAST_APP_REINSTALL").size();
            int installs = device.playStore.installs().size();
            device.chrome.appInstance.startFastAppReinstallFlow(
                    args.stream().filter(name -> !name.isEmpty()).toArray(String[]::new));
            if (!device.runUntil(() -> device.gms.requests("START_PLAY_FAST_APP_REINSTALL")
                    .size() > before, 2_000)) {
                System.out.println("  nothing sent to the helper app");
                return;
            }
            Intent request = device.gms.requests("START_PLAY_FAST_APP_REINSTALL").get(before);
            System.out.println("  helper app got account "
                    + request.getStringExtra("account_name") + ", packages "
                    + Arrays.toString(request.getStringArrayExtra("package_names")));
            device.pump();
            printInstalled(device, installs);
        });
        // installPackage:PACKAGE
        Steps.register("installPackage", (device, args) -> {
            ArcPackageInfo info = new ArcPackageInfo();
            info.packageName = args.get(0);
            int launcherLogs = ShadowLog.getLogsForTag(LAUNCHER_TAG).size();
            int installerLogs = ShadowLog.getLogsForTag(INSTALLER_TAG).size();
            int unbound = shadowOf(device.app).getUnboundServiceConnections().size();
            int requests = device.playStore.installService.requests.size();
            int installs = device.playStore.installs().size();
            device.chrome.appInstance.installPackage(info);
            // The step ends by unbinding the install service, or early without an account.
            device.runUntil(() -> shadowOf(device.app).getUnboundServiceConnections().size()
                    > unbound || logs(INSTALLER_TAG, installerLogs).stream()
                            .anyMatch(msg -> msg.startsWith("No accounts")), 2_000);
            device.pump();
            List<Object[]> sent = device.playStore.installService.requests;
            System.out.println(sent.size() == requests ? "  nothing sent to the Play Store"
                    : "  Play Store got: installer " + sent.get(requests)[0] + ", package "
                            + sent.get(requests)[1] + ", extras " + sent.get(requests)[2]);
            for (String message : logs(LAUNCHER_TAG, launcherLogs)) {
                if (message.contains("nstall")) {
                    System.out.println("  logged: " + message);
                }
            }
            for (String message : logs(INSTALLER_TAG, installerLogs)) {
                System.out.println("  logged: " + message);
            }
            printInstalled(device, installs);
        });
        Steps.register("getAndroidId", (device, args) -> {
            AtomicReference<Long> androidId = new AtomicReference<>();
            device.chrome.appInstance.getAndroidId(androidId::set);
            device.runUntil(() -> androidId.get() != null, TIMEOUT_MS);
            System.out.println("  android id " + androidId.get());
        });
        // bootProperty:NAME=VALUE  (before the boot)
        Steps.register("bootProperty", (device, args) -> {
            String[] nameAndValue = args.get(0).split("=", 2);
            SystemProperties.set(nameAndValue[0], nameAndValue[1]);
            if ("ro.boot.disable_download_provider".equals(nameAndValue[0])) {
                // The device's download provider, which the property is about.
                device.packages.install("com.android.providers.downloads", "Downloads");
            }
        });
        Steps.register("bootProperties", (device, args) -> {
            for (String name : BOOT_PROPERTIES) {
                System.out.println("  " + name + "=" + SystemProperties.get(name));
            }
            System.out.println("  flag chimera_config_checkin_enabled: "
                    + device.gms.flag("chimera_config_checkin_enabled"));
            System.out.println("  Play Store auto-update: " + device.playStore.autoUpdate());
            String downloads;
            try {
                downloads = device.app.getPackageManager().getApplicationEnabledSetting(
                        "com.android.providers.downloads")
                        == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                        ? "disabled" : "enabled";
            } catch (IllegalArgumentException e) {
                downloads = "not installed";
            }
            System.out.println("  download provider: " + downloads);
            System.out.println("  flag ipa_gcm_task_chimera_service_enabled: "
                    + device.gms.flag("ipa_gcm_task_chimera_service_enabled"));
            System.out.println("  sys.arcvm.ureadahead_exit="
                    + SystemProperties.get("sys.arcvm.ureadahead_exit"));
        });
    }

    /** The messages logged with {@code tag} after the first {@code from}. */
    private static List<String> logs(String tag, int from) {
        List<String> messages = new ArrayList<>();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        for (ShadowLog.LogItem item : logs.subList(from, logs.size())) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Prints the apps the store installed since it had {@code from} installs. */
    private static void printInstalled(Device device, int from) {
        List<String> installs = device.playStore.installs();
        for (String name : installs.subList(from, installs.size())) {
            try {
                device.app.getPackageManager().getPackageInfo(name, 0);
                System.out.println("  installed " + name);
            } catch (PackageManager.NameNotFoundException e) {
                System.out.println("  not yet installed " + name);
            }
        }
    }
}
