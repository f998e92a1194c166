/*
 * Bridges the arrival of Chrome account info to the pending provisioning result. On success it
 * authorizes with the info through ArcProvisioning and completes the DeadlineCallbackNotifier with
 * either a success value or a SignInException that carries the sign-in error. A failure to obtain
 * the info is forwarded to the same notifier unchanged.
 */
package org.chromium.arc.applauncher.provisioning.callback;

import android.util.Log;

import org.chromium.arc.DeadlineCallbackNotifier;
import org.chromium.arc.ExactlyOnceCallback;
import org.chromium.arc.applauncher.provisioning.ArcProvisioning;
import org.chromium.arc.applauncher.provisioning.ChromeAccountInfo;
import org.chromium.arc.applauncher.provisioning.result.SignInResult;
import org.chromium.arc.applauncher.provisioning.service.ArcAuthService;
import org.chromium.arc.applauncher.provisioning.util.ArcProvisioningResultUtil;
import org.chromium.arc.mojom.ArcSignInError;
import org.chromium.arc.mojom.ArcSignInResult;

/**
 * The notifier is shared with whoever awaits the sign-in result, so each path here completes it
 * exactly once.
 */
public final class ChromeAccountInfoCallback implements ExactlyOnceCallback<ChromeAccountInfo> {
    private final ArcProvisioning mOwner;
    private final DeadlineCallbackNotifier<ArcSignInResult> mProvisionCallbackNotifier;

    public ChromeAccountInfoCallback(ArcProvisioning owner,
            DeadlineCallbackNotifier<ArcSignInResult> provisionCallbackNotifier) {
        mOwner = owner;
        mProvisionCallbackNotifier = provisionCallbackNotifier;
    }

    @Override
    public void onSuccess(ChromeAccountInfo info) {
        Log.d("ArcProvisioning", "Received Chrome account info. Managed: " + info.accountManaged
                + ", Type: " + info.accountType);
        // authorize runs synchronously on the calling thread, and its SignInResult decides which
        // completion follows.
        final SignInResult ret = mOwner.authorize(info);
        if (ret.isSigninSucceeded()) {
            mProvisionCallbackNotifier.complete(ArcProvisioningResultUtil.fromSuccess(1));
        } else {
            // The error comes from the result's error variant and is wrapped, together with the
            // flag true, so that the waiter's failure handling receives a SignInException.
            final ArcSignInError error = ret.getResult().getError();
            mProvisionCallbackNotifier.completeExceptionally(
                    new ArcAuthService.SignInException(error, true));
        }
    }

    @Override
    public void onFailure(Throwable e) {
        // Passed through untouched, so the waiter sees the original Throwable type.
        mProvisionCallbackNotifier.completeExceptionally(e);
    }
}
