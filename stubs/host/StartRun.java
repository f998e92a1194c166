/* Stand-in in stubs/: the body of the start, run by JUnit inside Robolectric's sandbox. */
package host;

import java.util.ArrayList;
import java.util.List;

import org.chromium.arc.applauncher.AppLauncherService;
import org.chromium.arc.applauncher.provisioning.util.ArcProvisioningResultUtil;
import org.chromium.arc.mojom.AppInfo;
import org.chromium.arc.mojom.ArcPackageInfo;
import org.chromium.arc.mojom.ArcSignInResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Boots the device given by the start's arguments and prints what Chrome received. */
@RunWith(RobolectricTestRunner.class)
public final class StartRun {
    @Test
    public void start() throws Exception {
        // "--auth-code=" gives an empty code, which a command line cannot pass as a word of its own.
        String[] args = System.getProperty(Start.ARGS_PROPERTY, "")
                .replace("--auth-code=", "--auth-code\n").split("\n", -1);
        Device device = new Device(new Chrome());
        // Each account with its auth code, in the order given; the first is handed over.
        List<String[]> accounts = new ArrayList<>();
        boolean managed = false;
        List<String> before = new ArrayList<>();
        List<String> after = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--account":
                    accounts.add(new String[] {args[++i], ""});
                    break;
                case "--auth-code":
                    if (accounts.isEmpty()) {
                        throw new IllegalArgumentException("--auth-code follows an --account");
                    }
                    accounts.get(accounts.size() - 1)[1] = args[++i];
                    break;
                case "--managed":
                    managed = true;
                    break;
                case "--account-manager":
                    device.chrome.setAccountManagerAvailable(true);
                    break;
                case "--app": {
                    String app = args[++i];
                    String[] componentAndLabel = app.split("=", 2);
                    String[] component = componentAndLabel[0].split("/", 2);
                    device.installLauncherApp(component[0], component[1],
                            componentAndLabel.length > 1 ? componentAndLabel[1] : component[1]);
                    break;
                }
                case "--before":
                    before.add(args[++i]);
                    break;
                case "--do":
                    after.add(args[++i]);
                    break;
                case "":
                    break;
                default:
                    throw new IllegalArgumentException("Unknown argument: " + args[i]);
            }
        }
        if (accounts.isEmpty()) {
            throw new IllegalArgumentException("--account NAME is required");
        }
        device.setChromeAccount(accounts.get(0)[0], accounts.get(0)[1], managed);
        for (String[] account : accounts.subList(1, accounts.size())) {
            device.addChromeAccount(account[0], account[1]);
        }
        for (String step : before) {
            Steps.run(device, step);
        }
        device.boot();
        if (device.service(AppLauncherService.class) == null) {
            System.out.println("AppLauncherService did not start; Chrome received: "
                    + device.chrome.calls());
        } else if (!waitForConnection(device)) {
            System.out.println("Timed out; Chrome received: " + device.chrome.calls());
        }
        for (String step : after) {
            System.out.println("Step " + step + ":");
            Steps.run(device, step);
        }
    }

    /**
     * Runs until Chrome received the package list or the sign-in failed (60 s at most), then
     * prints the sign-in result and the lists Chrome received; tells whether it connected.
     */
    static boolean waitForConnection(Device device) {
        boolean done = device.runUntil(() -> device.chrome.last("onPackageListRefreshed") != null
                || signInFailed(device.chrome.last("onAuthorizationResult")), 60_000);
        Object[] auth = device.chrome.last("onAuthorizationResult");
        if (auth != null) {
            ArcSignInResult result = (ArcSignInResult) auth[0];
            System.out.println("Sign-in result: " + (result.which() == ArcSignInResult.Tag.Success
                    ? "success " + result.getSuccess()
                    : "error " + ArcProvisioningResultUtil.errorToString(result.getError())));
        }
        Object[] apps = device.chrome.last("onAppListRefreshed");
        if (apps != null) {
            System.out.println("Chrome received the app list:");
            for (AppInfo app : (AppInfo[]) apps[0]) {
                System.out.println("  " + app.name + "  " + app.packageName + "/" + app.activity);
            }
        }
        Object[] packages = device.chrome.last("onPackageListRefreshed");
        if (packages != null) {
            System.out.println("Chrome received the package list:");
            for (ArcPackageInfo info : (ArcPackageInfo[]) packages[0]) {
                System.out.println("  " + info.packageName + " " + info.versionName);
            }
        }
        return done;
    }

    private static boolean signInFailed(Object[] authorizationResult) {
        return authorizationResult != null
                && ((ArcSignInResult) authorizationResult[0]).which() != ArcSignInResult.Tag.Success;
    }
}
