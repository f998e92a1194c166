/*
 * Starts activities where Chrome asked for them. The WindowInfo's display id is Chrome's, so it is
 * first translated into an Android display id through the Wayland service found in ServiceManager;
 * the launch then goes through ActivityOptions with that display and the WindowInfo's bounds. The
 * service proxy is looked up on first use and cached; while it cannot be found, or when Chrome
 * gives no display, the launch carries no display and the system picks one.
 */
package org.chromium.arc.applauncher;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;
import android.view.Display;

import org.chromium.arc.mojom.Rect;
import org.chromium.arc.mojom.WindowInfo;
import org.chromium.arc.wayland.IWaylandService;

/**
 * Launches intents on the display and in the bounds given by a {@link WindowInfo}.
 */
public class IntentLauncher {
    private static final String TAG = "ArcIntentLauncher";

    /**
     * Name under which the Wayland display service is registered in ServiceManager.
     */
    private static final String WAYLAND_SERVICE_NAME = "arc_wayland_service";

    private final Context mContext;

    /**
     * Cached binder proxy, filled lazily by getWaylandService.
     */
    private IWaylandService mWaylandService;

    public IntentLauncher(Context context) {
        mContext = context;
    }

    /**
     * Starts the activity for |intent| on the window info's display and, when given, in its
     * bounds. The intent must carry the flags it needs (NEW_TASK when started from a service).
     */
    public void startActivityWithWindowInfo(Intent intent, WindowInfo windowInfo) {
        final ActivityOptions options = ActivityOptions.makeBasic();
        final int displayId = translateChromeDisplayId(windowInfo.displayId);
        if (displayId != Display.INVALID_DISPLAY) {
            options.setLaunchDisplayId(displayId);
        }
        final Rect bounds = windowInfo.bounds;
        if (bounds != null) {
            options.setLaunchBounds(
                    new android.graphics.Rect(bounds.left, bounds.top, bounds.right, bounds.bottom));
        }
        Log.d(TAG, "Starting " + intent + " on display " + displayId + ".");
        mContext.startActivity(intent, options.toBundle());
    }

    /**
     * Translates Chrome's id of a display into the Android display id. Returns
     * Display.INVALID_DISPLAY for Chrome's invalid id (-1) and when the translation is not
     * available.
     */
    public int translateChromeDisplayId(long displayIdOnChrome) {
        if (displayIdOnChrome == Display.INVALID_DISPLAY) {
            return Display.INVALID_DISPLAY;
        }
        final IWaylandService service = getWaylandService();
        if (service == null) {
            Log.e(TAG, "Wayland service is unavailable, cannot translate display "
                    + displayIdOnChrome + ".");
            return Display.INVALID_DISPLAY;
        }
        try {
            return (int) service.translateDisplayId(displayIdOnChrome);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to translate display " + displayIdOnChrome + ".", e);
            // Drop the proxy, so the next call looks the service up again.
            mWaylandService = null;
            return Display.INVALID_DISPLAY;
        }
    }

    /**
     * Looks up the binder by name on first use and caches the proxy. A failed lookup is not
     * cached, so the next call retries.
     */
    private IWaylandService getWaylandService() {
        if (mWaylandService == null) {
            final IBinder binder = ServiceManager.getService(WAYLAND_SERVICE_NAME);
            mWaylandService = IWaylandService.Stub.asInterface(binder);
        }
        return mWaylandService;
    }
}
