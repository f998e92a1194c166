/* Stand-in in stubs/: replacement for the mojo system library's MojoException, the error a connection reports to its handler. */
package org.chromium.mojo.system;

/**
 * Unchecked exception describing a failure of a mojo connection; it is handed to
 * {@link org.chromium.mojo.bindings.Interface#onConnectionError}.
 */
public class MojoException extends RuntimeException {
    public MojoException(String message) {
        super(message);
    }
}
