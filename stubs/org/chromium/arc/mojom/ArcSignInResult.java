/* Stand-in in stubs/: replacement for the generated mojom union arc.mojom.ArcSignInResult, a sign-in outcome: success code or error. */
package org.chromium.arc.mojom;

/**
 * Union holding either a success code ({@link Tag#Success}) or an error ({@link Tag#Error});
 * {@link #which} tells which one was set last.
 */
public final class ArcSignInResult {
    /** Tags of the union's members. */
    public static final class Tag {
        public static final int Success = 0;
        public static final int Error = 1;
    }

    private int mTag = -1;
    private int mSuccess;
    private ArcSignInError mError;

    public void setSuccess(int success) {
        mTag = Tag.Success;
        mSuccess = success;
    }

    public int getSuccess() {
        assert mTag == Tag.Success;
        return mSuccess;
    }

    public void setError(ArcSignInError error) {
        mTag = Tag.Error;
        mError = error;
    }

    public ArcSignInError getError() {
        assert mTag == Tag.Error;
        return mError;
    }

    public int which() {
        return mTag;
    }
}
