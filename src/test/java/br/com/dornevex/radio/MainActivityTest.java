/*
 * Drives the real activity under Robolectric. ShadowMediaPlayer is given media info for the stream
 * URL, so preparing succeeds, and its create listener records each MediaPlayer in order so a test
 * can count reconnects. The main looper runs on simulated time, advanced by hand with idleFor.
 */
package br.com.dornevex.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final List<MediaPlayer> players = new ArrayList<>();
    private MainActivity activity;

    @Before
    public void launch() {
        // MediaInfo takes a duration of one hour and a preparation delay of 100 ms, which is why
        // tests idle 100 ms after play before checking isPlaying.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication()
                .getString(R.string.stream_url)), new ShadowMediaPlayer.MediaInfo(3_600_000, 100));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void awaitPlayers(int count) throws InterruptedException {
        // Polls in real time for up to 30 s, every 20 ms advancing the looper by 100 ms. The
        // status request runs on another thread and reaches the activity only through the main
        // looper.
        for (long end = System.currentTimeMillis() + 30_000; players.size() < count
                && System.currentTimeMillis() < end; Thread.sleep(20)) idleFor(100);
        assertEquals(count, players.size());
    }

    @Test
    public void playRetriesAfterAPlayerErrorAndPauseReleases() {
        Button play = activity.findViewById(R.id.play);
        play.performClick();
        idleFor(100);
        assertTrue(players.get(0).isPlaying());
        assertEquals(activity.getString(R.string.pause), play.getText().toString());

        shadowOf(players.get(0)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        // The error leads to a retry after the first backoff of 1000 ms; the 100 ms on top covers
        // the new player's preparation.
        idleFor(1100);
        assertEquals(2, players.size());
        assertTrue(players.get(1).isPlaying());

        play.performClick();
        // Pausing releases the player, leaving it in END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
        assertEquals(activity.getString(R.string.play), play.getText().toString());
    }

    @Test
    public void newBroadcastSourceReconnectsTheStream() throws Exception {
        Path source = Files.createTempFile("broadcast-source", ".txt");
        Files.writeString(source, "estúdio");
        // The station process listens on the port from status_url, where the app polls.
        int port = URI.create(activity.getString(R.string.status_url)).getPort();
        // Runs StationStatus from source with the current JDK. It serves the MD5 of the file's
        // contents as the revision, so rewriting the file changes it.
        Process station = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/StationStatus.java", String.valueOf(port), source.toString())
                .inheritIO().start();
        try {
            activity.findViewById(R.id.play).performClick();
            // The first revision the monitor reads counts as a change.
            awaitPlayers(2);
            // New contents give a new revision, so the monitor refreshes the connection and a
            // third player is created.
            Files.writeString(source, "externa");
            awaitPlayers(3);
            idleFor(100);
            assertTrue(players.get(2).isPlaying());
        } finally {
            station.destroy();
            // Waiting for the process to exit frees the port before another test starts.
            station.waitFor();
        }
    }

    @Test
    public void linksOpenTheirTargetOrSayTheyCannot() {
        activity.findViewById(R.id.site).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(activity.getString(R.string.site_target), opened.getDataString());

        // With checkActivities on, startActivity throws ActivityNotFoundException when nothing
        // resolves the intent, so the phone link fails and shows the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.phone).performClick();
        assertEquals(activity.getString(R.string.link_unavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alertSwitchSubscribesWhenPermitted() throws Exception {
        // Granted before the click, so the switch goes straight to subscribing instead of asking
        // for permission.
        shadowOf(activity).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        LiveMessagingServiceTest.topics().clear();
        activity.findViewById(R.id.alerts).performClick();
        // Lets the completion callbacks queued on the main looper run before the state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertAlerts(R.string.alert_enabled);
        assertTrue(LiveMessagingServiceTest.topics().contains(LiveNotifications.TOPIC));

        activity.findViewById(R.id.alerts).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertAlerts(R.string.alert_off);
        assertFalse(LiveMessagingServiceTest.topics().contains(LiveNotifications.TOPIC));
    }

    @Test
    public void alertSwitchWithoutPermissionBlocksAndAsks() {
        // Without permission the state shows blocked and a request is made with
        // LiveNotifications.PERMISSION_REQUEST.
        activity.findViewById(R.id.alerts).performClick();
        assertAlerts(R.string.alert_blocked);
        assertEquals(LiveNotifications.PERMISSION_REQUEST,
                shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(activity).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Grants the permission and forwards the result the way the system would; the wish saved
        // earlier then completes as enabled.
        activity.onRequestPermissionsResult(LiveNotifications.PERMISSION_REQUEST,
                new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {0});
        shadowOf(Looper.getMainLooper()).idle();
        assertAlerts(R.string.alert_enabled);
    }

    private void assertAlerts(int state) {
        assertEquals(activity.getString(state),
                ((TextView) activity.findViewById(R.id.alert_state)).getText().toString());
    }
}
