/* Stand-in in stubs/: the app org.chromium.arc.intent_helper; takes the camera intents the camera proxy forwards, with their result receiver and task, and answers them with what Chrome's camera app captured. */
package host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.provider.MediaStore;

import com.android.internal.os.IResultReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered by {@link Device} as a peer. A forwarded capture stays pending until the user
 * captures or cancels in Chrome's camera app; the close action ends it without an answer.
 */
public final class IntentHelperApp {
    public static final String PACKAGE = "org.chromium.arc.intent_helper";
    public static final String ACTION_CLOSE = "org.chromium.arc.intent_helper.close";

    /** "ACTION task ID" for each capture request, "close" for each close request. */
    public final List<String> requests = new ArrayList<>();
    private Intent mPending;

    /** A request to ArcIntentHelperService. */
    public void handle(Intent intent) {
        if (ACTION_CLOSE.equals(intent.getAction())) {
            requests.add("close");
            mPending = null;
            return;
        }
        requests.add(intent.getAction() + " task " + intent.getIntExtra("taskId", -1));
        mPending = intent;
    }

    /**
     * The user captures: a photo of {@code width} x {@code height} for an image request, else a
     * video, saved where the request asked (EXTRA_OUTPUT) or in the camera app's own folder.
     */
    public void capture(int width, int height) {
        Bundle data = new Bundle();
        if (mPending.getAction().startsWith("android.media.action.VIDEO")) {
            Uri output = mPending.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
            data.putParcelable("videoUri", output != null ? output : Uri.parse("content://"
                    + PACKAGE + "/camera/" + mPending.getIntExtra("taskId", -1) + ".mp4"));
        } else {
            data.putParcelable("imageData",
                    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        }
        answer(Activity.RESULT_OK, data);
    }

    /** The user closes the camera app without capturing. */
    public void cancel() {
        answer(Activity.RESULT_CANCELED, null);
    }

    /**
     * Answers through the receiver's binder, as the app in its own process does (Robolectric's
     * ResultReceiver.send would call the copy's own empty onReceiveResult instead).
     */
    private void answer(int resultCode, Bundle data) {
        ResultReceiver receiver =
                mPending.getParcelableExtra("cameraIntentHandler", ResultReceiver.class);
        mPending = null;
        Parcel parcel = Parcel.obtain();
        try {
            receiver.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            IResultReceiver.Stub.asInterface(parcel.readStrongBinder()).send(resultCode, data);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        } finally {
            parcel.recycle();
        }
    }
}
