/* Stand-in in stubs/: the package manager as this app resolves activities; adds to Robolectric's the framework's exception that lets explicit intents of the system uid reach their activity whatever its intent filters. */
package host;

import android.app.ApplicationPackageManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Registered in robolectric.properties. This app runs as android.uid.system (its manifest's
 * sharedUserId), and every activity start of a run is made in its process. Since Android 13 an
 * explicit intent to another app's activity must match one of that activity's intent filters,
 * except for intents that the system or root sends; Robolectric's resolution, which its activity
 * check uses, applies the rule without that exception. So an explicit intent that Robolectric
 * does not resolve is resolved by its component alone: it reaches an activity that exists, and an
 * activity that no installed app has still resolves to nothing.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowSystemUidStarts extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected ResolveInfo resolveActivity(Intent intent, int flags) {
        final ResolveInfo resolved = super.resolveActivity(intent, flags);
        if (resolved != null || intent.getComponent() == null) {
            return resolved;
        }
        return super.resolveActivity(new Intent().setComponent(intent.getComponent()), flags);
    }
}
