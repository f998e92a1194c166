/*
 * Tests the icon calls on the AppInstance that Chrome's host holds after boot. Setup installs
 * Notes with a red activity icon and a blue package icon, then boots and keeps the instance.
 * getAppIcon and getPackageIcon collect the callback's value in an AtomicReference and read it
 * right after the call, so the tests rely on the answer arriving synchronously. decode checks each
 * PNG's size: on xhdpi a full icon is dp times 2 pixels, and an adaptive layer is dp times 3.
 */
package org.chromium.arc.applauncher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import host.Chrome;
import host.Device;

import java.util.concurrent.atomic.AtomicReference;

import org.chromium.arc.mojom.AppInstance;
import org.chromium.arc.mojom.RawIconPngData;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Chrome's app and package icon calls answer PNGs drawn at the size the dp give on this
 * xhdpi device (48 dp = 96 px; an adaptive icon's layers are 1.5 times that).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IconJobsTest {
    private static final String NOTES = "com.example.notes";
    /**
     * The full class name is built from the package so that it matches the ".NotesActivity" short
     * form given to installLauncherApp.
     */
    private static final String NOTES_ACTIVITY = NOTES + ".NotesActivity";

    private final Device mDevice = new Device(new Chrome());
    private AppInstance mApp;

    @Before
    public void bootWithNotesApp() {
        mDevice.installLauncherApp(NOTES, ".NotesActivity", "Notes");
        // The activity shows a red square; the package icon is blue.
        shadowOf(mDevice.app.getPackageManager()).addActivityIcon(
                new ComponentName(NOTES, NOTES_ACTIVITY), square(Color.RED));
        // The package icon gets a different colour from the activity icon, so a fallback to it can
        // be seen in the pixels.
        shadowOf(mDevice.app.getPackageManager()).setApplicationIcon(NOTES, square(Color.BLUE));
        mDevice.setChromeAccount("user@example.com", "code123", false);
        assertTrue(mDevice.bootUntilConnected());
        mApp = mDevice.chrome.appInstance;
    }

    @Test
    public void appIconIsTheLauncherActivityIconNormalizedAtTheSizeDpGive() {
        RawIconPngData icon = getAppIcon(NOTES, NOTES_ACTIVITY, 48);

        // A plain icon is normalized: inset over a white background, as an adaptive icon.
        assertTrue(icon.isAdaptiveIcon);
        // 48 dp at xhdpi gives 96 px, and the centre pixel (48, 48) shows the red activity icon.
        Bitmap full = decode(icon.iconPngData, 96);
        assertEquals(Color.RED, full.getPixel(48, 48));
        // Adaptive layers are 1.5 times that, 144 px. The red icon sits at the centre (72, 72)
        // while the corner (10, 10) is transparent, because the plain icon is inset within the
        // foreground layer.
        Bitmap foreground = decode(icon.foregroundIconPngData, 144);
        assertEquals(Color.RED, foreground.getPixel(72, 72));
        assertEquals(Color.TRANSPARENT, foreground.getPixel(10, 10));
        assertEquals(Color.WHITE, decode(icon.backgroundIconPngData, 144).getPixel(10, 10));

        AtomicReference<byte[]> png = new AtomicReference<>();
        mApp.requestAppIcon(NOTES, NOTES_ACTIVITY, 48, png::set);
        // requestAppIcon must hand back exactly the bytes of the full icon that getAppIcon gave.
        assertArrayEquals(icon.iconPngData, png.get());
    }

    @Test
    public void otherActivityFallsBackToThePackageIconAndUnknownPackageGetsTheEmptyIcon() {
        // An activity that is no launcher entry: its own icon is not used.
        ComponentName settings = new ComponentName(NOTES, NOTES + ".SettingsActivity");
        // Registering the activity makes the package manager know it, yet its green icon must not
        // be used because it is no launcher entry.
        shadowOf(mDevice.app.getPackageManager()).addActivityIfNotPresent(settings);
        shadowOf(mDevice.app.getPackageManager()).addActivityIcon(settings, square(Color.GREEN));
        Bitmap fallback = decode(getAppIcon(NOTES, settings.getClassName(), 48).iconPngData, 96);
        // Blue means the package icon was drawn in its place.
        assertEquals(Color.BLUE, fallback.getPixel(48, 48));

        RawIconPngData unknown = getAppIcon("com.example.absent", "com.example.absent.Main", 48);
        // An unknown package gets a non-adaptive icon with an empty, non-null PNG array rather
        // than an error.
        assertFalse(unknown.isAdaptiveIcon);
        assertEquals(0, unknown.iconPngData.length);
        AtomicReference<byte[]> png = new AtomicReference<>();
        mApp.requestPackageIcon("com.example.absent", 48, false, png::set);
        assertEquals(0, png.get().length);
    }

    @Test
    public void packageIconIsNormalizedOrTheRawIconScaled() {
        // With normalize true the package icon becomes adaptive with a white 144 px background,
        // checked at pixel (1, 1).
        RawIconPngData normalized = getPackageIcon(48, true);
        assertTrue(normalized.isAdaptiveIcon);
        assertEquals(Color.WHITE, decode(normalized.backgroundIconPngData, 144).getPixel(1, 1));

        // The raw icon fills the whole square, corners included.
        RawIconPngData raw = getPackageIcon(48, false);
        assertFalse(raw.isAdaptiveIcon);
        // With normalize false it stays a plain 96 px icon, and pixel (1, 1) being blue shows
        // there is no inset or mask.
        assertEquals(Color.BLUE, decode(raw.iconPngData, 96).getPixel(1, 1));
        AtomicReference<byte[]> png = new AtomicReference<>();
        mApp.requestPackageIcon(NOTES, 48, false, png::set);
        assertArrayEquals(raw.iconPngData, png.get());
    }

    @Test
    public void adaptiveIconKeepsItsOwnLayers() {
        shadowOf(mDevice.app.getPackageManager()).setApplicationIcon(NOTES,
                new AdaptiveIconDrawable(new ColorDrawable(Color.GREEN),
                        new ColorDrawable(Color.YELLOW)));

        // Both normalize values must keep the icon's own green background and yellow foreground.
        for (boolean normalize : new boolean[] {true, false}) {
            RawIconPngData icon = getPackageIcon(32, normalize);
            assertTrue(icon.isAdaptiveIcon);
            // The full icon is only size-checked: 32 dp gives 64 px, and each layer gives 96 px.
            decode(icon.iconPngData, 64);
            assertEquals(Color.GREEN, decode(icon.backgroundIconPngData, 96).getPixel(1, 1));
            assertEquals(Color.YELLOW, decode(icon.foregroundIconPngData, 96).getPixel(1, 1));
        }
    }

    private RawIconPngData getAppIcon(String packageName, String activity, int dp) {
        AtomicReference<RawIconPngData> icon = new AtomicReference<>();
        mApp.getAppIcon(packageName, activity, dp, icon::set);
        return icon.get();
    }

    private RawIconPngData getPackageIcon(int dp, boolean normalize) {
        AtomicReference<RawIconPngData> icon = new AtomicReference<>();
        mApp.getPackageIcon(NOTES, dp, normalize, icon::set);
        return icon.get();
    }

    /** A 24 x 24 bitmap icon of one colour. */
    private Drawable square(int color) {
        // At 24 px the source is smaller than every requested size, so each PNG the tests decode
        // has been scaled up.
        Bitmap bitmap = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return new BitmapDrawable(mDevice.app.getResources(), bitmap);
    }

    /** Decodes a PNG and checks it is {@code size} pixels square. */
    private static Bitmap decode(byte[] png, int size) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(size, bitmap.getWidth());
        assertEquals(size, bitmap.getHeight());
        return bitmap;
    }
}
