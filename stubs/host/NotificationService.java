/* Stand-in in stubs/: the system's notification manager service ("notification") as the launcher reaches it through ServiceManager; keeps whether each package may post notifications and, as the system does, turns a change into that package's post-notification app op. */
package host;

import android.app.AppOpsManager;
import android.app.INotificationManager;
import android.content.Context;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * Robolectric's own "notification" binder answers every call with a default value, so no
 * per-package state survives a set. This one keeps it: a package's notifications are enabled
 * until set otherwise. Other calls answer with their type's default, as Robolectric's did.
 */
public final class NotificationService {
    private final Map<String, Boolean> mEnabled = new HashMap<>();

    /** Registers a new service as the system's "notification" service. */
    static NotificationService register() {
        NotificationService service = new NotificationService();
        INotificationManager binder = (INotificationManager) java.lang.reflect.Proxy.newProxyInstance(
                INotificationManager.class.getClassLoader(),
                new Class<?>[] {INotificationManager.class},
                (proxy, method, args) -> service.answer(method, args));
        ShadowServiceManager.addBinderService(
                Context.NOTIFICATION_SERVICE, INotificationManager.class, binder);
        return service;
    }

    /** Whether {@code packageName} may post notifications. */
    public synchronized boolean areNotificationsEnabled(String packageName) {
        return mEnabled.getOrDefault(packageName, true);
    }

    private Object answer(Method method, Object[] args) {
        switch (method.getName()) {
            case "areNotificationsEnabledForPackage":
                return areNotificationsEnabled((String) args[0]);
            case "setNotificationsEnabledForPackage":
                setEnabled((String) args[0], (Integer) args[1], (Boolean) args[2]);
                return null;
            default:
                return defaultValue(method.getReturnType());
        }
    }

    /** Stores the setting; a change also sets the package's OP_POST_NOTIFICATION mode. */
    private void setEnabled(String packageName, int uid, boolean enabled) {
        synchronized (this) {
            if (areNotificationsEnabled(packageName) == enabled) {
                return;
            }
            mEnabled.put(packageName, enabled);
        }
        RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class).setMode(
                AppOpsManager.OP_POST_NOTIFICATION, uid, packageName,
                enabled ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class) {
            return false;
        }
        if (type == void.class || !type.isPrimitive()) {
            return null;
        }
        if (type == long.class) {
            return 0L;
        }
        if (type == float.class) {
            return 0f;
        }
        if (type == double.class) {
            return 0d;
        }
        if (type == char.class) {
            return (char) 0;
        }
        if (type == byte.class) {
            return (byte) 0;
        }
        if (type == short.class) {
            return (short) 0;
        }
        return 0;
    }
}
