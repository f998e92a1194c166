/*
 * Builds ArcPackageInfo records for installed packages and pushes them to Chrome through the
 * owning AppLauncherService. All work runs in order on a private background HandlerThread:
 * startOnMojoThread creates it and posts the init task (system package set, permissions listener)
 * ahead of the first full list refresh, so every later task can rely on both. Each public schedule
 * method checks mStopRequested and then posts one task. stopOnMojoThread quits the looper, raises
 * the flag, joins the thread and only then destroys the listener. getPackageInfo merges package
 * manager data with sync eligibility, VPN detection, web app info, permission states and a
 * manifest opt-out flag.
 */
package org.chromium.arc.applauncher.app;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

import com.android.internal.annotations.GuardedBy;
import com.google.android.apps.work.clouddpc.arc.provider.ArcContract;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.chromium.arc.applauncher.AppLauncherService;
import org.chromium.arc.applauncher.WebAppHelper;
import org.chromium.arc.applauncher.util.OperationTracer;
import org.chromium.arc.mojom.ArcPackageInfo;

/**
 * {@link PackageInfoUpdater} is responsible for collection information about Android packages and
 * sending them to Chrome. It observes packages changes, makes necessary data snapshot, enriches it
 * with ad hoc properties and pushes to Chrome.
 */
public class PackageInfoUpdater {
    private static final String TAG = "ArcPackageInfoUpdater";
    /**
     * Stored as lastBackupAndroidId only on packages that qualify for sync.
     */
    private final long mAndroidId;
    private final AppLauncherService mOwner;
    private final PackageManager mPackageManager;
    /**
     * Created by each start and set back to null by stop; a second start without a stop throws.
     */
    private HandlerThread mThread;
    private Handler mHandler;
    // A static so that the list survives restarts.
    private static HashSet<String> mSystemPackages;

    /**
     * Lazily filled cache of force-installed package names, read and reset only inside handler
     * tasks; null means it must be reloaded from the provider.
     */
    private Set<String> mForcedInstalledPackages = null;

    // Set to false once the package updater is inited, then set to true by stopOnMojoThread().
    // Any tasks queued after a true value will be ignored.
    @GuardedBy("this")
    private boolean mStopRequested = true;
    /**
     * Created by the init task on the handler thread; later tasks and getPackageInfo dereference
     * it, relying on init having been posted first.
     */
    private AppPermissionsChangeListener mPermissionsChangeListener;

    public PackageInfoUpdater(final AppLauncherService owner, final long androidId) {
        final OperationTracer jankTracer = new OperationTracer("PackageInfoUpdater CTOR");
        mOwner = owner;
        mPackageManager = owner.getPackageManager();
        mAndroidId = androidId;
        jankTracer.finalStage();
    }

    public void startOnMojoThread() {
        final OperationTracer jankTracer = new OperationTracer("PackageInfoUpdater start");
        if (mThread != null) {
            throw new IllegalStateException("PackageInfoUpdater is started twice");
        }
        mThread = new HandlerThread("ArcPackageInfoUpdater", Process.THREAD_PRIORITY_BACKGROUND);
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        // Order matters: the handler runs tasks first in, first out, and the refresh reads
        // mSystemPackages and mPermissionsChangeListener, which the init task sets up.
        scheduleInit();
        scheduleRefreshPackagesList();
        jankTracer.finalStage();
    }

    public void stopOnMojoThread() {
        Log.i(TAG, "Stop");
        final OperationTracer jankTracer = new OperationTracer("PackageInfoUpdater stop");
        if (mThread == null) {
            throw new IllegalStateException("PackageInfoUpdater was not started");
        }
        // Quitting the looper drops queued tasks that have not started yet; the flag set next
        // makes a refresh that is already running leave its loop and makes later schedule calls
        // return early.
        mThread.getLooper().quit();
        synchronized (this) {
            mStopRequested = true;
        }
        // Wait until the thread of mHandler is stopped.
        try {
            // Joining waits for the task in progress to finish, so the listener is not destroyed
            // while a task may still be using it.
            mThread.join();
        } catch (InterruptedException e) {
            // Restores the interrupt status that catching the exception cleared.
            Thread.currentThread().interrupt();
            Log.wtf(TAG, "Failed to wait pending tasks are done");
        }

        // May still be null if the looper quit before the init task ran.
        if (mPermissionsChangeListener != null) {
            mPermissionsChangeListener.onDestroy();
            mPermissionsChangeListener = null;
        }

        mThread = null;
        mHandler = null;
        jankTracer.finalStage();
    }

