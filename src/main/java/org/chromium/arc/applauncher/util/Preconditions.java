/*
 * Thread checks for code that blocks: ensureNotOnMainThread throws when it is called on the main
 * looper's thread, so a blocking wait never freezes the UI.
 */
package org.chromium.arc.applauncher.util;

import android.os.Looper;

/**
 * Static precondition checks used before blocking operations.
 */
public final class Preconditions {
    private Preconditions() {}

    /**
     * Throws {@link IllegalStateException} if the calling thread is the main thread.
     */
    public static void ensureNotOnMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Must not be called on the main thread");
        }
    }
}
