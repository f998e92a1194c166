/* Stand-in in stubs/: the system's part of Context.startForegroundServiceAsUser, which Robolectric's ContextImpl shadow leaves to the framework's activity manager (where nothing starts); the start is recorded like the other service starts, for the device to deliver. */
package host;

import android.content.ComponentName;
import android.content.Intent;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Registered in robolectric.properties. A foreground start as a user is a start as that user;
 * everything else is Robolectric's.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowForegroundServiceAsUser extends ShadowContextImpl {
    @Implementation
    protected ComponentName startForegroundServiceAsUser(Intent service, UserHandle user) {
        return startServiceAsUser(service, user);
    }
}
