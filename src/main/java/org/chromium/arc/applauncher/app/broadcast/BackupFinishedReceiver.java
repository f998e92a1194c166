/*
 * Turns the system backup-finished broadcast into a package-modified update. It reads the package
 * name from the intent extras and passes it, with the current wall-clock time, to
 * PackageInfoUpdater.
 */
package org.chromium.arc.applauncher.app.broadcast;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.chromium.arc.applauncher.app.PackageInfoUpdater;
import org.chromium.arc.applauncher.broadcast.ArcBroadcastReceiver;

/**
 * BroadcastReceiver for intents ACTION_BACKUP_FINISHED sent by the system.
 */
public class BackupFinishedReceiver extends ArcBroadcastReceiver {
    private final PackageInfoUpdater mPackageInfoUpdater;

    public BackupFinishedReceiver(Context context, PackageInfoUpdater packageInfoUpdater) {
        super(context, /* action= */ new String[] {"android.intent.action.BACKUP_FINISHED"},
                "android.permission.BACKUP");
        mPackageInfoUpdater = packageInfoUpdater;
    }

    @Override
    protected void onBroadcast(Intent intent) {
        String packageName = intent.getStringExtra("packageName");
        // An intent without the extra is dropped with a debug log, so the updater never receives a
        // null name.
        if (packageName == null) {
            Log.d(getTag(), "No packageName in ACTION_BACKUP_FINISHED intent");
            return;
        }
        // The timestamp is the time the broadcast is handled, not a value taken from the intent.
        mPackageInfoUpdater.schedulePackageModified(packageName, System.currentTimeMillis());
    }
}
