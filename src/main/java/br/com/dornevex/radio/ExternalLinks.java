/*
 * Opens a link through the launcher only when it parses as a URI whose scheme, ignoring case, is
 * https, http, mailto, sms or tel. Unparseable targets and missing or other schemes are dropped
 * silently, and feedback hears only of an allowed link the launcher could not open.
 */
package br.com.dornevex.radio;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class ExternalLinks {
    private static final List<String> SCHEMES = Arrays.asList("https",
            "http", "mailto", "sms", "tel");

    public interface Launcher { boolean open(String target); }
    public interface Feedback { void unavailable(String target); }
    private final Launcher launcher;
    private final Feedback feedback;

    public ExternalLinks(Launcher launcher, Feedback feedback) {
        this.launcher = launcher;
        this.feedback = feedback;
    }

    public void open(String target) {
        String scheme;
        try { scheme = URI.create(target).getScheme(); }
        catch (IllegalArgumentException invalid) { return; }
        if (scheme == null || !SCHEMES.contains(scheme.toLowerCase(Locale.ROOT))
                || launcher.open(target)) return;
        feedback.unavailable(target);
    }
}
