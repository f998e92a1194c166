/* Stand-in in stubs/: the start's steps for icons and shortcuts; gives apps icons and shortcuts, makes Chrome's icon and shortcut calls (the current ones and the older ones answering PNG bytes) and prints what came back. */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.graphics.drawable.InsetDrawable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.chromium.arc.bridge.ArcBridgeSupport;
import org.chromium.arc.mojom.AppShortcutItem;
import org.chromium.arc.mojom.RawIconPngData;
import org.chromium.arc.mojom.ShortcutInfo;
import org.robolectric.shadows.ShadowActivity;

/**
 * Steps (COLOR as #RRGGBB):
 * <ul>
 * <li>{@code setAppIcon:PACKAGE,COLOR[,adaptive]} (before the boot): the app's package and
 * launcher activity icon becomes a square of COLOR, or an adaptive icon of a COLOR dot on
 * white.</li>
 * <li>{@code getAppIcon:PACKAGE,ACTIVITY,DP}: Chrome asks for the activity's icon; prints it,
 * then requestAppIcon's answer (the PNG bytes alone).</li>
 * <li>{@code getPackageIcon:PACKAGE,DP,on|off}: Chrome asks for the package's icon, normalized
 * or not; prints it, then requestPackageIcon's answer.</li>
 * <li>{@code pinShortcut:PACKAGE/ACTIVITY,LABEL,COLOR}: the app asks to pin a shortcut to the
 * activity with a COLOR icon, then to unpin it; prints what Chrome received, the shortcut's icon
 * at 48 dp (getAppShortcutIcon, then requestShortcutIcon), and the icon after Chrome removed it
 * from the cache.</li>
 * <li>{@code publishShortcut:PACKAGE,ID,LABEL[,COLOR]}: the app publishes a shortcut opening its
 * launch activity (ranked in the order published), with a COLOR icon if given.</li>
 * <li>{@code getAppShortcutItems:PACKAGE}, {@code getAppShortcutGlobalQueryItems:QUERY,MAX}:
 * Chrome asks the home app's shortcuts; prints the items.</li>
 * <li>{@code launchAppShortcutItem:PACKAGE,ID}: Chrome launches a shortcut; prints the activity
 * start.</li>
 * </ul>
 */
public final class IconShortcutSteps {
    /** Shortcuts published per package, which gives the next one's rank. */
    private static final Map<String, Integer> sPublished = new HashMap<>();

    private IconShortcutSteps() {
    }

    static void register() {
        Steps.register("setAppIcon", IconShortcutSteps::setAppIcon);
        Steps.register("getAppIcon", IconShortcutSteps::getAppIcon);
        Steps.register("getPackageIcon", IconShortcutSteps::getPackageIcon);
        Steps.register("pinShortcut", IconShortcutSteps::pinShortcut);
        Steps.register("publishShortcut", IconShortcutSteps::publishShortcut);
        Steps.register("getAppShortcutItems", (device, args) -> printItems(onMojoThread(device,
                response -> device.chrome.appInstance.getAppShortcutItems(
                        args.get(0), response::set))));
        Steps.register("getAppShortcutGlobalQueryItems", (device, args) -> printItems(
                onMojoThread(device, response ->
                        device.chrome.appInstance.getAppShortcutGlobalQueryItems(args.get(0),
                                Integer.parseInt(args.get(1)), response::set))));
        Steps.register("launchAppShortcutItem", IconShortcutSteps::launchAppShortcutItem);
    }

