/*
 * Starts the auto-install flow in the org.chromium.arc.gms package and reports exactly one integer
 * state to a StartPaiFlowResponse. run() sends the start intent with a Messenger that points back
 * at this Handler, then arms a timeout. handleMessage runs on the main looper and turns the finish
 * message or the timeout into a state. Both paths, and the early failures in run(), go through
 * reportState, and only its first call reaches the callback.
 */
package org.chromium.arc.applauncher.app.step;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Log;

import com.android.internal.annotations.GuardedBy;

import java.util.Objects;

import org.chromium.arc.mojom.AppInstance;

/**
 * Performs Play Store's PAI flow and reports its status to a callback.
 */
public class PAIStep extends Handler implements Runnable {
    private static final String TAG = "Arc" + PAIStep.class.getSimpleName();

    private static final String ACTION_START_PLAY_AUTOINSTALL =
            "org.chromium.arc.gms.action.START_PLAY_AUTOINSTALL";
    private static final String GMS_SERVICE_PACKAGE_NAME = "org.chromium.arc.gms";

    /**
     * Messages arriving through the Messenger use these what codes. Any other what value is
     * reported as state 1 by handleMessage.
     */
    private static final int MSG_FLOW_FINISHED = 6;
    private static final int MSG_TIMEOUT = 7;

    // Timeout to wait PAI flow finished message.
    private static int TIMEOUT_MINUTES = 2;

    private static String sTastTestAccount = "autotest.primary@mail.example";
    private static String sTastTestDmaAccount = "autotest.secondary@mail.example";

    private final Context mContext;
    private final String mAccountName;
    private final AppInstance.StartPaiFlowResponse mCallback;
    /**
     * The first reportState call sets this flag under this object's lock. Because it is never
     * reset, each PAIStep reports at most one state.
     */
    @GuardedBy("this") private boolean mReported = false;

    public PAIStep(Context context, String accountName, AppInstance.StartPaiFlowResponse callback) {
        super(Looper.getMainLooper());
        mContext = Objects.requireNonNull(context);
        mAccountName = accountName;
        mCallback = Objects.requireNonNull(callback);
    }

    /**
     * Reports status to the callback once.
     */
    private void reportState(int state) {
        // This API may be called several times because an error can be detected while waiting for
        // messages. Ignore these extra calls.
        synchronized (this) {
            if (mReported) {
                Log.e(TAG, "PAI flow state was already reported. Ignore new state " + state + ".");
                return;
            }
            Log.i(TAG, "PAI flow state " + state + ".");
            mReported = true;
        }
        // The callback runs outside the lock, after the flag is set. A concurrent second call
        // therefore already sees mReported and returns without calling it.
        mCallback.call(state);
    }

    @Override
    public void handleMessage(Message msg) {
        // Any incoming message cancels the pending timeout. A finish message that arrives in time
        // therefore stops the later timeout report, and any extra report would be dropped by
        // reportState anyway.
        removeMessages(MSG_TIMEOUT);
        switch (msg.what) {
            case MSG_FLOW_FINISHED:
                // arg1 values 0 through 6 are passed to the callback unchanged. Any other value,
                // for example 12, is logged and reported as 1.
                switch (msg.arg1) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        reportState(msg.arg1);
                        break;
                    default:
                        Log.wtf(TAG, "Unexpected state is returned " + msg.arg1);
                        reportState(1);
                }
                break;
            case MSG_TIMEOUT:
                Log.e(TAG, "Failed to wait PAI flow state.");
                reportState(9);
                break;
            default:
                Log.wtf(TAG, "Unknown response " + msg.what + ".");
                reportState(1);
        }
    }

    @Override
    public void run() {
        Log.i(TAG, "PAIStep...");
        // isEmpty rejects null as well as a zero-length name. This path reports 2 synchronously,
        // before any service is started or timeout armed.
        if (TextUtils.isEmpty(mAccountName)) {
            Log.e(TAG, "No accounts available, cannot setup PAI");
            reportState(2);
            return;
        }

        final Intent intent = new Intent(ACTION_START_PLAY_AUTOINSTALL);
        intent.setPackage(GMS_SERVICE_PACKAGE_NAME);
        intent.putExtra("account_name", mAccountName);
        // The flag is true only when the account equals one of the two fixed names held in
        // sTastTestAccount and sTastTestDmaAccount. mAccountName is known to be non-null here, so
        // equals cannot throw.
        intent.putExtra("dump_pai_result", mAccountName.equals(sTastTestAccount) ||
                mAccountName.equals(sTastTestDmaAccount));
        // The Messenger wraps this Handler, so the service's replies are delivered to
        // handleMessage on the main looper.
        final Messenger messenger = new Messenger(this);
        intent.putExtra("messenger", messenger);
        try {
            // startForegroundService will return null on an internal failure
            // and throw SecurityException when access is denied.
            if (mContext.startForegroundService(intent) == null) {
                Log.e(TAG, "Failed to start " + GMS_SERVICE_PACKAGE_NAME + ".");
                reportState(7);
                return;
            }
            // The timeout is armed only after a successful start. With TIMEOUT_MINUTES = 2, the
            // delay is 2 * 60 * 1000 = 120000 ms before MSG_TIMEOUT reports 9.
            sendMessageDelayed(Message.obtain(this, MSG_TIMEOUT), TIMEOUT_MINUTES * 60 * 1000);
        } catch (SecurityException ex) {
            Log.e(TAG, "Failed to access " + GMS_SERVICE_PACKAGE_NAME + ".", ex);
            reportState(8);
        }
    }
}
