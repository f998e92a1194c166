/*
 * Routes package added, removed and changed broadcasts, which carry package: data URIs, to two
 * consumers. PackageInfoUpdater arrives later through a future, and PackageManagerUtil refreshes
 * the app list through AppHost. An AppHost version of 14 or higher does two things: it enables
 * app-list refreshes, and it makes the remove half of a package update get ignored. Updates of one
 * specific package that arrive with the replacing flag set also queue kill-log processing on a
 * single background thread.
 */
package org.chromium.arc.applauncher.app.broadcast;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Log;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.chromium.arc.applauncher.app.PackageInfoUpdater;
import org.chromium.arc.applauncher.app.util.ArcAmKillLogProcessor;
import org.chromium.arc.applauncher.app.util.PackageManagerUtil;
import org.chromium.arc.applauncher.broadcast.ArcBroadcastReceiver;
import org.chromium.arc.mojom.AppHost;

/**
 * BroadcastReceiver for package manager events sent by the system.
 */
public class PackageManagerEventReceiver extends ArcBroadcastReceiver {
    /**
     * Work chained with thenAccept runs once the future completes, so an event that arrives before
     * the updater exists is deferred rather than dropped. If the future never completes normally,
     * those callbacks never run.
     */
    private final CompletableFuture<PackageInfoUpdater> mPackageInfoUpdater;
    private final PackageManagerUtil mPackageManagerUtil;
    private final AppHost mAppHost;
    private final int mAppHostVersion;
    private final ArcAmKillLogProcessor mKillLogProcessor;
    private final ExecutorService mExecutorService;

    public PackageManagerEventReceiver(Context context,
            CompletableFuture<PackageInfoUpdater> packageInfoUpdater,
            PackageManagerUtil packageManagerUtil, AppHost appHost, int appHostVersion) {
        super(context,
                /* action= */ new String[] {Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_REMOVED,
                        Intent.ACTION_PACKAGE_CHANGED},
                null);

        mPackageInfoUpdater = packageInfoUpdater;
        mPackageManagerUtil = packageManagerUtil;
        mAppHost = appHost;
        mAppHostVersion = appHostVersion;

        mKillLogProcessor = new ArcAmKillLogProcessor();
        // With a single thread, kill-log processing runs off the broadcast thread, one run at a
        // time, in submission order.
        mExecutorService = Executors.newSingleThreadExecutor();
    }

    @Override
    protected void setupFilter(IntentFilter filter) {
        super.setupFilter(filter);
        // Package broadcasts carry package:<name> data URIs. An IntentFilter without a matching
        // data scheme does not match intents that have data, so this line is required.
        filter.addDataScheme("package");
    }

    @Override
    protected void onBroadcast(Intent intent) {
        Uri data = intent.getData();
        // For package:com.example.app the scheme-specific part is com.example.app.
        String packageName = data.getSchemeSpecificPart();
        if (packageName == null || packageName.length() == 0) {
            // Ignore the intent.
            Log.e(getTag(), "Invalid package manager event was received: " + intent + ".");
            return;
        }
        // EXTRA_REPLACING is true on the remove/add pair that the system sends during an update.
        // It defaults to false when absent.
        boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
        Log.d(getTag(),
                "Package manager event:" + intent + ". Package:" + packageName + ". Replacing: "
                        + replacing + ".");

        switch (intent.getAction()) {
            case Intent.ACTION_PACKAGE_ADDED:
                handlePackageAdded(packageName, replacing);
                break;
            case Intent.ACTION_PACKAGE_REMOVED:
                handlePackageRemoved(packageName, replacing);
                break;
            case Intent.ACTION_PACKAGE_CHANGED:
                handlePackageChanged(packageName);
                break;
            default:
                Log.e(getTag(), "Unexpected package manager event: " + intent + ".");
        }
    }

    private void handlePackageAdded(String packageName, boolean replacing) {
        refreshAppListForPackage(packageName, "added");

        // The updater is scheduled on every add, including the add half of an update, so an update
        // reaches it as an add rather than a remove plus an add.
        mPackageInfoUpdater.thenAccept(
                packageInfoUpdater -> packageInfoUpdater.schedulePackageAdded(packageName));

        // We need to run code below only if Google Play services were updated. In this case,
        // replacing passed as true.
        if (!packageName.equals("com.google.android.gms") || !replacing) return;
        // Processing is handed to the executor so the broadcast callback returns without waiting
        // for it.
        mExecutorService.execute(() -> { mKillLogProcessor.processLogs(); });
    }

    private void handlePackageRemoved(String packageName, boolean replacing) {
        // With an AppHost below 14, the remove half of an update is forwarded as an ordinary
        // removal, followed by the add.
        if (replacing && mAppHostVersion >= 14) {
            // While package update, we do get ACTION_REMOVED event with replacing = true at first
            // and ACTION_ADDED event after that. We should ignore removed event.
            Log.d(getTag(), "Remove package " + packageName + " is ignored because it is updating.");
            return;
        }

        Log.d(getTag(), "Remove package " + packageName + ".");
        mPackageInfoUpdater.thenAccept(
                packageInfoUpdater -> packageInfoUpdater.schedulePackageRemoved(packageName));
    }

    private void handlePackageChanged(String packageName) {
        // A change only refreshes the app list; the updater is not told about it.
        refreshAppListForPackage(packageName, "updated");
    }

    private void refreshAppListForPackage(String packageName, String reason) {
        // Below version 14 no refresh happens at all. In that case an added package reaches only
        // the updater, and a changed package reaches nothing.
        if (mAppHostVersion < 14) {
            Log.e(getTag(), "Ignoring call to refreshAppList due to incompatible AppHost.");
            return;
        }

        mPackageManagerUtil.refreshAppListForPackage(packageName, reason, mAppHost);
    }
}
