/* Stand-in in stubs/: replacement for the ARC bridge library's ArcService, a container service that offers its instances to Chrome's bridge. */
package org.chromium.arc.bridge;

import android.content.Context;

import org.chromium.arc.ExactlyOnceCallback;
import org.chromium.arc.mojom.ArcBridgeHost;

/**
 * A service that asks {@link ArcBridgeSupport} for the bridge and then registers its instances
 * with it.
 */
public interface ArcService {
    /**
     * Called on the mojo thread when the bridge is ready; the service hands its instances to
     * {@code bridge}.
     */
    void onBridgeReady(ArcBridgeHost bridge);

    /**
     * Called on the mojo thread instead of {@link #onBridgeReady} when the host bridge version is
     * lower than the one the service requested.
     */
    void onBridgeVersionMismatch(int hostVersion);

    /**
     * Starts a service that is set up asynchronously and reports to {@code callback} once it is
     * ready. Services that are not started this way do not support it.
     */
    default void start(Context context, ExactlyOnceCallback<Void> callback) {
        throw new UnsupportedOperationException(getClass().getName() + " cannot be started");
    }
}
