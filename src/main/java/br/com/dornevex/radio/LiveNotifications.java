/*
 * Connects LiveAlertPreference to the platform. The preference's topic callback subscribes to or
 * unsubscribes from the live topic and turns messaging auto-init on or off to match. It reports
 * the outcome on the UI thread unless the activity was destroyed. The stored choice lives in a
 * private preference file. Static helpers read it, create the channel and check whether
 * notifications can be shown. Enabling without permission asks the system prompt once, or again
 * when a rationale should be shown, and otherwise opens the app's notification settings.
 */
package br.com.dornevex.radio;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

final class LiveNotifications {
    static final String CHANNEL = "radio_live";
    static final int PERMISSION_REQUEST = 11;
    static final String TOPIC = "radio-ao-vivo";
    private final Activity activity;
    private final LiveAlertPreference preference;

    LiveNotifications(Activity activity, Runnable changed) {
        this.activity = activity;
        createChannel(activity);
        this.preference = new LiveAlertPreference(wanted(activity),
                (enabled, completed) -> {
            FirebaseMessaging messaging = FirebaseMessaging.getInstance();
            messaging.setAutoInitEnabled(enabled);
            Task<Void> task = enabled
                    ? messaging.subscribeToTopic(TOPIC)
                    : messaging.unsubscribeFromTopic(TOPIC);
            task.addOnCompleteListener(done -> activity.runOnUiThread(() -> {
                // On a destroyed activity the completion is dropped, leaving this preference
                // pending.
                if (!activity.isDestroyed())
                    completed.complete(done.isSuccessful());
            }));
        }, enabled -> preferences(activity).edit()
                .putBoolean("liveAlerts", enabled).apply(), changed);
    }

    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("radio-preferences",
                Context.MODE_PRIVATE);
    }

    static boolean wanted(Context context) {
        return preferences(context).getBoolean("liveAlerts", false);
    }

    static boolean allowed(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(
                        Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) return false;
        NotificationManager manager = context.getSystemService(
                NotificationManager.class);
        NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
        // A missing channel counts as allowed; a channel the user set to no importance does not,
        // even when the app's notifications are on.
        return manager.areNotificationsEnabled()
                && (channel == null || channel.getImportance()
                        != NotificationManager.IMPORTANCE_NONE);
    }

    static void createChannel(Context context) {
        NotificationChannel channel = new NotificationChannel(CHANNEL,
                "Transmiss\u00f5es ao vivo",
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(
                "Avisos da Esta\u00e7\u00e3o Modelo quando uma transmiss\u00e3o ao vivo come\u00e7a.");
        context.getSystemService(NotificationManager.class)
                .createNotificationChannel(channel);
    }

    String state() { return preference.state(); }
    boolean wanted() { return preference.wanted(); }
    void restore() { preference.restore(allowed(activity)); }

    void setEnabled(boolean enabled) {
        // The preference is updated first with the current permission, so an enable without
        // permission already shows blocked before the prompt or settings screen appears.
        preference.setEnabled(enabled, allowed(activity));
        if (enabled && !allowed(activity)) {
            boolean asked = preferences(activity).getBoolean(
                    "askedLivePermission", false);
            // Below API 33 there is no runtime notification permission to request, so enabling
            // without permission always opens settings there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && (!asked
                    || activity.shouldShowRequestPermissionRationale(
                            Manifest.permission.POST_NOTIFICATIONS))) {
                preferences(activity).edit().putBoolean(
                        "askedLivePermission", true).apply();
                activity.requestPermissions(new String[] {
                        Manifest.permission.POST_NOTIFICATIONS
                }, PERMISSION_REQUEST);
            } else {
                activity.startActivity(new Intent(
                        Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE,
                                activity.getPackageName()));
            }
        }
    }

    /**
     * After the permission dialog this re-checks permission, so a grant moves a blocked preference
     * on to a subscription update.
     */
    void permissionResult() { preference.restore(allowed(activity)); }
}
