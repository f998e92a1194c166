/*
 * Receives grant and revoke requests for an app over a mojo connection and applies them to the
 * installed package. Each request loads the package with its requested permissions and asks
 * AppPermissionsTypes to expand the numeric permission type into Android permission names. It then
 * applies each name in turn. The notifications marker goes through the system notification manager
 * and then calls the listener, while every other name goes through PackageManager runtime grant or
 * revoke. Both paths make their change while holding this instance's lock.
 */
package org.chromium.arc.apppermissions;

import android.app.INotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Process;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import java.util.Objects;

import org.chromium.arc.mojom.AppPermissionsInstance;
import org.chromium.mojo.system.MojoException;

/** Implementation of the AppPermissionsInstance mojo interface. */
public class AppPermissionsInstanceImpl implements AppPermissionsInstance {
    private static final String TAG = "AppPermissionsService";

    /** Functional interface to call when change in the permission happens */
    public interface IPermissionChangedListener {
        /**
         * Called after a notification setting has been applied for a package, even when the
         * setting already had the requested value and nothing was written.
         */
        void onNotificationsPermissionsChanged(String packageName);
    }

    private final INotificationManager mINotificationManager;
    private final IPermissionChangedListener mListener;
    private final PackageManager mPackageManager;

    public AppPermissionsInstanceImpl(
            PackageManager packageManager, IPermissionChangedListener listener) {
        // Looks up the system notification service by name; requireNonNull makes construction fail
        // with a NullPointerException if that service cannot be obtained.
        this(
                packageManager,
                listener,
                Objects.requireNonNull(
                        INotificationManager.Stub.asInterface(
                                ServiceManager.getService(Context.NOTIFICATION_SERVICE))));
    }

    /**
     * Takes the notification manager as an argument, so a caller can supply its own instance
     * instead of the system service lookup.
     */
    public AppPermissionsInstanceImpl(
            PackageManager packageManager,
            IPermissionChangedListener listener,
            INotificationManager notificationManager) {
        mListener = listener;
        mPackageManager = packageManager;
        mINotificationManager = notificationManager;
    }

    @Override
    public void close() {
        Log.i(TAG, "Mojo connection closed");
    }

    @Override
    public void onConnectionError(MojoException e) {
        Log.e(TAG, "Mojo connection error", e);
    }

    @Override
    public void grantPermission(String packageName, int permissionType) {
        try {
            // GET_PERMISSIONS fills requestedPermissions, which the expansion needs; an unknown
            // package throws NameNotFoundException, which is logged, and nothing is changed.
            PackageInfo packageInfo =
                    mPackageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            // For example, type 1 for an app that declares only ACCESS_COARSE_LOCATION expands to
            // that one permission, so only it is granted; an unknown type expands to nothing, so
            // the loop does no work.
            for (String permission :
                    AppPermissionsTypes.getAndroidPermissionsForEnum(packageInfo, permissionType)) {
                setPermission(packageName, permission, true);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.wtf(TAG, "Unable to grant permission to: " + packageName + ".", e);
        }
    }

    @Override
    public void revokePermission(String packageName, int permissionType) {
        try {
            PackageInfo packageInfo =
                    mPackageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);

            for (String permission :
                    AppPermissionsTypes.getAndroidPermissionsForEnum(packageInfo, permissionType)) {
                setPermission(packageName, permission, false);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.wtf(TAG, "Unable to revoke permission from: " + packageName + ".", e);
        }
    }

    private void setPermission(String packageName, String permission, boolean permissionStatus) {
        if (permission.equals(AppPermissionsTypes.NOTIFICATIONS_PERMISSION_IDENTIFIER)) {
            setNotificationPermission(packageName, permissionStatus);
            return;
        }

        // Uses the same lock as the notification path, so changes made through one instance are
        // applied one at a time.
        synchronized (this) {
            if (permissionStatus) {
                mPackageManager.grantRuntimePermission(
                        packageName, permission, Process.myUserHandle());
            } else {
                mPackageManager.revokeRuntimePermission(
                        packageName, permission, Process.myUserHandle());
            }
        }
    }

    private void setNotificationPermission(String packageName, boolean permissionStatus) {
        try {
            // The notification manager identifies a package by both name and uid, so the uid is
            // resolved first.
            int uid = mPackageManager.getPackageUid(packageName, /*flags=*/ 0);
            synchronized (this) {
                // Writes only when the current state differs, so repeated grants do not call
                // setNotificationsEnabledForPackage again.
                if (mINotificationManager.areNotificationsEnabledForPackage(packageName, uid)
                        != permissionStatus) {
                    mINotificationManager.setNotificationsEnabledForPackage(
                            packageName, uid, permissionStatus);
                }
            }
            // Runs after the lock is released, so the listener is never called while the lock is
            // held.
            mListener.onNotificationsPermissionsChanged(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            // Not expected as in the caller of this method the caller has
            // already checked the package exists via getPackageInfo. This
            // should never happen.
            Log.wtf(TAG, "Cannot find package: " + packageName + ".", e);
        } catch (RemoteException e) {
            // Only logged; because the exception is thrown before the listener call, the listener
            // is not told about this package.
            Log.e(TAG, "Remote Exception occurred.", e);
        }
    }
}
