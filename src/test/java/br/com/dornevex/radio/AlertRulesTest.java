/*
 * Checks, without Android, that LiveAlert.from rejects messages and that LiveAlertPreference moves
 * through its states. The preference is built with its initial wish set to false. Its updater
 * stores each Completion, so a test can finish updates later or out of order, and each saved wish
 * is recorded in saved.
 */
package br.com.dornevex.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The rules of LiveAlert and LiveAlertPreference. */
public class AlertRulesTest {
    private static final String EVENT = "0123456789abcdef0123456789abcdef";

    @Test
    public void liveAlertRejectsUnwantedForeignRepeatedOrIncompleteMessages() {
        // Copied into a HashMap because Map.of is immutable, and the test edits fields one at a
        // time.
        Map<String, String> data = new HashMap<>(Map.of("kind", "radio-live", "event", EVENT,
                "title", "Ao vivo", "body", "Começou"));
        assertNotNull(LiveAlert.from(data, true, true, ""));
        // Either flag set to false rejects the message, and so does a last event equal to its own
        // event, which marks a repeat.
        assertNull(LiveAlert.from(data, false, true, ""));
        assertNull(LiveAlert.from(data, true, false, ""));
        assertNull(LiveAlert.from(data, true, true, EVENT));
        data.put("body", "");
        assertNull(LiveAlert.from(data, true, true, ""));
        data.put("body", "Começou");
        // The same id in uppercase is rejected, so only the lowercase form passes.
        data.put("event", EVENT.toUpperCase());
        assertNull(LiveAlert.from(data, true, true, ""));
        data.put("kind", "news");
        assertNull(LiveAlert.from(data, true, true, ""));
    }

    private final List<LiveAlertPreference.Completion> updates = new ArrayList<>();
    private final List<Boolean> saved = new ArrayList<>();
    private final LiveAlertPreference preference = new LiveAlertPreference(false,
            (enabled, completed) -> updates.add(completed), saved::add, () -> {});

    @Test
    public void withoutPermissionTheWishIsSavedAndBlocked() {
        // A false second argument means no permission: the wish is still saved, the state becomes
        // blocked, and no update is started.
        preference.setEnabled(true, false);
        assertEquals("blocked", preference.state());
        assertEquals(List.of(true), saved);
        assertEquals(0, updates.size());
    }

    @Test
    public void supersededResultIsIgnored() {
        preference.setEnabled(true, true);
        preference.setEnabled(false, true);
        // The first update was superseded by the disable, so its result leaves the state pending.
        // Only the latest update decides the result, here off.
        updates.get(0).complete(true);
        assertEquals("pending", preference.state());
        updates.get(1).complete(true);
        assertEquals("off", preference.state());
    }

    @Test
    public void failedUpdateIsAnError() {
        preference.setEnabled(true, true);
        updates.get(0).complete(false);
        assertEquals("error", preference.state());
    }
}
