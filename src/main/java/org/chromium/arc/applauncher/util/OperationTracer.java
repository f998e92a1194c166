/*
 * Measures one operation, possibly split into named stages that may run on different threads,
 * and logs a warning for every stage and for the whole operation that took longer than the jank
 * threshold. The operation starts when the tracer is created; startStage ends the current stage
 * and begins the next one, and finalStage ends the last stage and the operation.
 */
package org.chromium.arc.applauncher.util;

import android.os.SystemClock;
import android.util.Log;

import com.android.internal.annotations.GuardedBy;

/**
 * Logs operations and stages of operations that are slow enough to cause jank.
 */
public class OperationTracer {
    private static final String TAG = "ArcOperationTracer";

    /** Stages and operations taking longer than this are logged as warnings. */
    private static final long JANK_THRESHOLD_MS = 100L;

    private final String mName;
    private final long mStartMs;

    @GuardedBy("this")
    private String mStageName = "start";
    @GuardedBy("this")
    private long mStageStartMs;

    /**
     * Starts tracing an operation.
     *
     * @param name the operation's name, used in the log.
     */
    public OperationTracer(String name) {
        mName = name;
        mStartMs = SystemClock.uptimeMillis();
        mStageStartMs = mStartMs;
    }

    /**
     * Ends the current stage and starts a new one.
     *
     * @param stageName the new stage's name, used in the log.
     */
    public synchronized void startStage(String stageName) {
        final long nowMs = SystemClock.uptimeMillis();
        endStageLocked(nowMs);
        mStageName = stageName;
        mStageStartMs = nowMs;
    }

    /**
     * Ends the current stage and the whole operation.
     */
    public synchronized void finalStage() {
        final long nowMs = SystemClock.uptimeMillis();
        endStageLocked(nowMs);
        final long totalMs = nowMs - mStartMs;
        if (totalMs > JANK_THRESHOLD_MS) {
            Log.w(TAG, mName + " took " + totalMs + " ms.");
        }
    }

    @GuardedBy("this")
    private void endStageLocked(long nowMs) {
        final long stageMs = nowMs - mStageStartMs;
        if (stageMs > JANK_THRESHOLD_MS) {
            Log.w(TAG, mName + ": stage " + mStageName + " took " + stageMs + " ms.");
        }
    }
}
