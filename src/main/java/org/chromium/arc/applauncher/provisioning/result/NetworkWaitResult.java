/*
 * Immutable record of whether waiting for network succeeded and how long it took, rendered as a
 * sentence by toString or as "OK,<ms>" or "FAILED" by toShortString.
 */
package org.chromium.arc.applauncher.provisioning.result;

public class NetworkWaitResult {
    private final boolean mSucceeded;
    private final int mTimeMs;

    public NetworkWaitResult(boolean succeeded, int timeMs) {
        mSucceeded = succeeded;
        mTimeMs = timeMs;
    }

    public boolean succeeded() {
        return mSucceeded;
    }

    public int getTimeMs() {
        return mTimeMs;
    }

    @Override
    public String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("Network wait ");
        if (succeeded()) {
            // The time is shown only on success; a failed wait prints no duration.
            stringBuffer.append("completed " + getTimeMs() + " ms.");
        } else {
            stringBuffer.append("failed.");
        }
        return stringBuffer.toString();
    }

    public String toShortString() {
        return !succeeded() ? "FAILED" : "OK," + getTimeMs();
    }
}
