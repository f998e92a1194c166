/* Stand-in in stubs/: replacement for the generated mojom struct arc.mojom.InstallationResult, the outcome of one package install. */
package org.chromium.arc.mojom;

/**
 * The outcome of a package install session: the package and whether it was installed.
 */
public final class InstallationResult {
    public String packageName;
    public boolean success;
}
