/*
 * Builds the ARC launcher's app list from PackageManager queries. Each resolved activity becomes a
 * mojom AppInfo carrying its label, category, notification state, window layout, uninstall lock,
 * suspension, version and storage sizes. getAppList runs on a one-thread executor whose idle
 * worker stops after 60 seconds, so queries are serialized; refreshAppListForPackage wraps it and
 * hands the result to AppHost. The system package set and the PAI flag are filled by separate
 * calls and read during conversion, so they should be set up before the first list query.
 * Conversion goes through a replaceable ResolveInfoConversionUtil so tests can inject results.
 */
package org.chromium.arc.applauncher.app.util;

import android.app.ActivityThread;
import android.app.INotificationManager;
import android.app.usage.IStorageStatsManager;
import android.app.usage.StorageStats;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.os.UserManager;
import android.os.storage.StorageManager;
import android.util.Log;

import com.android.internal.annotations.GuardedBy;
import com.android.internal.annotations.VisibleForTesting;
import com.android.server.wm.IArcWindowManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.chromium.arc.applauncher.WebAppHelper;
import org.chromium.arc.mojom.AppHost;
import org.chromium.arc.mojom.AppInfo;
import org.chromium.arc.mojom.AppStorage;
import org.chromium.arc.mojom.WindowLayout;

/**
 * PackageManagerUtil contains common methods to retrieve app info using {@link PackageManager} API.
 */
public class PackageManagerUtil {
    // MIME type for APK files.
    @VisibleForTesting
    static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    /**
     * A bare scheme that gives the file-handler query a content data URI to match against.
     */
    @VisibleForTesting
    static final String CONTENT_SCHEME = "content://";

    // The package name of Package Installer application.
    @VisibleForTesting
    static final String PACKAGE_INSTALLER_PACKAGE_NAME = "com.google.android.packageinstaller";

    // Packages that are known to be hidden from the UI.
    private static final HashSet<String> sHiddenPackages;

    static {
        // Packages listed here are dropped by shouldShowPackage no matter what else applies.
        sHiddenPackages =
                new HashSet<>(
                        Arrays.asList(
                                "com.google.android.apps.work.clouddpc"));
    }

    /** Packages installed as system applications. */
    private HashSet<String> mSystemPackages = new HashSet<>();

    /**
     * Guards mNonLauncherApps so that the list is built at most once.
     */
    private final Object mNonLauncherAppsLock = new Object();

    /**
     * Null means the list is not built yet; once set, the same list instance is returned on every
     * later call.
     */
    @GuardedBy("mNonLauncherAppsLock")
    private List<AppInfo> mNonLauncherApps = null;

    // Whether to generate PAI for Web Apps at runtime.
    private boolean mPaiGenerationEnabled = false;

    private final Context mContext;
    private final INotificationManager mNotificationManager;
    private final IArcWindowManager mArcWindowManager;
    private final IStorageStatsManager mStorageStatsManager;
    /**
     * Not final, so tests can replace it through setResolveInfoConversionUtil.
     */
    private ResolveInfoConversionUtil mResolveInfoConversionUtil;
    private final ThreadPoolExecutor mAppInfoQueryExecutor;

    /**
     * Looks up the notification, ARC window and storage-stats binders once and keeps them for the
     * lifetime of this object.
     */
    public PackageManagerUtil(Context context) {
        mContext = context;
        mNotificationManager =
                INotificationManager.Stub.asInterface(ServiceManager.getService(Context.NOTIFICATION_SERVICE));
        mArcWindowManager =
                IArcWindowManager.Stub.asInterface(ServiceManager.getService("arc_window_manager"));

        mStorageStatsManager =
                IStorageStatsManager.Stub.asInterface(ServiceManager.getService(Context.STORAGE_STATS_SERVICE));
        // ResolveInfoToAppInfo is an inner class, so the default converter reads this instance's
        // managers and its system package set.
        mResolveInfoConversionUtil = new ResolveInfoToAppInfo();

        // A single worker thread that is terminated when there are no tasks in the queue.
        mAppInfoQueryExecutor =
                new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

        // With core timeout allowed, the single worker exits after 60 idle seconds, and a new one
        // is created when the next task is submitted.
        mAppInfoQueryExecutor.allowCoreThreadTimeOut(true);
    }

