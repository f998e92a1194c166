/*
 * Full-screen activity that takes a camera intent, cancels if the action is not one accepted by
 * IntentHelperUtils.isValidCameraAction, and otherwise forwards the same intent to
 * ArcIntentHelperService with a result receiver and its task ID. The receiver's callback sets the
 * returned flag, turns the returned bundle into this activity's result and finishes. onDestroy
 * reads that flag to decide whether to send a close request. Touches on the blank view only show a
 * warning.
 */
package org.chromium.arc.applauncher;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

/**
  * Forwards camera intents to ArcIntentHelperService and waits for the capture result,
  * which is then returned to the calling app. If this activity is destroyed before a
  * result arrives, a close request is sent to ArcIntentHelperService.
  */
public final class CameraProxyActivity extends Activity {
    /**
     * Set only by the result callback; if still false in onDestroy, a close intent is sent to the
     * helper service.
     */
    private boolean mIsResultReturned;

    public CameraProxyActivity() {
        mIsResultReturned = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout view = new RelativeLayout(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The listener consumes every touch and shows the toast only on ACTION_DOWN, so there is
        // one toast per tap.
        view.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.camera_intent_warning_message), Toast.LENGTH_LONG)
                        .show();
            }
            return true;
        });
        setContentView(view, params);

        Intent intent = getIntent();
        // A missing intent or an unsupported action cancels at once, without contacting the helper
        // service.
        if (intent == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        final String action = intent.getAction();
        if (!IntentHelperUtils.isValidCameraAction(action)) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // The incoming intent itself is redirected, so its action and extras reach the helper
        // unchanged, along with the receiver and task ID.
        intent.setComponent(new ComponentName("org.chromium.arc.intent_helper",
                "org.chromium.arc.intent_helper.ArcIntentHelperService"));
        intent.putExtra(
                "cameraIntentHandler",
                convertToPureResultReceiver(getCameraResultReceiver(action)));
        intent.putExtra("taskId", getTaskId());
        getApplicationContext().startService(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Notify the intent helper when closed before a result arrives.
        if (!mIsResultReturned) {
            Intent i = new Intent("org.chromium.arc.intent_helper.close");
            i.setComponent(new ComponentName("org.chromium.arc.intent_helper",
                    "org.chromium.arc.intent_helper.ArcIntentHelperService"));
            getApplicationContext().startService(i);
        }
    }

    private ResultReceiver getCameraResultReceiver(final String action) {
        // With a null handler, onReceiveResult runs on the thread that delivers the result, not on
        // the main thread.
        return new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle data) {
                // Set before the result is built, so the onDestroy that follows finish() does not
                // send a close request.
                mIsResultReturned = true;
                try {
                    Intent resultIntent = new Intent();
                    // With null data, or with a still-image or video camera action that matches
                    // neither branch, the result intent stays empty but the result code is still
                    // passed on.
                    if (data != null) {
                        if (MediaStore.ACTION_VIDEO_CAPTURE.equals(action)) {
                            final Uri uri =
                                    data.getParcelable("videoUri");
                            resultIntent.setData(uri);
                            resultIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } else if (MediaStore.ACTION_IMAGE_CAPTURE.equals(action)
                                || MediaStore.ACTION_IMAGE_CAPTURE_SECURE.equals(action)) {
                            final Bitmap imageData =
                                    data.getParcelable("imageData");
                            resultIntent.setAction("inline-data");
                            resultIntent.putExtra("data", imageData);
                        }
                    }
                    setResult(resultCode, resultIntent);
                } catch (Exception ex) {
                    Log.e("ArcCameraProxy", "Failed to set the intent result");
                } finally {
                    // Sits in finally, so the activity finishes once any result arrives, even if
                    // setting the result throws.
                    finish();
                }
            }
        };
    }

    /**
     * The copy carries the original's binder, so results sent to it still reach the callback
     * created in getCameraResultReceiver.
     */
    private static ResultReceiver convertToPureResultReceiver(ResultReceiver receiver) {
        // Copies the receiver through a Parcel so that only its binder is kept and
        // no local handler is attached to the copy.
        final Parcel parcel = Parcel.obtain();
        receiver.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        final ResultReceiver newReceiver = ResultReceiver.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return newReceiver;
    }
}
