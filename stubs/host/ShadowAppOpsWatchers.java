/* Stand-in in stubs/: the app-op watcher delivery of the system's AppOpsManager; Robolectric's shadow tells watchers only by op name, and this adds the by-number call that the framework makes to internal listeners. */
package host;

import android.app.AppOpsManager;
import android.companion.virtual.VirtualDeviceManager;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppOpsManager;

/**
 * Registered in robolectric.properties. An {@link AppOpsManager.OnOpChangedInternalListener}
 * is watched through an adapter that turns the op name back into its number and calls the
 * listener's by-number method, as the framework does; everything else is Robolectric's.
 */
@Implements(AppOpsManager.class)
public class ShadowAppOpsWatchers extends ShadowAppOpsManager {
    /** The adapter watching for each internal listener. */
    private static final Map<AppOpsManager.OnOpChangedListener, AppOpsManager.OnOpChangedListener>
            sAdapters = Collections.synchronizedMap(new WeakHashMap<>());

    @Implementation
    @Override
    protected void startWatchingMode(
            int op, String packageName, AppOpsManager.OnOpChangedListener callback) {
        if (callback instanceof AppOpsManager.OnOpChangedInternalListener) {
            final AppOpsManager.OnOpChangedInternalListener internal =
                    (AppOpsManager.OnOpChangedInternalListener) callback;
            AppOpsManager.OnOpChangedListener adapter = (opName, changedPackage) ->
                    internal.onOpChanged(AppOpsManager.strOpToOp(opName), changedPackage,
                            VirtualDeviceManager.PERSISTENT_DEVICE_ID_DEFAULT);
            sAdapters.put(callback, adapter);
            callback = adapter;
        }
        super.startWatchingMode(op, packageName, callback);
    }

    @Implementation
    @Override
    protected void stopWatchingMode(AppOpsManager.OnOpChangedListener callback) {
        AppOpsManager.OnOpChangedListener adapter = sAdapters.remove(callback);
        super.stopWatchingMode(adapter != null ? adapter : callback);
    }
}