    /**
     * load system packages to a local cache.
     */
    public void loadSystemPackages() {
        // Adds every installed application whose FLAG_SYSTEM bit is set; the set is never cleared,
        // so calling this again can only add entries.
        packageManager()
                .getInstalledApplications(0 /* flags */)
                .stream()
                .filter(applicationInfo -> (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1)
                .forEach(applicationInfo -> mSystemPackages.add(applicationInfo.packageName));
    }

    /** Reads whether PAI generation is enabled from the ro.boot.arc_generate_pai property. */
    public void setPaiGenerationEnabled() {
        // Any value other than exactly "1", including an unset property, leaves generation
        // disabled.
        mPaiGenerationEnabled =
                "1".equals(SystemProperties.get("ro.boot.arc_generate_pai"));
    }

    /**
     * Sets {@link ResolveInfoConversionUtil} instance. This is only used by tests, to simulate
     * responses of resolving package candidates.
     */
    @VisibleForTesting
    void setResolveInfoConversionUtil(ResolveInfoConversionUtil resolveInfoToAppInfo) {
        mResolveInfoConversionUtil = resolveInfoToAppInfo;
    }

    /**
     * Returns a list of AppInfo objects that includes all applications if {@code packageFilter} is
     * null. Otherwise only the activities for a given package will be provided.
     */
    public CompletableFuture<List<AppInfo>> getAppList(String packageFilter) {
        return CompletableFuture.supplyAsync(
                () -> {
                    // Now query all app activities installed so far.
                    final Intent launchIntent = new Intent(Intent.ACTION_MAIN, null);
                    // MAIN plus LAUNCHER matches only activities shown in a launcher, which is why
                    // the non-launcher apps are added separately below.
                    launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                    // Restrict the query to the given package, if any.
                    if (packageFilter != null) {
                        launchIntent.setPackage(packageFilter);
                    }
                    final List<ResolveInfo> allAppInfo =
                            packageManager().queryIntentActivities(launchIntent, 0 /* flags */);

                    // Read once per query, so every converted entry uses the same restriction
                    // answer.
                    final boolean disallowUninstall = isUserDisallowedToUninstallApps();
                    final List<AppInfo> appInfoList =
                            allAppInfo
                                    .stream()
                                    .filter(info -> shouldShowPackage(info))
                                    .map(
                                            info ->
                                                    mResolveInfoConversionUtil
                                                            .convertResolveInfoToAppInfo(
                                                                    info, disallowUninstall))
                                    .collect(Collectors.toList());

                    // Non-launcher apps are not returned by the launcher query.
                    // If packageFilter is null we need to add those
                    // applications to application list as well.
                    if (packageFilter == null) {
                        // Only the unfiltered query adds the cached non-launcher entries; a
                        // per-package refresh never includes them.
                        appInfoList.addAll(getNonLauncherApps());
                    }

                    return appInfoList;
                },
                mAppInfoQueryExecutor);
    }

    /** Returns the list of non-launcher apps (packages). */
    private List<AppInfo> getNonLauncherApps() {
        synchronized (mNonLauncherAppsLock) {
            if (mNonLauncherApps != null) {
                return mNonLauncherApps;
            }

            // An empty result is cached as well, so a missing package installer is not looked up
            // again for this instance.
            mNonLauncherApps = new ArrayList<>();

            final AppInfo packageInstallerPackage =
                    getFileHandlerForMimeType(PACKAGE_INSTALLER_PACKAGE_NAME, APK_MIME_TYPE);
            if (packageInstallerPackage != null) {
                mNonLauncherApps.add(packageInstallerPackage);
            }

            return mNonLauncherApps;
        }
    }

    /**
     * Queries for handler of a {@code mimeType} residing in a package with {@code packageName}
     * packageName.
     */
    private AppInfo getFileHandlerForMimeType(String packageName, String mimeType) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setPackage(packageName);
        // A content URI with the APK MIME type matches activities that open APK files;
        // MATCH_DEFAULT_ONLY then keeps only activities that accept the default category.
        intent.setDataAndType(Uri.parse(CONTENT_SCHEME), mimeType);

        final List<ResolveInfo> appInfo =
                packageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        // Zero matches and more than one match both return null, so the caller adds nothing in
        // either case.
        if (appInfo.size() == 0) {
            Log.e("ArcPackageManagerUtil", "Cannot find " + packageName + " app.");
            return null;
        }

        if (appInfo.size() > 1) {
            Log.wtf(
                    "ArcPackageManagerUtil",
                    "Found multiple activities for "
                            + packageName
                            + " package. We should never find more than one activity.");
            return null;
        }

        return mResolveInfoConversionUtil.convertResolveInfoToAppInfo(
                appInfo.get(0) /* resolveInfo */,
                isUserDisallowedToUninstallApps() /* disableUninstall */);
    }

