/* Stand-in in stubs/: replacement for the generated mojom struct arc.mojom.PermissionState, the state of one permission of a package. */
package org.chromium.arc.mojom;

import java.util.Objects;

/**
 * Whether a permission is granted, fixed by policy, or granted for one use only, with an
 * optional text describing the grant. Two states are equal when all four fields are.
 */
public final class PermissionState {
    public boolean granted;
    public boolean managed;
    public boolean oneTime;
    /** Text describing the grant, or null. */
    public String details;

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PermissionState)) {
            return false;
        }
        final PermissionState that = (PermissionState) other;
        return granted == that.granted && managed == that.managed && oneTime == that.oneTime
                && Objects.equals(details, that.details);
    }

    @Override
    public int hashCode() {
        return Objects.hash(granted, managed, oneTime, details);
    }
}
