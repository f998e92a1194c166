/*
 * Tests, under Robolectric's main looper, that a DeadlineCallbackNotifier delivers exactly one
 * outcome to its callback. A first complete wins and clears the pending deadline, and later
 * complete, completeExceptionally and cancel calls return false. An unmet deadline fails the
 * callback with a TimeoutException. A CancellationRelay cancels notifiers attached both before and
 * after it is cancelled.
 */
package org.chromium.arc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The single outcome, the deadline and the cancellation relay that the provisioning rests on. */
@RunWith(RobolectricTestRunner.class)
public class DeadlineCallbackNotifierTest {
    /**
     * Results and failures go into one list in arrival order, so each test checks both how many
     * outcomes arrived and which kind.
     */
    private final List<Object> mOutcomes = new ArrayList<>();
    private final ExactlyOnceCallback<String> mCallback = new ExactlyOnceCallback<String>() {
        @Override
        public void onSuccess(String result) {
            mOutcomes.add(result);
        }

        @Override
        public void onFailure(Throwable e) {
            mOutcomes.add(e);
        }
    };

    @Test
    public void onlyTheFirstOutcomeReachesTheCallbackAndItRemovesTheDeadline() {
        DeadlineCallbackNotifier<String> notifier = new DeadlineCallbackNotifier<>(mCallback);
        notifier.setDeadline(new Handler(Looper.getMainLooper()), 30, TimeUnit.SECONDS);
        assertTrue(notifier.complete("first"));
        // A zero next-task time means nothing is left queued on the main looper, so completing
        // removed the 30-second deadline message.
        assertEquals(Duration.ZERO,
                shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        assertFalse(notifier.completeExceptionally(new IllegalStateException()));
        assertFalse(notifier.cancel(true));
        assertFalse(notifier.complete("second"));
        // Idling for a minute, well past the 30 s deadline, shows that no timeout reaches the
        // callback after the completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(List.of("first"), mOutcomes);
    }

    @Test
    public void theDeadlineFailsWithTimeoutAndLaterResultsAreDropped() {
        DeadlineCallbackNotifier<String> notifier = new DeadlineCallbackNotifier<>(mCallback);
        notifier.setDeadline(new Handler(Looper.getMainLooper()), 30, TimeUnit.SECONDS);
        // 29 s leaves the deadline pending; the next second brings the clock to exactly 30 s,
        // which fires it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertTrue(mOutcomes.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, mOutcomes.size());
        assertTrue(mOutcomes.get(0) instanceof TimeoutException);
        assertFalse(notifier.complete("late"));
        assertEquals(1, mOutcomes.size());
    }

    @Test
    public void theRelayCancelsNotifiersAttachedBeforeAndAfterIt() {
        CancellationRelay relay = new CancellationRelay();
        new DeadlineCallbackNotifier<>(mCallback).addCancellationRelay(relay);
        relay.cancel(true);
        // The relay is already cancelled, so this notifier fails as soon as it is attached, with
        // no looper idling.
        new DeadlineCallbackNotifier<>(mCallback).addCancellationRelay(relay);
        assertEquals(2, mOutcomes.size());
        assertTrue(mOutcomes.get(0) instanceof CancellationException);
        assertTrue(mOutcomes.get(1) instanceof CancellationException);
    }
}
