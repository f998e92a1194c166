/* Stand-in in stubs/: the home app org.chromium.arc.home's shortcuts service (ArcAppShortcutsArcHomeService); answers the launcher's app shortcut queries and launches from the shortcuts the installed apps publish. */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;
import android.view.Display;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.chromium.arc.applauncher.AppShortcutItemInfo;
import org.chromium.arc.applauncher.IArcAppShortcutsReceiver;
import org.chromium.arc.applauncher.IArcAppShortcutsService;
import org.robolectric.RuntimeEnvironment;

/**
 * The home app reads the shortcuts apps published from the system's LauncherApps (where
 * {@link #publish} puts them, as an app's ShortcutManager would), sorted by rank. It runs in
 * another process: the launcher gets its binder through IArcAppShortcutsService's Proxy, and the
 * results go back as a parcelled one-way call on the receiver's binder. While answers are held
 * ({@link #holdAnswers}), queries stay unanswered, as with a slow home app.
 */
public final class HomeApp extends IArcAppShortcutsService.Stub {
    public static final String PACKAGE = "org.chromium.arc.home";
    public static final ComponentName SHORTCUTS_SERVICE =
            new ComponentName(PACKAGE, PACKAGE + ".ArcAppShortcutsArcHomeService");
    private static final String RECEIVER_DESCRIPTOR =
            "org.chromium.arc.applauncher.IArcAppShortcutsReceiver";

    private final Context mContext;
    private List<Runnable> mHeldAnswers;

    private HomeApp(Context context) {
        mContext = context;
    }

    /** The home app, its shortcuts service bindable at {@link #SHORTCUTS_SERVICE}. */
    static HomeApp register() {
        final Application app = RuntimeEnvironment.getApplication();
        final HomeApp home = new HomeApp(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(SHORTCUTS_SERVICE), SHORTCUTS_SERVICE, home);
        return home;
    }

    /** The app {@code packageName} publishes a shortcut opening {@code intent}. */
    public void publish(String packageName, String id, String label, int rank, Intent intent,
            Icon icon) {
        final Context appContext = new ContextWrapper(mContext) {
            @Override
            public String getPackageName() {
                return packageName;
            }
        };
        final ShortcutInfo.Builder builder = new ShortcutInfo.Builder(appContext, id)
                .setShortLabel(label).setRank(rank).setIntent(intent);
        if (icon != null) {
            builder.setIcon(icon);
        }
        shadowOf(launcherApps()).addDynamicShortcut(builder.build());
    }

    /** While held, answers wait; releasing sends the held ones. */
    public synchronized void holdAnswers(boolean hold) {
        final List<Runnable> held = mHeldAnswers;
        mHeldAnswers = hold ? new ArrayList<>() : null;
        if (!hold && held != null) {
            held.forEach(Runnable::run);
        }
    }

    /** A binder of another process: the caller cannot reach this object directly. */
    @Override
    public IInterface queryLocalInterface(String descriptor) {
        return null;
    }

    @Override
    public void getAppShortcutGlobalQueryItems(String query, int maxResultsPerApp,
            IArcAppShortcutsReceiver receiver) {
        final String needle = query.toLowerCase(Locale.ROOT);
        final List<AppShortcutItemInfo> results = new ArrayList<>();
        shortcuts(null).stream()
                .filter(s -> s.getShortLabel().toString().toLowerCase(Locale.ROOT)
                        .contains(needle))
                .collect(Collectors.groupingBy(ShortcutInfo::getPackage))
                .values().forEach(perApp -> perApp.stream().limit(maxResultsPerApp)
                        .forEach(s -> results.add(toItem(s))));
        answer(receiver, results);
    }

    @Override
    public void getAppShortcutItems(String packageName, IArcAppShortcutsReceiver receiver) {
        answer(receiver, shortcuts(packageName).stream().map(this::toItem)
                .collect(Collectors.toList()));
    }

    /** Starts the shortcut's intent in a new task, on {@code displayId} when one is given. */
    @Override
    public void launchAppShortcutItem(String packageName, String id, int displayId) {
        for (ShortcutInfo shortcut : shortcuts(packageName)) {
            if (shortcut.getId().equals(id)) {
                final ActivityOptions options = ActivityOptions.makeBasic();
                if (displayId != Display.INVALID_DISPLAY) {
                    options.setLaunchDisplayId(displayId);
                }
                mContext.startActivity(new Intent(shortcut.getIntent())
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), options.toBundle());
            }
        }
    }

    /** The published shortcuts of {@code packageName} (of all apps for null), by rank. */
    private List<ShortcutInfo> shortcuts(String packageName) {
        final LauncherApps.ShortcutQuery query = new LauncherApps.ShortcutQuery()
                .setQueryFlags(LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC
                        | LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED)
                .setPackage(packageName);
        final List<ShortcutInfo> shortcuts =
                new ArrayList<>(launcherApps().getShortcuts(query, Process.myUserHandle()));
        shortcuts.sort(Comparator.comparingInt(ShortcutInfo::getRank));
        return shortcuts;
    }

    private LauncherApps launcherApps() {
        return mContext.getSystemService(LauncherApps.class);
    }

    /** The item of a shortcut; its icon at the launcher's large icon size. */
    private AppShortcutItemInfo toItem(ShortcutInfo shortcut) {
        final AppShortcutItemInfo item = new AppShortcutItemInfo();
        item.shortcutId = shortcut.getId();
        item.shortLabel = shortcut.getShortLabel().toString();
        item.packageName = shortcut.getPackage();
        item.rank = shortcut.getRank();
        final Icon icon = shortcut.getIcon();
        if (icon != null) {
            final Drawable drawable = icon.loadDrawable(mContext);
            final int size = mContext.getSystemService(ActivityManager.class)
                    .getLauncherLargeIconSize();
            item.iconPng = png(drawable, size);
            if (drawable instanceof AdaptiveIconDrawable) {
                final AdaptiveIconDrawable adaptive = (AdaptiveIconDrawable) drawable;
                final int layerSize = Math.round(
                        size * (1 + 2 * AdaptiveIconDrawable.getExtraInsetFraction()));
                item.isAdaptiveIcon = true;
                item.foregroundIconPng = png(adaptive.getForeground(), layerSize);
                item.backgroundIconPng = png(adaptive.getBackground(), layerSize);
            }
        }
        return item;
    }

    private static byte[] png(Drawable drawable, int size) {
        final Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, size, size);
        drawable.draw(new Canvas(bitmap));
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Sends the results as the home app's process would: a one-way parcelled call. */
    private synchronized void answer(IArcAppShortcutsReceiver receiver,
            List<AppShortcutItemInfo> results) {
        final Runnable send = () -> {
            final Parcel data = Parcel.obtain();
            try {
                data.writeInterfaceToken(RECEIVER_DESCRIPTOR);
                data.writeTypedList(results);
                receiver.asBinder().transact(IArcAppShortcutsReceiver.TRANSACTION_onReceiveResults,
                        data, null, IBinder.FLAG_ONEWAY);
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            } finally {
                data.recycle();
            }
        };
        if (mHeldAnswers != null) {
            mHeldAnswers.add(send);
        } else {
            send.run();
        }
    }
}
