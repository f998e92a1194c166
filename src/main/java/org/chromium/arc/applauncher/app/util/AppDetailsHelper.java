/*
 * Asks a service in the org.chromium.arc.gms package for the details of one package. It answers an
 * IsInstallableResponse with true only when the returned Bundle holds a title, a non-negative star
 * rating and a details PendingIntent. runIsInstallable builds the intent with a Messenger over a
 * new AppDetailsHandler, starts the service and arms a 7000 ms timeout. The handler runs on the
 * main looper and turns the first reply or the timeout into a single boolean. A missing package
 * name or a failed service start is answered directly instead.
 */
package org.chromium.arc.applauncher.app.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import org.chromium.arc.mojom.AppInstance;

/**
 * Helper class for fetching app details for the ePAI flow. It runs the app details flow on the
 * GMS side and reports whether valid app details were returned.
 */
public class AppDetailsHelper {
    private static final String TAG = "ArcAppDetailsHelper";
    private static final String ACTION_GET_APP_DETAILS =
            "org.chromium.arc.gms.action.GET_APP_DETAILS";
    private static final int MESSAGE_GET_APP_DETAILS_COMPLETE = 10;
    private static final int MESSAGE_TIMEOUT = 11;
    // The amount of time the helper will wait for the app details to finish.
    private static final int MESSAGE_TIMEOUT_MILLISECONDS = 7000;

    // Private helper to verify all the data in an app details bundle exists and is valid.
    private static boolean verifyAppBundle(final Bundle result) {
        String title = result.getString("title");
        // A missing star_rating reads as -1.0f, which fails the rating < 0.0f test below. A real
        // rating of 0.0 still passes.
        float rating = result.getFloat("star_rating", -1.0f);
        PendingIntent intent = result.getParcelable("details_intent");

        // Check that at all of these aren't like empty or -1.0f to make sure we have a valid
        // app bundle.
        if (title == null || rating < 0.0f || intent == null) {
            Log.e(TAG, "Provided app data was empty");
            return false;
        }
        return true;
    }

    // Handler which is used for app details fetching completion; it reports the result once and
    // fails the request on timeout.
    private static class AppDetailsHandler extends Handler {
        /**
         * Set to null after the first answer, which is what limits the handler to one report.
         * Later messages only log. Every handleMessage call runs on the main looper's thread.
         */
        private AppInstance.IsInstallableResponse mResponse;

        public AppDetailsHandler(AppInstance.IsInstallableResponse response) {
            super(Looper.getMainLooper());
            mResponse = response;
        }

        private void sendResponse(boolean answer) {
            if (mResponse == null) {
                Log.wtf(TAG, "Result already reported");
                return;
            }
            mResponse.call(answer);
            mResponse = null;
        }

        @Override
        public void handleMessage(Message msg) {
            // Every message removes the pending timeout. A completion that arrives first cancels
            // the timeout. If the timeout fires first, mResponse is already null when a late
            // completion arrives, so that completion is only logged.
            removeMessages(MESSAGE_TIMEOUT);
            switch(msg.what) {
                case MESSAGE_TIMEOUT:
                    Log.w(TAG, "App details request failed due to timeout.");
                    sendResponse(false);
                    return;
                case MESSAGE_GET_APP_DETAILS_COMPLETE:
                    // A completion with no data bundle is answered false rather than passed to
                    // verifyAppBundle, which reads from the bundle without a null check.
                    final Bundle result = msg.getData();
                    if (result == null) {
                        Log.wtf(TAG, "No data returned for app details request");
                        sendResponse(false);
                        return;
                    }
                    // The reply is true only when all three fields checked by verifyAppBundle are
                    // present and valid.
                    sendResponse(verifyAppBundle(result));
                    return;
                default:
                    Log.wtf(TAG, "Unexpected message id " + msg.what + "; failing request.");
                    sendResponse(false);
                    return;
            }

        }
    }

    /**
     * Starts the app details flow for the given package and reports whether it is installable.
     *
     * @param context The context in which we want to get app details for.
     * @param packageName The package name of the app we are trying to get info about.
     * @param response The IsInstallable response which we will call with the result of trying to
     *                 fetch app details.
     */
    public static void runIsInstallable(
            /* @NotNull */ Context context,
            /* @Nullable */ String packageName,
            /* @NotNull */ AppInstance.IsInstallableResponse response) {
        // A null package name is answered false immediately. No service is started and no handler
        // exists yet, so the response is called directly.
        if (packageName == null) {
            Log.e(TAG, "No package name provided.");
            response.call(false);
            return;
        }

        final Intent intent = new Intent(ACTION_GET_APP_DETAILS);
        intent.setPackage("org.chromium.arc.gms");
        final Handler handler = new AppDetailsHandler(response);
        final Messenger messenger = new Messenger(handler);
        intent.putExtra("messenger", messenger);
        intent.putExtra("package_name", packageName);

        // On a failed start, the handler has been created but no timeout is armed, so this direct
        // false is the only answer.
        if (context.startForegroundService(intent) == null) {
            Log.wtf(TAG, "Could not start service for Details service");
            response.call(false);
            return;
        }
        // The timeout is armed only after the service has started. If no completion arrives within
        // 7000 ms, the handler answers false.
        handler.sendMessageDelayed(Message.obtain(handler, MESSAGE_TIMEOUT),
                MESSAGE_TIMEOUT_MILLISECONDS);
    }
}
