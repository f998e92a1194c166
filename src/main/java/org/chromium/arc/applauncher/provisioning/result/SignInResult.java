/*
 * Mutable holder for a sign-in outcome and its duration, filled in through the setters and read
 * for logging. Success is derived from the stored union rather than kept as a flag, so a result
 * that was never set reads as failed.
 */
package org.chromium.arc.applauncher.provisioning.result;

import org.chromium.arc.mojom.ArcSignInResult;

public class SignInResult {
    /**
     * Stays null until setResult is called, so getResult can return null.
     */
    private ArcSignInResult mResult = null;
    private int mSigninTimeMs = 0;

    public ArcSignInResult getResult() {
        return mResult;
    }

    public void setResult(ArcSignInResult arcSignInResult) {
        mResult = arcSignInResult;
    }

    public boolean isSigninSucceeded() {
        return mResult != null && mResult.which() == ArcSignInResult.Tag.Success;
    }

    public int getSigninTimeMs() {
        return mSigninTimeMs;
    }

    public void setSigninTimeMs(int signinTimeMs) {
        mSigninTimeMs = signinTimeMs;
    }

    @Override
    public String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("Sign-in ");
        if (isSigninSucceeded()) {
            stringBuffer.append("succeeded in " + getSigninTimeMs() + " ms.");
        } else {
            stringBuffer.append("failed.");
        }
        return stringBuffer.toString();
    }

    public String toShortString() {
        // The time is printed only on success, for example "OK,900"; otherwise the result is
        // "FAILED".
        return !isSigninSucceeded() ? "FAILED" : "OK," + getSigninTimeMs();
    }
}
