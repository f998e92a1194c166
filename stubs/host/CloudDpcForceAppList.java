/* Stand-in in stubs/: CloudDPC's content provider of the packages that policy force-installs (content://com.google.android.apps.work.clouddpc.arc.provider/force_app_list), answered from the policy the run gives, and CloudDPC's app-policy-changed broadcast. */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * One row per force-installed package, in the column the query asks for (package_name).
 * Other paths give no cursor.
 */
public final class CloudDpcForceAppList extends ContentProvider {
    public static final String AUTHORITY = "com.google.android.apps.work.clouddpc.arc.provider";
    /** What CloudDPC broadcasts when the app policy changed. */
    public static final String ACTION_APP_POLICY_CHANGED =
            "com.google.android.apps.work.clouddpc.arc.APP_POLICY_CHANGED";

    /** The packages the policy force-installs. */
    public final Set<String> packages = new CopyOnWriteArraySet<>();

    /** Creates the provider and registers it under CloudDPC's authority. */
    static CloudDpcForceAppList register() {
        return Robolectric.setupContentProvider(CloudDpcForceAppList.class, AUTHORITY);
    }

    /** A new app policy force-installs {@code forceInstalled}; CloudDPC tells apps it changed. */
    public void applyPolicy(String... forceInstalled) {
        packages.clear();
        packages.addAll(java.util.Arrays.asList(forceInstalled));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ACTION_APP_POLICY_CHANGED));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        if (!"force_app_list".equals(uri.getLastPathSegment())) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(
                projection != null ? projection : new String[] {"package_name"});
        for (String packageName : packages) {
            cursor.addRow(new Object[] {packageName});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
