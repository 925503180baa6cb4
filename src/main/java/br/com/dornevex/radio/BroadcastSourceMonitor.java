/*
 * Polls a loader for a revision and runs the caller's callback whenever a non-empty revision
 * differs from the last one seen, waiting 2000 ms after each finished load before the next. Start
 * and stop each bump a generation counter that every load callback and scheduled poll carries, so
 * results from an earlier run are dropped. Start also clears the stored revision, so the first
 * non-empty revision after each start counts as a change.
 */
package br.com.dornevex.radio;

public final class BroadcastSourceMonitor {
    public interface Result { void complete(String revision); }
    public interface Loader {
        void load(Result result);
        void cancel();
    }
    public interface Scheduler {
        void after(long delayMillis, Runnable task);
        void cancel();
    }

    private final Loader loader;
    private final Scheduler scheduler;
    private boolean active;
    private long generation;
    private String revision;

    public BroadcastSourceMonitor(Loader loader, Scheduler scheduler) {
        this.loader = loader;
        this.scheduler = scheduler;
    }

    public void start(Runnable changed) {
        if (active) return;
        active = true;
        revision = null;
        poll(++generation, changed);
    }

    public void stop() {
        active = false;
        ++generation;
        scheduler.cancel();
        loader.cancel();
    }

    private void poll(long token, Runnable changed) {
        if (!active || token != generation) return;
        loader.load(nextRevision -> {
            if (!active || token != generation) return;
            // A null or empty revision is not a change, yet the next poll is still scheduled, so a
            // failed load only skips one round.
            if (nextRevision != null && !nextRevision.isEmpty() && !nextRevision.equals(revision)) {
                revision = nextRevision;
                changed.run();
            }
            if (active && token == generation) scheduler.after(2000L,
                    () -> poll(token, changed));
        });
    }
}
