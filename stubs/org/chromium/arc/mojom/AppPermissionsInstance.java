/* Stand-in in stubs/: replacement for the generated mojom binding arc.mojom.AppPermissionsInstance, Chrome's grant and revoke requests. */
package org.chromium.arc.mojom;

import org.chromium.mojo.bindings.Interface;

/**
 * Calls Chrome makes to grant or revoke a permission type for a package.
 */
public interface AppPermissionsInstance extends Interface {
    /** The proxy of a remote AppPermissionsInstance. */
    interface Proxy extends AppPermissionsInstance, Interface.Proxy {
    }

    /** No caller checks the version of this interface. */
    Interface.Manager<AppPermissionsInstance, AppPermissionsInstance.Proxy> MANAGER =
            new Interface.Manager<>("arc.mojom.AppPermissionsInstance", 0);

    void grantPermission(String packageName, int permissionType);

    void revokePermission(String packageName, int permissionType);
}
