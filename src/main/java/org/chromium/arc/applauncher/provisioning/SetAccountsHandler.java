/*
 * Brings the accounts known to GMS Core in line with a supplied list by sending removal and
 * addition updates to an AuthInstance. It fetches the current accounts asynchronously and does
 * nothing if the fetch fails. It removes accounts whose Gaia id is absent from the list, except
 * the main account, and then reports every supplied account as added.
 */
package org.chromium.arc.applauncher.provisioning;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.chromium.arc.mojom.ArcAccountInfo;
import org.chromium.arc.mojom.AuthInstance;
import org.chromium.arc.util.ProvisioningUtils;

/** Sets the account and triggers any removal. */
public class SetAccountsHandler {
    private static final String TAG = "ArcSetAccountsHandler";
    /**
     * Update codes passed to AuthInstance.onAccountUpdated().
     */
    private static final int MESSAGE_ADDED = 0;
    private static final int MESSAGE_REMOVED = 1;

    private GaiaIdsFetchHandler mHandler;
    private Context mContext;

    public SetAccountsHandler(Context context, GaiaIdsFetchHandler handler) {
        this.mContext = context;
        this.mHandler = handler;
    }

    /** Starts the setting accounts logic. */
    public void startSetAccounts(ArcAccountInfo[] accounts, AuthInstance authInstance) {
        mHandler.fetchGaiaIds().thenAccept(fetchGaiaIdsResult -> {
            if (!fetchGaiaIdsResult.isSuccess()) {
                Log.e(TAG, "Gaia ids fetch failed");
                // We'll do nothing if the gaia id fetching fails. This might lead to accounts
                // being not removed, but won't leave the configuration without accounts.
                return;
            }

            // Matching is done on Gaia id, but the updates are sent by email.
            final List<String> setAccountGaiaIds =
                    Arrays.stream(accounts).map(x -> x.gaiaId).collect(Collectors.toList());

            // Remove the accounts that are known to gms but missing in the passed in accounts,
            // except the main account.
            Arrays.stream(fetchGaiaIdsResult.getAccounts())
                    .filter(accountInfo -> !setAccountGaiaIds.contains(accountInfo.gaiaId))
                    .filter(
                            accountInfo ->
                                    !ProvisioningUtils.isMainAccount(mContext, accountInfo.email))
                    .map(accountInfo -> accountInfo.email)
                    .forEach(accountName -> authInstance.onAccountUpdated(accountName,
                            MESSAGE_REMOVED));

            // Now add the accounts.
            Arrays.stream(accounts)
                    .map(accountInfo -> accountInfo.email)
                    .forEach(accountName -> authInstance.onAccountUpdated(accountName,
                            MESSAGE_ADDED));
        });
    }
}
