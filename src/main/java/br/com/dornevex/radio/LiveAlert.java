/*
 * Turns a push message's data map into an alert. It returns null when alerts are not wanted, not
 * permitted or not of kind radio-live, when title or body is empty, or when the event is not 32
 * lowercase hex characters. An event equal to lastEvent is also rejected, so each event is shown
 * once.
 */
package br.com.dornevex.radio;

import java.util.Map;

public final class LiveAlert {
    public final String event;
    public final String title;
    public final String body;

    private LiveAlert(String event, String title, String body) {
        this.event = event;
        this.title = title;
        this.body = body;
    }

    public static LiveAlert from(Map<String, String> data, boolean wanted,
            boolean permitted, String lastEvent) {
        if (!wanted || !permitted || !"radio-live".equals(data.get("kind"))) {
            return null;
        }
        String event = data.get("event");
        String title = data.get("title");
        String body = data.get("body");
        if (event == null || !event.matches("[a-f0-9]{32}")
                || event.equals(lastEvent) || title == null
                || title.isEmpty() || body == null || body.isEmpty()) {
            return null;
        }
        return new LiveAlert(event, title, body);
    }
}
