/*
 * Base broadcast receiver that checks each incoming intent against a fixed action list and passes
 * matching ones to the subclass hook onBroadcast. The same action array builds the IntentFilter at
 * register time and checks intents on receipt, so both use one list. A flag guarded by a private
 * lock lets register and unregister run the platform call once per state change, so callers can
 * repeat either without error.
 */
package org.chromium.arc.applauncher.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import java.util.Arrays;

/**
 * A {@link BroadcastReceiver} that accepts only a specific set of intent actions and
 * can be registered and unregistered on demand.
 */
public abstract class ArcBroadcastReceiver extends BroadcastReceiver {

    /**
     * Built from the runtime subclass name, so each subclass logs under its own tag; a subclass
     * named Foo logs as "ArcFoo".
     */
    private final String mTag = "Arc" + getClass().getSimpleName();

    private final Context mContext;
    private final String[] mActions;
    private final String mPermission;
    /**
     * Handler whose thread runs onReceive; a null value lets the platform pick the main thread.
     */
    private final Handler mScheduler;

    private boolean mRegistered = false;
    private final Object mSyncRoot = new Object();

    protected String getTag() {
        return mTag;
    }

    public ArcBroadcastReceiver(
            Context context,
            String[] actions,
            String permission,
            Handler scheduler) {
        mContext = context;
        mActions = actions;
        mPermission = permission;
        mScheduler = scheduler;
    }

    public ArcBroadcastReceiver(
            Context context,
            String[] actions,
            String permission) {
        this(context, actions, permission, null);
    }

    /**
     * Overridable so subclasses can extend the filter, but onReceive still drops any intent whose
     * action is not in mActions.
     */
    protected void setupFilter(IntentFilter filter) {
        Arrays.stream(mActions).forEach(filter::addAction);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        boolean match = Arrays.stream(mActions).anyMatch(action::equals);

        // An intent outside the configured actions is logged as a wtf-level failure and dropped
        // before it reaches onBroadcast.
        if (!match) {
            Log.wtf(mTag, "Unexpected intent received: " + intent);
            return;
        }
        Log.d(mTag, "Received intent: " + intent);
        onBroadcast(intent);
    }

    /**
     * Registers the receiver for its actions. Does nothing if it is already registered.
     */
    public void register() {
        // The flag is flipped and the platform call made inside the lock, so of two concurrent
        // callers only one calls registerReceiver, and an unregister waits until it is done.
        synchronized (mSyncRoot) {
            if (mRegistered) {
                Log.d(mTag, "Broadcast receiver already registered.");
                return;
            }
            mRegistered = true;
            IntentFilter filter = new IntentFilter();
            setupFilter(filter);

            mContext.registerReceiver(this, filter, mPermission, mScheduler);
        }
    }

    /**
     * Undoes {@link #register()}. This operation is idempotent.
     */
    public void unregister() {
        synchronized (mSyncRoot) {
            if (!mRegistered) {
                Log.d(mTag, "Broadcast receiver not registered.");
                return;
            }
            mRegistered = false;

            // An IllegalArgumentException from the platform is logged instead of thrown, and the
            // flag stays cleared.
            try {
                mContext.unregisterReceiver(this);
            } catch (IllegalArgumentException e) {
                Log.e(mTag, "Failed to unregister broadcast receiver.", e);
            }
        }
    }

    /**
     * Called only for intents whose action is in the configured list, on the scheduler thread when
     * one was given.
     */
    protected abstract void onBroadcast(Intent intent);
}
