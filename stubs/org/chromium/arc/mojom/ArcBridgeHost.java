/* Stand-in in stubs/: replacement for the generated mojom binding arc.mojom.ArcBridgeHost, Chrome's bridge that takes the container's instances. */
package org.chromium.arc.mojom;

import org.chromium.mojo.bindings.Interface;

/**
 * Chrome's end of the bridge: each instance the container offers is handed over here.
 */
public interface ArcBridgeHost extends Interface {
    /** The proxy of a remote ArcBridgeHost; its version is the host bridge version. */
    interface Proxy extends ArcBridgeHost, Interface.Proxy {
    }

    /** Version 44 is the highest a caller requests (the app launcher). */
    Interface.Manager<ArcBridgeHost, ArcBridgeHost.Proxy> MANAGER =
            new Interface.Manager<>("arc.mojom.ArcBridgeHost", 44);

    void onAppInstanceReady(AppInstance instance);

    void onAppPermissionsInstanceReady(AppPermissionsInstance instance);

    void onAuthInstanceReady(AuthInstance instance);
}
