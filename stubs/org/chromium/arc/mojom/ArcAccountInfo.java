/* Stand-in in stubs/: replacement for the generated mojom struct arc.mojom.ArcAccountInfo, a Google account known by email and Gaia id. */
package org.chromium.arc.mojom;

/**
 * A Google account, identified by its email and its Gaia id.
 */
public final class ArcAccountInfo {
    public String email;
    public String gaiaId;
}
