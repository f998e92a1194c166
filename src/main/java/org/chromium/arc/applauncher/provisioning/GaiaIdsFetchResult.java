/*
 * Immutable pair of the fetched account array and a success flag; unsuccessful results built by
 * GaiaIdsFetchHandler carry an empty array.
 */
package org.chromium.arc.applauncher.provisioning;

import org.chromium.arc.mojom.ArcAccountInfo;

/** Result of fetching gaia ids. */
public class GaiaIdsFetchResult {
    private final ArcAccountInfo[] mAccounts;
    private final boolean mSuccess;

    public GaiaIdsFetchResult(ArcAccountInfo[] accounts, boolean success) {
        mAccounts = accounts;
        mSuccess = success;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public ArcAccountInfo[] getAccounts() {
        return mAccounts;
    }
}
