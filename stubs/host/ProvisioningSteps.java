/* Stand-in in stubs/: the start's steps for provisioning and accounts (early boot, a provisioned device, forced re-auth, scheduled jobs, Chrome's auth calls, account management, CloudDPC). */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemProperties;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.chromium.arc.applauncher.AppLauncherService;
import org.chromium.arc.applauncher.ChromeOsAccountManagerActivity;
import org.chromium.arc.applauncher.provisioning.util.ArcProvisioningResultUtil;
import org.chromium.arc.mojom.ArcAccountInfo;
import org.chromium.arc.mojom.ArcSignInAccount;
import org.chromium.arc.mojom.ArcSignInResult;
import org.chromium.arc.util.ProvisioningUtils;
import org.chromium.arc.util.SystemPropertyHelper;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Steps (see {@link Steps}):
 * <ul>
 * <li>{@code --before preboot}: LOCKED_BOOT_COMPLETED; prints the DroidGuard flag, the starts.
 * <li>{@code --before provisioned:NAME[,managed][,toRegular|toManaged]}: the device was
 *     provisioned on an earlier boot with NAME as main account (managed: through CloudDPC),
 *     and this boot is in a management transition or not.
 * <li>{@code --do forceReauth}: ForceReauthReceiver's broadcast, then the next boot.
 * <li>{@code --do runJobs[:NAME=STATE,...]}: the helper app answers NAME's account check with
 *     STATE (0 authorised, 2 not authorised); runs the scheduled jobs.
 * <li>{@code --do auth:getGoogleAccounts|mainAccountStatus|upsert,NAME|remove,NAME|
 *     setAccounts,NAME...|loginChanged}: Chrome's AuthInstance calls, the accounts broadcast.
 * <li>{@code --do accountManager:add|remove,NAME|update,NAME}: the system starts
 *     ChromeOsAccountManagerActivity, unless it is disabled (Chrome's account manager is not
 *     available: see the start's {@code --account-manager}).
 * <li>{@code --do broadcast:ACTION}: the app's own broadcast (ACTION without a dot is
 *     {@code org.chromium.arc.applauncher.ACTION}, e.g. RESUME_PROVISIONING or
 *     DISABLE_REAUTH_FOR_TESTING); when the launcher starts on it, prints what Chrome received,
 *     as after a boot.
 * <li>{@code --do clouddpc}: what CloudDPC received and the transition statuses Chrome got.
 * </ul>
 */
public final class ProvisioningSteps {
    private static final String PREFIX = "com.google.android.apps.work.clouddpc.";
    private static final long TIMEOUT_MS = 30_000;

    private ProvisioningSteps() {
    }

    static void register() {
        Steps.register("preboot", ProvisioningSteps::preboot);
        Steps.register("provisioned", (device, args) -> {
            setUpProvisioned(device, args.get(0), args.contains("managed"),
                    args.contains("toRegular") ? 1 : args.contains("toManaged") ? 2 : 0);
            System.out.println("Provisioned earlier with main account " + args.get(0));
        });
        Steps.register("forceReauth", ProvisioningSteps::forceReauth);
        Steps.register("runJobs", ProvisioningSteps::runJobs);
        Steps.register("auth", ProvisioningSteps::auth);
        Steps.register("accountManager", ProvisioningSteps::accountManager);
        Steps.register("broadcast", ProvisioningSteps::broadcast);
        Steps.register("clouddpc", (device, args) -> {
            for (Intent request : device.cloudDpcApp.requests()) {
                Bundle extras = request.getExtras() != null ? request.getExtras() : new Bundle();
                System.out.println("  CloudDPC received " + request.getAction().replace(PREFIX, "")
                        + " " + extras.keySet().stream().sorted()
                        .map(key -> key.replace(PREFIX, "") + "=" + extras.get(key)).toList());
            }
            for (Chrome.Call call : device.chrome.calls("reportManagementChangeStatus")) {
                System.out.println("  Chrome received " + describe(call));
            }
        });
    }