    private void scheduleInit() {
        synchronized (this) {
            // The flag starts true, so the first start passes silently; seeing false here means
            // init was requested without a stop in between.
            if (!mStopRequested) {
                Log.wtf(TAG, "Double init request");
            }
            mStopRequested = false;
        }
        final OperationTracer jankTracer =
                new OperationTracer("PackageInfoUpdater scheduleInit");
        mHandler.post(() -> {
            jankTracer.startStage("execute");
            // Filled once per process, since the set is static and never cleared, so later
            // restarts reuse the first snapshot.
            if (mSystemPackages == null) {
                mSystemPackages = new HashSet<String>();
                List<ApplicationInfo> apps = mPackageManager.getInstalledApplications(0 /* flags */);
                for (ApplicationInfo app : apps) {
                    // Packages with the FLAG_SYSTEM bit go into the set, and shouldSyncPackage
                    // never syncs them.
                    if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
                        mSystemPackages.add(app.packageName);
                    }
                }
            }
            mPermissionsChangeListener = new AppPermissionsChangeListener(
                    mOwner, mOwner.getPackageManager(), this, mHandler);
            jankTracer.finalStage();
        });
    }

    public void scheduleRefreshPackagesList() {
        // Before init or after stop the call only logs and posts nothing.
        if (shouldExitOnStop("ignoring call to scheduleRefreshPackagesList.")) {
            return;
        }

        final OperationTracer jankTracer =
                new OperationTracer("PackageInfoUpdater scheduleRefreshPackagesList");
        mHandler.post(() -> {
            jankTracer.startStage("execute");
            try {
                final List<PackageInfo> packages = mPackageManager.getInstalledPackages(0);
                final List<ArcPackageInfo> arcPackageInfos = new ArrayList<>(packages.size());
                for (PackageInfo pi : packages) {
                    // Checked for every package, so a stop during a long refresh leaves without
                    // sending a partial list.
                    if (shouldExitOnStop("Refreshing package list is interrupted.")) {
                        return;
                    }
                    try {
                        arcPackageInfos.add(getPackageInfo(pi.packageName));
                    } catch (PackageManager.NameNotFoundException e) {
                        Log.wtf(TAG, "Cannot find package: " + pi.packageName + ".", e);
                    }
                }
                // The whole snapshot goes out in a single call once every package has been
                // processed.
                mOwner.sendPackagesList(
                        arcPackageInfos.toArray(new ArcPackageInfo[arcPackageInfos.size()]));
            } finally {
                jankTracer.finalStage();
            }
        });
    }

    public void schedulePackageAdded(final String packageName) {
        if (shouldExitOnStop("ignoring call to schedulePackageAdded.")) {
            return;
        }

        final OperationTracer jankTracer =
                new OperationTracer("PackageInfoUpdater schedulePackageAdded");
        mHandler.post(() -> {
            jankTracer.startStage("execute");
            try {
                // Clearing the cache forces the forced-install list to be read again, because the
                // new package may be on it.
                mForcedInstalledPackages = null;
                mOwner.sendPackageAdded(getPackageInfo(packageName));
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Cannot find package: " + packageName + ".", e);
                return;
            }
            jankTracer.finalStage();
        });
    }

    public void schedulePackageModified(final String packageName, final long lastBackupTime) {
        if (shouldExitOnStop("ignoring call to schedulePackageModified.")) {
            return;
        }

        final OperationTracer jankTracer =
                new OperationTracer("PackageInfoUpdater schedulePackageModified");
        mHandler.post(() -> {
            jankTracer.startStage("execute");
            try {
                final ArcPackageInfo info = getPackageInfo(packageName);
                // The backup time supplied by the caller replaces whatever getPackageInfo left in
                // the field.
                info.lastBackupTime = lastBackupTime;
                mOwner.sendPackageModified(info);
            } catch (PackageManager.NameNotFoundException e) {
                Log.wtf(TAG, "Cannot find package: " + packageName + ".", e);
            }
            jankTracer.finalStage();
        });
    }

    public void schedulePackageRemoved(final String packageName) {
        if (shouldExitOnStop("ignoring call to schedulePackageRemoved.")) {
            return;
        }

        final OperationTracer jankTracer =
                new OperationTracer("PackageInfoUpdater schedulePackageRemoved");
        mHandler.post(() -> {
            jankTracer.startStage("execute");
            // Permission state kept for the package is dropped before Chrome is told it was
            // removed.
            mPermissionsChangeListener.removePermissionsForUninstalledPackage(packageName);
            mOwner.sendPackageRemoved(packageName);
            jankTracer.finalStage();
        });
    }

    public void scheduleNotificationsPermissionsChanged(final String packageName) {
        if (shouldExitOnStop("ignoring call to scheduleNotificationsPermissionsChanged.")) {
            return;
        }

        // Unlike the other schedule methods this posts no tracer; the update simply runs in order
        // on the handler thread.
        mHandler.post(
                () -> mPermissionsChangeListener.updatePermissionsForPackage(packageName));
    }

    /**
     * Synchronizes on this, the same monitor used by scheduleInit and stopOnMojoThread, and logs
     * the given message whenever it answers true.
     */
    private boolean shouldExitOnStop(final String message) {
        synchronized (this) {
            if (mStopRequested) {
                Log.i(TAG, "Stop requested, " + message);
                return true;
            }
            return false;
        }
    }

    private ArcPackageInfo getPackageInfo(final String packageName)
            throws PackageManager.NameNotFoundException {
        // NameNotFoundException is propagated, and each calling task decides whether to skip or
        // log.
        final PackageInfo packageData = mPackageManager.getPackageInfo(packageName, 0 /* flags */);

        ArcPackageInfo arcInfo = new ArcPackageInfo();

        arcInfo.packageName = packageName;
        arcInfo.packageVersion = packageData.versionCode;
        arcInfo.sync = shouldSyncPackage(packageName);
        // When sync is false, lastBackupAndroidId keeps whatever default ArcPackageInfo gives it.
        if (arcInfo.sync) {
            arcInfo.lastBackupAndroidId = mAndroidId;
        }
        arcInfo.vpnProvider = isPackageVPNProvider(packageName);
        arcInfo.webAppInfo =
                WebAppHelper.getWebAppInfoForPackage(mOwner, mPackageManager, packageName);
        arcInfo.permissionStates = mPermissionsChangeListener.getPermissionsForPackage(packageName);
        arcInfo.versionName = packageData.versionName;
        // Read from the current application info, apart from the mSystemPackages snapshot that the
        // sync check uses.
        arcInfo.preinstalled = packageData.applicationInfo.isSystemApp();
        arcInfo.gameControlsOptOut = isChromeOSGameControlsOptOutMetadataTrue(packageName);
        return arcInfo;
    }

    private Set<String> getForceInstalledPackages() {
        if (mForcedInstalledPackages != null) {
            return mForcedInstalledPackages;
        }
        // The empty set is cached before querying, so if the cursor is null the empty result stays
        // cached and the provider is not asked again until a package is added.
        mForcedInstalledPackages = new HashSet<>();
        // try-with-resources closes the cursor; column 0 is the package name in the projection
        // used.
        try (final Cursor cursor = mOwner.getContentResolver().query(
                ArcContract.CONTENT_FORCE_APP_LIST_URI,
                ArcContract.FORCE_APP_LIST_CONTENT_PROJECTION,
                null, null, null)) {
            if (cursor == null) {
                Log.i(TAG, "Unable to read force-installed packages list");
                return mForcedInstalledPackages;
            }
            while (cursor.moveToNext()) {
                mForcedInstalledPackages.add(cursor.getString(0 /* packageName column */));
            }
        }
        return mForcedInstalledPackages;
    }

    private boolean isPackageVPNProvider(final String packageName) {
        // A VPN service will look like:
        // <service
        //    android:name=".fake_vpn.FakeVpnService"
        //    android:permission="android.permission.BIND_VPN_SERVICE">
        //    <intent-filter>
        //    <action android:name="android.net.VpnService" />
        //    </intent-filter>
        // </service>.
        Intent intent = new Intent("android.net.VpnService");
        intent.setPackage(packageName);
        // Any service in the package that answers the VpnService action counts, so one match
        // returns true and an empty list returns false.
        List<ResolveInfo> services = mPackageManager.queryIntentServices(intent, 0);
        return services.size() > 0;
    }

    private boolean isChromeOSGameControlsOptOutMetadataTrue(String packageName) {
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = mPackageManager.getApplicationInfo(
                    packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            // A package that cannot be found is reported as not opted out instead of failing the
            // whole record.
            Log.wtf(TAG, "Unable to find info for package: " + packageName);
            return false;
        }

        // An opt out entry looks like:
        //
        //     <meta-data
        //         android:name="ChromeOSGameControlsOptOut"
        //         android:value="true" />
        //
        // Checking if the field is null first so that getBoolean may be called with a default of
        // false.
        final Bundle metaData = applicationInfo.metaData;
        return metaData != null && metaData.getBoolean("ChromeOSGameControlsOptOut");
    }

    // Enable sync for apps that are:
    //    * not force-installed
    //    * not pre-installed "system" apps
    //    * installed from the Play Store
    //    * not Instant Apps
    //    * not web app containers.
    private boolean shouldSyncPackage(String packageName) {
        // Checks run in order and the first match returns false; for example, a Play Store app on
        // the forced list stops at this first check.
        if (getForceInstalledPackages().contains(packageName)) {
            return false;
        }
        if (mSystemPackages.contains(packageName)) {
            return false;
        }
        // The installer must equal this exact name; a null installer fails the equals check and
        // disables sync.
        if (!"com.android.vending".equals(
                    mPackageManager.getInstallerPackageName(packageName))) {
            return false;
        }
        if (mPackageManager.isInstantApp(packageName)) {
            return false;
        }
        if (WebAppHelper.isGeneratedWebApk(packageName)) {
            return false;
        }
        return true;
    }
}
