/*
 * Robolectric tests that boot a Device with APP installed and make Chrome's permission and
 * notification calls on the mojo thread. They check the app's permissions and notification state
 * on the device and the calls Chrome receives in return. chromeCalls snapshots the size of
 * Chrome's call log, makes the call, waits for the new calls to satisfy a condition and returns
 * only those. grantedByType reduces the newest onPackageModified among them to a map from
 * permission type to granted. Grants, revokes and notification toggles all go through this flow.
 */
package org.chromium.arc.apppermissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.pm.PackageManager;

import host.Chrome;
import host.Device;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.chromium.arc.bridge.ArcBridgeSupport;
import org.chromium.arc.mojom.AppPermissionsInstance;
import org.chromium.arc.mojom.ArcPackageInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Chrome grants and revokes permissions; permission and notification changes. */
@RunWith(RobolectricTestRunner.class)
public class AppPermissionsJobsTest {
    private static final String APP = "com.example.cam";
    private final Device mDevice = new Device(new Chrome());

    /** Boots with {@link #APP} installed, requesting {@code permissions}. */
    private void boot(String... permissions) {
        // APP requests exactly the given permissions; the tests then compare device grants against
        // this list.
        mDevice.packages.install(APP, "Cam", permissions);
        mDevice.setChromeAccount("user@example.com", "code123", false);
        assertTrue(mDevice.bootUntilConnected());
    }

    /**
     * Makes Chrome's call on the mojo thread and gives the calls Chrome received meanwhile, once
     * there are {@code expected} (waiting a while longer for any more).
     */
    private List<Chrome.Call> chromeCalls(int expected, Runnable call) {
        return chromeCalls(calls -> calls.size() >= expected, call);
    }

    /** As above, once the calls received meanwhile satisfy {@code done}. */
    private List<Chrome.Call> chromeCalls(Predicate<List<Chrome.Call>> done, Runnable call) {
        // Calls made before this index, such as those from boot, are left out of the result.
        int from = mDevice.chrome.calls().size();
        ArcBridgeSupport.getInstance().runOnMojoThread(call);
        assertTrue(mDevice.runUntil(() -> done.test(callsFrom(from)), 10_000));
        // The condition is never true, so this always runs the device for 500 ms, catching late
        // calls; with expected 0 the wait above ends at once and only this window can show stray
        // calls.
        mDevice.runUntil(() -> false, 500);
        return callsFrom(from);
    }

    /**
     * The part of Chrome's call log from index from to its current end.
     */
    private List<Chrome.Call> callsFrom(int from) {
        List<Chrome.Call> calls = mDevice.chrome.calls();
        return calls.subList(from, calls.size());
    }

