/*
 * Collects the outcome of an account check-in in two steps: set() records success and elapsed
 * time, and setAttempts() records the retry count. ready() turns true only after both have been
 * called. The string methods render the result for logs, and toShortString gives "OK,<ms>" or
 * "FAILED".
 */
package org.chromium.arc.applauncher.provisioning.result;

public class AccountCheckInResult {
    /**
     * Null means no outcome has been recorded yet, and succeeded() reads that as false.
     */
    private Boolean mSucceeded = null;
    /**
     * -1 marks the attempts as not yet recorded, which keeps ready() false until setAttempts is
     * called with 0 or more.
     */
    private int mAttempts = -1;
    private int mTimeMs = 0;

    public void setAlreadyCheckedIn() {
        set(true, 0);
        setAttempts(0);
    }

    public boolean ready() {
        return mSucceeded != null && mAttempts > -1;
    }

    public void set(boolean succeeded, int timeMs) {
        mSucceeded = succeeded;
        mTimeMs = timeMs;
    }

    public boolean succeeded() {
        return Boolean.TRUE.equals(mSucceeded);
    }

    public int getAttempts() {
        return mAttempts;
    }

    public void setAttempts(int attempts) {
        mAttempts = attempts;
    }

    public int getTimeMs() {
        return mTimeMs;
    }

    @Override
    public String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("Account check-in ");
        if (succeeded()) {
            stringBuffer.append("completed " + getTimeMs() + " ms in " + getAttempts() +
                " attempts.");
        } else {
            stringBuffer.append("failed.");
        }
        return stringBuffer.toString();
    }

    public String toShortString() {
        return !succeeded() ? "FAILED" : "OK," + getTimeMs();
    }
}
