/*
 * Holds the account details Chrome supplies for a sign-in and decides whether sign-in is enforced.
 * The constructor normalizes the auth code to carry an "oauth2_" prefix exactly once.
 */
package org.chromium.arc.applauncher.provisioning;

import android.text.TextUtils;

public class ChromeAccountInfo {
    public final String accountName;
    public final String authCode;
    public final String enrollmentToken;
    public final int accountType;
    public final boolean accountManaged;

    /**
     * Creates an object with supplied info.
     * @param accountName Name of target account.
     * @param authCode Oauth code to request accces token.
     * @param enrollmentToken Enrollment token.
     * @param accountType Account type code.
     * @param accountManaged Tells if account is managed or not.
     */
    public ChromeAccountInfo(String accountName,
                             String authCode,
                             String enrollmentToken,
                             int accountType,
                             boolean accountManaged) {
        this.accountName = accountName;
        // Always prepend "oauth2_" to the token.
        // Auth codes already carrying the prefix are used as-is.
        if (TextUtils.isEmpty(authCode) || authCode.startsWith("oauth2_")) {
            this.authCode = authCode;
        } else {
            this.authCode = "oauth2_" + authCode;
        }
        this.enrollmentToken = enrollmentToken;
        this.accountType = accountType;
        this.accountManaged = accountManaged;
    }

    /**
     * Returns {@code true} in case an auth code or an enrollment token is present. */
    public boolean isEnforced() {
        // Checks for null only, so isEnforced() is false just when both values are null.
        return authCode != null || enrollmentToken != null;
    }
}
