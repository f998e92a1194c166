/*
 * Bridges app-search queries to a Play Store proxy service reached over Binder, and turns its
 * answers into AppDiscoveryResult arrays for a response callback. A caller first binds with
 * bindToPlayStoreProxyServiceAndWaitForConnection, then issues getRecentAndSuggestedApps. Each
 * query gets a fresh request code plus the session id of the current connection, asks the service
 * to cancel the previous request code, and calls findApps with a receiver. The receiver and the
 * deadline callback both end in handleResults, which filters and converts the apps before calling
 * the response. The service reference, bound flag, session id and request code are shared state
 * guarded by the ServiceConnection object's monitor.
 */
package org.chromium.arc.applauncher.app.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.internal.annotations.GuardedBy;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.chromium.arc.DeadlineCallbackNotifier;
import org.chromium.arc.ExactlyOnceCallback;
import org.chromium.arc.appdiscoveryservice.IArcAppDiscoveryReceiver;
import org.chromium.arc.appdiscoveryservice.IArcAppDiscoveryService;
import org.chromium.arc.appdiscoveryservice.PlayStoreAppInfo;
import org.chromium.arc.mojom.AppDiscoveryResult;
import org.chromium.arc.mojom.AppInstance;
import org.chromium.arc.util.IconParameters;
import org.chromium.arc.util.IconUtil;

/**
 * Helper for IArcAppDiscoveryService API.
 */
public class PlayStoreAppSearchHelper {
    private static final String TAG = "ArcPlayAppSearchHelper";

    private static final int SETUP_SERVICE_BIND_TIMEOUT_MS = 2000;
    private static final int GET_SUGGESTIONS_TIMEOUT_SEC = 2;

    /**
     * Carries the apps from one findApps answer and whether the service marked that answer
     * canceled (status code 2); complete turns that flag into request state 1 instead of 0.
     */
    private static class SearchResults {
        public final List<PlayStoreAppInfo> mApps;
        public final boolean mCanceled;

        public SearchResults(List<PlayStoreAppInfo> apps, boolean canceled) {
            mApps = apps;
            mCanceled = canceled;
        }
    }

    /**
     * Shared empty list passed to handleResults on failure paths, so its loop is skipped and the
     * response gets an empty array with only the request state.
     */
    private static final List<PlayStoreAppInfo> EMPTY_RESULTS = new ArrayList<>();

    private final ServiceConnection mPlayStoreProxyServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(
                ComponentName className, final IBinder service) {
            synchronized (mPlayStoreProxyServiceConnection) {
                // Each new connection bumps the session id, and handleResults rejects any app
                // whose sessionId differs: a request sent in session 2 that gets an app tagged 1
                // ends with state 9.
                mPlayStoreProxyService =
                        IArcAppDiscoveryService.Stub.asInterface(service);
                // Updates the session id corresponding to this combination of
                // PlayStoreAppSearchHelper and mPlayStoreProxyService.
                ++mAppDiscoverySessionId;
                // Runs while the monitor is held, so the waiting binder thread wakes only after
                // the service field and session id are both set.
                mPlayStoreProxyServiceConnection.notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect, new queries are dropped with state 3 and the failure path skips
            // the remote cancel, until onServiceConnected runs again with a new session id.
            synchronized (mPlayStoreProxyServiceConnection) {
                // Drops the cached service instance.
                mPlayStoreProxyService = null;
            }
        }
    };

    /**
     * Pairs a DeadlineCallbackNotifier with the request state that the callback reads through
     * getRequestState; the state starts at 7 and keeps that value if neither cancel nor complete
     * runs before the callback fires.
     */
    private static class TimeoutNotifierWrapper {
        private int mRequestState;
        private DeadlineCallbackNotifier<SearchResults> mNotifier;

        public TimeoutNotifierWrapper() {
            mRequestState = 7;
        }

