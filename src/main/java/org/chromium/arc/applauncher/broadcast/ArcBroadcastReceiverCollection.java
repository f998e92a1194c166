/*
 * Registry that keys receivers by their runtime class, so a caller can later unregister one by
 * class alone or all of them at once. Map changes happen under the map's own lock. A receiver's
 * own register and unregister calls run outside that lock, except during unregisterAll.
 */
package org.chromium.arc.applauncher.broadcast;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps track of registered receivers, so that single or all of them can be unregistered.
 */
public class ArcBroadcastReceiverCollection {

    private static final String TAG = ArcBroadcastReceiverCollection.class.getSimpleName();

    /**
     * Raw Class keys allow at most one receiver per concrete class.
     */
    private final Map<Class, ArcBroadcastReceiver> mReceivers = new HashMap<>();

    /**
     * Register a receiver and remember it for unregistering.
     *
     * <p> Note that class reference is used to remove the receivers, it means
     * different instances of same class will be managed as same entity.
     */
    public void register(ArcBroadcastReceiver receiver) {
        Class receiverClass = receiver.getClass();

        boolean isNew;

        synchronized (mReceivers) {
            // putIfAbsent returns the existing value when the class is already present, so a
            // second instance of the same class is rejected and never registered with the
            // platform.
            isNew = mReceivers.putIfAbsent(receiverClass, receiver) == null;
        }

        if (!isNew) {
            Log.wtf(TAG, receiverClass.getSimpleName() + " already registered.");
            return;
        }
        receiver.register();
    }

    /**
     * Unregister all receivers per their classes.
     */
    public void unregisterAll() {
        synchronized (mReceivers) {
            // Copies the keys first because unregister removes map entries during the loop. The
            // lock is reentrant, so the nested synchronized block in unregister does not block.
            new ArrayList<>(mReceivers.keySet()).forEach(this::unregister);
        }
    }

    /**
     * Unregister a receiver by its class.
     */
    public void unregister(Class clazz) {
        ArcBroadcastReceiver receiver;

        synchronized (mReceivers) {
            receiver = mReceivers.remove(clazz);
        }

        if (receiver == null) {
            Log.d(TAG, clazz.getSimpleName() + " not registered.");
            return;
        }
        receiver.unregister();
    }
}
