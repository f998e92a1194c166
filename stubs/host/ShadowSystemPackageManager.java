/* Stand-in in stubs/: the system's package manager binder as the launcher reaches it through ActivityThread; adds to Robolectric's the uninstall-block state it lacks. */
package host;

import android.app.ActivityThread;
import android.content.pm.IPackageManager;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityThread;

/**
 * Registered in robolectric.properties. Every call goes to Robolectric's package manager binder,
 * except the uninstall block, which answers from {@link #BLOCKED_UNINSTALL}.
 */
@Implements(value = ActivityThread.class, isInAndroidSdk = false)
public class ShadowSystemPackageManager extends ShadowActivityThread {
    /** Packages whose uninstall the device owner blocked. */
    public static final Set<String> BLOCKED_UNINSTALL = Collections.synchronizedSet(new HashSet<>());

    @Implementation
    public static Object getPackageManager() {
        final IPackageManager base = (IPackageManager) ShadowActivityThread.getPackageManager();
        return java.lang.reflect.Proxy.newProxyInstance(IPackageManager.class.getClassLoader(),
                new Class<?>[] {IPackageManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getBlockUninstallForUser")) {
                        return BLOCKED_UNINSTALL.contains((String) args[0]);
                    }
                    try {
                        return method.invoke(base, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }
}
