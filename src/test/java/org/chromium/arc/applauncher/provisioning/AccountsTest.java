/*
 * Boots a simulated device whose Chrome holds an account and checks how the app handles accounts:
 * scheduled account-check and check-in jobs, Chrome's auth calls, account-manager requests sent on
 * to Chrome, and provisioning through the cloud DPC app for managed accounts. Most tests start
 * from bootProvisioned, which sets up an earlier provisioning of USER in a given management
 * transition and then boots. Results are read from pending JobScheduler jobs, from job runs keyed
 * by account, from the requests the fake GMS received, and from Chrome's onAuthorizationResult
 * calls formatted as strings. The @After hook resets a static reauth flag that one test turns off.
 */
package org.chromium.arc.applauncher.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import host.Chrome;
import host.CloudDpcApp;
import host.Device;
import host.JobRunner;
import host.ProvisioningSteps;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.chromium.arc.ExactlyOnceCallback;
import org.chromium.arc.applauncher.AppLauncherService;
import org.chromium.arc.applauncher.ChromeOsAccountManagerActivity;
import org.chromium.arc.applauncher.provisioning.service.ArcAuthService;
import org.chromium.arc.applauncher.provisioning.util.CheckinUtil;
import org.chromium.arc.mojom.ArcAccountInfo;
import org.chromium.arc.mojom.ArcSignInAccount;
import org.chromium.arc.mojom.ArcSignInResult;
import org.chromium.arc.util.ProvisioningUtils;
import org.chromium.arc.util.SystemPropertyHelper;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The account jobs, Chrome's auth calls, account management and managed accounts. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    private static final String USER = "user@example.com";
    private static final String OTHER = "other@example.com";
    /**
     * Prefix of the cloud DPC's extra keys; the managed test appends the key names to it.
     */
    private static final String DPC = "com.google.android.apps.work.clouddpc.";

    private final Device mDevice = new Device(new Chrome());

    @After
    public void enableReauth() throws ReflectiveOperationException {
        // The flag is a static AtomicBoolean that lives for the whole test process. Without this
        // reset, a test that disables reauth would keep account checks off in later tests.
        Field field = AppLauncherService.class.getDeclaredField("sReauthDisabledForTesting");
        field.setAccessible(true);
        ((AtomicBoolean) field.get(null)).set(false);
    }

    /**
     * Boots a device provisioned earlier with USER, in the management transition given; Chrome
     * holds USER's auth code and tells whether the account is managed now.
     */
    private void bootProvisioned(boolean managedNow, int transition) {
        // The earlier provisioning is unmanaged; callers choose the transition value.
        ProvisioningSteps.setUpProvisioned(mDevice, USER, false, transition);
        mDevice.setChromeAccount(USER, "code123", managedNow);
        assertTrue(mDevice.bootUntilConnected());
    }

    private void addGoogleAccount(String name) {
        // Adds the account directly in AccountManager, without telling Chrome.
        AccountManager.get(mDevice.app).addAccountExplicitly(
                new Account(name, "com.google"), null, null);
    }

    private List<String> accountChecksScheduled() {
        // Only pending jobs with an account_name extra are kept, which leaves out the check-in
        // job. Names are sorted so lists compare regardless of order.
        return mDevice.app.getSystemService(JobScheduler.class).getAllPendingJobs().stream()
                .map(job -> job.getExtras().getString("account_name"))
                .filter(name -> name != null).sorted().collect(Collectors.toList());
    }

    private void cancelJobs() {
        mDevice.app.getSystemService(JobScheduler.class).cancelAll();
    }

    private static Map<String, JobRunner.Run> byAccount(List<JobRunner.Run> runs) {
        // A run without an account name is stored under the string "null" through String.valueOf.
        // toMap throws on a duplicate key, so two runs for one account fail the test.
        return runs.stream().collect(Collectors.toMap(
                run -> String.valueOf(run.job.getExtras().getString("account_name")),
                run -> run));
    }

    /** Chrome's onAuthorizationResult calls, as "account: success N" or "account: error". */
    private List<String> authorizationResults() {
        // A call whose account is not tagged with a name is the initial provisioning and shows as
        // "initial".
        return mDevice.chrome.calls("onAuthorizationResult").stream().map(call -> {
            ArcSignInResult result = (ArcSignInResult) call.args[0];
            ArcSignInAccount account = (ArcSignInAccount) call.args[1];
            return (account.which() == ArcSignInAccount.Tag.AccountName
                    ? account.getAccountName() : "initial") + ": "
                    + (result.which() == ArcSignInResult.Tag.Success
                            ? "success " + result.getSuccess() : "error");
        }).collect(Collectors.toList());
    }

    private List<Object> chromeArgs(String name) {
        // A call with no arguments is recorded as null, so it still counts in the list.
        return mDevice.chrome.calls(name).stream()
                .map(call -> call.args.length > 0 ? call.args[0] : null)
                .collect(Collectors.toList());
    }

    @Test
    public void scheduledJobsCheckTheAccountAndCheckInAgain() throws Exception {
        bootProvisioned(false, 0);
        // Check-ins made during boot are counted first, so the job's own check-in shows as one
        // more.
        int checkins = mDevice.gms.requests("ENSURE_CHECKIN").size();

        Map<String, JobRunner.Run> runs = byAccount(mDevice.runJobs(30_000));

        JobRunner.Run check = runs.get(USER);
        assertTrue(check.finished);
        // Not rescheduled: the check succeeded.
        assertFalse(check.reschedule);
        assertEquals(USER, mDevice.gms.requests("ACCOUNT_CHECK").get(0)
                .getStringExtra("account_name"));
        // The check-in job carries no account name, so byAccount stores it under "null".
        JobRunner.Run checkin = runs.get("null");
        assertTrue(checkin.finished);
        assertFalse(checkin.reschedule);
        assertEquals(checkins + 1, mDevice.gms.requests("ENSURE_CHECKIN").size());
        // An authorised account ends at the check: no sign-in, nothing to tell Chrome.
        assertTrue(mDevice.gms.requests("SIGN_IN").isEmpty());
        // The only result is the one from the initial provisioning.
        assertEquals(List.of("initial: success 2"), authorizationResults());
        assertEquals(List.of(), accountChecksScheduled());

        // An account that is no longer authorised is signed in again.
        mDevice.gms.setAccountCheckState(USER, 2);
        // Schedules a new check for USER. The check now finds the account unauthorised and signs
        // it in with Chrome's code.
        mDevice.chrome.authInstance.onAccountUpdated(USER, 0);
        runs = byAccount(mDevice.runJobs(30_000));
        assertFalse(runs.get(USER).reschedule);
        // The code goes to GMS as "oauth2_" plus Chrome's code123.
        assertEquals("oauth2_code123",
                mDevice.gms.requests("SIGN_IN").get(0).getStringExtra("auth_code"));
        // The new sign-in adds a named result after the initial one.
        assertEquals(List.of("initial: success 2", USER + ": success 1"),
                authorizationResults());
    }

    @Test
    public void aSecondAccountChromeHoldsIsSignedInByItsCheck() throws Exception {
        bootProvisioned(false, 0);
        // Chrome gets a second account with its own code; the device does not have it yet.
        mDevice.addChromeAccount(OTHER, "code456");

        mDevice.chrome.authInstance.onAccountUpdated(OTHER, 0);
        // The check job for OTHER signs it in with code456 and is not rescheduled.
        assertFalse(byAccount(mDevice.runJobs(30_000)).get(OTHER).reschedule);

        assertEquals("oauth2_code456",
                mDevice.gms.requests("SIGN_IN").get(0).getStringExtra("auth_code"));
        // Both accounts are on the device afterwards.
        assertEquals(List.of(OTHER, USER), ProvisioningUtils.getGoogleAccountNames(mDevice.app)
                .stream().sorted().collect(Collectors.toList()));
        assertTrue(authorizationResults().contains(OTHER + ": success 1"));
    }

    @Test
    public void refusedAccountTypesAndBadCredentialsStopButOtherSignInErrorsRetry()
            throws Exception {
        bootProvisioned(false, 0);
        AtomicReference<Throwable> refusal = new AtomicReference<>();
        // Provisioning is given an account whose type is not com.google; start must fail with a
        // SignInException marked persistent.
        new ArcProvisioning(mDevice.app, new Account(USER, "com.example"),
                new CheckinUtil(mDevice.app), mDevice.metrics, false)
                .start((ArcAuthService) mDevice.chrome.authInstance,
                        new ExactlyOnceCallback<Boolean>() {
                            @Override
                            public void onSuccess(Boolean upToDate) {
                            }

                            @Override
                            public void onFailure(Throwable e) {
                                refusal.set(e);
                            }
                        });
        assertTrue(((ArcAuthService.SignInException) refusal.get()).persistentError);

        // USER's credentials were revoked: Chrome's auth code no longer signs in.
        mDevice.chrome.setAccount(USER, "revoked", 1, false);
        mDevice.gms.setAccountCheckState(USER, 2);
        // Chrome does not know OTHER: asking for its account fails, for now.
        addGoogleAccount(OTHER);
        // OTHER also fails its check, so its job has to sign in with a code Chrome cannot supply.
        mDevice.gms.setAccountCheckState(OTHER, 2);
        mDevice.chrome.authInstance.onAccountUpdated(OTHER, 0);

        // USER's bad credentials are final, so its run is not retried. OTHER's failure is retried,
        // and its check stays pending.
        Map<String, JobRunner.Run> runs = byAccount(mDevice.runJobs(30_000));
        assertFalse(runs.get(USER).reschedule);
        assertTrue(runs.get(OTHER).reschedule);
        assertEquals(List.of(OTHER), accountChecksScheduled());
        // Sorted because the two accounts' jobs are not compared in run order.
        assertEquals(List.of("initial: success 2", OTHER + ": error", USER + ": error",
                USER + ": error"), authorizationResults().stream().sorted()
                .collect(Collectors.toList()));
    }

    @Test
    public void chromeAsksForTheAccountsAndUpdatesThem() {
        bootProvisioned(false, 0);
        AtomicReference<ArcAccountInfo[]> accounts = new AtomicReference<>();
        AtomicReference<Integer> status = new AtomicReference<>();

        mDevice.chrome.authInstance.getGoogleAccounts(accounts::set);
        mDevice.chrome.authInstance.getMainAccountResolutionStatus(status::set);
        // Only the accounts callback is waited for before both values are read.
        assertTrue(mDevice.runUntil(() -> accounts.get() != null, 5_000));
        assertEquals(1, accounts.get().length);
        assertEquals(USER, accounts.get()[0].email);
        // GMS is asked for the Gaia ids of exactly the device's account list.
        assertEquals(List.of(USER), mDevice.gms.requests("GET_GAIA_IDS").get(0)
                .getStringArrayListExtra("account_names"));
        assertEquals(0, (int) status.get());

        // Boot-time jobs are cancelled so only jobs scheduled by the updates below are seen.
        cancelJobs();
        addGoogleAccount(OTHER);
        mDevice.chrome.authInstance.onAccountUpdated(OTHER, 0);
        assertEquals(List.of(OTHER), accountChecksScheduled());
        // After the first update scheduled a check, this update signs OTHER out, removes it and
        // drops its pending check.
        mDevice.chrome.authInstance.onAccountUpdated(OTHER, 1);
        mDevice.pump();
        assertEquals(new Account(OTHER, "com.google"), mDevice.gms.requests("SIGN_OUT").get(0)
                .getParcelableExtra("account", Account.class));
        assertEquals(List.of(USER), ProvisioningUtils.getGoogleAccountNames(mDevice.app));
        assertEquals(List.of(), accountChecksScheduled());
    }

    @Test
    public void setAccountsRemovesUnlistedAccountsButTheMainOneAndChecksTheListedOnes() {
        bootProvisioned(false, 0);
        addGoogleAccount(OTHER);
        cancelJobs();
        ArcAccountInfo listed = new ArcAccountInfo();
        listed.email = "new@example.com";
        listed.gaiaId = "4242";

        mDevice.chrome.authInstance.setAccounts(new ArcAccountInfo[] {listed});

        assertTrue(mDevice.runUntil(() -> !accountChecksScheduled().isEmpty(), 5_000));
        assertEquals(List.of(USER), ProvisioningUtils.getGoogleAccountNames(mDevice.app));
        assertEquals(1, mDevice.gms.requests("SIGN_OUT").size());
        assertEquals(List.of("new@example.com"), accountChecksScheduled());
    }

    @Test
    public void accountsChangedSchedulesChecksUnlessReauthIsDisabledForTesting() {
        bootProvisioned(false, 0);
        addGoogleAccount(OTHER);
        cancelJobs();

        // The login-accounts broadcast schedules a check for every Google account on the device.
        mDevice.app.sendBroadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
        mDevice.pump();
        assertEquals(List.of(OTHER, USER), accountChecksScheduled());

        cancelJobs();
        // Turns on the static flag that enableReauth resets; the next account change schedules
        // nothing.
        mDevice.app.sendBroadcast(
                new Intent("org.chromium.arc.applauncher.DISABLE_REAUTH_FOR_TESTING"));
        mDevice.app.sendBroadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
        mDevice.pump();
        assertEquals(List.of(), accountChecksScheduled());
    }

    @Test
    public void accountManagerActivityIsEnabledFromChromesAnswerAndReachesChrome() {
        ComponentName component =
                new ComponentName(mDevice.app, ChromeOsAccountManagerActivity.class);
        PackageManager pm = mDevice.app.getPackageManager();
        bootProvisioned(false, 0);
        // The activity stays disabled until Chrome reports an account manager.
        assertTrue(mDevice.runUntil(() -> pm.getComponentEnabledSetting(component)
                == PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 5_000));
        mDevice.chrome.setAccountManagerAvailable(true);
        // A reboot is needed for Chrome's new answer to enable the activity.
        mDevice.reboot();
        assertTrue(mDevice.runUntil(() -> pm.getComponentEnabledSetting(component)
                == PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 30_000));

        List<Integer> results = new ArrayList<>();
        for (String action : List.of("HandleAddAccountRequest", "HandleRemoveAccountRequest",
                "HandleUpdateCredentialsRequest", "HandleRemoveAccountRequest")) {
            Intent intent = new Intent("org.chromium.arc.applauncher." + action);
            // The first three intents carry USER. The last remove has no account name and ends
            // cancelled.
            if (results.size() < 3) {
                intent.putExtra("account_name", USER);
            }
            Activity activity = ProvisioningSteps.launchAccountManager(mDevice, intent);
            results.add(org.robolectric.Shadows.shadowOf(activity).getResultCode());
        }

        assertEquals(List.of(Activity.RESULT_OK, Activity.RESULT_OK, Activity.RESULT_OK,
                Activity.RESULT_CANCELED), results);
        // Add reaches Chrome without an account. Remove and update reach Chrome with USER, and the
        // unnamed remove never reaches Chrome.
        assertEquals(1, mDevice.chrome.calls("handleAddAccountRequest").size());
        assertEquals(List.of(USER), chromeArgs("handleRemoveAccountRequest"));
        assertEquals(List.of(USER), chromeArgs("handleUpdateCredentialsRequest"));
    }

    @Test
    public void managedAccountProvisionsThroughCloudDpc() {
        // Managed from the start, with no earlier provisioning.
        mDevice.setChromeAccount(USER, "code123", true);
        assertTrue(mDevice.bootUntilConnected());

        // The first request to the DPC asks for provisioning with Chrome's auth code and the
        // Android id from GMS.
        Intent request = mDevice.cloudDpcApp.requests().get(0);
        assertEquals(CloudDpcApp.ACTION_REQUEST_PROVISIONING, request.getAction());
        assertEquals("arc_user", request.getStringExtra(DPC + "EXTRA_PROVISION_MODE"));
        assertEquals("oauth2_code123", request.getStringExtra(DPC + "EXTRA_AUTH_TOKEN"));
        assertEquals(mDevice.gms.androidId(), request.getLongExtra(DPC + "EXTRA_ANDROID_ID", 0));
        assertEquals(List.of("initial: success 1"), authorizationResults());
        // Provisioning goes through the DPC, so no GMS sign-in is sent.
        assertTrue(mDevice.gms.requests("SIGN_IN").isEmpty());
        assertTrue(SystemPropertyHelper.isMainAccountManaged());
        assertEquals(USER, ProvisioningUtils.getMainAccountName(mDevice.app));
        // The DPC ends up as device owner.
        assertTrue(mDevice.app.getSystemService(DevicePolicyManager.class)
                .isDeviceOwnerApp(CloudDpcApp.PACKAGE));
    }

    @Test
    public void transitionToARegularAccountGraduatesFromCloudDpc() throws Exception {
        // The earlier provisioning was managed; Chrome now reports a regular account.
        ProvisioningSteps.setUpProvisioned(mDevice, USER, true, 1);
        mDevice.setChromeAccount(USER, "code123", false);
        assertTrue(mDevice.bootUntilConnected());

        // The account job performs the graduation and is not rescheduled.
        assertFalse(byAccount(mDevice.runJobs(30_000)).get(USER).reschedule);
        // The second request the DPC received asks it to graduate, after which it is no longer
        // device owner.
        assertEquals(CloudDpcApp.ACTION_REQUEST_GRADUATION,
                mDevice.cloudDpcApp.requests().get(1).getAction());
        assertFalse(mDevice.app.getSystemService(DevicePolicyManager.class)
                .isDeviceOwnerApp(CloudDpcApp.PACKAGE));
        // Chrome gets exactly one management change report.
        assertEquals(List.of(0), chromeArgs("reportManagementChangeStatus"));
        assertTrue(SystemPropertyHelper.isManagementTransitionCompleted());
    }

    @Test
    public void transitionToAManagedAccountSignsInThroughCloudDpc() throws Exception {
        bootProvisioned(true, 2);

        assertFalse(byAccount(mDevice.runJobs(30_000)).get(USER).reschedule);

        // No account check goes to GMS; the job provisions through the DPC instead.
        assertTrue(mDevice.gms.requests("ACCOUNT_CHECK").isEmpty());
        assertEquals(List.of(CloudDpcApp.ACTION_REQUEST_PROVISIONING),
                mDevice.cloudDpcApp.requests().stream().map(Intent::getAction)
                        .collect(Collectors.toList()));
        assertEquals(List.of(2), chromeArgs("reportManagementChangeStatus"));
        // The job's sign-in adds USER's result after the initial one.
        assertEquals(List.of("initial: success 2", USER + ": success 1"),
                authorizationResults());
        assertTrue(SystemPropertyHelper.isManagementTransitionCompleted());
    }
}
