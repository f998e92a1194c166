/* Stand-in in stubs/: replacement for the generated mojom union arc.mojom.ArcSignInAccount, which account a sign-in result is about. */
package org.chromium.arc.mojom;

/**
 * Union naming the account a sign-in result is about: either the account name
 * ({@link Tag#AccountName}) or the initial sign-in marker ({@link Tag#InitialSignin}).
 */
public final class ArcSignInAccount {
    /** Tags of the union's members. */
    public static final class Tag {
        public static final int AccountName = 0;
        public static final int InitialSignin = 1;
    }

    private int mTag = -1;
    private String mAccountName;
    private byte mInitialSignin;

    public void setAccountName(String accountName) {
        mTag = Tag.AccountName;
        mAccountName = accountName;
    }

    public String getAccountName() {
        assert mTag == Tag.AccountName;
        return mAccountName;
    }

    public void setInitialSignin(byte initialSignin) {
        mTag = Tag.InitialSignin;
        mInitialSignin = initialSignin;
    }

    public byte getInitialSignin() {
        assert mTag == Tag.InitialSignin;
        return mInitialSignin;
    }

    public int which() {
        return mTag;
    }
}
