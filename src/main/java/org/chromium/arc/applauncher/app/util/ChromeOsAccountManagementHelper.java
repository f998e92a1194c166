/*
 * Forwards add, remove and update-credentials account requests unchanged to the given
 * ArcAuthService. On construction it also sets the enabled state of the
 * ChromeOsAccountManagerActivity component. The constructor starts an asynchronous availability
 * query; when the answer arrives, the activity is enabled if the account manager is available and
 * disabled otherwise. Nothing else in the class depends on that answer, so the delegating methods
 * work before the query completes.
 */
package org.chromium.arc.applauncher.app.util;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.util.Log;

import org.chromium.arc.ExactlyOnceCallback;
import org.chromium.arc.applauncher.AppLauncherService;
import org.chromium.arc.applauncher.provisioning.service.ArcAuthService;

/**
 * Wrapper around {@link ArcAuthService} that handles account management requests and toggles the
 * Chrome OS Account Manager activity.
 */
public class ChromeOsAccountManagementHelper {
    private final AppLauncherService mOwner;
    private final ArcAuthService mArcAuthService;

    public ChromeOsAccountManagementHelper(AppLauncherService owner, ArcAuthService arcAuthService) {
        this.mOwner = owner;
        this.mArcAuthService = arcAuthService;

        // Runs from the constructor, so both fields must already be assigned; the component state
        // itself changes later, when the callback fires.
        maybeEnableChromeOsAccountManagerActivity();
    }

    /** Requests user to add a new account to current set of ARC accounts. */
    public void handleAddAccountRequest() {
        mArcAuthService.handleAddAccountRequest();
    }

    /**
     * Requests user to delete an account with the given name from the current set of ARC accounts
     *
     * @param accountName the name of the account to delete.
     */
    public void handleRemoveAccountRequest(String accountName) {
        mArcAuthService.handleRemoveAccountRequest(accountName);
    }

    /**
     * Requests user to update credentials for an account with the given name in the current set of
     * ARC accounts.
     *
     * @param accountName the name of the account to update credentials of.
     */
    public void handleUpdateCredentialsRequest(String accountName) {
        mArcAuthService.handleUpdateCredentialsRequest(accountName);
    }

    /**
     * Enables the Chrome OS Account Manager activity if the Chrome OS Account Manager is available
     * and disables it otherwise.
     */
    private void maybeEnableChromeOsAccountManagerActivity() {
        mArcAuthService.isChromeOsAccountManagerAvailable(
                new ExactlyOnceCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean isChromeOsAccountManagerAvailable) {
                        if (isChromeOsAccountManagerAvailable) {
                            enableChromeOsAccountManagerActivity();
                        } else {
                            disableChromeOsAccountManagerActivity();
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        // On failure no component setting is written, so the activity keeps
                        // whatever enabled state it already had.
                        Log.wtf(
                                "ArcChromeOsAccountManagementHelper",
                                "Could not determine Chrome OS Account Manager's availability",
                                t);
                    }
                });
    }

    private void enableChromeOsAccountManagerActivity() {
        PackageManager packageManager = mOwner.getPackageManager();
        // DONT_KILL_APP applies the new component state without stopping the app that owns the
        // component.
        packageManager.setComponentEnabledSetting(
                new ComponentName(
                        "org.chromium.arc.applauncher",
                        "org.chromium.arc.applauncher.ChromeOsAccountManagerActivity"),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
        Log.i("ArcChromeOsAccountManagementHelper", "Enabled Chrome OS Account Manager Activity");
    }

    private void disableChromeOsAccountManagerActivity() {
        PackageManager packageManager = mOwner.getPackageManager();
        // Uses the same hard-coded component name as the enable path, so both must be changed
        // together.
        packageManager.setComponentEnabledSetting(
                new ComponentName(
                        "org.chromium.arc.applauncher",
                        "org.chromium.arc.applauncher.ChromeOsAccountManagerActivity"),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
        Log.i("ArcChromeOsAccountManagementHelper", "Disabled Chrome OS Account Manager Activity");
    }
}
