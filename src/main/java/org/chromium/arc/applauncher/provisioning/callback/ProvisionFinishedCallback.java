/*
 * Finishes a provisioning attempt: it reports the outcome to ArcAuthService and then resolves the
 * wrapped boolean callback. Success requires the result's variant 0 with value 2. First-time runs
 * always report; later runs report only results that are not up to date (a failure or a new
 * sign-in). When a later run is moving the account to
 * managed, the transition status is also reported: 2 on success or 6 on failure, plus a completion
 * notice on success.
 */
package org.chromium.arc.applauncher.provisioning.callback;

import android.accounts.Account;
import android.content.Context;
import android.util.Log;

import java.util.concurrent.TimeoutException;

import org.chromium.arc.ExactlyOnceCallback;
import org.chromium.arc.applauncher.provisioning.service.ArcAuthService;
import org.chromium.arc.applauncher.provisioning.util.ArcCloudDpcUtil;
import org.chromium.arc.applauncher.provisioning.util.ArcProvisioningResultUtil;
import org.chromium.arc.mojom.ArcSignInError;
import org.chromium.arc.mojom.ArcSignInResult;
import org.chromium.arc.util.ProvisioningUtils;

public final class ProvisionFinishedCallback implements ExactlyOnceCallback<ArcSignInResult> {
    private final ArcAuthService mAuthService;
    private ArcCloudDpcUtil mCloudDpcUtil;
    private Context mContext;
    private final ExactlyOnceCallback<Boolean> mCallback;
    private Account mAccount;
    /**
     * Chooses between the first-time and re-provisioning reporting rules used by both methods.
     */
    private boolean mFirstTimeProvisioning;

    public ProvisionFinishedCallback(Context context, ArcAuthService authService,
            ArcCloudDpcUtil cloudDpcUtil, ExactlyOnceCallback<Boolean> callback, Account account,
            boolean firstTimeProvisioning) {
        mCloudDpcUtil = cloudDpcUtil;
        mContext = context;
        mCallback = callback;
        mAuthService = authService;
        mAccount = account;
        mFirstTimeProvisioning = firstTimeProvisioning;
    }


    @Override
    public void onSuccess(ArcSignInResult result) {
        final boolean upToDate = (result.which() == ArcSignInResult.Tag.Success
                && result.getSuccess() == 2);
        // Example: a later run with upToDate=true skips the report, while the same run with
        // upToDate=false reports.
        if (mFirstTimeProvisioning || !upToDate) {
            mAuthService.onAuthorizationComplete(result, mFirstTimeProvisioning, mAccount);
        }
        // If ARC is transitioning to managed, report the transition success and notify CloudDPC.
        if (!mFirstTimeProvisioning && ProvisioningUtils.isTransitioningToManaged(mContext)) {
            mAuthService.reportCloudDpcTransitionStatus(2);
            mCloudDpcUtil.notifyManagementTransitionComplete();
        }
        // Called even when upToDate is false, so callers must check the boolean rather than relying
        // on onFailure.
        mCallback.onSuccess(upToDate);
    }

    /*
     * Reports the sign-in error to the auth service and fails the wrapped callback.
     */
    @Override
    public void onFailure(Throwable e) {
        // Maps the throwable to an error: a SignInException keeps its own error, a
        // TimeoutException maps to general error 2, and anything else is logged and maps to
        // general error 0.
        final ArcSignInError error;
        if (e instanceof ArcAuthService.SignInException) {
            error = ((ArcAuthService.SignInException) e).error;
        } else if (e instanceof TimeoutException) {
            error = ArcProvisioningResultUtil.fromGeneralSignInError(2);
        } else {
            Log.wtf("ArcProvisioning", "Unexpected error occurred during provisioning", e);
            error = ArcProvisioningResultUtil.fromGeneralSignInError(0);
        }
        // Unlike onSuccess, a failure is reported whether or not this is the first run.
        mAuthService.onAuthorizationComplete(ArcProvisioningResultUtil.fromError(error),
                mFirstTimeProvisioning, mAccount);
        if (!mFirstTimeProvisioning && ProvisioningUtils.isTransitioningToManaged(mContext)) {
            mAuthService.reportCloudDpcTransitionStatus(6);
        }
        // The original throwable, not the mapped error, reaches the wrapped callback.
        mCallback.onFailure(e);
    }
}
