/*
 * Binds to a shortcuts service in the org.chromium.arc.home package, forwards shortcut queries and
 * launches to it, and converts AppShortcutItemInfo results into arrays of mojom AppShortcutItem.
 * Callers bind first with bindToAppShortcutsArcHomeServiceAndWaitForConnection, which blocks for
 * up to 2 seconds. While no binder is held, queries answer with an empty array and launches are
 * only logged. The service reference and the bound flag are shared between caller threads and the
 * connection callbacks under mArcHomeServiceLock. Each query routes its reply, its failure or a
 * 2-second deadline through a DeadlineCallbackNotifier.
 */
package org.chromium.arc.applauncher.app.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.internal.annotations.GuardedBy;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.chromium.arc.DeadlineCallbackNotifier;
import org.chromium.arc.ExactlyOnceCallback;
import org.chromium.arc.applauncher.AppShortcutItemInfo;
import org.chromium.arc.applauncher.IArcAppShortcutsReceiver;
import org.chromium.arc.applauncher.IArcAppShortcutsService;
import org.chromium.arc.mojom.AppInstance;
import org.chromium.arc.mojom.AppShortcutItem;
import org.chromium.arc.mojom.RawIconPngData;

/**
 * Helper class for binding to AppShortcutsArcHomeService and fetching App Shortcuts.
 */
public class AppShortcutsHelper {
    /**
     * Shared by every failure path of both queries. This class only iterates it in
     * parseAppShortcutItemInfos and never adds to it.
     */
    private static final List<AppShortcutItemInfo> EMPTY_RESULTS = new ArrayList<>();

    private final Object mArcHomeServiceLock = new Object();

    // Access to mAppShortcutsArcHomeService and mAppShortcutsArcHomeServiceBound should be guarded
    // by mArcHomeServiceLock
    @GuardedBy("mArcHomeServiceLock")
    private IArcAppShortcutsService mAppShortcutsArcHomeService;
    @GuardedBy("mArcHomeServiceLock")
    private boolean mAppShortcutsArcHomeServiceBound = false;

