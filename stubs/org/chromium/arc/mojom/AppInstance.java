/* Stand-in in stubs/: replacement for the generated mojom binding arc.mojom.AppInstance, the app service that Chrome calls in the container. */
package org.chromium.arc.mojom;

import org.chromium.mojo.bindings.Callbacks;
import org.chromium.mojo.bindings.Interface;

/**
 * Calls Chrome makes on the container's app service: connection setup, icons, launches, task
 * control, package management and Play Store queries.
 */
public interface AppInstance extends Interface {
    /** The proxy of a remote AppInstance. */
    interface Proxy extends AppInstance, Interface.Proxy {
    }

    /** No caller checks the version of this interface. */
    Interface.Manager<AppInstance, AppInstance.Proxy> MANAGER =
            new Interface.Manager<>("arc.mojom.AppInstance", 0);

    /** Reply of {@link #init}, sent once the instance is ready for calls. */
    interface InitResponse extends Callbacks.Callback0 {
    }

    /** Reply with the icon PNG bytes. */
    interface RequestAppIconResponse extends Callbacks.Callback1<byte[]> {
    }

    /** Reply with the icon data. */
    interface GetAppIconResponse extends Callbacks.Callback1<RawIconPngData> {
    }

    /** Reply with the icon PNG bytes. */
    interface RequestShortcutIconResponse extends Callbacks.Callback1<byte[]> {
    }

    /** Reply with the icon data. */
    interface GetAppShortcutIconResponse extends Callbacks.Callback1<RawIconPngData> {
    }

    /** Reply with the icon PNG bytes. */
    interface RequestPackageIconResponse extends Callbacks.Callback1<byte[]> {
    }

    /** Reply with the icon data. */
    interface GetPackageIconResponse extends Callbacks.Callback1<RawIconPngData> {
    }

    /** Reply with the PAI flow state. */
    interface StartPaiFlowResponse extends Callbacks.Callback1<Integer> {
    }

    /** Reply with the request state and the results found. */
    interface GetRecentAndSuggestedAppsFromPlayStoreResponse
            extends Callbacks.Callback2<Integer, AppDiscoveryResult[]> {
    }

    /** Reply with the Android id. */
    interface GetAndroidIdResponse extends Callbacks.Callback1<Long> {
    }

    /** Reply with the items found. */
    interface GetAppShortcutGlobalQueryItemsResponse
            extends Callbacks.Callback1<AppShortcutItem[]> {
    }

    /** Reply with the items found. */
    interface GetAppShortcutItemsResponse extends Callbacks.Callback1<AppShortcutItem[]> {
    }

    /** Reply telling whether the package can be installed. */
    interface IsInstallableResponse extends Callbacks.Callback1<Boolean> {
    }

    /** Reply with the ApplicationInfo category. */
    interface GetAppCategoryResponse extends Callbacks.Callback1<Integer> {
    }

    void init(AppHost hostInstance, InitResponse callback);

    void requestAppIcon(String packageName, String activity, int iconDimensionInDp,
            RequestAppIconResponse callback);

    void getAppIcon(String packageName, String activity, int iconDimensionInDp,
            GetAppIconResponse callback);

    void requestShortcutIcon(
            String shortcutId, int iconDimensionInDp, RequestShortcutIconResponse callback);

    void getAppShortcutIcon(
            String shortcutId, int iconDimensionInDp, GetAppShortcutIconResponse callback);

    void requestPackageIcon(String packageName, int iconDimensionInDp, boolean normalize,
            RequestPackageIconResponse callback);

    void getPackageIcon(String packageName, int iconDimensionInDp, boolean normalize,
            GetPackageIconResponse callback);

    void removeCachedIcon(String iconResourceId);

    void launchAppWithWindowInfo(String packageName, String activity, WindowInfo windowInfo);

    void launchIntentWithWindowInfo(String intentUri, WindowInfo windowInfo);

    void updateWindowInfo(WindowInfo windowInfo);

    void setTaskActive(int taskId);

    void closeTask(int taskId);

    void showPackageInfoDeprecated(String packageName, Rect dimensionOnScreen);

    void showPackageInfoOnPageDeprecated(String packageName, int page, Rect dimensionOnScreen);

    void showPackageInfoOnPage(String packageName, int page, long displayId);

    void uninstallPackage(String packageName);

    void updateAppDetails(String packageName);

    void setNotificationsEnabled(String packageName, boolean enabled);

    void startPaiFlow(StartPaiFlowResponse callback);

    void startFastAppReinstallFlow(String[] packageNames);

    void installPackage(ArcPackageInfo arcPackageInfo);

    void getRecentAndSuggestedAppsFromPlayStore(String query, int maxResults,
            GetRecentAndSuggestedAppsFromPlayStoreResponse callback);

    void getAndroidId(GetAndroidIdResponse callback);

    void getAppShortcutGlobalQueryItems(String query, int maxResults,
            GetAppShortcutGlobalQueryItemsResponse callback);

    void getAppShortcutItems(String packageName, GetAppShortcutItemsResponse callback);

    void launchAppShortcutItem(String packageName, String shortcutId, long displayId);

    void isInstallable(String packageName, IsInstallableResponse callback);

    void getAppCategory(String packageName, GetAppCategoryResponse callback);

    void setAppLocale(String packageName, String localeTag);
}
