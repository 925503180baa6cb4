/*
 * Handles push messages and token refreshes. A message becomes a notification only if LiveAlert
 * accepts it against the stored choice, the current permission and the last event shown. Tapping
 * the notification brings MainActivity forward instead of stacking a new copy. On a new token the
 * topic subscription is renewed when alerts are wanted and allowed.
 */
package br.com.dornevex.radio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class LiveMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        SharedPreferences preferences = LiveNotifications.preferences(this);
        LiveAlert alert = LiveAlert.from(message.getData(),
                LiveNotifications.wanted(this), LiveNotifications.allowed(this),
                preferences.getString("lastLiveAlert", ""));
        if (alert == null) return;

        LiveNotifications.createChannel(this);
        Intent open = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent target = PendingIntent.getActivity(this, 1, open,
                PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(this,
                LiveNotifications.CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(alert.title)
                .setContentText(alert.body)
                .setStyle(new Notification.BigTextStyle()
                        .bigText(alert.body))
                .setContentIntent(target)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .build();
        // Tagging by event keeps notifications for different events apart, while a repeat of the
        // same tag and id replaces the earlier one.
        getSystemService(NotificationManager.class).notify(
                "live-" + alert.event, 41, notification);
        // Stored only after notifying, so the event counts as shown and a redelivery of it is
        // dropped by LiveAlert.
        preferences.edit().putString("lastLiveAlert", alert.event).apply();
    }

    @Override
    public void onNewToken(String token) {
        if (LiveNotifications.wanted(this)
                && LiveNotifications.allowed(this)) {
            FirebaseMessaging.getInstance().subscribeToTopic(
                    LiveNotifications.TOPIC);
        }
    }
}
