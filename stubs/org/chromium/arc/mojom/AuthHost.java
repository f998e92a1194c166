/* Stand-in in stubs/: replacement for the generated mojom binding arc.mojom.AuthHost, Chrome's side of account hand-over, sign-in results and metrics. */
package org.chromium.arc.mojom;

import org.chromium.mojo.bindings.Callbacks;
import org.chromium.mojo.bindings.Interface;

/**
 * Calls the container makes on Chrome for account info, account management, sign-in results
 * and provisioning metrics.
 */
public interface AuthHost extends Interface {
    /** The proxy of a remote AuthHost; its version gates calls added in later versions. */
    interface Proxy extends AuthHost, Interface.Proxy {
    }

    /** Version 27 is the highest the callers check. */
    Interface.Manager<AuthHost, AuthHost.Proxy> MANAGER =
            new Interface.Manager<>("arc.mojom.AuthHost", 27);

    /** Reply with the sign-in status and, on success, the account. */
    interface RequestPrimaryAccountInfoResponse
            extends Callbacks.Callback2<Integer, AccountInfo> {
    }

    /** Reply with the sign-in status, the account on success and whether a failure persists. */
    interface RequestAccountInfoResponse
            extends Callbacks.Callback3<Integer, AccountInfo, Boolean> {
    }

    /** Reply telling whether Chrome's account manager is available. */
    interface IsAccountManagerAvailableResponse extends Callbacks.Callback1<Boolean> {
    }

    void requestPrimaryAccountInfo(RequestPrimaryAccountInfoResponse callback);

    void requestAccountInfo(String accountName, RequestAccountInfoResponse callback);

    void isAccountManagerAvailable(IsAccountManagerAvailableResponse callback);

    void handleAddAccountRequest();

    void handleRemoveAccountRequest(String accountName);

    void handleUpdateCredentialsRequest(String accountName);

    void onAuthorizationResult(ArcSignInResult result, ArcSignInAccount account);

    void reportManagementChangeStatus(int status);

    void reportAccountReauthReason(int reason);

    void reportAccountCheckStatus(int status);

    void reportMetrics(int metricsType, int value);
}