    private static void setAppIcon(Device device, List<String> args) {
        final int color = Color.parseColor(args.get(1));
        final Drawable icon = args.size() > 2 && args.get(2).equals("adaptive")
                ? new AdaptiveIconDrawable(new ColorDrawable(Color.WHITE),
                        new InsetDrawable(new ColorDrawable(color), 0.3f))
                : new BitmapDrawable(device.app.getResources(), square(color));
        final PackageManager pm = device.app.getPackageManager();
        shadowOf(pm).setApplicationIcon(args.get(0), icon);
        final Intent launcher = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(args.get(0));
        for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
            shadowOf(pm).addActivityIcon(
                    new ComponentName(args.get(0), info.activityInfo.name), icon);
        }
        System.out.println("  " + args.get(0) + " has a " + args.get(1) + " "
                + (icon instanceof AdaptiveIconDrawable ? "adaptive" : "plain") + " icon");
    }

    private static void getAppIcon(Device device, List<String> args) {
        final String activity =
                args.get(1).startsWith(".") ? args.get(0) + args.get(1) : args.get(1);
        final AtomicReference<RawIconPngData> icon = new AtomicReference<>();
        device.chrome.appInstance.getAppIcon(
                args.get(0), activity, Integer.parseInt(args.get(2)), icon::set);
        System.out.println("  " + describe(icon.get()));
        final AtomicReference<byte[]> png = new AtomicReference<>();
        device.chrome.appInstance.requestAppIcon(
                args.get(0), activity, Integer.parseInt(args.get(2)), png::set);
        System.out.println("  requestAppIcon: " + describePng(png.get()));
    }

    private static void getPackageIcon(Device device, List<String> args) {
        final int dp = Integer.parseInt(args.get(1));
        final boolean normalize = args.get(2).equals("on");
        final AtomicReference<RawIconPngData> icon = new AtomicReference<>();
        device.chrome.appInstance.getPackageIcon(args.get(0), dp, normalize, icon::set);
        System.out.println("  " + describe(icon.get()));
        final AtomicReference<byte[]> png = new AtomicReference<>();
        device.chrome.appInstance.requestPackageIcon(args.get(0), dp, normalize, png::set);
        System.out.println("  requestPackageIcon: " + describePng(png.get()));
    }

    private static void pinShortcut(Device device, List<String> args) {
        final Intent shortcutIntent = new Intent(Intent.ACTION_VIEW)
                .setComponent(ComponentName.unflattenFromString(args.get(0)));
        device.app.sendBroadcast(new Intent("com.android.launcher.action.INSTALL_SHORTCUT")
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent)
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, args.get(1))
                .putExtra(Intent.EXTRA_SHORTCUT_ICON, square(Color.parseColor(args.get(2)))));
        device.pump();
        final Object[] installed = device.chrome.last("onInstallShortcut");
        if (installed == null) {
            System.out.println("  Chrome received no shortcut");
            return;
        }
        final ShortcutInfo shortcut = (ShortcutInfo) installed[0];
        System.out.println("  Chrome received onInstallShortcut: " + shortcut.name + "  "
                + shortcut.packageName + "  " + shortcut.intentUri);
        final AtomicReference<RawIconPngData> icon = new AtomicReference<>();
        device.chrome.appInstance.getAppShortcutIcon(shortcut.iconResourceId, 48, icon::set);
        System.out.println("  shortcut icon at 48 dp: " + describe(icon.get()));
        final AtomicReference<byte[]> png = new AtomicReference<>();
        device.chrome.appInstance.requestShortcutIcon(shortcut.iconResourceId, 48, png::set);
        System.out.println("  requestShortcutIcon at 48 dp: " + describePng(png.get()));
        device.chrome.appInstance.removeCachedIcon(shortcut.iconResourceId);
        device.chrome.appInstance.getAppShortcutIcon(shortcut.iconResourceId, 48, icon::set);
        System.out.println("  after removeCachedIcon: " + describe(icon.get()));

        device.app.sendBroadcast(new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT")
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent));
        device.pump();
        final Object[] uninstalled = device.chrome.last("onUninstallShortcut");
        if (uninstalled != null) {
            System.out.println("  Chrome received onUninstallShortcut: " + uninstalled[0] + "  "
                    + uninstalled[1]);
        }
    }

    private static void publishShortcut(Device device, List<String> args) {
        final String packageName = args.get(0);
        final Intent intent =
                device.app.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            System.out.println("  " + packageName + " has no launch activity");
            return;
        }
        final int rank = sPublished.merge(packageName, 1, Integer::sum) - 1;
        device.home.publish(packageName, args.get(1), args.get(2), rank,
                intent.setAction(Intent.ACTION_VIEW).putExtra("shortcut", args.get(1)),
                args.size() > 3 ? Icon.createWithBitmap(square(Color.parseColor(args.get(3))))
                        : null);
        System.out.println("  " + packageName + " published " + args.get(1) + " (rank " + rank
                + ")");
    }

    private static void launchAppShortcutItem(Device device, List<String> args) {
        ArcBridgeSupport.getInstance().runOnMojoThread(() ->
                device.chrome.appInstance.launchAppShortcutItem(args.get(0), args.get(1), -1L));
        final ShadowActivity.IntentForResult started = device.awaitActivityStart(10_000);
        if (started == null) {
            System.out.println("  nothing started");
            return;
        }
        System.out.println("  started " + started.intent.toUri(0) + " on display "
                + ActivityOptions.fromBundle(started.options).getLaunchDisplayId());
    }

    /** Makes Chrome's call on the mojo thread and runs the device until it is answered. */
    private static AppShortcutItem[] onMojoThread(
            Device device, Consumer<AtomicReference<AppShortcutItem[]>> call) {
        final AtomicReference<AppShortcutItem[]> result = new AtomicReference<>();
        ArcBridgeSupport.getInstance().runOnMojoThread(() -> call.accept(result));
        device.runUntil(() -> result.get() != null, 10_000);
        return result.get();
    }

    private static void printItems(AppShortcutItem[] items) {
        if (items == null) {
            System.out.println("  no answer");
            return;
        }
        System.out.println("  " + items.length + " item(s)");
        for (AppShortcutItem item : items) {
            System.out.println("  " + item.packageName + "  " + item.shortcutId + "  rank "
                    + item.rank + "  " + item.shortLabel + "  icon: " + describe(item.icon));
        }
    }

    /** Size and centre colour of the PNG (and of an adaptive icon's layers). */
    static String describe(RawIconPngData icon) {
        if (icon.iconPngData == null || icon.iconPngData.length == 0) {
            return "empty";
        }
        String text = "PNG " + describe(icon.iconPngData);
        if (icon.isAdaptiveIcon) {
            text += ", adaptive: foreground " + describe(icon.foregroundIconPngData)
                    + ", background " + describe(icon.backgroundIconPngData);
        }
        return text;
    }

    /** A PNG answer that carries only the bytes, as the older icon calls answer. */
    static String describePng(byte[] png) {
        return png == null || png.length == 0 ? "empty" : "PNG " + describe(png);
    }

    private static String describe(byte[] png) {
        final Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        return bitmap.getWidth() + "x" + bitmap.getHeight() + " centre " + String.format("#%08x",
                bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
    }

    static Bitmap square(int color) {
        final Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }
}
