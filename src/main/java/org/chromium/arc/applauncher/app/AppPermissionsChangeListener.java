/*
 * Tracks runtime permission states per app package and reports when they change. The constructor
 * registers with PackageManager, and each change callback is moved onto the given Handler. There,
 * every package sharing the uid is recomputed, and the package is sent to PackageInfoUpdater only
 * when its rebuilt map differs from the cached one. The cache maps package name to permission type
 * to PermissionState. It is filled lazily by getPermissionsForPackage and by change events, and
 * entries are dropped on uninstall. onDestroy must be called to unregister the listener.
 */
package org.chromium.arc.applauncher.app;

import android.app.INotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.chromium.arc.apppermissions.AppPermissionsTypes;
import org.chromium.arc.mojom.PermissionState;

/**
 * AppPermissionsChangeListener listens to the app permissions changes.
 */
class AppPermissionsChangeListener
        implements PackageManager.OnPermissionsChangedListener {
    private final PackageManager mPackageManager;
    private final Context mContext;
    private final PackageInfoUpdater mPackageInfoUpdater;
    private final Handler mHandler;
    /**
     * Holds the last computed permission map per package and is the baseline that
     * updatePermissionsCache compares against to decide whether to schedule an update.
     */
    private final Map<String, Map<Integer, PermissionState>> mPermissionsCache;
    private final INotificationManager mINotificationManager;

    AppPermissionsChangeListener(Context context, PackageManager pm,
            PackageInfoUpdater packageInfoUpdater, Handler handler) {
        mPackageInfoUpdater = packageInfoUpdater;
        mHandler = handler;
        mContext = context;
        mPackageManager = pm;
        // Registration happens in the constructor, so callbacks may arrive as soon as the object
        // exists; onDestroy is the matching unregistration.
        mPackageManager.addOnPermissionsChangeListener(this);
        mINotificationManager = INotificationManager.Stub.asInterface(
            ServiceManager.getService(Context.NOTIFICATION_SERVICE));
        mPermissionsCache = new HashMap<String, Map<Integer, PermissionState>>();
    }

    /**
     * Takes any cleanup necessary when the listener is destroyed.
     */
    public void onDestroy() {
        mPackageManager.removeOnPermissionsChangeListener(this);
    }

    /**
     * Posts an update of the Arc app permissions for the packages of the given uid.
     */
    @Override
    public void onPermissionsChanged(int uid) {
        // The callback only posts to the handler, so the package lookups and cache updates in
        // handlePermissionsChanged run on the handler's thread.
        mHandler.post(() -> {
            handlePermissionsChanged(uid);
        });
    }

    /**
     * Updates the Arc app permissions for every package of the given uid and schedules a
     * package update for those whose permissions changed.
     *
     * @param uid of the package.
     */
    private void handlePermissionsChanged(int uid) {
        // A uid can be shared by several packages, so each one is recomputed. A null result, such
        // as for an unknown uid, means there is nothing to update.
        String[] packageNames = mPackageManager.getPackagesForUid(uid);
        if (packageNames == null) {
            return;
        }
        else {
            for (String packageName : packageNames) {
                if (updatePermissionsCache(packageName)) {
                    mPackageInfoUpdater.schedulePackageModified(packageName, 0L);
                }
            }
        }
    }

    /**
     * Updates the Arc app permissions for the given package and schedules a package update when
     * they changed.
     *
     * @param packageName the package name of the Arc App.
     */
    public void updatePermissionsForPackage(String packageName) {
        if (updatePermissionsCache(packageName)) {
            mPackageInfoUpdater.schedulePackageModified(packageName, 0L);
        }
    }

    /**
     * Gets the permissions for the provided package.
     *
     * @param packageName the package name of the Arc App.
     * @return Map contains app permissions for the package.
     */
    public Map<Integer, PermissionState> getPermissionsForPackage(String packageName) {
        // On a miss the map is built immediately. In that case there is no previous entry, so
        // updatePermissionsCache always stores one, and this method returns a map for any package
        // name.
        if (!mPermissionsCache.containsKey(packageName)) {
            updatePermissionsCache(packageName);
        }
        return mPermissionsCache.get(packageName);
    }

    /**
     * Removes permissions for the uninstalled package.
     *
     * @param packageName the package name of the Arc App.
     */
    public void removePermissionsForUninstalledPackage(String packageName) {
        // Dropping the entry means a later query or change event rebuilds the map from scratch and
        // reports it as changed.
        mPermissionsCache.remove(packageName);
    }

    /**
     * Updates permissions cache for the input packageName by executing expensive android calls.
     *
     * @param packageName package name for the given app.
     *
     * @return status of update.true if permissions changed.
     */
    private boolean updatePermissionsCache(String packageName) {
        // A fresh map is built on every call and only replaces the cached one when it differs, so
        // unchanged permissions cause no update to be scheduled.
        Map<Integer, PermissionState> appPermissions =
                new HashMap<Integer, PermissionState>();
        try {
            // The notification entry is added before the requested-permissions loop, so it exists
            // even for packages requesting nothing. If getPackageInfo then fails, it is the only
            // entry cached.
            appPermissions.put(AppPermissionsTypes.getEnumForAndroidPermission(
                                    "android.NOTIFICATION"),
                    getNotificationPermission(packageName));
            PackageInfo packageInfo =
                    mPackageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            if (packageInfo.requestedPermissions != null) {
                for (int i = 0; i < packageInfo.requestedPermissions.length; i++) {
                    String name = packageInfo.requestedPermissions[i];
                    // requestedPermissionsFlags is indexed in step with requestedPermissions, so
                    // entry i describes the same permission in both arrays.
                    int flags = packageInfo.requestedPermissionsFlags[i];
                    int permission = AppPermissionsTypes.getEnumForAndroidPermission(name);
                    // A value of -1 means the Android permission maps to no tracked type and is
                    // skipped.
                    if (permission != -1) {
                        PermissionState current =
                                getPermissionState(packageName, name, flags);
                        if (appPermissions.containsKey(permission)) {
                            // Several Android permissions can map to the same permission type.
                            // To avoid overwriting any value, the states are or-ed together.
                            PermissionState previous = appPermissions.get(permission);
                            // OR-merging means the type counts as granted, managed or one-time if
                            // any of its Android permissions is. For example, a granted permission
                            // followed by a denied one for the same type stays granted.
                            current.granted = current.granted || previous.granted;
                            current.managed = current.managed || previous.managed;
                            current.oneTime = current.oneTime || previous.oneTime;
                        }
                        // If permission is granted then ask for details for last access of the
                        // permission.
                        if (current.granted) {
                          // Details are fetched from the merged state, so they are loaded whenever
                          // any mapped permission is granted, and the later one overwrites the
                          // earlier.
                          current.details =
                                  AppPermissionsTypes.getAndroidPermissionDetails(
                                      mContext, packageInfo, permission);
                        }
                        appPermissions.put(permission, current);
                    }
                }
            }

            // check if the cache is updated by comparing the values and return true if any
            // permission is changed.
            Map<Integer, PermissionState> previousPermissionValues =
                mPermissionsCache.get(packageName);
            // Returns false only when a previous map exists and is equal under Map.equals, which
            // relies on PermissionState equality. A first computation always counts as a change.
            if (previousPermissionValues != null &&
                    previousPermissionValues.equals(appPermissions)) {
                    return false;
            }
            mPermissionsCache.put(packageName, appPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            Log.wtf("ArcAppPermissionsChangeListener",
                    "Cannot find package: " + packageName + ".", e);
            // Add the packageName to the cache.
            mPermissionsCache.put(packageName, appPermissions);
        }
        return true;
    }

    private PermissionState getPermissionState(
                String packageName, String permissionName, int permissionFlags) {
        // The notification pseudo-permission is read from the notification manager rather than
        // from the request flags.
        if (permissionName.equals("android.NOTIFICATION")) {
            return getNotificationPermission(packageName);
        }
        PermissionState state = new PermissionState();
        // check if the request flags mark the permission as granted.
        state.granted =
                    (permissionFlags & PackageInfo.REQUESTED_PERMISSION_GRANTED) ==
                    PackageInfo.REQUESTED_PERMISSION_GRANTED;
        // check if the permission state is locked by admin.
        int flags = mPackageManager.getPermissionFlags(
                permissionName, packageName, android.os.Process.myUserHandle());
        // A policy-fixed flag means the state is reported as managed.
        state.managed =
                (flags & PackageManager.FLAG_PERMISSION_POLICY_FIXED) != 0;
        // The one-time flag marks a grant that lasts only for the current use.
        state.oneTime =
                (flags & PackageManager.FLAG_PERMISSION_ONE_TIME) != 0;
        return state;
    }

    private PermissionState getNotificationPermission(String packageName) {
        PermissionState state = new PermissionState();
        // Both fields start false, so lookup failures below report the notification permission as
        // not granted and not managed.
        state.granted = false;
        state.managed = false;
        try {
            // The notification service needs the package uid as well as its name, so getPackageUid
            // can throw NameNotFoundException before the remote call is made.
            state.granted = mINotificationManager.areNotificationsEnabledForPackage(packageName,
                    mPackageManager.getPackageUid(packageName, 0));
        } catch (PackageManager.NameNotFoundException e) {
            Log.wtf(
                "ArcAppPermissionsChangeListener",
                "Cannot find package: " + packageName + ".",
                e);
        } catch (RemoteException e) {
            Log.e("ArcAppPermissionsChangeListener",
                    "Remote Exception occurred.", e);
        }
        return state;
    }
}
