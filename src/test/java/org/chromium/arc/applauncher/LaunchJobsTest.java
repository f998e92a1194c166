/*
 * Tests the launches Chrome requests through the AppInstance. boot() registers two Chrome displays
 * with the device's display service, which map to Android's DEFAULT_DISPLAY and display 2, then
 * boots. Starts are read back from the app's shadow, either one at a time through nextStart or all
 * in order through starts. ActivityOptions rebuilt from each start's options bundle give the
 * display id and bounds to check. The last test calls IntentLauncher directly to check display-id
 * translation and which ids the display service was asked about.
 */
package org.chromium.arc.applauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.Display;

import host.Chrome;
import host.Device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.chromium.arc.mojom.Rect;
import org.chromium.arc.mojom.WindowInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Chrome's launches: the activity starts in a new task on the WindowInfo's display,
 * translated through the display service, and in its bounds.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchJobsTest {
    private static final String NOTES = "com.example.notes";
    private static final String NOTES_ACTIVITY = "com.example.notes.NotesActivity";
    /** Chrome's ids of its two displays; the second one is Android's display 2. */
    private static final long INTERNAL_DISPLAY = 2100L;
    private static final long EXTERNAL_DISPLAY = 2200L;

    /**
     * Kept in its own field so the tests reach appInstance without going through the device.
     */
    private final Chrome mChrome = new Chrome();
    private final Device mDevice = new Device(mChrome);

    private void boot() {
        // addDisplay returns the Android id. These asserts fix the mapping 2100 to DEFAULT_DISPLAY
        // and 2200 to 2, which every later display check relies on.
        assertEquals(Display.DEFAULT_DISPLAY, mDevice.displays.addDisplay(INTERNAL_DISPLAY));
        assertEquals(2, mDevice.displays.addDisplay(EXTERNAL_DISPLAY));
        mDevice.installLauncherApp(NOTES, ".NotesActivity", "Notes");
        mDevice.setChromeAccount("user@example.com", "code123", false);
        assertTrue(mDevice.bootUntilConnected());
    }

    /**
     * A null bounds is passed through unchanged and means the launch gets no bounds.
     */
    private static WindowInfo windowInfo(int windowId, long displayId, Rect bounds) {
        WindowInfo windowInfo = new WindowInfo();
        windowInfo.windowId = windowId;
        windowInfo.displayId = displayId;
        windowInfo.bounds = bounds;
        return windowInfo;
    }

    private static Rect rect(int left, int top, int right, int bottom) {
        Rect rect = new Rect();
        rect.left = left;
        rect.top = top;
        rect.right = right;
        rect.bottom = bottom;
        return rect;
    }

    private ShadowActivity.IntentForResult nextStart() {
        return shadowOf(mDevice.app).getNextStartedActivityForResult();
    }

    /** The activity starts, in the order they were made (Robolectric hands out the last first). */
    private List<ShadowActivity.IntentForResult> starts() {
        List<ShadowActivity.IntentForResult> starts = new ArrayList<>();
        // Pops starts until the shadow returns null. Inserting each at index 0 reverses the
        // last-first order: starts A, B, C pop as C, B, A and end up as [A, B, C].
        for (ShadowActivity.IntentForResult start; (start = nextStart()) != null; ) {
            starts.add(0, start);
        }
        return starts;
    }

    private static ActivityOptions options(ShadowActivity.IntentForResult started) {
        return ActivityOptions.fromBundle(started.options);
    }

    @Test
    public void launchAppStartsTheLauncherActivityInANewTaskOnTheWindowsDisplayAndBounds() {
        boot();
        // Window id -1 is passed with the external display and an 800 by 600 rectangle at (10,
        // 20).
        mChrome.appInstance.launchAppWithWindowInfo(NOTES, NOTES_ACTIVITY,
                windowInfo(-1, EXTERNAL_DISPLAY, rect(10, 20, 810, 620)));

        ShadowActivity.IntentForResult started = nextStart();
        assertEquals(new ComponentName(NOTES, NOTES_ACTIVITY), started.intent.getComponent());
        assertEquals(Intent.ACTION_MAIN, started.intent.getAction());
        assertEquals(Collections.singleton(Intent.CATEGORY_LAUNCHER),
                started.intent.getCategories());
        // Compared with equality, so any extra flag on the launch intent fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED,
                started.intent.getFlags());
        // Chrome's 2200 has become Android display 2, and the mojom Rect arrives as an equal
        // android.graphics.Rect.
        assertEquals(2, options(started).getLaunchDisplayId());
        assertEquals(new android.graphics.Rect(10, 20, 810, 620),
                options(started).getLaunchBounds());
    }

    @Test
    public void launchIntentStartsTheUrisIntentWithOnlyNewTaskAndAMalformedUriStartsNothing() {
        boot();
        // Whatever the URI's launchFlags hold, the asserts below require the started intent to
        // keep only FLAG_ACTIVITY_NEW_TASK.
        mChrome.appInstance.launchIntentWithWindowInfo(
                "#Intent;action=android.intent.action.VIEW;component=com.example.notes/"
                        + ".NotesActivity;launchFlags=0x10008000;S.note=n1;end",
                windowInfo(-1, INTERNAL_DISPLAY, null));

        ShadowActivity.IntentForResult started = nextStart();
        assertEquals(Intent.ACTION_VIEW, started.intent.getAction());
        assertEquals(new ComponentName(NOTES, NOTES_ACTIVITY), started.intent.getComponent());
        assertEquals("n1", started.intent.getStringExtra("note"));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.intent.getFlags());
        // Chrome's 2100 maps to DEFAULT_DISPLAY, and null bounds in the WindowInfo leave the
        // options without launch bounds.
        assertEquals(Display.DEFAULT_DISPLAY, options(started).getLaunchDisplayId());
        assertNull(options(started).getLaunchBounds());

        // This URI lacks the closing ";end", so nothing may be started.
        mChrome.appInstance.launchIntentWithWindowInfo("#Intent;S.note=n1",
                windowInfo(-1, INTERNAL_DISPLAY, null));
        assertNull(nextStart());
    }

    @Test
    public void aWindowInfoSentAheadForTheWindowIsUsedOnceInPlaceOfThePassedOne() {
        boot();
        // Stored ahead under window id 7, with the external display and 400 by 300 bounds.
        mChrome.appInstance.updateWindowInfo(windowInfo(7, EXTERNAL_DISPLAY, rect(0, 0, 400, 300)));
        // Ids of zero or less are not kept.
        mChrome.appInstance.updateWindowInfo(windowInfo(0, EXTERNAL_DISPLAY, rect(0, 0, 1, 1)));

        // The first launch with id 7 must use the stored info. Once consumed, the second launch
        // with id 7 uses the passed internal display, and the third, with id 0, was never stored
        // and also uses what it passes.
        WindowInfo passed = windowInfo(7, INTERNAL_DISPLAY, null);
        mChrome.appInstance.launchAppWithWindowInfo(NOTES, NOTES_ACTIVITY, passed);
        mChrome.appInstance.launchAppWithWindowInfo(NOTES, NOTES_ACTIVITY, passed);
        mChrome.appInstance.launchAppWithWindowInfo(NOTES, NOTES_ACTIVITY,
                windowInfo(0, INTERNAL_DISPLAY, null));

        List<ShadowActivity.IntentForResult> starts = starts();
        assertEquals(2, options(starts.get(0)).getLaunchDisplayId());
        assertEquals(new android.graphics.Rect(0, 0, 400, 300),
                options(starts.get(0)).getLaunchBounds());
        // subList(1, 3) holds the second and third starts.
        for (ShadowActivity.IntentForResult later : starts.subList(1, 3)) {
            assertEquals(Display.DEFAULT_DISPLAY, options(later).getLaunchDisplayId());
            assertNull(options(later).getLaunchBounds());
        }
    }

    @Test
    public void showPackageInfoOpensAppDetailsOrOpenByDefaultInAFreshTaskOnTheDisplay() {
        boot();
        for (int page = 0; page < 3; page++) {
            // Pages 0, 1 and 2 are requested in turn, all on the external display.
            mChrome.appInstance.showPackageInfoOnPage(NOTES, page, EXTERNAL_DISPLAY);
        }

        // Page 2 is expected to give an intent with no action, though it still carries the package
        // data, category and flags.
        String[] actions = {Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                "com.android.settings.APP_OPEN_BY_DEFAULT_SETTINGS", null};
        List<ShadowActivity.IntentForResult> starts = starts();
        for (int page = 0; page < 3; page++) {
            ShadowActivity.IntentForResult started = starts.get(page);
            assertEquals(actions[page], started.intent.getAction());
            assertEquals(Uri.parse("package:" + NOTES), started.intent.getData());
            assertEquals(Collections.singleton(Intent.CATEGORY_DEFAULT),
                    started.intent.getCategories());
            // NEW_TASK with CLEAR_TASK, matched exactly, gives the settings page a fresh task.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                    started.intent.getFlags());
            assertEquals(2, options(started).getLaunchDisplayId());
        }
    }

    @Test
    public void theDeprecatedFormsOpenTheSamePagesWithoutADisplay() {
        boot();
        // The deprecated calls take a rectangle instead of a display id.
        AppLauncherService service = mDevice.service(AppLauncherService.class);
        service.showPackageInfoDeprecated(NOTES, rect(0, 0, 10, 10));
        service.showPackageInfoOnPageDeprecated(NOTES, 1, rect(0, 0, 10, 10));

        List<ShadowActivity.IntentForResult> starts = starts();
        ShadowActivity.IntentForResult details = starts.get(0);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.intent.getAction());
        // With no display to translate, the launch display is INVALID_DISPLAY, and the passed
        // rectangle does not become launch bounds.
        assertEquals(Display.INVALID_DISPLAY, options(details).getLaunchDisplayId());
        assertNull(options(details).getLaunchBounds());
        ShadowActivity.IntentForResult openByDefault = starts.get(1);
        assertEquals("com.android.settings.APP_OPEN_BY_DEFAULT_SETTINGS",
                openByDefault.intent.getAction());
        assertEquals(Display.INVALID_DISPLAY, options(openByDefault).getLaunchDisplayId());
    }

    @Test
    public void translateChromeDisplayIdAsksTheDisplayServiceForKnownIdsOnly() {
        mDevice.displays.addDisplay(INTERNAL_DISPLAY);
        mDevice.displays.addDisplay(EXTERNAL_DISPLAY);
        // Built on the app context without booting; only the two registered displays matter here.
        IntentLauncher launcher = new IntentLauncher(mDevice.app);

        assertEquals(2, launcher.translateChromeDisplayId(EXTERNAL_DISPLAY));
        assertEquals(Display.INVALID_DISPLAY, launcher.translateChromeDisplayId(3000L));
        assertEquals(Display.INVALID_DISPLAY, launcher.translateChromeDisplayId(-1L));
        // Chrome id 3000 is asked about but unknown, so it gives INVALID_DISPLAY; -1 gives
        // INVALID_DISPLAY without any query, leaving only 2200 and 3000 in the record.
        assertEquals(Arrays.asList(EXTERNAL_DISPLAY, 3000L), mDevice.displays.queries);
    }
}
