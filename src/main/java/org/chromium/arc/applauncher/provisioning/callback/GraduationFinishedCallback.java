/*
 * Chains graduation into device provisioning: a true result hands the wrapped callback to
 * ArcProvisioning.provisionDeviceIfNeeded, which then owns completing it, while false or an error
 * fails it here.
 */
package org.chromium.arc.applauncher.provisioning.callback;

import android.util.Log;

import org.chromium.arc.ExactlyOnceCallback;
import org.chromium.arc.applauncher.provisioning.ArcProvisioning;

/**
 * Callback invoked when graduation from supervision finishes. On success it continues with
 * device provisioning; otherwise the wrapped callback fails.
 */
public final class GraduationFinishedCallback implements ExactlyOnceCallback<Boolean> {
    private final ArcProvisioning mOwner;
    private final ExactlyOnceCallback<Boolean> mCallback;

    public GraduationFinishedCallback(ArcProvisioning owner, ExactlyOnceCallback<Boolean> callback) {
        mOwner = owner;
        mCallback = callback;
    }

    @Override
    public void onSuccess(Boolean isSuccess) {
        if (isSuccess) {
            mOwner.provisionDeviceIfNeeded(mCallback);
        } else {
            // A false result is not an exception in itself, so one is created to give the wrapped
            // callback a failure.
            mCallback.onFailure(new Exception("Unable to graduate from supervision"));
        }
    }

    @Override
    public void onFailure(Throwable e) {
        // Unlike a false result, an exception is logged as wtf and then forwarded unchanged.
        Log.wtf("ArcProvisioning", "Unexpected error occurred during graduation", e);
        mCallback.onFailure(e);
    }
}
