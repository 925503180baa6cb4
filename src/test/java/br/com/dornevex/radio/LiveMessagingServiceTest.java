/*
 * Runs LiveMessagingService under Robolectric, with notification permission granted and the
 * liveAlerts preference stored as true before the service is created. It checks that a live alert
 * is posted once and that its tap opens MainActivity. It also checks that a new token subscribes
 * the device to LiveNotifications.TOPIC again, read through the topic set kept by
 * FirebaseMessaging.
 */
package br.com.dornevex.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LiveMessagingServiceTest {
    private LiveMessagingService service;

    /** The topics the messaging stand-in holds, read as the push server would see them. */
    @SuppressWarnings("unchecked")
    static Set<String> topics() throws Exception {
        // FirebaseMessaging keeps the subscribed topics in a private field with no getter, so
        // reflection reads the set held by its singleton.
        Field topics = FirebaseMessaging.class.getDeclaredField("topics");
        topics.setAccessible(true);
        return (Set<String>) topics.get(FirebaseMessaging.getInstance());
    }

    @Before
    public void alertsWantedAndAllowed() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // commit writes synchronously, so the service created on the next line already sees alerts
        // as wanted.
        LiveNotifications.preferences(application).edit().putBoolean("liveAlerts", true).commit();
        service = Robolectric.buildService(LiveMessagingService.class).create().get();
    }

    @Test
    public void liveAlertIsPostedOnceAndOpensTheApp() {
        RemoteMessage message = new RemoteMessage(Map.of("kind", "radio-live",
                "event", "0123456789abcdef0123456789abcdef", "title", "Ao vivo", "body", "Começou"));
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        service.onMessageReceived(message);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        // The notification's content intent must target MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(posted.get(0).contentIntent)
                .getSavedIntent().getComponent().getClassName());

        // Cancelling the notification does not lift the check on repeats: the same event id is
        // still not posted a second time.
        manager.cancelAll();
        service.onMessageReceived(message);
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void newTokenSubscribesAgain() throws Exception {
        // Clearing first means the assertion passes only if onNewToken itself subscribes.
        topics().clear();
        service.onNewToken("novo-token");
        assertTrue(topics().contains(LiveNotifications.TOPIC));
    }
}