    private PackageManager packageManager() {
        return mContext.getPackageManager();
    }

    private boolean isUserDisallowedToUninstallApps() {
        final Bundle restrictions = mContext.getSystemService(UserManager.class).getUserRestrictions();
        // Either restriction is enough to disallow uninstalling; a missing key counts as not
        // restricted.
        return restrictions.getBoolean(UserManager.DISALLOW_APPS_CONTROL, false /* defaultValue */)
                || restrictions.getBoolean(
                        UserManager.DISALLOW_UNINSTALL_APPS, false /* defaultValue */);
    }

    /**
     * Checks whether a package should appear in ARC app list. Packages in {@link #sHiddenPackages}
     * are hidden. Web app APKs are shown only if PAI generation is enabled.
     */
    private boolean shouldShowPackage(ResolveInfo info) {
        if (sHiddenPackages.contains(info.activityInfo.packageName)) {
            return false;
        }

        // Packages that are not web apps are always shown; web app APKs follow
        // mPaiGenerationEnabled, which stays false until setPaiGenerationEnabled is called.
        if (!WebAppHelper.isValidWebAppApk(mContext, info.activityInfo.packageName)) {
            return true;
        }

        return mPaiGenerationEnabled;
    }

    private boolean isPackageBlockedToUninstall(String packageName) {
        try {
            // Asks the package manager binder whether uninstall is blocked for this package for
            // the current user.
            return ActivityThread.getPackageManager()
                    .getBlockUninstallForUser(packageName, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.e("ArcPackageManagerUtil", "Failed to connect to PackageManagerService");
            // A failed query reports the package as not blocked, so only the other sticky
            // conditions can then lock the app.
            return false;
        }
    }

    /**
     * Returns the finalized launch bounds type: 0 (normal), 1 (phone), 2 (tablet) or
     * 3 (maximized).
     *
     * The maximize, phone size and tablet size bits of {@code launchBoundsType} take precedence.
     * Otherwise the activity meta data is used if specified, and unknown meta data values yield
     * the normal type. If meta data is absent or "system-default", the
     * persist.sys.ui.launch_window_size system property decides.
     */
    private int getFinalizedLaunchBoundsType(ActivityInfo activityInfo, int launchBoundsType) {
        // The bit checks run in the order maximize, phone, tablet, and the first set bit wins: a
        // value of 6 has both the phone and tablet bits and yields 1.
        if (isMaximizeLaunchType(launchBoundsType)) {
            return 3;
        }
        if (isPhoneSizeLaunchType(launchBoundsType)) {
            return 1;
        }
        if (isTabletSizeLaunchType(launchBoundsType)) {
            return 2;
        }

        // Check per activity meta-tag.
        if (activityInfo.metaData != null) {
            // The meta data spells it "maximize" while the system property below uses "maximized";
            // each spelling is matched only in its own switch.
            final String activityAttr =
                    activityInfo.metaData.getString("WindowManagerPreference:FreeformWindowSize");
            if (activityAttr != null) {
                switch (activityAttr) {
                    case "tablet":
                        return 2;
                    case "phone":
                        return 1;
                    case "maximize":
                        return 3;
                    case "system-default":
                        // Use the system property below.
                        break;
                    // Any other non-null meta data value yields 0 without consulting the property.
                    default:
                        return 0;
                }
            }
        }

        // If per activity meta-tag is not defined then just rely on the system property.
        final String sysPropValue =
                SystemProperties.get("persist.sys.ui.launch_window_size", "default");
        // For example, no launch bits, meta data "system-default" and the property set to
        // "maximized" give 3; an unset property reads as "default" and gives 0.
        switch (sysPropValue) {
            case "tablet":
                return 2;
            case "maximized":
                return 3;
            case "phone":
                return 1;
            case "default":
                // fallthrough
            default:
                return 0;
        }
    }

    public void refreshAppListForPackage(
            String packageName, /* package name to refresh activities for or null to update all */
            final String requestedPackage, /* original package name to track request origin */
            final AppHost appHost) {
        // getAppList runs on the executor and this method returns at once; the result and any
        // failure are handled by the callbacks below.
        getAppList(packageName)
                .thenAccept(
                        appInfoList -> {
                            // The refreshed list is reported under packageName, which is null for
                            // a full refresh, while the log line names requestedPackage.
                            appHost.onPackageAppListRefreshed(
                                    packageName,
                                    appInfoList.toArray(new AppInfo[appInfoList.size()]));
                            Log.i(
                                    "ArcPackageManagerUtil",
                                    "Package "
                                            + requestedPackage + " with " + appInfoList.size()
                                        + " activities.");
                        })
                .exceptionally(
                        t -> {
                            // Failures from the query and from the AppHost call both end up here;
                            // returning null completes the chain after logging.
                            Log.wtf(
                                    "ArcPackageManagerUtil",
                                    t);
                            return null;
                        });
    }

    /**
     * These helpers test single bits of the launch bounds value: 8 for force-unresizable, 1 for
     * maximize, 2 for phone and 4 for tablet.
     */
    private boolean isForceUnresizeType(int launchBoundsType) {
        return (launchBoundsType & 8) != 0;
    }

    private boolean isMaximizeLaunchType(int launchBoundsType) {
        return (launchBoundsType & 1) != 0;
    }

    private boolean isPhoneSizeLaunchType(int launchBoundsType) {
        return (launchBoundsType & 2) != 0;
    }

    private boolean isTabletSizeLaunchType(int launchBoundsType) {
        return (launchBoundsType & 4) != 0;
    }

    /** Utility class for converting {@link ResolveInfo} candidates to {@link AppInfo}. */
    class ResolveInfoToAppInfo implements ResolveInfoConversionUtil {
        @Override
        public AppInfo convertResolveInfoToAppInfo(ResolveInfo info, boolean disableUninstall) {
            // Fills one AppInfo from a resolved activity. Failures in the optional lookups are
            // logged and leave the related fields at their initial values rather than dropping the
            // app.
            final AppInfo appInfo = new AppInfo();

            appInfo.name = info.loadLabel(packageManager()).toString();
            appInfo.packageName = info.activityInfo.packageName;
            appInfo.activity = info.activityInfo.name;
            // A missing applicationInfo gives CATEGORY_UNDEFINED.
            appInfo.appCategory =
                    (info.activityInfo.applicationInfo != null)
                            ? info.activityInfo.applicationInfo.category
                            : ApplicationInfo.CATEGORY_UNDEFINED;

            final int uid;
            int allowlistedDefaultLaunchBoundsType = 0;

            // MinecraftEdu's category is overridden to be GAME.
            if ("com.mojang.minecraftedu".equals(appInfo.packageName)) {
                appInfo.appCategory = ApplicationInfo.CATEGORY_GAME;
            }

            try {
                // If getPackageUid fails, neither the notification flag nor the allowlisted bounds
                // type is fetched; if the notification call throws, the bounds type is skipped too
                // and stays 0.
                uid =
                        packageManager()
                                .getPackageUid(info.activityInfo.packageName, UserHandle.myUserId());
                appInfo.notificationsEnabled =
                        mNotificationManager.areNotificationsEnabledForPackage(
                                info.activityInfo.packageName, uid);

                allowlistedDefaultLaunchBoundsType =
                        mArcWindowManager.getAllowlistedDefaultLaunchBoundsType(
                                info.activityInfo.packageName);
            } catch (PackageManager.NameNotFoundException | RemoteException e) {
                Log.e(
                        "ArcPackageManagerUtil",
                        "Cannot obtain notificationsEnabled flag",
                        e);
            }

            appInfo.initialLayout = new WindowLayout();

            // Apps flagged as force-unresizable are not resizable unless the system property
            // persist.sys.ui.force_unresizable is set to false.
            boolean forceUnresizable =
                    SystemProperties.getBoolean("persist.sys.ui.force_unresizable", true);

            // resizable is false only when the property is true (its default) and bit 8 is set.
            // For example, an allowlisted value of 9 gives resizable false and, through the
            // maximize bit, layout type 3.
            appInfo.initialLayout.resizable =
                    !forceUnresizable || !isForceUnresizeType(allowlistedDefaultLaunchBoundsType);
            appInfo.initialLayout.type =
                    getFinalizedLaunchBoundsType(info.activityInfo,
                                                 allowlistedDefaultLaunchBoundsType);

            // We should disable uninstall option if any of the following:
            // (1) user restrictions disallow uninstalling apps; or
            // (2) app is system App; or
            // (3) app is blocked from being uninstalled.
            appInfo.sticky =
                    disableUninstall
                            || mSystemPackages.contains(appInfo.packageName)
                            || isPackageBlockedToUninstall(appInfo.packageName);

            appInfo.suspended =
                    packageManager()
                            .isPackageSuspendedForUser(
                                    info.activityInfo.packageName, UserHandle.myUserId());

            // Read versionName from the system.
            try {
                // If the package can no longer be found, versionName stays unset and conversion
                // continues.
                appInfo.versionName =
                        packageManager()
                                .getPackageInfo(appInfo.packageName, 0 /* flags */)
                                .versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("ArcPackageManagerUtil", "Cannot obtain version name.", e);
            }

            // Read app and data sizes for package using StorageStatsManager.
            try {
                // Sizes are queried for the package's storage volume and the current user, with
                // this app's own package name as the calling package.
                StorageStats stats = mStorageStatsManager.queryStatsForPackage(
                    StorageManager.convert(info.activityInfo.applicationInfo.storageUuid),
                    appInfo.packageName,
                    mContext.getUserId(),
                    mContext.getPackageName());
                appInfo.appStorage = new AppStorage();
                appInfo.appStorage.appSizeInBytes = stats.getAppBytes();
                // The data size is the getDataBytes value, which already includes the cache; for
                // example, 40 MB of data of which 10 MB is cache reports 40 MB. The app size is the
                // getAppBytes value alone.
                appInfo.appStorage.dataSizeInBytes = stats.getDataBytes();
            } catch (RemoteException e) {
                // On RemoteException appStorage is left unset and the entry is still returned.
                Log.e("ArcPackageManagerUtil", "Failed to get app and data size");
            }

            // Every entry built here has needFixup cleared.
            appInfo.needFixup = false;
            return appInfo;
        }
    }
}
