/*
 * Decides when the live stream transport opens and closes. Play and pause set whether playback is
 * wanted, refresh reopens at once, and failed closes the transport and reopens it after a backoff.
 * Each open gets a new attempt number and each state change bumps a generation counter, so a retry
 * scheduled before a later play, pause or refresh does nothing.
 */
package br.com.dornevex.radio;

public final class LiveRadioConnection {
    public interface Scheduler { void after(long delayMillis, Runnable task); void cancel(); }
    public interface Transport { void open(long attempt); void close(); }

    private final Transport transport;
    private final Scheduler scheduler;
    private boolean wanted;
    private boolean recovering;
    private long attempt;
    private long generation;
    private int failures;

    public LiveRadioConnection(Transport transport, Scheduler scheduler) {
        this.transport = transport; this.scheduler = scheduler;
    }

    public boolean isWanted() { return wanted; }

    public void refresh() {
        if (!wanted) return;
        recovering = false; failures = 0; ++generation; scheduler.cancel();
        transport.close(); transport.open(++attempt);
    }

    public void play() {
        if (wanted) return;
        wanted = true; recovering = false; failures = 0; ++generation;
        scheduler.cancel(); transport.open(++attempt);
    }

    public void pause() {
        wanted = false; recovering = false; ++generation; scheduler.cancel();
        transport.close();
    }

    public void failed() {
        if (!wanted || recovering) return;
        recovering = true; long token = ++generation; scheduler.cancel();
        transport.close();
        // The delay doubles from 1000 ms per consecutive failure and caps at 15000: 1000, 2000,
        // 4000, 8000, then 15000 once failures reaches 4, since 1000 << 4 is 16000.
        long delay = Math.min(1000L << failures, 15000L);
        failures = Math.min(failures + 1, 4);
        scheduler.after(delay, () -> {
            if (!wanted || token != generation) return;
            recovering = false; transport.open(++attempt);
        });
    }

    /**
     * Reaching playback resets the backoff; while a retry waits the transport is closed, so a
     * report then is from the closed connection and is ignored.
     */
    public void playing() {
        if (!wanted || recovering) return;
        failures = 0; ++generation; scheduler.cancel();
    }
}
