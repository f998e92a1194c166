/*
 * Turns a single graduation-finished broadcast into a boolean future that callers obtain from
 * resultFuture. The integer result extra is read, and only the value 100 maps to true.
 */
package org.chromium.arc.applauncher.provisioning.broadcast;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.util.concurrent.CompletableFuture;

import org.chromium.arc.applauncher.broadcast.ArcBroadcastReceiver;

/**
 * ArcBroadcastReceiver that receives CloudDPC graduation finished intents.
 */
public class GraduationFinishedReceiver extends ArcBroadcastReceiver {
    /**
     * Created once per receiver, so only the first delivery decides the result; complete ignores
     * later calls.
     */
    private final CompletableFuture<Boolean> mResultFuture = new CompletableFuture<>();

    public GraduationFinishedReceiver(Context context, Handler handler) {
        // The Handler is passed to the superclass along with the action.
        super(context,
                new String[] {"com.google.android.apps.work.clouddpc.ACTION_GRADUATION_FINISHED"},
                null, handler);
    }

    public CompletableFuture<Boolean> resultFuture() {
        return mResultFuture;
    }

    @Override
    protected void onBroadcast(Intent intent) {
        final int result =
                    intent.getIntExtra("com.google.android.apps.work.clouddpc.EXTRA_GRADUATION_RESULT", -1);
        Log.d(getTag(), "clouddpc.ACTION_GRADUATION_FINISHED intent received: result=" + result);
        // A missing extra yields the default -1. It is logged as an error, but the future is still
        // completed, with false.
        if (result == -1) {
            Log.e(getTag(), "Invalid graduation flow status received");
        }
        mResultFuture.complete(result == 100);
    }
}
