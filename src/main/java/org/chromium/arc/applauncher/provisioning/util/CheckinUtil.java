/*
 * Asks the GMS helper package for the device's Android id, which exists only once the device has
 * checked in; an id of 0 means not checked in. Each query starts the helper's GET_ANDROID_ID
 * service with a Messenger wrapping a SingleMessageHandler, and the reply carries the id in its
 * data bundle. canBlock tells the helper whether it may hold the answer until a check-in in
 * progress has produced an id, and sets how long the query waits for the reply. A missing reply
 * or a failed service start fails the asynchronous query; the blocking forms read that as 0.
 */
package org.chromium.arc.applauncher.provisioning.util;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.chromium.arc.applauncher.util.SingleMessageHandler;

/**
 * Queries the check-in state and the Android id of the device.
 */
public class CheckinUtil {
    private static final String TAG = "ArcCheckinUtil";

    private static final String PACKAGE_GMS = "org.chromium.arc.gms";
    private static final String ACTION_GET_ANDROID_ID =
            "org.chromium.arc.gms.action.GET_ANDROID_ID";
    private static final String EXTRA_MESSENGER = "messenger";
    private static final String EXTRA_CAN_BLOCK = "can_block";
    private static final String EXTRA_ANDROID_ID = "android_id";

    private static final int MSG_ANDROID_ID = 1;
    private static final int MSG_ANDROID_ID_TIMEOUT = 2;

    /** How long a query that may block waits for the reply, in milliseconds. */
    private static final long TIMEOUT_BLOCKING_MS = 60000L;
    /** How long a query that must not block waits for the reply, in milliseconds. */
    private static final long TIMEOUT_NON_BLOCKING_MS = 5000L;
    /** Extra time a blocking caller waits beyond the query's own timeout. */
    private static final long TIMEOUT_GRACE_MS = 1000L;

    /**
     * Kept as given: the owning service creates this before its base context is attached, so
     * the context is only used when a query is made.
     */
    private final Context mContext;

    public CheckinUtil(Context context) {
        mContext = context;
    }

    /**
     * Returns whether the device is checked in, that is whether it has an Android id. A failed
     * query counts as not checked in.
     *
     * @param canBlock whether the query may wait for a check-in in progress.
     */
    public boolean isCheckedIn(boolean canBlock) {
        return getAndroidId(canBlock) != 0;
    }

    /**
     * Asynchronous form of {@link #isCheckedIn}. The future is completed on a handler thread; a
     * failed query completes it with false.
     *
     * @param canBlock whether the query may wait for a check-in in progress.
     */
    public CompletableFuture<Boolean> isCheckedInAsync(boolean canBlock) {
        return getAndroidIdAsync(canBlock)
                .thenApply(androidId -> androidId != 0)
                .exceptionally(e -> {
                    Log.w(TAG, "Checkin state query failed.", e);
                    return false;
                });
    }

    /**
     * Returns the Android id, blocking the calling thread until the helper replies.
     *
     * @param canBlock whether the query may wait for a check-in in progress.
     * @return the Android id, or 0 if the device is not checked in or the query failed.
     */
    public long getAndroidId(boolean canBlock) {
        try {
            return getAndroidIdAsync(canBlock)
                    .get(getTimeoutMs(canBlock) + TIMEOUT_GRACE_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Log.w(TAG, "Android id query was interrupted.", e);
        } catch (ExecutionException | TimeoutException e) {
            Log.w(TAG, "Android id query failed.", e);
        }
        return 0;
    }

    /**
     * Queries the Android id. The future is completed on a handler thread with the id, 0 meaning
     * not checked in, or exceptionally if the helper could not be started or did not reply in
     * time.
     *
     * @param canBlock whether the query may wait for a check-in in progress.
     */
    public CompletableFuture<Long> getAndroidIdAsync(boolean canBlock) {
        final CompletableFuture<Long> result = new CompletableFuture<>();
        final SingleMessageHandler handler = new SingleMessageHandler(
                "ArcAndroidIdHandler", MSG_ANDROID_ID, MSG_ANDROID_ID_TIMEOUT);
        handler.messageFuture().thenAccept(message -> {
            if (message.what == MSG_ANDROID_ID) {
                handler.removeMessages(MSG_ANDROID_ID_TIMEOUT);
                // A reply without the id reads as 0, not checked in.
                result.complete(message.getData().getLong(EXTRA_ANDROID_ID, 0L));
            } else {
                result.completeExceptionally(
                        new TimeoutException("No Android id reply from " + PACKAGE_GMS));
            }
        });

        final Intent intent = new Intent(ACTION_GET_ANDROID_ID)
                .setPackage(PACKAGE_GMS)
                .putExtra(EXTRA_CAN_BLOCK, canBlock)
                .putExtra(EXTRA_MESSENGER, new Messenger(handler));
        if (mContext.startForegroundService(intent) == null) {
            Log.e(TAG, "Failed to start " + PACKAGE_GMS + ".");
            result.completeExceptionally(
                    new IllegalStateException("Cannot start " + PACKAGE_GMS));
            // Lets the handler take its one message and end its thread.
            handler.sendMessage(Message.obtain(handler, MSG_ANDROID_ID_TIMEOUT));
            return result;
        }
        handler.sendMessageDelayed(
                Message.obtain(handler, MSG_ANDROID_ID_TIMEOUT), getTimeoutMs(canBlock));
        return result;
    }

    private static long getTimeoutMs(boolean canBlock) {
        return canBlock ? TIMEOUT_BLOCKING_MS : TIMEOUT_NON_BLOCKING_MS;
    }
}
