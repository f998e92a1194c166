/*
 * Takes the pin-shortcut requests that apps broadcast to the home screen
 * (com.android.launcher.action.INSTALL_SHORTCUT and UNINSTALL_SHORTCUT) and passes them on to
 * Chrome through its Listener, AppLauncherService. Chrome knows a shortcut by its package and the
 * URI of its launch intent. The icon is not sent with the shortcut: it is kept in a cache under a
 * fresh icon resource id, which the ShortcutInfo carries, and Chrome asks for it at the size it
 * needs (getIconContent) and drops it when it has stored it (removeCachedIcon). The receiver is
 * registered on construction and runs on the main thread; the cache is also used from the mojo
 * thread, so it is guarded by its own lock.
 */
package org.chromium.arc.applauncher.app;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.android.internal.annotations.GuardedBy;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.chromium.arc.applauncher.AppLauncherService;
import org.chromium.arc.applauncher.broadcast.ArcBroadcastReceiver;
import org.chromium.arc.mojom.RawIconPngData;
import org.chromium.arc.mojom.ShortcutInfo;
import org.chromium.arc.util.IconParameters;
import org.chromium.arc.util.IconUtil;

/**
 * Relays pinned shortcut requests to Chrome and keeps their icons until Chrome fetched them.
 */
public class InstallShortcutHandler extends ArcBroadcastReceiver {
    /**
     * Receives the shortcuts to install and uninstall, on the main thread.
     */
    public interface Listener {
        void onInstallShortcut(ShortcutInfo shortcutInfo);

        void onUninstallShortcut(String packageName, String shortcutId);
    }

    private static final String ACTION_INSTALL_SHORTCUT =
            "com.android.launcher.action.INSTALL_SHORTCUT";
    private static final String ACTION_UNINSTALL_SHORTCUT =
            "com.android.launcher.action.UNINSTALL_SHORTCUT";

    private final AppLauncherService mService;
    private final Listener mListener;

    /**
     * Icons by icon resource id, from the install request until Chrome removes them.
     */
    @GuardedBy("mIconCache")
    private final Map<String, Drawable> mIconCache = new HashMap<>();

    public InstallShortcutHandler(AppLauncherService service) {
        super(service, new String[] {ACTION_INSTALL_SHORTCUT, ACTION_UNINSTALL_SHORTCUT},
                null /* permission */);
        mService = service;
        mListener = service;
        register();
    }

    @Override
    protected void onBroadcast(Intent intent) {
        final Intent shortcutIntent =
                intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT, Intent.class);
        if (shortcutIntent == null) {
            Log.e(getTag(), "Shortcut request without a shortcut intent: " + intent + ".");
            return;
        }
        final String packageName = getPackageName(shortcutIntent);
        final String shortcutId = shortcutIntent.toUri(0 /* flags */);

        if (ACTION_UNINSTALL_SHORTCUT.equals(intent.getAction())) {
            Log.i(getTag(), "Uninstall shortcut " + shortcutId + " of " + packageName + ".");
            mListener.onUninstallShortcut(packageName, shortcutId);
            return;
        }

        final ShortcutInfo shortcutInfo = new ShortcutInfo();
        final String label = intent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
        // Without a label, the name of the target activity is used when there is one.
        if (label == null && shortcutIntent.getComponent() == null) {
            shortcutInfo.name = "";
        } else {
            shortcutInfo.name = AppLauncherService.ensureValidName(mService, shortcutIntent, label);
        }
        shortcutInfo.packageName = packageName;
        shortcutInfo.intentUri = shortcutId;
        shortcutInfo.iconResourceId = cacheIcon(intent);
        Log.i(getTag(), "Install shortcut " + shortcutId + " of " + packageName + ".");
        mListener.onInstallShortcut(shortcutInfo);
    }

    /**
     * Renders the cached icon at the requested size. An unknown id, for example one already
     * removed, gives the empty icon.
     */
    public RawIconPngData getIconContent(String iconResourceId, IconParameters iconParameters) {
        final Drawable icon;
        synchronized (mIconCache) {
            icon = mIconCache.get(iconResourceId);
        }
        if (icon == null) {
            Log.w(getTag(), "No cached icon " + iconResourceId + ".");
            return IconUtil.getEmptyIconData();
        }
        return IconUtil.createIconAsPng(icon, iconParameters);
    }

    /**
     * Drops the icon once Chrome no longer needs it.
     */
    public void removeCachedIcon(String iconResourceId) {
        synchronized (mIconCache) {
            mIconCache.remove(iconResourceId);
        }
    }

    /**
     * The package the shortcut opens: the intent's package, its component's, or the package of
     * the activity it resolves to. Empty if none is found.
     */
    private String getPackageName(Intent shortcutIntent) {
        if (shortcutIntent.getPackage() != null) {
            return shortcutIntent.getPackage();
        }
        if (shortcutIntent.getComponent() != null) {
            return shortcutIntent.getComponent().getPackageName();
        }
        final ResolveInfo info =
                mService.getPackageManager().resolveActivity(shortcutIntent, 0 /* flags */);
        if (info != null && info.activityInfo != null) {
            return info.activityInfo.packageName;
        }
        return "";
    }

    /**
     * Stores the request's icon, given as a bitmap or as a resource of a package, and returns its
     * new id. Returns an empty id when the request has no usable icon.
     */
    private String cacheIcon(Intent intent) {
        final Drawable icon = loadIcon(intent);
        if (icon == null) {
            return "";
        }
        final String iconResourceId = UUID.randomUUID().toString();
        synchronized (mIconCache) {
            mIconCache.put(iconResourceId, icon);
        }
        return iconResourceId;
    }

    private Drawable loadIcon(Intent intent) {
        final Bitmap bitmap = intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.class);
        if (bitmap != null) {
            return new BitmapDrawable(mService.getResources(), bitmap);
        }
        final Intent.ShortcutIconResource iconResource = intent.getParcelableExtra(
                Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.class);
        if (iconResource == null) {
            return null;
        }
        try {
            final Resources resources = mService.getPackageManager()
                    .getResourcesForApplication(iconResource.packageName);
            final int id = resources.getIdentifier(iconResource.resourceName, null, null);
            return resources.getDrawable(id, null /* theme */);
        } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
            Log.w(getTag(), "Cannot load shortcut icon " + iconResource.resourceName + ".", e);
            return null;
        }
    }
}