    /**
     * onServiceConnected stores the binder and wakes the waiting bind call. onServiceDisconnected
     * clears the binder, so later calls take the not-active path until a reconnect. The bound flag
     * is left untouched in both, so unbinding still happens.
     */
    private final ServiceConnection mAppShortcutsArcHomeServiceConnection =
        new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                synchronized (mArcHomeServiceLock) {
                    mAppShortcutsArcHomeService = IArcAppShortcutsService.Stub.asInterface(service);
                    // notifyAll is called while holding the lock, as wait/notify requires. It
                    // wakes the loop in the bind method.
                    mArcHomeServiceLock.notifyAll();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                synchronized (mArcHomeServiceLock) {
                    mAppShortcutsArcHomeService = null;
                }
            }
        };

    private final Context mContext;

    /**
     * Creates a helper for fetching App Shortcuts and Shortcut Global Query.
     */
    public AppShortcutsHelper(Context context) {
        mContext = context;
    }

    /**
     * Binds to the AppShortcutsArcHomeService and waits until connected.
     */
    public void bindToAppShortcutsArcHomeServiceAndWaitForConnection() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(
                    "org.chromium.arc.home",
                    "org.chromium.arc.home.ArcAppShortcutsArcHomeService"));
        synchronized (mArcHomeServiceLock) {
            // The result of bindService is recorded so that unbind only runs for a successful
            // bind. A false result still enters the wait loop below, which then simply times out
            // after 2 seconds.
            mAppShortcutsArcHomeServiceBound = mContext.bindService(intent,
                    mAppShortcutsArcHomeServiceConnection, Context.BIND_AUTO_CREATE);
            try {
                final long TIME_TO_WAIT_BINDING_MS = 2000;
                long endTime = System.currentTimeMillis() + TIME_TO_WAIT_BINDING_MS;
                // wait releases the lock so onServiceConnected can take it. The remaining time is
                // recomputed after every wake-up, so a spurious wake-up does not end the wait
                // early. For example, waking at 500 ms with no binder leads to a further wait of
                // about 1500 ms.
                while (true) {
                    long remaining = endTime - System.currentTimeMillis();
                    if (remaining <= 0 || mAppShortcutsArcHomeService != null) {
                        break;
                    }
                    mArcHomeServiceLock.wait(remaining);
                }

                // On timeout the binding is kept. A later onServiceConnected still fills in the
                // service for subsequent calls.
                if (mAppShortcutsArcHomeService == null) {
                    Log.e("ArcAppShortcutsHelper",
                          "Time out waiting for App Shortcuts Arc Home Service.");
                }
            } catch (InterruptedException e) {
                Log.e("ArcAppShortcutsHelper",
                      "Failed to wait for App Shortcuts Arc Home Service.", e);
            }
        }
    }

    /**
     * Unbinds from the AppShortcutsArcHomeService.
     */
    public void unbindFromAppShortcutsArcHomeService() {
        synchronized (mArcHomeServiceLock) {
            // Returns when bindService failed or unbind has already run, so repeated calls are
            // harmless.
            if (!mAppShortcutsArcHomeServiceBound) {
                return;
            }
            mContext.unbindService(mAppShortcutsArcHomeServiceConnection);
            // unbindService does not trigger onServiceDisconnected, so the reference is cleared
            // here. Without this, later calls would still use the old binder.
            mAppShortcutsArcHomeService = null;
            mAppShortcutsArcHomeServiceBound = false;
        }
    }

    /**
     * Perform shortcut global query against ArcAppShortcutsArcHomeService.
     * @param query Query will be used to search app shortcut items
     * @param maxResults The maximum number of results to return.
     * @param callback Callback to return the AppShortcutItem results.
     */
    public void getAppShortcutGlobalQueryItems(String query, int maxResults,
        final AppInstance.GetAppShortcutGlobalQueryItemsResponse callback) {
        // All outcomes reach the ExactlyOnceCallback below: a reply, the not-active case, a thrown
        // exception or the deadline. onFailure ignores the fault and answers with an empty array.
        final DeadlineCallbackNotifier notifier =
            new DeadlineCallbackNotifier(
                new ExactlyOnceCallback<List<AppShortcutItemInfo>>() {
                    @Override
                    public void onSuccess(List<AppShortcutItemInfo> result) {
                        handleGlobalQueryResults(result, callback);
                    }

                    @Override
                    public void onFailure(Throwable fault) {
                        handleGlobalQueryResults(EMPTY_RESULTS, callback);
                    }
                });
        final Handler handler = new Handler(Looper.getMainLooper());
        // The 2-second deadline uses a main-looper Handler and is set before the remote call, so a
        // service that never replies still leads to an answer.
        notifier.setDeadline(handler, 2, TimeUnit.SECONDS);

        synchronized (mArcHomeServiceLock) {
            if (mAppShortcutsArcHomeService == null) {
                Log.e("ArcAppShortcutsHelper", "AppShortcutsArcHomeService is not active");
                notifier.completeExceptionally(
                        new IllegalStateException("AppShortcutsArcHomeService is not active"));
            } else {
                try {
                    // Results arrive on the IArcAppShortcutsReceiver stub, which is a binder
                    // callback, and complete the notifier from there.
                    mAppShortcutsArcHomeService.getAppShortcutGlobalQueryItems(
                        query, maxResults, new IArcAppShortcutsReceiver.Stub() {
                            @Override
                            public void onReceiveResults(
                                List<AppShortcutItemInfo> resultsList) {
                                notifier.complete(resultsList);
                            }
                    });
                } catch (Exception e) {
                    Log.e("ArcAppShortcutsHelper",
                        "Failed to do getAppShortcutGlobalQueryItems from AppShortcutsArcHomeService.", e);
                    notifier.completeExceptionally(e);
                }
            }
        }
    }

    /**
     * Performs get app shortcut by AppShortcutsArcHomeService.
     * @param packageName The package name of the app whose shortcuts should be fetched
     * @param callback The callback to return the AppShortcutItem results.
     */
    public void getAppShortcutItems(String packageName,
            final AppInstance.GetAppShortcutItemsResponse callback) {
        final DeadlineCallbackNotifier notifier =
            new DeadlineCallbackNotifier(
                new ExactlyOnceCallback<List<AppShortcutItemInfo>>() {
                    @Override
                    public void onSuccess(List<AppShortcutItemInfo> result) {
                        handleResults(result, callback);
                    }

                    @Override
                    public void onFailure(Throwable fault) {
                        handleResults(EMPTY_RESULTS, callback);
                    }
                });
        final Handler handler = new Handler(Looper.getMainLooper());
        notifier.setDeadline(handler, 2, TimeUnit.SECONDS);

        synchronized (mArcHomeServiceLock) {
            if (mAppShortcutsArcHomeService == null) {
                Log.e("ArcAppShortcutsHelper", "AppShortcutsArcHomeService is not active");
                // This path fails with NullPointerException where the global query uses
                // IllegalStateException. Both become an empty array, because onFailure never looks
                // at the fault.
                notifier.completeExceptionally(new NullPointerException());
            } else {
                try {
                    mAppShortcutsArcHomeService.getAppShortcutItems(
                        packageName, new IArcAppShortcutsReceiver.Stub() {
                            @Override
                            public void onReceiveResults(List<AppShortcutItemInfo> resultsList) {
                                notifier.complete(resultsList);
                            }
                        });
                } catch (Exception e) {
                    Log.e("ArcAppShortcutsHelper",
                        "Failed to do getAppShortcutItems from AppShortcutsArcHomeService.", e);
                    notifier.completeExceptionally(e);
                }
            }
        }
    }

    /**
     * Perform launch app shortcut by AppShortcutsArcHomeService.
     * @param packageName The package name of the launch target shortcut item.
     * @param shortcutId The shortcut id of the launch target item.
     * @param displayId The Android display id to launch the shortcut on.
     */
    public void launchAppShortcutItem(String packageName, String shortcutId, int displayId) {
        synchronized (mArcHomeServiceLock) {
            // There is no callback for launches, so a missing service or a failed call results
            // only in a log line.
            if (mAppShortcutsArcHomeService == null) {
                Log.e("ArcAppShortcutsHelper", "AppShortcutsArcHomeService is not active");
            } else {
                try {
                    mAppShortcutsArcHomeService.launchAppShortcutItem(packageName, shortcutId, displayId);
                } catch (RemoteException e) {
                    Log.e("ArcAppShortcutsHelper",
                        "Failed to do launchAppShortcutItem from AppShortcutsArcHomeService.", e);
                }
            }
        }
    }

    /**
     * Copies each info field by field into a new mojom item. iconPng is stored both on the item
     * and as iconPngData inside the RawIconPngData. An empty input list gives an empty output
     * list.
     */
    private List<AppShortcutItem> parseAppShortcutItemInfos(List<AppShortcutItemInfo> resultsList) {
        List<AppShortcutItem> shortcutItemList = new ArrayList<>();

        for (AppShortcutItemInfo info: resultsList) {

            AppShortcutItem item = new AppShortcutItem();
            item.shortcutId = info.shortcutId;
            item.shortLabel = info.shortLabel;
            item.iconPng= info.iconPng;

            item.icon = new RawIconPngData();
            item.icon.isAdaptiveIcon = info.isAdaptiveIcon;
            item.icon.iconPngData = info.iconPng;
            item.icon.foregroundIconPngData = info.foregroundIconPng;
            item.icon.backgroundIconPngData = info.backgroundIconPng;

            item.packageName = info.packageName;
            item.type = info.type;
            item.rank = info.rank;
            shortcutItemList.add(item);
        }
        return shortcutItemList;
    }

    private void handleGlobalQueryResults(List<AppShortcutItemInfo> resultsList,
            final AppInstance.GetAppShortcutGlobalQueryItemsResponse callback) {
        List<AppShortcutItem> shortcutItemList = parseAppShortcutItemInfos(resultsList);
        // toArray is given an array of exactly the list's size, so it fills that array in order
        // and returns it. For example, 3 items produce a 3-element array.
        callback.call(shortcutItemList.toArray(new AppShortcutItem[shortcutItemList.size()]));
    }

    private void handleResults(List<AppShortcutItemInfo> resultsList,
            final AppInstance.GetAppShortcutItemsResponse callback) {
        List<AppShortcutItem> shortcutItemList = parseAppShortcutItemInfos(resultsList);
        // Same conversion as handleGlobalQueryResults, but answering the per-package
        // GetAppShortcutItemsResponse.
        callback.call(shortcutItemList.toArray(new AppShortcutItem[shortcutItemList.size()]));
    }
}