        /**
         * Must run before cancel or complete, since both dereference mNotifier;
         * getRecentAndSuggestedApps calls it before any path that can end the request.
         */
        public void startWithDeadline(ExactlyOnceCallback<SearchResults> callback, Handler handler,
                int delay, TimeUnit timeUnit) {
            mNotifier =
                    new DeadlineCallbackNotifier<>(callback);
            mNotifier.setDeadline(handler, delay, timeUnit);
        }

        public void cancel(int requestState) {
            // The state is written before the notifier is told, so any callback the notifier runs
            // afterwards reads the new value rather than the previous one.
            mRequestState = requestState;
            mNotifier.cancel(true);
        }

        public void complete(SearchResults result) {
            // Maps the canceled flag to state 1 and a normal answer to 0, the same states
            // convertStatusCodeToRequestState gives for status codes 2 and 1.
            mRequestState =
                    result.mCanceled ? 1 : 0;
            mNotifier.complete(result);
        }

        public int getRequestState() {
            return mRequestState;
        }
    }

    private final Context mContext;

    /**
     * Null until onServiceConnected runs, and null again after a disconnect or unbind; every use
     * checks it under the connection monitor.
     */
    @GuardedBy("mPlayStoreProxyServiceConnection")
    private IArcAppDiscoveryService mPlayStoreProxyService;

    /**
     * Records whether bindService succeeded, so unbind calls unbindService only for a binding that
     * was made.
     */
    @GuardedBy("mPlayStoreProxyServiceConnection")
    private boolean mPlayStoreProxyServiceBound = false;

    /**
     * Incremented on each connection and captured by every request; results tagged with another
     * session are discarded by handleResults.
     */
    @GuardedBy("mPlayStoreProxyServiceConnection")
    private int mAppDiscoverySessionId = 0;
    /**
     * Last request code handed out; the first query uses 1, and each query asks the service to
     * cancel its own code minus one, which is the previous query.
     */
    @GuardedBy("mPlayStoreProxyServiceConnection")
    private int mAppDiscoveryRequestCode = 0;

    public PlayStoreAppSearchHelper(Context context) {
        mContext = context;
    }

    /**
     * Binds to IArcAppDiscoveryService and waits a limited time for the connection.
     */
    public void bindToPlayStoreProxyServiceAndWaitForConnection() {
        synchronized (mPlayStoreProxyServiceConnection) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(
                    "org.chromium.arc.gms", "org.chromium.arc.gms.playstore.PlayStoreProxyService"));

            // bindService returns false when the service can't be bound; the wait below still runs
            // and simply times out, because no connection arrives.
            mPlayStoreProxyServiceBound = mContext.bindService(
                    intent, mPlayStoreProxyServiceConnection, Context.BIND_AUTO_CREATE);

