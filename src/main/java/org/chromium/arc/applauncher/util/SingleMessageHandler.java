/*
 * A Handler on its own looper thread that takes exactly one message. The caller wraps it in a
 * Messenger and hands that to another app; the first message whose what is one of the expected
 * codes completes messageFuture with a copy of the message, and then the thread quits, so later
 * messages (replies or the caller's own timeout message) are dropped. Messages with other codes
 * are ignored. Callbacks attached before the message arrives run on the handler thread.
 */
package org.chromium.arc.applauncher.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.util.concurrent.CompletableFuture;

/**
 * Handler that completes a future with the first expected message it receives.
 */
public class SingleMessageHandler extends Handler {
    private static final String TAG = "ArcSingleMessageHandler";

    private final HandlerThread mThread;
    private final int[] mExpectedWhats;
    private final CompletableFuture<Message> mMessageFuture = new CompletableFuture<>();

    /**
     * Creates the handler and starts its thread.
     *
     * @param name the name of the handler thread.
     * @param expectedWhats the message codes that complete the future.
     */
    public SingleMessageHandler(String name, int... expectedWhats) {
        this(startThread(name), expectedWhats);
    }

    private SingleMessageHandler(HandlerThread thread, int[] expectedWhats) {
        super(thread.getLooper());
        mThread = thread;
        mExpectedWhats = expectedWhats.clone();
    }

    private static HandlerThread startThread(String name) {
        final HandlerThread thread = new HandlerThread(name);
        thread.start();
        return thread;
    }

    /**
     * Returns the future completed with a copy of the first expected message.
     */
    public CompletableFuture<Message> messageFuture() {
        return mMessageFuture;
    }

    @Override
    public void handleMessage(Message msg) {
        if (!isExpected(msg.what)) {
            Log.w(TAG, mThread.getName() + ": ignoring unexpected message " + msg.what);
            return;
        }
        // The original is recycled once this method returns, so the future gets a copy.
        mMessageFuture.complete(Message.obtain(msg));
        // Only one message is handled; quitting drops anything still queued, such as a pending
        // timeout message.
        mThread.quit();
    }

    private boolean isExpected(int what) {
        for (int expected : mExpectedWhats) {
            if (expected == what) {
                return true;
            }
        }
        return false;
    }
}
