/*
 * Robolectric tests that drive a simulated Device, with its Chrome host, through early boot, full
 * boots and reboots, broadcasts and a stalled sign-in, then check which services the app started,
 * what Chrome was told and which jobs, settings and properties result. takeStarts drains the
 * recorded service starts, bootAndConnect boots or reboots and waits for the matching Chrome
 * refresh, and lastResult and lastReauthReason read the newest recorded Chrome calls. Tests that
 * boot more than once count boots themselves, because the Chrome call log keeps growing across
 * reboots.
 */
package org.chromium.arc.applauncher.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemProperties;
import android.provider.Settings;

import host.Chrome;
import host.CloudDpcApp;
import host.Device;
import host.ProvisioningSteps;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.chromium.arc.applauncher.AppLauncherService;
import org.chromium.arc.applauncher.provisioning.service.AccountCheckerService;
import org.chromium.arc.applauncher.provisioning.service.BackgroundCheckInService;
import org.chromium.arc.applauncher.provisioning.util.ArcProvisioningResultUtil;
import org.chromium.arc.mojom.ArcSignInAccount;
import org.chromium.arc.mojom.ArcSignInResult;
import org.chromium.arc.util.ProvisioningUtils;
import org.chromium.arc.util.SystemPropertyHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Early boot, the boot of a provisioned device, forced and other re-auths, the deadline. */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningBootTest {
    /**
     * Account that is set up or signed in, and that the jobs and the Cloud DPC update are expected
     * to carry.
     */
    private static final String USER = "user@example.com";
    /**
     * Prefix of the app's own broadcast actions; FORCE_REAUTH under it is also the receiver
     * permission the force-reauth broadcast is sent with.
     */
    private static final String ACTION_PREFIX = "org.chromium.arc.applauncher.";

    /**
     * JUnit builds a new test instance per method, so each test gets its own Device and Chrome
     * call log.
     */
    private final Device mDevice = new Device(new Chrome());

    /** The starts the app made since the last call, as "action package" or the class started. */
    private List<String> takeStarts() {
        // Runs queued broadcast receivers first, so the services they start are recorded before
        // the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Explicit intents map to the short class name, such as ".AppLauncherService"; implicit
        // ones map to "action package", plus " name=value" when a flag_name extra is present. For
        // example, a SET_FLAG intent with flag_name droidguard_results_for_checkin_enabled and
        // flag_value false yields "org.chromium.arc.gms.action.SET_FLAG org.chromium.arc.gms
        // droidguard_results_for_checkin_enabled=false"; a missing flag_value reads as true.
        List<String> starts = shadowOf(mDevice.app).getAllStartedServices().stream()
                .map(intent -> intent.getComponent() != null
                        ? intent.getComponent().getShortClassName()
                        : intent.getAction() + " " + intent.getPackage()
                                + (intent.hasExtra("flag_name") ? " "
                                + intent.getStringExtra("flag_name") + "="
                                + intent.getBooleanExtra("flag_value", true) : ""))
                .collect(Collectors.toList());
        // Clearing makes the next call report only starts made after this one.
        shadowOf(mDevice.app).clearStartedServices();
        return starts;
    }

    /**
     * boots counts every boot of this test, this one included: 1 does a first boot, any other
     * value a reboot.
     */
    private void bootAndConnect(int boots) {
        if (boots == 1) {
            mDevice.boot();
        } else {
            mDevice.reboot();
        }
        // Chrome's onPackageListRefreshed calls accumulate over reboots, so the second boot is
        // done once there are at least 2; the wait gives up after 30 s and fails the assert.
        assertTrue(mDevice.runUntil(
                () -> mDevice.chrome.calls("onPackageListRefreshed").size() >= boots, 30_000));
    }

    /**
     * Success gives "success " plus its value, such as "success 2"; an error gives its
     * errorToString text, so both can be compared as strings.
     */
    private String lastResult() {
        ArcSignInResult result =
                (ArcSignInResult) mDevice.chrome.last("onAuthorizationResult")[0];
        return result.which() == ArcSignInResult.Tag.Success ? "success " + result.getSuccess()
                : ArcProvisioningResultUtil.errorToString(result.getError());
    }

    /**
     * First argument of Chrome's newest reportAccountReauthReason call.
     */
    private int lastReauthReason() {
        return (Integer) mDevice.chrome.last("reportAccountReauthReason")[0];
    }

    @Test
    public void earlyBootOfAFreshDeviceTurnsDroidGuardOffPingsItAndStartsTheService() {
        // The test expects this boot property to be copied into the global setting checked below.
        SystemProperties.set("ro.boot.play_store_system_update", "1");

        mDevice.app.sendBroadcast(new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));

        // Order matters: the flag is set before the ping, and the service starts last.
        assertEquals(List.of(
                "org.chromium.arc.gms.action.SET_FLAG org.chromium.arc.gms"
                        + " droidguard_results_for_checkin_enabled=false",
                "com.google.android.gms.droidguard.service.PING com.google.android.gms",
                ".AppLauncherService"), takeStarts());
        assertEquals("1", Settings.Global.getString(mDevice.app.getContentResolver(),
                "arc_play_store_system_update_enabled"));
    }

    @Test
    public void earlyBootOfAProvisionedOrPausedDeviceAndTheResumeBroadcast() {
        // A provisioned device skips the flag and ping and only starts the service.
        Settings.Global.putInt(mDevice.app.getContentResolver(),
                Settings.Global.DEVICE_PROVISIONED, 1);
        mDevice.app.sendBroadcast(new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        assertEquals(List.of(".AppLauncherService"), takeStarts());
        // Not paused: the resume broadcast starts nothing.
        mDevice.app.sendBroadcast(new Intent(ACTION_PREFIX + "RESUME_PROVISIONING"));
        assertEquals(List.of(), takeStarts());

        // Paused and unprovisioned: two starts are made, but the service waits for the resume
        // broadcast.
        SystemProperties.set("ro.boot.arc_pause_provisioning", "1");
        Settings.Global.putInt(mDevice.app.getContentResolver(),
                Settings.Global.DEVICE_PROVISIONED, 0);
        mDevice.app.sendBroadcast(new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        List<String> starts = takeStarts();
        assertEquals(2, starts.size());
        assertFalse(starts.contains(".AppLauncherService"));
        mDevice.app.sendBroadcast(new Intent(ACTION_PREFIX + "RESUME_PROVISIONING"));
        assertEquals(List.of(".AppLauncherService"), takeStarts());
    }

    @Test
    public void laterBootOfAManagedProvisionedDeviceSchedulesTheJobsAndSendsTheDpcUpdate() {
        ProvisioningSteps.setUpProvisioned(mDevice, USER, true, 0);
        mDevice.installLauncherApp("com.android.vending", ".AssetBrowserActivity", "Play Store");
        // Hidden before boot so the wait below can show that the boot unhides Play Store.
        mDevice.app.getPackageManager().setApplicationHiddenSettingAsUser(
                "com.android.vending", true, android.os.UserHandle.SYSTEM);

        bootAndConnect(1);

        // A successful boot with reason 3 and no SIGN_IN request to GMS.
        assertEquals("success 2", lastResult());
        assertEquals(ArcSignInAccount.Tag.InitialSignin,
                ((ArcSignInAccount) mDevice.chrome.last("onAuthorizationResult")[1]).which());
        assertEquals(3, lastReauthReason());
        assertTrue(mDevice.gms.requests("SIGN_IN").isEmpty());
        assertTrue(mDevice.runUntil(() -> !mDevice.app.getPackageManager()
                .getApplicationHiddenSettingAsUser("com.android.vending",
                        android.os.UserHandle.SYSTEM), 5_000));
        List<JobInfo> jobs =
                mDevice.app.getSystemService(JobScheduler.class).getAllPendingJobs();
        // Job id 0 gets no suffix; any other job appends its account_name extra, and the list is
        // sorted so scheduling order does not matter.
        assertEquals(List.of(AccountCheckerService.class.getName() + " " + USER,
                        BackgroundCheckInService.class.getName()),
                jobs.stream().map(job -> job.getService().getClassName()
                        + (job.getId() == 0 ? "" : " " + job.getExtras().getString("account_name")))
                        .sorted().collect(Collectors.toList()));
        // The first request sent to the Cloud DPC app is expected to be the provisioning update.
        Intent update = mDevice.cloudDpcApp.requests().get(0);
        assertEquals(CloudDpcApp.ACTION_UPDATE_PROVISIONING, update.getAction());
        String extra = "com.google.android.apps.work.clouddpc.EXTRA_";
        assertEquals(USER, update.getStringExtra(extra + "ACCOUNT_NAME"));
        assertEquals("com.google", update.getStringExtra(extra + "ACCOUNT_TYPE"));
        assertEquals(mDevice.gms.androidId(), update.getLongExtra(extra + "ANDROID_ID", 0));
    }

    @Test
    public void forceReauthBroadcastMakesTheNextBootSignInAgainAndClearsTheFlag() {
        ProvisioningSteps.setUpProvisioned(mDevice, USER, false, 0);
        mDevice.setChromeAccount(USER, "code123", false);
        bootAndConnect(1);

        // Only receivers holding the FORCE_REAUTH permission under the prefix get this broadcast.
        mDevice.app.sendBroadcast(
                new Intent("com.google.android.apps.work.clouddpc.arc.ACTION_FORCE_REAUTH"),
                ACTION_PREFIX + "FORCE_REAUTH");
        // Lets the receiver run before the property is read.
        mDevice.pump();
        assertTrue(SystemPropertyHelper.getForceReauthOnNextBoot());

        // The forced boot reports reason 2 and signs in once more, and the property is cleared
        // afterwards.
        bootAndConnect(2);
        assertEquals(2, lastReauthReason());
        assertEquals("success 1", lastResult());
        assertEquals(1, mDevice.gms.requests("SIGN_IN").size());
        assertFalse(SystemPropertyHelper.getForceReauthOnNextBoot());
    }

    @Test
    public void missingAndroidIdOrMainAccountMakeTheBootReauthenticate() {
        // Check-in fails only during setup, so the device starts with no Android ID but can get
        // one on boot.
        mDevice.gms.setCheckinFails(true);
        ProvisioningSteps.setUpProvisioned(mDevice, USER, false, 0);
        mDevice.gms.setCheckinFails(false);
        mDevice.setChromeAccount(USER, "code123", false);

        bootAndConnect(1);
        // Reason 0 is reported for the missing Android ID; the sign-in then obtains one.
        assertEquals(0, lastReauthReason());
        assertEquals("success 1", lastResult());
        assertTrue(mDevice.gms.androidId() != 0);

        // Removing the Google account makes the next boot report reason 1 and sign in again under
        // the same main account.
        AccountManager.get(mDevice.app).removeAccountExplicitly(new Account(USER, "com.google"));
        bootAndConnect(2);
        assertEquals(1, lastReauthReason());
        assertEquals("success 1", lastResult());
        assertEquals(USER, ProvisioningUtils.getMainAccountName(mDevice.app));

        // Nothing is missing on the third boot: reason 3, no new SIGN_IN request, so the count
        // stays at 2.
        bootAndConnect(3);
        assertEquals(3, lastReauthReason());
        assertEquals("success 2", lastResult());
        assertEquals(2, mDevice.gms.requests("SIGN_IN").size());
    }

    @Test
    public void provisioningThatOutlastsItsDeadlineFailsWithATimeout() {
        mDevice.setChromeAccount(USER, "code123", false);
        // Keeps the SIGN_IN request unanswered so that provisioning cannot finish.
        mDevice.gms.holdSignIns(true);
        mDevice.boot();
        assertTrue(mDevice.runUntil(() -> !mDevice.gms.requests("SIGN_IN").isEmpty(), 30_000));

        // Advances main-looper time by 4 minutes so the provisioning deadline passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertTrue(mDevice.runUntil(
                () -> mDevice.chrome.last("onAuthorizationResult") != null, 5_000));
        mDevice.gms.holdSignIns(false);
        // The late answer frees the bridge's thread, which the next test's boot needs.
        assertTrue(mDevice.awaitMojoThread(5_000));

        // The timeout reaches Chrome as general sign-in error 2, and the service then stops
        // itself.
        assertEquals(ArcProvisioningResultUtil.errorToString(
                ArcProvisioningResultUtil.fromGeneralSignInError(2)), lastResult());
        AppLauncherService service = mDevice.service(AppLauncherService.class);
        assertNotNull(service);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
