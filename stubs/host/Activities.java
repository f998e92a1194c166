/* Stand-in in stubs/: the system's activity start; resolves an app's intent against the installed manifests and creates the activity that takes it. */
package host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts activities of this app for the requests other apps make. */
public final class Activities {
    private Activities() {
    }

    /** Resolves {@code intent} and creates, starts and resumes the activity; null if none. */
    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> start(Context context, Intent intent)
            throws ClassNotFoundException {
        ResolveInfo resolved = context.getPackageManager()
                .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolved == null) {
            return null;
        }
        intent.setClassName(resolved.activityInfo.packageName, resolved.activityInfo.name);
        return Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(resolved.activityInfo.name), intent)
                .setup();
    }
}
