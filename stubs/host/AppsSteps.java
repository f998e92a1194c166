/* Stand-in in stubs/: the start's steps for apps, packages and permissions; the runner changes the app policy, the locale or a package, or Chrome asks for permissions, categories and uninstalls, and each prints what Chrome received. */
package host;

import android.content.Intent;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.chromium.arc.bridge.ArcBridgeSupport;
import org.chromium.arc.mojom.AppInfo;
import org.chromium.arc.mojom.ArcPackageInfo;
import org.chromium.arc.mojom.InstallationResult;
import org.chromium.arc.mojom.PermissionState;

/**
 * Steps:
 * <ul>
 * <li>{@code refreshAppList:policy|locale|PACKAGE}: CloudDPC's app policy changes, the locale
 * changes, or Chrome calls updateAppDetails(PACKAGE).</li>
 * <li>{@code package:install,PACKAGE[,PERMISSION...]}, {@code package:update,PACKAGE,VERSION},
 * {@code package:change,PACKAGE}, {@code package:remove,PACKAGE}, {@code package:backup,PACKAGE},
 * {@code package:session,PACKAGE,ok|fail},
 * {@code package:webapk,PACKAGE,NAME,START_URL,SCOPE,THEME_COLOR}: the Play Store (or the
 * backup manager) changes a package; a permission without a dot is android.permission's.</li>
 * <li>{@code permission:grant|revoke,PACKAGE,TYPE}, {@code permission:notifications,PACKAGE,on|off}:
 * Chrome grants or revokes a permission type (0 camera, 1 location, 2 microphone,
 * 3 notifications, 4 contacts, 5 storage), or calls setNotificationsEnabled.</li>
 * <li>{@code appCategory:PACKAGE}: Chrome asks the app's category.</li>
 * <li>{@code uninstall:PACKAGE}: Chrome asks to uninstall the package.</li>
 * </ul>
 * Each prints the calls Chrome received meanwhile.
 */
public final class AppsSteps {
    private static final String[] PERMISSION_TYPES =
            {"camera", "location", "microphone", "notifications", "contacts", "storage"};

    private AppsSteps() {
    }

    static void register() {
        Steps.register("refreshAppList", AppsSteps::refreshAppList);
        Steps.register("package", AppsSteps::changePackage);
        Steps.register("permission", AppsSteps::permission);
        Steps.register("appCategory", AppsSteps::appCategory);
        Steps.register("uninstall", AppsSteps::uninstall);
    }

    private static void refreshAppList(Device device, List<String> args) {
        int before = device.chrome.calls().size();
        switch (args.get(0)) {
            case "policy":
                device.cloudDpc.applyPolicy();
                break;
            case "locale":
                device.app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
                break;
            default:
                onMojo(() -> device.chrome.appInstance.updateAppDetails(args.get(0)));
        }
        printCalls(device, before);
    }

    private static void changePackage(Device device, List<String> args) throws Exception {
        int before = device.chrome.calls().size();
        String packageName = args.get(1);
        switch (args.get(0)) {
            case "install":
                device.packages.install(packageName, packageName, args.subList(2, args.size())
                        .stream().map(p -> p.contains(".") ? p : "android.permission." + p)
                        .toArray(String[]::new));
                break;
            case "update":
                device.packages.update(packageName, Long.parseLong(args.get(2)), args.get(2) + ".0");
                break;
            case "change":
                device.packages.change(packageName);
                break;
            case "remove":
                device.packages.remove(packageName);
                break;
            case "backup":
                device.packages.backupFinished(packageName);
                break;
            case "session": {
                int sessionId = device.packages.startInstallSession(packageName);
                device.pump();
                if (args.get(2).equals("ok")) {
                    device.packages.install(packageName, packageName);
                }
                device.packages.finishInstallSession(sessionId, args.get(2).equals("ok"));
                break;
            }
            case "webapk":
                device.packages.installWebApk(
                        packageName, args.get(2), args.get(3), args.get(4), args.get(5));
                break;
            default:
                throw new IllegalArgumentException("Unknown package change: " + args.get(0));
        }
        printCalls(device, before);
    }

