/* Stand-in in stubs/: replacement for the ARC bridge library's ArcBridgeSupport, which hands services the bridge host and runs work on its mojo thread. */
package org.chromium.arc.bridge;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import org.chromium.arc.mojom.ArcBridgeHost;
import org.chromium.mojo.bindings.Interface;

/**
 * Connects container services to Chrome's bridge. There is no mojo transport here: the bridge
 * host is an object set with {@link #setBridgeHost}, the mojo thread is a handler thread of this
 * class, and a "thread-safe proxy" is the instance itself.
 */
public final class ArcBridgeSupport {
    private static final String TAG = "ArcBridgeSupport";

    private static final ArcBridgeSupport sInstance = new ArcBridgeSupport();

    /** A service waiting for the bridge, with the lowest host bridge version it accepts. */
    private static final class Request {
        final ArcService mService;
        final int mVersion;

        Request(ArcService service, int version) {
            mService = service;
            mVersion = version;
        }
    }

    private ArcBridgeHost mHost;
    private HandlerThread mMojoThread;
    private Handler mMojoHandler;

    /** Requests made while no host was set, delivered in order once one is. */
    private final List<Request> mPendingRequests = new ArrayList<>();

    private ArcBridgeSupport() {
    }

    public static ArcBridgeSupport getInstance() {
        return sInstance;
    }

    /**
     * Stub-only wiring, not part of the library's API: the host stand-in that plays Chrome sets
     * its ArcBridgeHost here. Requests waiting for a host are then delivered to it. Setting null
     * disconnects: later requests wait again, and requests still waiting are dropped.
     */
    public void setBridgeHost(ArcBridgeHost host) {
        final List<Request> requests;
        synchronized (this) {
            mHost = host;
            requests = new ArrayList<>(mPendingRequests);
            mPendingRequests.clear();
        }
        if (host == null) {
            return;
        }
        for (Request request : requests) {
            deliver(host, request);
        }
    }

    /**
     * Asks for the bridge on behalf of {@code service}. On the mojo thread the service then gets
     * {@link ArcService#onBridgeReady} when the host bridge version is at least {@code version},
     * and {@link ArcService#onBridgeVersionMismatch} with the host's version otherwise.
     */
    public void requestArcBridgeProxyAsync(Context context, ArcService service, int version) {
        final Request request = new Request(service, version);
        final ArcBridgeHost host;
        synchronized (this) {
            host = mHost;
            if (host == null) {
                mPendingRequests.add(request);
                return;
            }
        }
        deliver(host, request);
    }

    /**
     * Runs {@code runnable} on the mojo thread.
     */
    public void runOnMojoThread(Runnable runnable) {
        final Handler handler;
        synchronized (this) {
            if (mMojoThread == null || !mMojoThread.isAlive()) {
                mMojoThread = new HandlerThread("ArcBridgeMojo");
                mMojoThread.start();
                mMojoHandler = new Handler(mMojoThread.getLooper());
            }
            handler = mMojoHandler;
        }
        handler.post(runnable);
    }

    /**
     * Hands {@code callback}, on the mojo thread, a proxy of {@code instance} that may be used
     * from any thread, with the interface version the remote side speaks: a proxy's own version,
     * or the version of the bindings for a local implementation.
     */
    public static <I extends Interface, P extends Interface.Proxy> void buildThreadSafeProxy(
            I instance, Interface.Manager<I, P> manager, ArcService service,
            BiConsumer<I, Integer> callback) {
        final int version = versionOf(instance, manager);
        sInstance.runOnMojoThread(() -> {
            Log.d(TAG, manager.getName() + " version " + version + " for "
                    + service.getClass().getSimpleName());
            callback.accept(instance, version);
        });
    }

    private void deliver(ArcBridgeHost host, Request request) {
        final int hostVersion = versionOf(host, ArcBridgeHost.MANAGER);
        runOnMojoThread(() -> {
            if (hostVersion < request.mVersion) {
                request.mService.onBridgeVersionMismatch(hostVersion);
            } else {
                request.mService.onBridgeReady(host);
            }
        });
    }

    private static <I extends Interface> int versionOf(
            I instance, Interface.Manager<I, ?> manager) {
        return instance instanceof Interface.Proxy
                ? ((Interface.Proxy) instance).getVersion() : manager.getVersion();
    }
}
