/*
 * Makes apps visible again by calling AppVisibilityHandler.setVisible with the stored Context, 0
 * and true, and keeps no other state.
 */
package org.chromium.arc.applauncher.app.step;

import android.content.Context;

import org.chromium.arc.applauncher.AppVisibilityHandler;

/**
 * Restores default apps visibility.
 */
public class DefaultAppsVisibilityRestoredStep implements Runnable {
    private final Context mContext;

    public DefaultAppsVisibilityRestoredStep(Context context) {
        mContext = context;
    }

    @Override
    public void run() {
        AppVisibilityHandler.setVisible(mContext, 0, true);
    }
}