    /**
     * Makes {@code device} one provisioned on an earlier boot: set up, checked in, with
     * {@code accountName} as its main Google account (managed: CloudDPC is device owner), and
     * the management transition {@code transition} of this boot (0 none, 1 to regular, 2 to
     * managed).
     */
    public static void setUpProvisioned(Device device, String accountName, boolean managed,
            int transition) {
        Settings.Global.putInt(device.app.getContentResolver(),
                Settings.Global.DEVICE_PROVISIONED, 1);
        Settings.Secure.putInt(device.app.getContentResolver(),
                Settings.Secure.USER_SETUP_COMPLETE, 1);
        AccountManager.get(device.app).addAccountExplicitly(
                new Account(accountName, "com.google"), null, null);
        SystemPropertyHelper.setMainAccountName(accountName);
        SystemPropertyHelper.setLoginEnforced(true);
        SystemPropertyHelper.setMainAccountType(1);
        SystemPropertyHelper.setMainAccountManaged(managed);
        SystemProperties.set("ro.boot.arc_management_transition", Integer.toString(transition));
        device.gms.handle(new Intent("org.chromium.arc.gms.action.ENSURE_CHECKIN"));
        if (managed) {
            shadowOf(device.app.getSystemService(DevicePolicyManager.class))
                    .setDeviceOwner(ProvisioningUtils.CLOUDDPC_COMPONENT_NAME);
        }
    }

