/* Stand-in in stubs/: replacement for the generated mojom struct arc.mojom.AccountInfo, the account Chrome hands over for sign-in. */
package org.chromium.arc.mojom;

/**
 * The account Chrome hands over: name, auth code, enrollment token, type and managed flag.
 */
public final class AccountInfo {
    public String accountName;
    public String authCode;
    public String enrollmentToken;
    public int accountType;
    public boolean isManaged;
}
