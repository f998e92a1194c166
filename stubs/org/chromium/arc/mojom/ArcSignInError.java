/* Stand-in in stubs/: replacement for the generated mojom union arc.mojom.ArcSignInError, a sign-in error of one of four kinds. */
package org.chromium.arc.mojom;

/**
 * Union holding one error code of one kind: a cloud provisioning flow error, a general sign-in
 * error, a GMS sign-in error or a GMS check-in error. {@link #which} tells the kind.
 */
public final class ArcSignInError {
    /** Tags of the union's members. */
    public static final class Tag {
        public static final int CloudProvisionFlowError = 0;
        public static final int GeneralError = 1;
        public static final int SignInError = 2;
        public static final int CheckInError = 3;
    }

    private int mTag = -1;
    private int mValue;

    public void setCloudProvisionFlowError(int error) {
        mTag = Tag.CloudProvisionFlowError;
        mValue = error;
    }

    public int getCloudProvisionFlowError() {
        assert mTag == Tag.CloudProvisionFlowError;
        return mValue;
    }

    public void setGeneralError(int error) {
        mTag = Tag.GeneralError;
        mValue = error;
    }

    public int getGeneralError() {
        assert mTag == Tag.GeneralError;
        return mValue;
    }

    public void setSignInError(int error) {
        mTag = Tag.SignInError;
        mValue = error;
    }

    public int getSignInError() {
        assert mTag == Tag.SignInError;
        return mValue;
    }

    public void setCheckInError(int error) {
        mTag = Tag.CheckInError;
        mValue = error;
    }

    public int getCheckInError() {
        assert mTag == Tag.CheckInError;
        return mValue;
    }

    public int which() {
        return mTag;
    }
}
