/* Stand-in in stubs/: the system's Wayland display service ("arc_wayland_service"), which translates Chrome's display ids into Android display ids for the displays it knows. */
package host;

import android.os.IBinder;
import android.view.Display;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.chromium.arc.wayland.IWaylandService;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * Knows the displays Chrome shows: each one added gets the next Android display id (the first
 * one the default display, 0). A Chrome id it does not know translates to
 * {@link Display#INVALID_DISPLAY}. Records each id it is asked to translate.
 */
public final class DisplayService extends IWaylandService.Stub {
    public final List<Long> queries = new ArrayList<>();

    private final Map<Long, Integer> mDisplays = new HashMap<>();

    /** A new display service, registered as the system's "arc_wayland_service". */
    static DisplayService register() {
        final DisplayService service = new DisplayService();
        ShadowServiceManager.addBinderService(
                "arc_wayland_service", IWaylandService.class, service);
        return service;
    }

    /** Adds Chrome's display {@code chromeDisplayId}; returns its Android display id. */
    public synchronized int addDisplay(long chromeDisplayId) {
        return mDisplays.computeIfAbsent(chromeDisplayId,
                id -> mDisplays.isEmpty() ? Display.DEFAULT_DISPLAY : mDisplays.size() + 1);
    }

    @Override
    public synchronized long translateDisplayId(long displayId) {
        queries.add(displayId);
        return mDisplays.getOrDefault(displayId, Display.INVALID_DISPLAY);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
