/*
 * Tests the camera proxy activity under Robolectric. Each test starts the proxy through request(),
 * which checks that the capture intent resolved to the proxy and pumps the device so the forwarded
 * request is recorded in the device's intent helper. The helper's capture or cancel then produces
 * the proxy's answer, which is read back through the activity's shadow. The last test checks that
 * only a destroy before any answer adds a "close" request.
 */
package org.chromium.arc.applauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import host.Activities;
import host.Chrome;
import host.Device;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The camera proxy: an app's capture intent goes to the intent helper and its answer back. */
@RunWith(RobolectricTestRunner.class)
public class CameraProxyActivityTest {
    /**
     * JUnit builds a fresh instance for each test method, so every test gets its own Device and an
     * intent helper whose request list starts empty.
     */
    private final Device mDevice = new Device(new Chrome());

    /** An app asks for {@code intent}; the system starts the proxy and delivers its forward. */
    private ActivityController<? extends Activity> request(Intent intent) throws Exception {
        ActivityController<? extends Activity> proxy = Activities.start(mDevice.app, intent);
        // Fails the test at once if the intent resolved to any activity other than the proxy.
        assertEquals(CameraProxyActivity.class, proxy.get().getClass());
        // Callers read intentHelper.requests right after this returns, so the forward has to be
        // delivered here.
        mDevice.pump();
        return proxy;
    }

    @Test
    public void imageCaptureIsForwardedWithItsTaskAndAnsweredWithInlineData() throws Exception {
        Activity proxy = request(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)).get();
        // The proxy forwards its request as the action, then " task ", then its own task id; with
        // task id 5 the single entry would be the capture action followed by " task 5".
        assertEquals(Arrays.asList(MediaStore.ACTION_IMAGE_CAPTURE + " task " + proxy.getTaskId()),
                mDevice.intentHelper.requests);

        // A 64 by 48 capture must come back as RESULT_OK with action "inline-data" and a bitmap of
        // the same width and height in the "data" extra, and the proxy must be finishing.
        mDevice.intentHelper.capture(64, 48);
        ShadowActivity shadow = shadowOf(proxy);
        assertTrue(proxy.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("inline-data", shadow.getResultIntent().getAction());
        Bitmap image = shadow.getResultIntent().getParcelableExtra("data", Bitmap.class);
        assertEquals(64, image.getWidth());
        assertEquals(48, image.getHeight());
    }

    @Test
    public void videoAndOtherResultsCarryTheirOwnData() throws Exception {
        // When the app names an EXTRA_OUTPUT URI, the answer carries that URI as its data instead
        // of an inline bitmap.
        Uri output = Uri.parse("content://com.example.notes/clips/1.mp4");
        Activity video = request(new Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, output)).get();
        // The sizes are zero because only the URI, the missing action and the grant flag are
        // checked for this answer.
        mDevice.intentHelper.capture(0, 0);
        Intent result = shadowOf(video).getResultIntent();
        assertEquals(output, result.getData());
        assertNull(result.getAction());
        // The mask tests just the read-grant bit, so other flags in the result do not fail the
        // check.
        assertTrue((result.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // The secure form of the image request is answered as an image too.
        Activity secure = request(new Intent(MediaStore.ACTION_IMAGE_CAPTURE_SECURE)).get();
        mDevice.intentHelper.capture(8, 8);
        assertEquals("inline-data", shadowOf(secure).getResultIntent().getAction());

        // A still-camera request gets the result code with an empty result.
        Activity still = request(new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA)).get();
        mDevice.intentHelper.cancel();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(still).getResultCode());
        // The result intent is still set on cancel; these calls would throw if it were null.
        assertNull(shadowOf(still).getResultIntent().getAction());
        assertNull(shadowOf(still).getResultIntent().getExtras());
    }

    @Test
    public void aTouchShowsTheWarning() throws Exception {
        Activity proxy = request(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)).get();
        View content = proxy.findViewById(android.R.id.content);
        // The proxy's own view is the first child of the content frame.
        View view = ((android.view.ViewGroup) content).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (1, 1), with both down time and event time set to now, is enough
        // to raise the warning toast.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));

        assertEquals(proxy.getString(R.string.camera_intent_warning_message),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyADestroyBeforeTheResultClosesTheCamera() throws Exception {
        ActivityController<? extends Activity> early =
                request(new Intent(MediaStore.ACTION_VIDEO_CAPTURE));
        // Destroying before any answer: after the pump, the entry after the forwarded capture at
        // index 0 must be "close".
        early.pause().stop().destroy();
        mDevice.pump();
        assertEquals("close", mDevice.intentHelper.requests.get(1));

        ActivityController<? extends Activity> answered =
                request(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        mDevice.intentHelper.capture(8, 8);
        answered.pause().stop().destroy();
        mDevice.pump();
        // Three entries means the video request, its "close" and this image request, so a destroy
        // after the answer sends no second close.
        assertEquals(3, mDevice.intentHelper.requests.size());
    }
}
