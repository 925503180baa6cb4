/*
 * Keeps the user's live-alert choice and a display state of off, blocked, pending, enabled or
 * error. Every choice is saved through persistence. Enabling without permission goes straight to
 * blocked; otherwise the topic subscription is updated asynchronously and the state follows its
 * result. A generation token turns any older update callback into a no-op, so only the latest
 * request sets the final state.
 */
package br.com.dornevex.radio;

public final class LiveAlertPreference {
    public interface Completion { void complete(boolean success); }
    public interface Topics {
        void update(boolean enabled, Completion completed);
    }
    public interface Persistence { void save(boolean enabled); }

    private boolean wanted;
    private String state = "off";
    private final Topics topics;
    private final Persistence persistence;
    private final Runnable changed;
    private long generation;
    private boolean pending;

    public LiveAlertPreference(boolean wanted, Topics topics,
            Persistence persistence, Runnable changed) {
        this.wanted = wanted;
        this.topics = topics;
        this.persistence = persistence;
        this.changed = changed;
    }

    public String state() { return state; }
    public boolean wanted() { return wanted; }

    public void setEnabled(boolean enabled, boolean permitted) {
        wanted = enabled;
        persistence.save(enabled);
        if (enabled && !permitted) block();
        else synchronize();
    }

    public void restore(boolean permitted) {
        if (!wanted) return;
        if (!permitted) block();
        else if (!pending && !"enabled".equals(state)) synchronize();
    }

    private void block() {
        ++generation;
        pending = false;
        state = "blocked";
        changed.run();
    }

    private void synchronize() {
        long token = ++generation;
        boolean requested = wanted;
        pending = true;
        state = "pending";
        changed.run();
        topics.update(requested, success -> {
            if (token != generation) return;
            pending = false;
            // E.g. a successful update with requested false gives off, and a failure in either
            // direction gives error.
            state = success ? requested ? "enabled" : "off"
                    : "error";
            changed.run();
        });
    }
}
