/*
 * Tests the boot path. A BOOT_COMPLETED broadcast starts AppLauncherService unless the
 * pause-provisioning property is set. A full first boot through the Device host is checked for the
 * sign-in result, the provisioned setting, the stored account, and the app and package lists that
 * Chrome receives, in that order. Failing sign-ins go through bootUntilSignInError, which waits
 * for the authorization result and turns its error into a string, so the expected error can be
 * built from the same helper and compared as text.
 */
package org.chromium.arc.applauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.SystemProperties;
import android.provider.Settings;

import host.Chrome;
import host.Device;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.chromium.arc.applauncher.provisioning.util.ArcProvisioningResultUtil;
import org.chromium.arc.mojom.AppInfo;
import org.chromium.arc.mojom.ArcPackageInfo;
import org.chromium.arc.mojom.ArcSignInResult;
import org.chromium.arc.util.ProvisioningUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The boot and the first boot of a fresh device, from BOOT_COMPLETED to Chrome's app list. */
@RunWith(RobolectricTestRunner.class)
public class FirstBootTest {
    private final Device mDevice = new Device(new Chrome());

    @Test
    public void bootCompletedStartsTheLauncherService() {
        mDevice.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // sendBroadcast only queues the receiver; idling the main looper runs it, and without this
        // the service start would not yet be recorded.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(launcherServiceStarted());
    }

    @Test
    public void nothingStartsWhileProvisioningIsPaused() {
        // With the property set to "1", the same broadcast must start no launcher service.
        SystemProperties.set("ro.boot.arc_pause_provisioning", "1");
        mDevice.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(launcherServiceStarted());
    }

    private boolean launcherServiceStarted() {
        // Scans every service start the shadow recorded for an explicit intent naming
        // AppLauncherService; the null check skips implicit intents, whose component is null.
        return shadowOf(mDevice.app).getAllStartedServices().stream().anyMatch(
                intent -> intent.getComponent() != null && intent.getComponent().getClassName()
                        .equals(AppLauncherService.class.getName()));
    }

    @Test
    public void firstBootSignsInAndChromeReceivesTheAppsThenThePackages() {
        mDevice.installLauncherApp("com.example.notes", ".NotesActivity", "Notes");
        mDevice.installLauncherApp("com.example.maps", ".MapsActivity", "Maps");
        mDevice.setChromeAccount("user@example.com", "code123", false);

        // The assert fails if the device never reaches the connected state.
        assertTrue(mDevice.bootUntilConnected());

        ArcSignInResult result =
                (ArcSignInResult) mDevice.chrome.last("onAuthorizationResult")[0];
        assertEquals(ArcSignInResult.Tag.Success, result.which());
        // The default of 0 makes a missing setting fail just like an unprovisioned one.
        assertEquals(1, Settings.Global.getInt(mDevice.app.getContentResolver(),
                Settings.Global.DEVICE_PROVISIONED, 0));
        assertEquals(Arrays.asList("user@example.com"),
                ProvisioningUtils.getGoogleAccountNames(mDevice.app));

        // Each app becomes "label package/activity", with the short ".NotesActivity" form expanded
        // against its package, e.g. "Notes com.example.notes/com.example.notes.NotesActivity";
        // sorting removes any dependence on the order of Chrome's array.
        List<String> apps = Arrays.stream(
                        (AppInfo[]) mDevice.chrome.last("onAppListRefreshed")[0])
                .map(app -> app.name + " " + app.packageName + "/" + app.activity)
                .sorted().collect(Collectors.toList());
        assertEquals(Arrays.asList("Maps com.example.maps/com.example.maps.MapsActivity",
                "Notes com.example.notes/com.example.notes.NotesActivity"), apps);
        List<String> packages = Arrays.stream(
                        (ArcPackageInfo[]) mDevice.chrome.last("onPackageListRefreshed")[0])
                .map(info -> info.packageName).collect(Collectors.toList());
        // containsAll rather than equality, since the package list may also hold packages the
        // device already has.
        assertTrue(packages.containsAll(Arrays.asList("com.example.notes", "com.example.maps")));
        List<String> order = mDevice.chrome.calls().stream().map(call -> call.name)
                .collect(Collectors.toList());
        // indexOf finds the first call of each name. A missing package-list call gives -1 and
        // fails the check, while a missing app-list call has already failed above.
        assertTrue(order.indexOf("onAppListRefreshed") < order.indexOf("onPackageListRefreshed"));
    }

    /** Boots until Chrome gets the sign-in result, which must be an error; returns the error. */
    private String bootUntilSignInError() {
        mDevice.boot();
        // runUntil gets a 30 000 timeout; the assert fails if no authorization result arrives
        // within it.
        assertTrue(mDevice.runUntil(
                () -> mDevice.chrome.last("onAuthorizationResult") != null, 30_000));

        ArcSignInResult result =
                (ArcSignInResult) mDevice.chrome.last("onAuthorizationResult")[0];
        assertEquals(ArcSignInResult.Tag.Error, result.which());
        return ArcProvisioningResultUtil.errorToString(result.getError());
    }

    @Test
    public void emptyAuthCodeEndsInTheEmptyCredentialsSignInError() {
        mDevice.installLauncherApp("com.example.notes", ".NotesActivity", "Notes");
        mDevice.setChromeAccount("user@example.com", "", false);

        // The empty auth code must produce the same error text that errorToString gives for
        // fromGmsSignInError(6).
        assertEquals(ArcProvisioningResultUtil.errorToString(
                        ArcProvisioningResultUtil.fromGmsSignInError(6)),
                bootUntilSignInError());
        // The empty code must fail before mDevice.gms records any SIGN_IN request; no account is
        // then added and Chrome gets no app list.
        assertFalse(mDevice.gms.requests("SIGN_IN").size() > 0);
        assertEquals(0, AccountManager.get(mDevice.app).getAccounts().length);
        assertNull(mDevice.chrome.last("onAppListRefreshed"));
    }

    @Test
    public void anOfflineDemoAccountThatIsNotManagedEndsInASignInError() {
        // setAccount is called on Chrome directly, without installing any app first.
        mDevice.chrome.setAccount("demo@example.com", "", 5 /* offline demo */, false);

        assertEquals(ArcProvisioningResultUtil.errorToString(
                        ArcProvisioningResultUtil.fromGeneralSignInError(6)),
                bootUntilSignInError());
    }
}
