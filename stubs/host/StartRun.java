/* Stand-in in stubs/: the body of the start, run by JUnit inside Robolectric's sandbox. */
package host;

import java.util.ArrayList;
import java.util.List;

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
        String account = null;
        String authCode = "";
        boolean managed = false;
        List<String> before = new ArrayList<>();
        List<String> after = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--account":
                    account = args[++i];
                    break;
                case "--auth-code":
                    authCode = args[++i];
                    break;
                case "--managed":
                    managed = true;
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
        if (account == null) {
            throw new IllegalArgumentException("--account NAME is required");
        }
        device.setChromeAccount(account, authCode, managed);
        for (String step : before) {
            Steps.run(device, step);
        }
        device.boot();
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
        if (!done) {
            System.out.println("Timed out; Chrome received: " + device.chrome.calls());
            return;
        }
        for (String step : after) {
            System.out.println("Step " + step + ":");
            Steps.run(device, step);
        }
    }

    private static boolean signInFailed(Object[] authorizationResult) {
        return authorizationResult != null
                && ((ArcSignInResult) authorizationResult[0]).which() != ArcSignInResult.Tag.Success;
    }
}