    private static void preboot(Device device, List<String> args) {
        device.app.sendBroadcast(new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        device.pump();
        System.out.println("Play Store system update override: " + Settings.Global.getString(
                device.app.getContentResolver(), "arc_play_store_system_update_enabled"));
        System.out.println("DroidGuard results for check-in: "
                + device.gms.flag("droidguard_results_for_checkin_enabled"));
        for (Intent start : device.unhandledStarts()) {
            System.out.println("Started: " + start.getAction() + " " + start.getPackage());
        }
        System.out.println("AppLauncherService started: "
                + (device.service(AppLauncherService.class) != null));
    }

    private static void forceReauth(Device device, List<String> args) {
        device.app.sendBroadcast(
                new Intent(PREFIX + "arc.ACTION_FORCE_REAUTH"),
                "org.chromium.arc.applauncher.FORCE_REAUTH");
        device.pump();
        System.out.println("Force re-auth on next boot: "
                + SystemPropertyHelper.getForceReauthOnNextBoot());
        int from = device.chrome.calls().size();
        int results = device.chrome.calls("onAuthorizationResult").size();
        device.reboot();
        device.runUntil(() -> device.chrome.calls("onAuthorizationResult").size() > results
                && device.chrome.calls().stream().skip(from)
                        .anyMatch(call -> call.name.equals("onAppListRefreshed")), TIMEOUT_MS);
        printChromeCalls(device, from, "reportAccountReauthReason", "onAuthorizationResult");
        System.out.println("Force re-auth on next boot: "
                + SystemPropertyHelper.getForceReauthOnNextBoot());
    }

    private static void runJobs(Device device, List<String> args) throws Exception {
        for (String arg : args) {
            String[] nameAndState = arg.split("=", 2);
            device.gms.setAccountCheckState(nameAndState[0], Integer.parseInt(nameAndState[1]));
        }
        int from = device.chrome.calls().size();
        int requests = device.gms.requests().size();
        List<JobRunner.Run> runs = device.runJobs(TIMEOUT_MS);
        if (runs.isEmpty()) {
            System.out.println("  no job was scheduled");
        }
        for (JobRunner.Run run : runs) {
            System.out.println("  " + run);
        }
        device.gms.requests().stream().skip(requests).forEach(request -> System.out.println(
                "  Helper app received " + request.getAction().replace(GmsHelperApp.PACKAGE
                        + ".action.", "")));
        printChromeCalls(device, from, "onAuthorizationResult", "reportManagementChangeStatus");
    }

    private static void auth(Device device, List<String> args) {
        List<String> names = args.subList(1, args.size());
        switch (args.get(0)) {
            case "getGoogleAccounts": {
                AtomicReference<ArcAccountInfo[]> accounts = new AtomicReference<>();
                device.chrome.authInstance.getGoogleAccounts(accounts::set);
                device.runUntil(() -> accounts.get() != null, TIMEOUT_MS);
                for (ArcAccountInfo info : accounts.get()) {
                    System.out.println("  " + info.email + " gaia id " + info.gaiaId);
                }
                return;
            }
            case "mainAccountStatus":
                device.chrome.authInstance.getMainAccountResolutionStatus(status ->
                        System.out.println("  Main account resolution status " + status));
                return;
            case "upsert":
            case "remove":
                device.chrome.authInstance.onAccountUpdated(names.get(0),
                        args.get(0).equals("upsert") ? 0 : 1);
                break;
            case "setAccounts":
                device.chrome.authInstance.setAccounts(names.stream().map(name -> {
                    ArcAccountInfo info = new ArcAccountInfo();
                    info.email = name;
                    info.gaiaId = GmsHelperApp.gaiaId(name);
                    return info;
                }).toArray(ArcAccountInfo[]::new));
                break;
            case "loginChanged":
                device.app.sendBroadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
                break;
            default:
                throw new IllegalArgumentException("Unknown auth call: " + args.get(0));
        }
        int signOuts = device.gms.requests("SIGN_OUT").size();
        // The set-accounts answer waits for the helper app's gaia ids on a thread of its own.
        device.runUntil(() -> false, 1_000);
        device.gms.requests("SIGN_OUT").stream().skip(signOuts).forEach(request ->
                System.out.println("  Helper app signed out " + request.getParcelableExtra(
                        "account", Account.class).name));
        System.out.println("  Google accounts: "
                + ProvisioningUtils.getGoogleAccountNames(device.app));
        System.out.println("  Account checks scheduled: " + device.app.getSystemService(
                JobScheduler.class).getAllPendingJobs().stream()
                .map(job -> job.getExtras().getString("account_name"))
                .filter(name -> name != null).sorted().toList());
    }

    private static void broadcast(Device device, List<String> args) {
        String action = args.get(0).contains(".") ? args.get(0)
                : "org.chromium.arc.applauncher." + args.get(0);
        boolean running = device.service(AppLauncherService.class) != null;
        device.app.sendBroadcast(new Intent(action));
        device.pump();
        System.out.println("  sent " + action);
        if (!running && device.service(AppLauncherService.class) != null
                && !StartRun.waitForConnection(device)) {
            System.out.println("  Timed out; Chrome received: " + device.chrome.calls());
        }
    }

    private static void accountManager(Device device, List<String> args) {
        ComponentName activity = new ComponentName(device.app, ChromeOsAccountManagerActivity.class);
        // Chrome's answer enables or disables the activity once the launcher connected.
        device.runUntil(() -> device.app.getPackageManager().getComponentEnabledSetting(activity)
                != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, 5_000);
        boolean enabled = device.app.getPackageManager().getComponentEnabledSetting(activity)
                == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        System.out.println("  Activity enabled: " + enabled);
        if (!enabled) {
            System.out.println("  nothing started");
            return;
        }
        String action = switch (args.get(0)) {
            case "add" -> "HandleAddAccountRequest";
            case "remove" -> "HandleRemoveAccountRequest";
            case "update" -> "HandleUpdateCredentialsRequest";
            default -> args.get(0);
        };
        Intent intent = new Intent("org.chromium.arc.applauncher." + action).setComponent(activity);
        if (args.size() > 1) {
            intent.putExtra("account_name", args.get(1));
        }
        int from = device.chrome.calls().size();
        Activity started = launchAccountManager(device, intent);
        System.out.println("  Result: " + (shadowOf(started).getResultCode() == Activity.RESULT_OK
                ? "RESULT_OK" : "RESULT_CANCELED"));
        printChromeCalls(device, from, "handleAddAccountRequest", "handleRemoveAccountRequest",
                "handleUpdateCredentialsRequest");
    }

    /** Starts ChromeOsAccountManagerActivity with {@code intent} and runs until it finished. */
    public static Activity launchAccountManager(Device device, Intent intent) {
        PackageManager pm = device.app.getPackageManager();
        ComponentName component =
                new ComponentName(device.app, ChromeOsAccountManagerActivity.class);
        int state = pm.getComponentEnabledSetting(component);
        ActivityController<ChromeOsAccountManagerActivity> controller =
                Robolectric.buildActivity(ChromeOsAccountManagerActivity.class, intent).create();
        // Robolectric enables the activity it builds; the enabled state stays the app's.
        pm.setComponentEnabledSetting(component, state, PackageManager.DONT_KILL_APP);
        device.runUntil(() -> controller.get().isFinishing(), TIMEOUT_MS);
        return controller.get();
    }

    /** Prints Chrome's calls since the {@code from}th with the given names (all if none). */
    private static void printChromeCalls(Device device, int from, String... names) {
        device.chrome.calls().stream().skip(from)
                .filter(call -> names.length == 0 || Arrays.asList(names).contains(call.name))
                .forEach(call -> System.out.println("  Chrome received " + describe(call)));
    }

    /** A Chrome call with its sign-in results and accounts in words, callbacks left out. */
    static String describe(Chrome.Call call) {
        List<String> args = new ArrayList<>();
        for (Object arg : call.args) {
            if (arg instanceof ArcSignInResult result) {
                args.add(result.which() == ArcSignInResult.Tag.Success
                        ? "success " + result.getSuccess()
                        : "error " + ArcProvisioningResultUtil.errorToString(result.getError()));
            } else if (arg instanceof ArcSignInAccount account) {
                args.add(account.which() == ArcSignInAccount.Tag.InitialSignin
                        ? "initial sign-in" : account.getAccountName());
            } else if (arg == null || !arg.getClass().isSynthetic()) {
                args.add(String.valueOf(arg));
            }
        }
        return call.name + args;
    }
}
