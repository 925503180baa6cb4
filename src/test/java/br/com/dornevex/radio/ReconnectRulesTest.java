/*
 * Tests the reconnect and polling rules by hand. The scheduler keeps only the last task, records
 * each delay and runs nothing by itself. The transport records the attempt number passed to each
 * open. The monitor's loader keeps the Result it was given, so a test completes each load itself.
 */
package br.com.dornevex.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The rules of LiveRadioConnection and BroadcastSourceMonitor, on a scheduler run by hand. */
public class ReconnectRulesTest {
    private static final class Scheduler implements LiveRadioConnection.Scheduler,
            BroadcastSourceMonitor.Scheduler {
        final List<Long> delays = new ArrayList<>();
        Runnable task;

        @Override
        public void after(long delayMillis, Runnable task) {
            delays.add(delayMillis);
            // Only the latest task is kept, and cancel clears it, so a null task means nothing is
            // pending.
            this.task = task;
        }

        @Override
        public void cancel() { task = null; }
    }

    private final Scheduler scheduler = new Scheduler();
    private final List<Long> opened = new ArrayList<>();
    private final LiveRadioConnection connection = new LiveRadioConnection(
            new LiveRadioConnection.Transport() {
                @Override
                public void open(long attempt) { opened.add(attempt); }

                @Override
                public void close() {}
            }, scheduler);

    @Test
    public void backoffGrowsToFifteenSecondsAndPlayingResetsIt() {
        connection.play();
        // Play opens attempt 1. In each round only the first of the two failures schedules a
        // retry, and running that retry opens the next attempt. The delays double from 1000 ms,
        // and the fifth, 16000 ms, is capped at 15000 ms, while attempts 1 to 6 are opened.
        for (int i = 0; i < 5; i++) {
            connection.failed();
            connection.failed();
            scheduler.task.run();
        }
        assertEquals(Arrays.asList(1000L, 2000L, 4000L, 8000L, 15000L), scheduler.delays);
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L, 5L, 6L), opened);

        // Reaching playing resets the backoff, so the next failure waits 1000 ms again.
        connection.playing();
        connection.failed();
        assertEquals(Long.valueOf(1000L), scheduler.delays.get(5));
    }

    @Test
    public void staleRetryIsIgnored() {
        connection.play();
        connection.failed();
        Runnable retry = scheduler.task;
        connection.pause();
        connection.play();
        // The retry captured before the pause belongs to an older attempt, so running it opens
        // nothing beyond attempt 2.
        retry.run();
        assertEquals(Arrays.asList(1L, 2L), opened);
    }

    @Test
    public void lateReportFromAClosedConnectionKeepsTheRetry() {
        connection.play();
        connection.failed();
        // Playing is reported after the failure closed attempt 1, so it does not cancel the retry,
        // which still opens attempt 2.
        connection.playing();
        scheduler.task.run();
        assertEquals(Arrays.asList(1L, 2L), opened);
    }

    private BroadcastSourceMonitor.Result result;
    private boolean loaderCancelled;
    private int changes;
    private final BroadcastSourceMonitor monitor = new BroadcastSourceMonitor(
            new BroadcastSourceMonitor.Loader() {
                @Override
                public void load(BroadcastSourceMonitor.Result result) {
                    ReconnectRulesTest.this.result = result;
                }

                @Override
                public void cancel() { loaderCancelled = true; }
            }, scheduler);

    @Test
    public void monitorFiresOnlyOnANewNonEmptyRevision() {
        monitor.start(() -> changes++);
        // Changes fire on the first "a" and on "b"; the repeated "a", the null and the empty
        // string are ignored, for 2 changes. Polls are 2000 ms apart.
        for (String revision : new String[] {"a", "a", null, "", "b"}) {
            result.complete(revision);
            scheduler.task.run();
        }
        assertEquals(2, changes);
        assertEquals(Long.valueOf(2000L), scheduler.delays.get(0));
    }

    @Test
    public void monitorIgnoresAResultAfterStop() {
        monitor.start(() -> changes++);
        // Stopping cancels both the scheduled poll and the loader, so a result that arrives
        // afterwards changes nothing.
        monitor.stop();
        result.complete("a");
        assertEquals(0, changes);
        assertNull(scheduler.task);
        assertTrue(loaderCancelled);
    }
}
