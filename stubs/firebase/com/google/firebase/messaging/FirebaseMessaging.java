package com.google.firebase.messaging;

import java.util.HashSet;
import java.util.Set;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Firebase Messaging, whose push server can't be had here: it keeps the auto-init
 * flag and the topics this device is subscribed to, and answers with completed Tasks.
 */
public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final Set<String> topics = new HashSet<>();
    private boolean autoInitEnabled;

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    public synchronized void setAutoInitEnabled(boolean enabled) { autoInitEnabled = enabled; }

    /**
     * This completes at once, while the Firebase task awaits its server.
     */
    public synchronized Task<Void> subscribeToTopic(String topic) {
        topics.add(topic);
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> unsubscribeFromTopic(String topic) {
        topics.remove(topic);
        return Tasks.forResult(null);
    }
}
