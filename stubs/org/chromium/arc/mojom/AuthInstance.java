/* Stand-in in stubs/: replacement for the generated mojom binding arc.mojom.AuthInstance, the account service that Chrome calls in the container. */
package org.chromium.arc.mojom;

import org.chromium.mojo.bindings.Callbacks;
import org.chromium.mojo.bindings.Interface;

/**
 * Calls Chrome makes on the container's account service.
 */
public interface AuthInstance extends Interface {
    /** The proxy of a remote AuthInstance. */
    interface Proxy extends AuthInstance, Interface.Proxy {
    }

    /** No caller checks the version of this interface. */
    Interface.Manager<AuthInstance, AuthInstance.Proxy> MANAGER =
            new Interface.Manager<>("arc.mojom.AuthInstance", 0);

    /** Reply of {@link #init}, sent once the instance is ready for calls. */
    interface InitResponse extends Callbacks.Callback0 {
    }

    /** Reply with the Google accounts known in the container. */
    interface GetGoogleAccountsResponse extends Callbacks.Callback1<ArcAccountInfo[]> {
    }

    /** Reply with the main account resolution status. */
    interface GetMainAccountResolutionStatusResponse extends Callbacks.Callback1<Integer> {
    }

    void init(AuthHost hostInstance, InitResponse callback);

    void getGoogleAccounts(GetGoogleAccountsResponse callback);

    void getMainAccountResolutionStatus(GetMainAccountResolutionStatusResponse callback);

    /** {@code updateType} 0 is an upsert, 1 a removal. */
    void onAccountUpdated(String accountName, int updateType);

    void setAccounts(ArcAccountInfo[] accounts);
}