            try {
                // The deadline is fixed once, so repeated waits never stretch the 2000 ms total;
                // wait releases the monitor, which lets onServiceConnected enter and notify.
                final long deadline =
                        System.currentTimeMillis() + SETUP_SERVICE_BIND_TIMEOUT_MS;
                while (true) {
                    // Recomputed on every pass because wait can return early on a spurious wakeup;
                    // after 2000 ms with no connection the method returns with a null service, and
                    // later queries are dropped.
                    long remaining = deadline - System.currentTimeMillis();
                    if (remaining <= 0 || mPlayStoreProxyService != null) {
                        break;
                    }
                    mPlayStoreProxyServiceConnection.wait(remaining);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag that wait cleared, so callers can still see the
                // interrupt.
                Thread.currentThread().interrupt();
                Log.e(TAG, "Failed to wait for Play Store service.");
            }
        }
    }

    public void unbindFromPlayStoreProxyService() {
        synchronized (mPlayStoreProxyServiceConnection) {
            // Skips unbinding when bindService failed or unbind already ran, since unbindService
            // throws for a connection that isn't registered.
            if (!mPlayStoreProxyServiceBound) {
                return;
            }

            mContext.unbindService(mPlayStoreProxyServiceConnection);
            // Cleared here because onServiceDisconnected is not called for a deliberate unbind.
            mPlayStoreProxyService = null;
            mPlayStoreProxyServiceBound = false;
        }
    }

    /**
     * Queries the Play Store for recent and suggested apps matching the query and reports
     * them through the response.
     */
    public void getRecentAndSuggestedApps(
            String query, int maxResults,
            AppInstance.GetRecentAndSuggestedAppsFromPlayStoreResponse response) {
        int currentRequestCode;
        int currentSessionId;
        // Assigns a new request code and captures the current session id.
        synchronized (mPlayStoreProxyServiceConnection) {
            // Request code and session id are read under the same lock, so each query gets a
            // unique code tied to one connection; with two queries the second gets code 2 and
            // cancels code 1.
            currentRequestCode = mAppDiscoveryRequestCode + 1;
            mAppDiscoveryRequestCode = currentRequestCode;
            currentSessionId = mAppDiscoverySessionId;
        }

        // Registers to get notified on timeout and/or completion/cancellation of the current
        // request.
        TimeoutNotifierWrapper timeoutNotifier = new TimeoutNotifierWrapper();
        // The notifier is created before any path that can cancel or complete it, since those
        // paths call into mNotifier.
        timeoutNotifier.startWithDeadline(new ExactlyOnceCallback<SearchResults>() {
            @Override
            public void onSuccess(SearchResults result) {
                // A successful completion passes the service's apps on, together with whatever
                // state cancel or complete stored.
                handleResults(timeoutNotifier.getRequestState(),
                        currentSessionId, currentRequestCode, result.mApps, response);
            }

            @Override
            public void onFailure(Throwable cause) {
                Log.e(TAG,
                        "findApps request (request code: " + currentRequestCode + ") failed.",
                        cause);
                // Tries to cancel the failed request code on the service before reporting empty
                // results; with no service connected, the empty result is reported straight away.
                synchronized (mPlayStoreProxyServiceConnection) {
                    if (mPlayStoreProxyService == null) {
                        handleResults(timeoutNotifier.getRequestState(),
                                currentSessionId, currentRequestCode, EMPTY_RESULTS, response);
                        return;
                    }

                    try {
                        mPlayStoreProxyService.cancel(currentRequestCode);
                        handleResults(timeoutNotifier.getRequestState(),
                                currentSessionId, currentRequestCode, EMPTY_RESULTS, response);
                    } catch (RemoteException cancelException) {
                        Log.e(TAG,
                                "Failed to cancel a request from "
                                + "PlayStoreProxyService.",
                                cancelException);

                        // A failed remote cancel reports state 4, the same state used when
                        // cancelling the previous request fails, instead of the stored one.
                        handleResults(4,
                                currentSessionId,
                                currentRequestCode,
                                EMPTY_RESULTS,
                                response);
                    }
                }
            }
        }, new Handler(Looper.getMainLooper()), GET_SUGGESTIONS_TIMEOUT_SEC, TimeUnit.SECONDS);

        // Holds the monitor across the null check and both remote calls, so the service can't be
        // cleared or replaced between them.
        synchronized (mPlayStoreProxyServiceConnection) {
            // Fails the request immediately if the service isn't connected.
            if (mPlayStoreProxyService == null) {
                Log.e(TAG, "PlayStoreProxyService is not active, dropping a query.");
                timeoutNotifier.cancel(3);
                return;
            }

            // For the first query this cancels code 0, which no request ever used.
            try {
                // Cancels any unfinished search request sent from IArcAppDiscoveryService prior to
                // this.
                mPlayStoreProxyService.cancel(currentRequestCode - 1);
            } catch (RemoteException e) {
                Log.e(TAG, "Failed to cancel a request from PlayStoreProxyService.", e);
                timeoutNotifier.cancel(4);
                return;
            } catch (Exception e) {
                Log.wtf(TAG,
                        " Unexpected exception while cancelling a previous request.",
                        e);
                timeoutNotifier.cancel(13);
                return;
            }

            try {
                // Sends the query with the captured session id and request code; the service
                // replies through the receiver, which expects the same request code back.
                mPlayStoreProxyService.findApps(
                        currentSessionId, currentRequestCode, maxResults, false,
                        query, new IArcAppDiscoveryReceiver.Stub() {
                            @Override
                            public void onReceiveResults(
                                    int requestCode, int statusCode, List<PlayStoreAppInfo> apps) {
                                // An answer carrying another code ends this request with state 8,
                                // and none of its apps are used.
                                if (requestCode != currentRequestCode) {
                                    Log.wtf(TAG,
                                            "IArcAppDiscoveryReceiver.onReceiveResults, "
                                            + "result request code " + requestCode
                                            + " doesn't match the current request code "
                                            + currentRequestCode + ".");
                                    timeoutNotifier.cancel(8);
                                    return;
                                }

                                // Status codes 1 and 2 both deliver apps; any other status ends
                                // the request without apps, using the mapped state, e.g. status
                                // 100 gives 6.
                                if (statusCode == 1) {
                                    timeoutNotifier.complete(
                                            new SearchResults(apps, false /* canceled */));
                                } else if (statusCode == 2) {
                                    timeoutNotifier.complete(
                                            new SearchResults(apps, true /* canceled */));
                                } else {
                                    timeoutNotifier.cancel(
                                            convertStatusCodeToRequestState(statusCode));
                                }
                            }
                        });
            } catch (RemoteException e) {
                Log.e(TAG, "Failed to find apps from PlayStoreProxyService.", e);
                // State 5 marks a failed findApps, apart from state 4 for a failed cancel; any
                // other exception uses 13, as in the cancel step.
                timeoutNotifier.cancel(5);
            } catch (Exception e) {
                Log.wtf(TAG, "Failed to find apps from PlayStoreProxyService.", e);
                timeoutNotifier.cancel(13);
            }
        }
    }

    /**
     * Converts apps to AppDiscoveryResult records and calls the response with finalRequestState,
     * which the loop may overwrite: a request or session mismatch empties the list and stops, and
     * an invalid app is skipped but sets state 16 even when later apps are valid.
     */
    private void handleResults(int finalRequestState, int expectedSessionId, int expectedRequestCode,
            List<PlayStoreAppInfo> results,
            AppInstance.GetRecentAndSuggestedAppsFromPlayStoreResponse response) {
        List<AppDiscoveryResult> builtResults = new ArrayList<>();
        // Only the first invalid result is logged via Log.wtf(); later ones via Log.e().
        boolean fatalOnBadData = true;
        for (PlayStoreAppInfo app : results) {

            if (app.requestCode != expectedRequestCode) {
                Log.wtf(TAG,
                        "handleResults, skipping this request because one result's "
                        + "requestCode "
                        + app.requestCode
                        + " doesn't match the current "
                        + expectedRequestCode
                        + ".");

                // One stray app spoils the whole batch, so everything built so far is dropped and
                // state 8 is reported.
                finalRequestState = 8;
                builtResults.clear();
                break;
            }

            if (app.sessionId != expectedSessionId) {
                Log.wtf(TAG,
                        "handleResults, skipping this request because one result's "
                        + "sessionId "
                        + app.sessionId
                        + " doesn't match the current "
                        + expectedSessionId
                        + ".");

                // Same for a session mismatch, reported as state 9, such as apps tagged with the
                // session from before a reconnect.
                finalRequestState = 9;
                builtResults.clear();
                break;
            }

            // Invalid apps are skipped rather than ending the batch, so a reply with one bad app
            // out of three still returns two.
            if (!validateAppInfo(app, fatalOnBadData)) {
                fatalOnBadData = false;
                finalRequestState = 16;
                continue;
            }

            AppDiscoveryResult result = new AppDiscoveryResult();
            // Intents become URI strings with flags 0; isAppValid guarantees that at least one of
            // the two is non-null.
            result.launchIntentUri =
                    app.launchIntent == null ? null : app.launchIntent.toUri(0 /* flags */);
            result.installIntentUri =
                    app.installIntent == null ? null : app.installIntent.toUri(0 /* flags */);
            result.label = app.label;
            result.isInstantApp = app.isInstantApp;
            result.isRecent = app.isRecent;
            result.publisherName = app.publisherName;
            // A null price becomes an empty string; the other nullable fields are copied as they
            // are.
            result.formattedPrice = Objects.toString(app.formattedPrice, "");
            result.reviewScore = app.reviewScore;
            Resources res = mContext.getResources();
            // Both iconPngData and icon are built from the launcher bitmap, with parameters
            // derived from that same bitmap; without a bitmap both are left as the new record had
            // them and only a warning is logged.
            if (app.launcherIcon != null) {
                result.iconPngData = IconUtil
                                             .createIconAsPng(new BitmapDrawable(res, app.launcherIcon),
                                                     IconParameters.createForBitmap(res, app.launcherIcon))
                                             .iconPngData;
                result.icon =
                        IconUtil.createIconAsPng(
                                new BitmapDrawable(res, app.launcherIcon),
                                IconParameters.createForBitmap(res, app.launcherIcon));
            } else {
                Log.w(TAG, "PlayStoreAppInfo instance does not have an icon.");
            }
            result.packageName = app.packageName;

            builtResults.add(result);
        }

        // The array is always passed, and it is empty when every app was rejected or no apps came
        // back.
        response.call(finalRequestState,
                builtResults.toArray(new AppDiscoveryResult[builtResults.size()]));
    }

    /**
     * For a PlayStoreAppInfo, checks for its validity. A valid PlayStoreAppInfo must
     * have non-empty package name and non-empty label; its launch intent and
     * install intent cannot both be null.
     *
     * @param result    a PlayStoreAppInfo instance.
     * @param fatalOnBadData if set, logs errors via Log.WTF() otherwise via Log.E()
     * @return True if this instance is valid; False otherwise.
     */
    private static boolean validateAppInfo(PlayStoreAppInfo result, boolean fatalOnBadData) {
        return isAppValid(result,
                fatalOnBadData ? (String x) -> Log.wtf(TAG, x) : (String x) -> Log.e(TAG, x));
    }

    /**
     * For a PlayStoreAppInfo, checks for its validity. A valid PlayStoreAppInfo must
     * have non-empty package name and non-empty label; its launch intent and
     * install intent cannot both be null.
     *
     * @param result    a PlayStoreAppInfo instance.
     * @param logFunc   receives the error message if the instance is invalid.
     * @return True if this instance is valid; False otherwise.
     */
    private static boolean isAppValid(PlayStoreAppInfo result, Consumer<String> logFunc) {
        // The checks run in this order and stop at the first failure, so an app lacking both
        // intents and a label logs only the intent message.
        if (result.launchIntent == null && result.installIntent == null) {
            logFunc.accept("Invalid PlayStoreAppInfo: 'launchIntent' and 'installIntent' are "
                    + "both missing.");
            return false;
        }

        if (result.label == null || result.label.isEmpty()) {
            logFunc.accept("Invalid PlayStoreAppInfo: 'label' is missing.");
            return false;
        }

        if (result.packageName == null || result.packageName.isEmpty()) {
            logFunc.accept("Invalid PlayStoreAppInfo: 'packageName' is missing.");
            return false;
        }
        return true;
    }

    /**
     * Status codes 1 and 2 map to the same states that complete uses; any unknown code is logged
     * and becomes -1.
     */
    private static int convertStatusCodeToRequestState(int statusCode) {
        switch (statusCode) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 14;
            case 4:
                return 15;
            case 100:
                return 6;
            case 101:
                return 11;
            case 102:
                return 12;
            default:
                Log.wtf(TAG, "Unexpected status code " + statusCode);
                return -1;
        }
    }
}
