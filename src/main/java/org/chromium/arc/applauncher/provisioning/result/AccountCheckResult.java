/*
 * Immutable record of an account check's status code and duration, formatted for logs in a long
 * and a short form.
 */
package org.chromium.arc.applauncher.provisioning.result;

public class AccountCheckResult {
    private final int mTimeMs;
    private final int mStatus;

    public AccountCheckResult(int status, int timeMs) {
        mStatus = status;
        mTimeMs = timeMs;
    }

    /**
     * Only statuses 4 and -1 count as failure; any other value, including 0, counts as success.
     */
    public boolean completedSuccessfully() {
        return mStatus != 4
            && mStatus != -1;
    }

    public int getTimeMs() {
        return mTimeMs;
    }

    public int getStatus() {
        return mStatus;
    }

    @Override
    public String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("Account check ");
        if (completedSuccessfully()) {
            stringBuffer.append("completed " + getTimeMs() + " ms ");
            stringBuffer.append("with status " + getStatus() + ".");
        } else {
            stringBuffer.append("failed.");
        }
        return stringBuffer.toString();
    }

    public String toShortString() {
        // For example, status 0 with 1200 ms gives "OK,1200", while status 4 gives "FAILED"
        // whatever the time.
        return !completedSuccessfully() ? "FAILED" : "OK," + getTimeMs();
    }
}
