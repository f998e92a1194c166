/*
 * Reacts to account-list changes by scheduling an account check on the owning AppLauncherService
 * for each account name that ProvisioningUtils returns, unless a shared flag has turned the checks
 * off.
 */
package org.chromium.arc.applauncher.provisioning.broadcast;

import android.accounts.AccountManager;
import android.content.Intent;

import java.util.concurrent.atomic.AtomicBoolean;

import org.chromium.arc.applauncher.AppLauncherService;
import org.chromium.arc.applauncher.broadcast.ArcBroadcastReceiver;
import org.chromium.arc.util.ProvisioningUtils;

/**
 * ArcBroadcastReceiver that receives account change intents.
 */
public class LoginChangedReceiver extends ArcBroadcastReceiver {
    private final AppLauncherService mOwner;
    /**
     * Shared with the creator and read on every broadcast, so toggling it takes effect from the
     * next delivery without re-registering.
     */
    private final AtomicBoolean mAccountCheckDisabled;

    public LoginChangedReceiver(AppLauncherService owner, AtomicBoolean accountCheckDisabled) {
        super(owner, new String[] {AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION}, null);
        mOwner = owner;
        mAccountCheckDisabled = accountCheckDisabled;
    }

    @Override
    protected void onBroadcast(Intent intent) {
        if (mAccountCheckDisabled.get()) {
            return;
        }

        // One check is scheduled per name; an empty list schedules nothing.
        ProvisioningUtils.getGoogleAccountNames(mOwner).forEach(mOwner::scheduleAccountCheck);
    }
}
