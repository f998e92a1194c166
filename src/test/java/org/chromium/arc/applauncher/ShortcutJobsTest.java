/*
 * Tests shortcuts along two paths. INSTALL_SHORTCUT and UNINSTALL_SHORTCUT broadcasts, once
 * pumped, reach Chrome's host as onInstallShortcut and onUninstallShortcut calls. An installed
 * shortcut's icon is then served through its iconResourceId until removeCachedIcon drops it.
 * Home-app queries and launches are issued on the mojo thread through ArcBridgeSupport while the
 * test thread runs the device with runUntil or awaitActivityStart, because their answers come only
 * after the home app responds. The last test idles the main looper to find the deadline after
 * which an unanswered query gets an empty array.
 */
package org.chromium.arc.applauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.os.Looper;

import host.Chrome;
import host.Device;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.chromium.arc.bridge.ArcBridgeSupport;
import org.chromium.arc.mojom.AppInstance;
import org.chromium.arc.mojom.AppShortcutItem;
import org.chromium.arc.mojom.RawIconPngData;
import org.chromium.arc.mojom.ShortcutInfo;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * Pinned shortcuts reach Chrome and their icons are served until removed; the
 * home app's shortcuts are queried and launched. Chrome's calls that wait for the home app are
 * made on the mojo thread while the test thread runs the device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShortcutJobsTest {
    private static final String NOTES = "com.example.notes";
    private static final ComponentName NOTES_ACTIVITY =
            new ComponentName(NOTES, NOTES + ".NotesActivity");
    private static final String MAPS = "com.example.maps";

    private final Device mDevice = new Device(new Chrome());
    private AppInstance mApp;

    @Before
    public void bootWithNotesAndMaps() {
        mDevice.installLauncherApp(NOTES, ".NotesActivity", "Notes");
        mDevice.installLauncherApp(MAPS, ".MapsActivity", "Maps");
        mDevice.setChromeAccount("user@example.com", "code123", false);
        assertTrue(mDevice.bootUntilConnected());
        mApp = mDevice.chrome.appInstance;
    }

    @Test
    public void pinRequestReachesChromeAndItsIconIsServedUntilRemoved() {
        Intent shortcutIntent = new Intent(Intent.ACTION_VIEW).setComponent(NOTES_ACTIVITY);
        mDevice.app.sendBroadcast(new Intent("com.android.launcher.action.INSTALL_SHORTCUT")
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent)
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Groceries")
                .putExtra(Intent.EXTRA_SHORTCUT_ICON, square(Color.RED)));
        mDevice.pump();

        ShortcutInfo shortcut = (ShortcutInfo) mDevice.chrome.last("onInstallShortcut")[0];
        assertEquals("Groceries", shortcut.name);
        assertEquals(NOTES, shortcut.packageName);
        // Chrome gets the shortcut intent as its toUri(0) form.
        assertEquals(shortcutIntent.toUri(0), shortcut.intentUri);

        AtomicReference<RawIconPngData> icon = new AtomicReference<>();
        // 48 dp gives 96 px. The icon is not adaptive and is not inset, so even pixel (1, 1) is
        // red.
        mApp.getAppShortcutIcon(shortcut.iconResourceId, 48, icon::set);
        assertFalse(icon.get().isAdaptiveIcon);
        assertEquals(Color.RED, decode(icon.get().iconPngData, 96).getPixel(1, 1));
        AtomicReference<byte[]> png = new AtomicReference<>();
        mApp.requestShortcutIcon(shortcut.iconResourceId, 32, png::set);
        // 32 dp gives 64 px for the raw PNG request.
        decode(png.get(), 64);

        mApp.removeCachedIcon(shortcut.iconResourceId);
        mApp.getAppShortcutIcon(shortcut.iconResourceId, 48, icon::set);
        // After removal the same id gives an empty, non-null PNG.
        assertEquals(0, icon.get().iconPngData.length);
    }

    @Test
    public void pinWithoutLabelOrIconTakesTheActivityLabelAndNoIcon() {
        mDevice.app.sendBroadcast(new Intent("com.android.launcher.action.INSTALL_SHORTCUT")
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT,
                        new Intent().setComponent(NOTES_ACTIVITY)));
        mDevice.pump();

        ShortcutInfo shortcut = (ShortcutInfo) mDevice.chrome.last("onInstallShortcut")[0];
        // With no name, the shortcut takes the activity's label given to installLauncherApp, and
        // with no icon its iconResourceId is the empty string.
        assertEquals("Notes", shortcut.name);
        assertEquals("", shortcut.iconResourceId);
    }

    @Test
    public void unpinRequestReachesChrome() {
        // The intent names only a package; Chrome is sent that package and the intent's URI.
        Intent shortcutIntent = new Intent(Intent.ACTION_VIEW).setPackage(MAPS);
        mDevice.app.sendBroadcast(new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT")
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent));
        mDevice.pump();

        // The call's arguments are compared as a list: the package first, then the URI.
        assertEquals(Arrays.asList(MAPS, shortcutIntent.toUri(0)),
                Arrays.asList(mDevice.chrome.last("onUninstallShortcut")));
        // Uninstalling must not be reported as an install.
        assertNull(mDevice.chrome.last("onInstallShortcut"));
    }

    @Test
    public void homeAppAnswersThePackagesShortcutsByRank() {
        publishNotesAndMapsShortcuts();

        AppShortcutItem[] items = onMojoThread(
                response -> mApp.getAppShortcutItems(NOTES, response::set));

        // Each item reads "id rank label". new_note, with rank 0, comes before list, with rank 1,
        // even though list was published first.
        assertEquals(Arrays.asList("new_note 0 New note", "list 1 New list"), describe(items));
        AppShortcutItem newNote = items[0];
        assertEquals(NOTES, newNote.packageName);
        // The home app draws the icon at the launcher's icon size (48 dp).
        assertEquals(Color.RED, decode(newNote.iconPng, 96).getPixel(1, 1));
        // Both fields must refer to the same array object, not just equal bytes.
        assertSame(newNote.iconPng, newNote.icon.iconPngData);
        assertFalse(newNote.icon.isAdaptiveIcon);
        // A shortcut published without an icon has a null iconPng.
        assertNull(items[1].iconPng);
    }

    @Test
    public void globalQueryMatchesLabelsAcrossAppsUpToTheMaximumPerApp() {
        publishNotesAndMapsShortcuts();

        // "new" matches both Notes shortcuts and Maps' route, but with at most 1 per app only
        // Notes' rank-0 one is kept; the sort removes any dependence on order across apps.
        AppShortcutItem[] items = onMojoThread(
                response -> mApp.getAppShortcutGlobalQueryItems("new", 1, response::set));

        assertEquals(Arrays.asList("new_note 0 New note", "route 0 New route"),
                describe(items).stream().sorted().collect(Collectors.toList()));
    }

    @Test
    public void launchStartsTheShortcutsIntentOnTheDisplayChromeNames() {
        publishNotesAndMapsShortcuts();
        mDevice.displays.addDisplay(5L);
        // Chrome id 5 is added first and 7 second; the launch names 7, so the start must carry the
        // Android id returned for it.
        int androidDisplay = mDevice.displays.addDisplay(7L);

        ArcBridgeSupport.getInstance().runOnMojoThread(
                () -> mApp.launchAppShortcutItem(NOTES, "list", 7L));
        // Waits up to 10 000 for the start made on the mojo thread and returns null if none comes.
        ShadowActivity.IntentForResult started = mDevice.awaitActivityStart(10_000);
        assertNotNull(started);
        assertEquals(NOTES_ACTIVITY, started.intent.getComponent());
        // The "shortcut" extra put in by shortcutIntent identifies which shortcut was launched.
        assertEquals("list", started.intent.getStringExtra("shortcut"));
        assertEquals(androidDisplay,
                ActivityOptions.fromBundle(started.options).getLaunchDisplayId());
    }

    @Test
    public void noAnswerBeforeTheDeadlineGivesTheEmptyArray() {
        publishNotesAndMapsShortcuts();
        mDevice.home.holdAnswers(true);
        // Counts the callback's calls so the test can check that it is called exactly once.
        AtomicInteger answers = new AtomicInteger();
        AtomicReference<AppShortcutItem[]> items = new AtomicReference<>();
        ArcBridgeSupport.getInstance().runOnMojoThread(() -> mApp.getAppShortcutItems(NOTES,
                result -> {
                    answers.incrementAndGet();
                    items.set(result);
                }));
        // The query is sent once the home app is bound; it stays unanswered.
        assertFalse(mDevice.runUntil(() -> items.get() != null, 500));

        // After a further 1999 ms of main-looper time there is still no answer; one more
        // millisecond delivers the empty array.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertNull(items.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(0, items.get().length);

        // A late answer is dropped.
        mDevice.home.holdAnswers(false);
        // The count must still be one once held answers are released.
        assertEquals(1, answers.get());
    }

    /** Notes publishes two shortcuts (the first with an icon), Maps one. */
    private void publishNotesAndMapsShortcuts() {
        // The arguments are package, id, label, rank, intent and icon; only new_note has an icon.
        mDevice.home.publish(NOTES, "list", "New list", 1, shortcutIntent(NOTES_ACTIVITY, "list"),
                null);
        mDevice.home.publish(NOTES, "new_note", "New note", 0,
                shortcutIntent(NOTES_ACTIVITY, "new_note"),
                Icon.createWithBitmap(square(Color.RED)));
        mDevice.home.publish(MAPS, "route", "New route", 0,
                shortcutIntent(new ComponentName(MAPS, MAPS + ".MapsActivity"), "route"), null);
    }

    private static Intent shortcutIntent(ComponentName activity, String id) {
        return new Intent(Intent.ACTION_VIEW).setComponent(activity).putExtra("shortcut", id);
    }

    /** Calls on the mojo thread, as Chrome's calls come, and runs the device until answered. */
    private <T> T onMojoThread(Consumer<AtomicReference<T>> call) {
        AtomicReference<T> result = new AtomicReference<>();
        // The result is set from the mojo thread while runUntil drives the device here, up to 10
        // 000. A null answer would look like no answer and fail the assert.
        ArcBridgeSupport.getInstance().runOnMojoThread(() -> call.accept(result));
        assertTrue(mDevice.runUntil(() -> result.get() != null, 10_000));
        return result.get();
    }

    private static List<String> describe(AppShortcutItem[] items) {
        return Arrays.stream(items).map(item -> item.shortcutId + " " + item.rank + " "
                + item.shortLabel).collect(Collectors.toList());
    }

    /**
     * Returns a Bitmap, since both EXTRA_SHORTCUT_ICON and Icon.createWithBitmap take one. At 24
     * px it is smaller than any requested size.
     */
    private static Bitmap square(int color) {
        Bitmap bitmap = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** Decodes a PNG and checks it is {@code size} pixels square. */
    private static Bitmap decode(byte[] png, int size) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(size, bitmap.getWidth());
        assertEquals(size, bitmap.getHeight());
        return bitmap;
    }
}
