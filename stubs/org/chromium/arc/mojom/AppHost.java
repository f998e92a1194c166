/* Stand-in in stubs/: replacement for the generated mojom binding arc.mojom.AppHost, Chrome's side that receives app, package and task events. */
package org.chromium.arc.mojom;

import org.chromium.mojo.bindings.Interface;

/**
 * Calls the container makes on Chrome to report apps, packages, tasks, shortcuts and
 * notification settings.
 */
public interface AppHost extends Interface {
    /** The proxy of a remote AppHost; its version gates calls added in later versions. */
    interface Proxy extends AppHost, Interface.Proxy {
    }

    /** Version 46 is the highest the callers check (onTaskDescriptionChanged). */
    Interface.Manager<AppHost, AppHost.Proxy> MANAGER =
            new Interface.Manager<>("arc.mojom.AppHost", 46);

    void onAppListRefreshed(AppInfo[] apps);

    void onPackageAppListRefreshed(String packageName, AppInfo[] apps);

    void onPackageListRefreshed(ArcPackageInfo[] packages);

    void onPackageAdded(ArcPackageInfo arcPackageInfo);

    void onPackageModified(ArcPackageInfo arcPackageInfo);

    void onPackageRemoved(String packageName);

    void onTaskCreated(int taskId, String packageName, String activity, String name,
            String intent, int sessionId);

    void onTaskDestroyed(int taskId);

    void onTaskSetActive(int taskId);

    void onTaskDescriptionUpdated(int taskId, String label, byte[] iconPngData);

    void onTaskDescriptionChanged(int taskId, String label, RawIconPngData icon,
            int primaryColor, int statusBarColor);

    void onInstallShortcut(ShortcutInfo shortcut);

    void onUninstallShortcut(String packageName, String shortcutId);

    void onNotificationsEnabledChanged(String packageName, boolean enabled);

    void onInstallationStarted(String packageName);

    void onInstallationFinished(InstallationResult result);
}
