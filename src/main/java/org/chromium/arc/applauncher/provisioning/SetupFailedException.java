/*
 * Checked exception that carries an ArcSignInError in a public field. Callers such as
 * ArcProvisioning.authorize() can turn it into a sign-in result, and the message is built from
 * errorToString().
 */
package org.chromium.arc.applauncher.provisioning;

import org.chromium.arc.applauncher.provisioning.util.ArcProvisioningResultUtil;
import org.chromium.arc.mojom.ArcSignInError;

/**
 * Represents a fatal setup flow error.
 */
public class SetupFailedException extends Exception {
    public final ArcSignInError error;

    public SetupFailedException(ArcSignInError error) {
        super("Error: " + ArcProvisioningResultUtil.errorToString(error));
        this.error = error;
    }

    public SetupFailedException(ArcSignInError error, Throwable cause) {
        super("Error: " + ArcProvisioningResultUtil.errorToString(error), cause);
        this.error = error;
    }
}
