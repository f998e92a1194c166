/*
 * Maps between Android permission names and small integer permission types in both directions, and
 * builds user-facing detail text for a type. Camera, microphone, notifications and contacts expand
 * to fixed name lists. Location and storage expand to the permissions the package itself
 * requested, filtered through a shared helper. That helper can keep either every requested entry
 * or only the granted ones by reading the flag at the same index. The detail text uses the granted
 * subset to choose among resource strings, and joins storage media labels into a locale-formatted
 * list.
 */
package org.chromium.arc.apppermissions;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.icu.text.ListFormatter;

import com.google.android.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Contains methods to get Android-specific permissions and details for using them. */
public class AppPermissionsTypes {
    /**
     * Membership in this set decides which of a package's requested permissions belong to type 1.
     */
    private static final HashSet<String> sLocationPermissionsSet =
            Sets.newHashSet(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    /**
     * Membership in this set decides which of a package's requested permissions belong to type 5.
     */
    private static final HashSet<String> sStoragePermissionsSet =
            Sets.newHashSet(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.MANAGE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_MEDIA_LOCATION);

    /**
     * A marker string rather than an Android permission; type 3 expands to it, and
     * AppPermissionsInstanceImpl.setPermission routes it to the notification manager instead of
     * runtime permission calls.
     */
    public static final String NOTIFICATIONS_PERMISSION_IDENTIFIER = "android.NOTIFICATION";

    // Permission types: 0 camera, 1 location, 2 microphone, 3 notifications,
    // 4 contacts, 5 storage, -1 unknown.
    public static int getEnumForAndroidPermission(String androidPermission) {
        // Reverses getAndroidPermissionsForEnum for every name that method can produce; any other
        // string returns -1, and a null argument throws NullPointerException because the switch is
        // on a String.
        switch (androidPermission) {
            case Manifest.permission.CAMERA:
                return 0;
            case Manifest.permission.ACCESS_FINE_LOCATION:
            case Manifest.permission.ACCESS_COARSE_LOCATION:
            case Manifest.permission.ACCESS_BACKGROUND_LOCATION:
                return 1;
            case Manifest.permission.READ_EXTERNAL_STORAGE:
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
            case Manifest.permission.MANAGE_EXTERNAL_STORAGE:
            case Manifest.permission.ACCESS_MEDIA_LOCATION:
                return 5;
            case Manifest.permission.RECORD_AUDIO:
                return 2;
            case Manifest.permission.READ_CONTACTS:
            case Manifest.permission.WRITE_CONTACTS:
            case Manifest.permission.GET_ACCOUNTS:
                return 4;
            case NOTIFICATIONS_PERMISSION_IDENTIFIER:
                return 3;
            default:
                return -1;
        }
    }

    public static String[] getAndroidPermissionsForEnum(
            PackageInfo packageInfo, int permissionType) {
        // A package that requests nothing yields an empty array for every type, including the
        // fixed-list types such as camera.
        if (packageInfo.requestedPermissions == null) return new String[] {};
        switch (permissionType) {
            // Camera, microphone, notifications and contacts return fixed lists without checking
            // whether the package declared them; only location and storage are filtered against
            // the package.
            case 0:
                return new String[] {Manifest.permission.CAMERA};
            case 1:
                // Keeps requested permissions whatever their grant state, so a revoke also reaches
                // permissions that are currently denied.
                return determineRequestedPermissionsFromSet(packageInfo, sLocationPermissionsSet);
            case 2:
                return new String[] {Manifest.permission.RECORD_AUDIO};
            case 3:
                return new String[] {NOTIFICATIONS_PERMISSION_IDENTIFIER};
            case 4:
                return new String[] {
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.WRITE_CONTACTS,
                    Manifest.permission.GET_ACCOUNTS
                };
            case 5:
                return determineRequestedPermissionsFromSet(packageInfo, sStoragePermissionsSet);
            default:
                return new String[] {};
        }
    }

    // Return string for the details of the given permission type,
    // or null if the permission string is not yet supported.
    public static String getAndroidPermissionDetails(
            Context context, PackageInfo packageInfo, int permissionType) {
        // A package with no requested permissions gets no detail text for any type.
        if (packageInfo.requestedPermissions == null) return null;
        String[] grantedPermissions;
        if (permissionType == 0
                || permissionType == 2) {
            // Camera and microphone are always described as while-in-use, without checking whether
            // they are granted.
            return context.getString(R.string.while_in_use_permission);
        } else if (permissionType == 1) {
            grantedPermissions =
                    determineGrantedPermissionsFromSet(packageInfo, sLocationPermissionsSet);
            // Nothing granted in the group means there is nothing to describe.
            if (grantedPermissions.length == 0) return null;
            // A granted background location selects the always text. For example, fine plus
            // background granted gives always, while fine alone gives while-in-use.
            if (Arrays.asList(grantedPermissions)
                    .contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                return context.getString(R.string.always_permission);
            } else {
                return context.getString(R.string.while_in_use_permission);
            }
        } else if (permissionType == 5) {
            grantedPermissions =
                    determineGrantedPermissionsFromSet(packageInfo, sStoragePermissionsSet);
            if (grantedPermissions.length == 0) return null;
            List<String> permissions = Arrays.asList(grantedPermissions);
            // An all-files grant takes precedence over any other storage grants when choosing the
            // text.
            if (permissions.contains(Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
                return context.getString(R.string.all_files_permission);
            } else {
                List<String> storagePermissionStringList =
                        getStoragePermissionStringList(context, permissions);
                // Joins the labels with the separators of the default locale; for example, three
                // labels become "A, B, and C" in English.
                String details = ListFormatter.getInstance().format(storagePermissionStringList);
                // When only ACCESS_MEDIA_LOCATION is granted, the label list is empty, the
                // formatted text is empty, and null is returned.
                if (details.isEmpty()) return null;
                return details;
            }
        }
        // Notifications, contacts and unknown types have no detail text.
        return null;
    }

    private static String[] determineRequestedPermissionsFromSet(
            PackageInfo packageInfo, HashSet<String> permissionsSet) {
        return filterRequestedPermissionsFromSet(packageInfo, permissionsSet, false);
    }

    private static String[] determineGrantedPermissionsFromSet(
            PackageInfo packageInfo, HashSet<String> permissionsSet) {
        return filterRequestedPermissionsFromSet(packageInfo, permissionsSet, true);
    }

    private static String[] filterRequestedPermissionsFromSet(
            PackageInfo packageInfo, HashSet<String> permissionsSet, boolean getGrantedOnly) {
        // A set drops duplicate names, so the order of the returned array is not defined.
        HashSet<String> result = new HashSet<>();
        // requestedPermissions and requestedPermissionsFlags are parallel arrays, so the flags at
        // an index belong to the permission at that same index.
        for (int index = 0; index < packageInfo.requestedPermissions.length; ++index) {
            String permission = packageInfo.requestedPermissions[index];
            boolean isGranted =
                    ((packageInfo.requestedPermissionsFlags[index]
                                    & PackageInfo.REQUESTED_PERMISSION_GRANTED)
                            == PackageInfo.REQUESTED_PERMISSION_GRANTED);
            // When getGrantedOnly is false, the grant test is ignored and every requested member
            // of the set is kept.
            if (permissionsSet.contains(permission) && (isGranted || !getGrantedOnly)) {
                result.add(permission);
            }
        }
        return result.toArray(new String[result.size()]);
    }

    // Returns list of human readable strings corresponding to granted permissions.
    private static List<String> getStoragePermissionStringList(
            Context context, List<String> permissions) {
        List<String> storagePermissionStringList = new ArrayList<>();
        // A read grant and a write grant each produce the same three labels, so having both does
        // not add duplicates.
        if (permissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                || permissions.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            storagePermissionStringList.add(context.getString(R.string.audio_media_permission));
            storagePermissionStringList.add(context.getString(R.string.images_media_permission));
            storagePermissionStringList.add(context.getString(R.string.videos_media_permission));
        }
        return storagePermissionStringList;
    }
}
