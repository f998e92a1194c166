/*
 * Reads am_kill entries from the system event log, checks each payload, and reports kills to the
 * ARC metrics binder service when the reason is one of two fixed GMS stop messages. processLogs is
 * the only entry point. It connects lazily, reads all events, drops those at or before the last
 * seen timestamp, validates the rest and forwards the survivors to processEvent. The timestamp and
 * the invalid-payload counter stay on the instance between calls, so repeated calls handle only
 * new events and log at most ten bad payloads in total.
 */
package org.chromium.arc.applauncher.app.util;

import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.EventLog;
import android.util.Log;

import com.android.server.arc.metrics.IArcMetricsService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Reads am_kill events from the event log and reports GMS core related kills to
 * ArcMetricsService.
 */
public class ArcAmKillLogProcessor {
    private static final String TAG = "ArcAmKillLogProcessor";

    private static final String GMS_PACKAGE_NAME_PREFIX = "com.google.android.gms";

    // Gms kill messages:
    private static final String KILL_REASON_INSTALL_PACKAGE_LI =
            "stop " + GMS_PACKAGE_NAME_PREFIX + " due to installPackageLI";
    private static final String KILL_REASON_START_FAILURE =
            "stop " + GMS_PACKAGE_NAME_PREFIX + " due to start failure";

    // Number of invalid payloads that we log before we stop logging anything more.
    private static final int INVALID_PAYLOAD_MAX_LOG_COUNT = 10;

    /**
     * Counts the invalid-payload messages written so far; it is never reset, so the cap applies
     * for the whole lifetime of the instance.
     */
    private int mInvalidPayloadLoggedCount = 0;
    /**
     * Time in nanoseconds of the newest event already examined; starting at Long.MIN_VALUE lets
     * the first call accept every event.
     */
    private long mLastProcessedEventTimestamp = Long.MIN_VALUE;

    private IArcMetricsService mArcMetricsService = null;

    public void processLogs() {
        // The service is looked up again on each call until a lookup succeeds, so a failed lookup
        // only skips this run.
        maybeCreateArcMetricsService();
        if (mArcMetricsService == null) {
            Log.w(TAG, "Error connecting to ArcMetricsService.");
            return;
        }

        Collection<EventLog.Event> events = new ArrayList<>();
        try {
            // 30023 is the am_kill event tag.
            EventLog.readEvents(
                    new int[] {30023}, events);
        } catch (IOException e) {
            // A read failure is only logged; processing then continues with whatever the
            // collection holds, which may be nothing.
            Log.e(TAG, "Failed to read events", e);
        }
        // The stream is sequential and lazy, so each event passes through both filters before the
        // next one is tested; because validateEvent moves the timestamp forward, a later element
        // that is older than one already seen in the same batch is also skipped.
        events.stream()
                .filter(event -> (event.getTimeNanos() > mLastProcessedEventTimestamp))
                .filter(event -> validateEvent(event))
                .forEach(event -> processEvent(event));
    }

    private void processEvent(EventLog.Event event) {
        // These casts rely on validateEvent having confirmed an Object array of at least five
        // entries, with a String at 2 and 4 and an Integer at 3.
        final Object[] eventData = (Object[]) event.getData();
        final String packageName = (String) eventData[2];
        final int adj = (int) eventData[3];
        final String reason = (String) eventData[4];
        // Kills of gms apps are not reported.
        if (packageName.startsWith(GMS_PACKAGE_NAME_PREFIX)) {
            return;
        }

        // Only kills with an adj between 0 and 250 are reported.
        if (adj < 0 || adj > 250) {
            return;
        }

        try {
            // Only exact matches of the two stop messages are reported; any other reason is
            // dropped without logging.
            if (reason.equals(KILL_REASON_INSTALL_PACKAGE_LI)) {
                mArcMetricsService.reportAppKill(2, 1);
            } else if (reason.equals(KILL_REASON_START_FAILURE)) {
                mArcMetricsService.reportAppKill(3,
                        1);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException thrown when trying to log gms kill.", e);
        }
    }

    private boolean validateEvent(EventLog.Event event) {
        // The timestamp advances before the checks run, so invalid events also count as processed
        // and are not looked at again on the next call.
        mLastProcessedEventTimestamp = event.getTimeNanos();
        Object eventData = event.getData();

        if (eventData == null) {
            logInvalidPayload("missing event data");
            return false;
        }

        if (!(eventData instanceof Object[])) {
            logInvalidPayload("unexpected type: " + eventData.getClass().getCanonicalName());
            return false;
        }

        Object[] eventDataArray = (Object[]) eventData;
        if (eventDataArray.length < 5) {
            logInvalidPayload("payload does not have enough data objects. Found "
                    + eventDataArray.length + " but at least 5 is expected.");
            return false;
        }

        return (verifyObjectType(eventDataArray, 2, String.class, "package name")
                && verifyObjectType(eventDataArray, 3, Integer.class, "adj")
                && verifyObjectType(eventDataArray, 4, String.class, "reason"));
    }

    private boolean verifyObjectType(Object[] eventData, int i, Class<?> type, String name) {
        if (eventData[i] == null) {
            logInvalidPayload(name + " is not set");
            return false;
        }
        // The comparison uses the exact runtime class, so subclasses of the expected type are
        // rejected.
        if (eventData[i].getClass() != type) {
            logInvalidPayload(name + " has invalid type "
                    + eventData[i].getClass().getCanonicalName());
            return false;
        }
        if (type == String.class && (((String) eventData[i]).isEmpty())) {
            logInvalidPayload(name + " is missing");
            return false;
        }
        return true;
    }

    private void logInvalidPayload(String cause) {
        if (mInvalidPayloadLoggedCount < INVALID_PAYLOAD_MAX_LOG_COUNT) {
            Log.wtf(TAG, "Payload is invalid: " + cause);
            mInvalidPayloadLoggedCount++;
            // The tenth message is followed by a final notice; after that the outer check
            // suppresses all further output.
            if (mInvalidPayloadLoggedCount == INVALID_PAYLOAD_MAX_LOG_COUNT) {
                Log.e(TAG, "Too many (" + mInvalidPayloadLoggedCount
                        + ") payload errors. No more will be logged.");
            }
        }
    }

    private void maybeCreateArcMetricsService() {
        if (mArcMetricsService == null) {
            mArcMetricsService = IArcMetricsService.Stub.asInterface(
                    ServiceManager.getService("arc_metrics_service"));
        }
    }
}
