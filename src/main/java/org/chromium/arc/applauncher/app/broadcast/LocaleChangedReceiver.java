/*
 * Rebuilds the owning service's app list each time the system locale changes. Refresh failures are
 * logged with Log.wtf and are not propagated.
 */
package org.chromium.arc.applauncher.app.broadcast;

import android.content.Intent;
import android.util.Log;

import org.chromium.arc.applauncher.AppLauncherService;
import org.chromium.arc.applauncher.broadcast.ArcBroadcastReceiver;

/**
 * BroadcastReceiver for intents ACTION_LOCALE_CHANGED sent by the system.
 */
public class LocaleChangedReceiver extends ArcBroadcastReceiver {
    private final AppLauncherService mOwner;

    public LocaleChangedReceiver(AppLauncherService owner) {
        // null is passed as the third base argument here, where the other receivers pass a
        // permission string.
        super(owner, /* action= */ new String[] {Intent.ACTION_LOCALE_CHANGED}, null);
        mOwner = owner;
    }

    @Override
    protected void onBroadcast(Intent intent) {
        mOwner.refreshAppList().exceptionally(e -> {
            Log.wtf(getTag(), e);
            return null;
        });
    }
}
