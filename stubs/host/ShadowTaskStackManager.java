/* Stand-in in stubs/: the system's activity task manager binder as the launcher reaches it through ActivityTaskManager.getService(); its task calls go to the host's TaskStack. */
package host;

import android.app.ActivityTaskManager;
import android.app.IActivityTaskManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityTaskManager;

/**
 * Registered in robolectric.properties. Robolectric's own service answers nothing; this one
 * answers the task stack listener, getTasks, moveTaskToFront and removeTask calls from
 * {@link TaskStack#SYSTEM} and hands every other call to Robolectric's.
 */
@Implements(value = ActivityTaskManager.class, isInAndroidSdk = false)
public class ShadowTaskStackManager extends ShadowActivityTaskManager {
    @Implementation
    protected static IActivityTaskManager getService() {
        return TaskStack.SYSTEM.service(ShadowActivityTaskManager.getService());
    }
}