    /** The permission states of the last onPackageModified, or null if there was none. */
    private static Map<Integer, Boolean> grantedByType(List<Chrome.Call> calls) {
        List<Chrome.Call> modified = calls.stream().filter(c -> c.name.equals("onPackageModified"))
                .collect(Collectors.toList());
        if (modified.isEmpty()) {
            return null;
        }
        // Only the newest onPackageModified counts, so states that were only passed through are
        // ignored.
        ArcPackageInfo info = (ArcPackageInfo) modified.get(modified.size() - 1).args[0];
        assertEquals(APP, info.packageName);
        return info.permissionStates.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().granted));
    }

    /**
     * Asks the package manager directly, independent of what Chrome was told.
     */
    private boolean granted(String permission) {
        return mDevice.app.getPackageManager().checkPermission(permission, APP)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Test
    public void grantAndRevokeChangeTheRuntimePermissionsOfEachTypeAndReachChrome() {
        boot(Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        AppPermissionsInstance permissions = mDevice.chrome.appPermissionsInstance;
        // The loop never grants type 3, yet it is expected granted; the notification tests show
        // type 3 follows APP's notification setting.
        Map<Integer, Boolean> allGranted =
                Map.of(0, true, 1, true, 2, true, 3, true, 4, true, 5, true);
        List<Chrome.Call> calls = chromeCalls(c -> allGranted.equals(grantedByType(c)), () -> {
            for (int type : new int[] {0, 1, 2, 4, 5}) {
                permissions.grantPermission(APP, type);
            }
        });
        // Location and storage expand to what the app requested: fine location it did not.
        for (String permission : new String[] {Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_EXTERNAL_STORAGE}) {
            assertTrue(permission, granted(permission));
        }
        assertFalse(granted(Manifest.permission.ACCESS_FINE_LOCATION));

        // Revoking leaves type 3 granted, since the loop skips it.
        Map<Integer, Boolean> revoked =
                Map.of(0, false, 1, false, 2, false, 3, true, 4, false, 5, false);
        chromeCalls(c -> revoked.equals(grantedByType(c)), () -> {
            for (int type : new int[] {0, 1, 2, 4, 5}) {
                permissions.revokePermission(APP, type);
            }
        });
        assertFalse(granted(Manifest.permission.CAMERA));
    }

    @Test
    public void grantDetailsTellHowTheAppMayUseTheGrant() {
        boot(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        AppPermissionsInstance permissions = mDevice.chrome.appPermissionsInstance;
        // The map must match exactly, so there must be no state for types 2 and 4, whose
        // permissions APP did not request.
        Map<Integer, Boolean> requestedGranted = Map.of(0, true, 1, true, 3, true, 5, true);
        Runnable grants = () -> {
            permissions.grantPermission(APP, 0);
            permissions.grantPermission(APP, 1);
            permissions.grantPermission(APP, 5);
        };
        List<Chrome.Call> calls =
                chromeCalls(c -> requestedGranted.equals(grantedByType(c)), grants);
        // Foreground and background location together read "Always"; camera alone reads "While in
        // use".
        ArcPackageInfo info = (ArcPackageInfo) calls.get(calls.size() - 1).args[0];
        assertEquals("While in use", info.permissionStates.get(0).details);
        assertEquals("Always", info.permissionStates.get(1).details);
        assertEquals("Music and audio, Photos, and Videos", info.permissionStates.get(5).details);
    }

    @Test
    public void notificationsGoThroughTheNotificationManagerAndReachChromeBothWays() {
        boot(Manifest.permission.CAMERA);
        // Two calls are expected: the package update and the notification change.
        List<Chrome.Call> calls = chromeCalls(2,
                () -> mDevice.chrome.appPermissionsInstance.revokePermission(APP, 3));
        assertFalse(mDevice.notifications.areNotificationsEnabled(APP));
        assertFalse(grantedByType(calls).get(3));
        Chrome.Call opChange = calls.stream()
                .filter(c -> c.name.equals("onNotificationsEnabledChanged")).findFirst().get();
        assertEquals(List.of(APP, false), List.of(opChange.args));
    }

    @Test
    public void setNotificationsEnabledChangesItForThatPackageOnly() {
        // A second app whose notifications must stay enabled.
        mDevice.installLauncherApp("com.example.notes", ".NotesActivity", "Notes");
        boot();
        List<Chrome.Call> calls = chromeCalls(1,
                () -> mDevice.chrome.appInstance.setNotificationsEnabled(APP, false));
        assertFalse(mDevice.notifications.areNotificationsEnabled(APP));
        assertTrue(mDevice.notifications.areNotificationsEnabled("com.example.notes"));
        assertEquals("onNotificationsEnabledChanged", calls.get(0).name);
        assertEquals(List.of(APP, false), List.of(calls.get(0).args));
    }

    @Test
    public void anUnchangedStateAnUnknownTypeOrAnUnknownPackageSendNothing() {
        boot(Manifest.permission.CAMERA);
        AppPermissionsInstance permissions = mDevice.chrome.appPermissionsInstance;
        // The first grant of camera, type 0, gives exactly one call.
        assertEquals(1, chromeCalls(1, () -> permissions.grantPermission(APP, 0)).size());
        // The states compare equal by value, so granting again sends no modification.
        assertEquals(List.of(), chromeCalls(0, () -> {
            // Type 3 is already granted, type 9 is unknown, and the package below is not
            // installed.
            permissions.grantPermission(APP, 0);
            permissions.grantPermission(APP, 3);
            permissions.grantPermission(APP, 9);
            permissions.grantPermission("com.example.unknown", 0);
        }));
    }
}