    private static void permission(Device device, List<String> args) {
        int before = device.chrome.calls().size();
        String packageName = args.get(1);
        switch (args.get(0)) {
            case "grant":
                onMojo(() -> device.chrome.appPermissionsInstance.grantPermission(
                        packageName, Integer.parseInt(args.get(2))));
                break;
            case "revoke":
                onMojo(() -> device.chrome.appPermissionsInstance.revokePermission(
                        packageName, Integer.parseInt(args.get(2))));
                break;
            case "notifications":
                onMojo(() -> device.chrome.appInstance.setNotificationsEnabled(
                        packageName, args.get(2).equals("on")));
                break;
            default:
                throw new IllegalArgumentException("Unknown permission change: " + args.get(0));
        }
        printCalls(device, before);
    }

    private static void appCategory(Device device, List<String> args) {
        int[] category = {Integer.MIN_VALUE};
        onMojo(() -> device.chrome.appInstance.getAppCategory(
                args.get(0), c -> category[0] = c));
        device.runUntil(() -> category[0] != Integer.MIN_VALUE, 5_000);
        System.out.println("  category " + category[0]);
    }

    private static void uninstall(Device device, List<String> args) {
        int before = device.chrome.calls().size();
        onMojo(() -> device.chrome.appInstance.uninstallPackage(args.get(0)));
        settle(device);
        device.packages.completeUninstalls();
        printCalls(device, before);
    }

    /** Runs a call of Chrome's where Chrome's calls arrive: on the mojo thread. */
    private static void onMojo(Runnable call) {
        ArcBridgeSupport.getInstance().runOnMojoThread(call);
    }

    /** Pumps until Chrome received nothing new for a while (5 s at most). */
    private static void settle(Device device) {
        int[] seen = {-1};
        long[] quietSince = {0};
        device.runUntil(() -> {
            int now = device.chrome.calls().size();
            if (now != seen[0]) {
                seen[0] = now;
                quietSince[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - quietSince[0] > 500;
        }, 5_000);
    }

    private static void printCalls(Device device, int before) {
        settle(device);
        List<Chrome.Call> calls = device.chrome.calls();
        if (calls.size() == before) {
            System.out.println("  Chrome received nothing");
        }
        for (Chrome.Call call : calls.subList(before, calls.size())) {
            StringBuilder line = new StringBuilder("  ").append(call.name);
            for (Object arg : call.args) {
                line.append(' ').append(describe(arg));
            }
            System.out.println(line);
        }
    }

    private static String describe(Object arg) {
        if (arg instanceof AppInfo[]) {
            StringBuilder apps = new StringBuilder("[");
            for (AppInfo app : (AppInfo[]) arg) {
                apps.append(apps.length() > 1 ? ", " : "").append(app.name).append(' ')
                        .append(app.packageName).append('/').append(app.activity);
            }
            return apps.append(']').toString();
        }
        if (arg instanceof ArcPackageInfo) {
            ArcPackageInfo info = (ArcPackageInfo) arg;
            String text = info.packageName + " version " + info.packageVersion + " ("
                    + info.versionName + ") sync " + info.sync + " backup time "
                    + info.lastBackupTime + " preinstalled " + info.preinstalled
                    + " permissions " + describe(info.permissionStates);
            return info.webAppInfo == null ? text : text + " web app " + info.webAppInfo.title
                    + " " + info.webAppInfo.startUrl + " scope " + info.webAppInfo.scopeUrl
                    + " theme " + Long.toHexString(info.webAppInfo.themeColor);
        }
        if (arg instanceof InstallationResult) {
            InstallationResult result = (InstallationResult) arg;
            return result.packageName + " success " + result.success;
        }
        return String.valueOf(arg);
    }

    private static String describe(Map<Integer, PermissionState> states) {
        Map<String, String> named = new TreeMap<>();
        if (states != null) {
            states.forEach((type, state) -> named.put(
                    type >= 0 && type < PERMISSION_TYPES.length ? PERMISSION_TYPES[type] : "" + type,
                    (state.granted ? "granted" : "denied") + (state.managed ? " managed" : "")
                            + (state.details != null ? " (" + state.details + ")" : "")));
        }
        return named.toString();
    }
}
