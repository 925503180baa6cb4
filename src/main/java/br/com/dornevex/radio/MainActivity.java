/*
 * Builds the radio on the main screen and owns the MediaPlayer for the stream. The play button
 * toggles LiveRadioConnection, which calls back open and close here to create or release a player.
 * From onStart to onStop, BroadcastSourceMonitor polls the status client and calls
 * connection.refresh on a change. Four link buttons go through ExternalLinks, and the alerts
 * switch drives LiveNotifications, which calls showAlerts back to redraw it.
 */
package br.com.dornevex.radio;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The launcher: creates the radio's parts and joins them to the main screen.
 */
public final class MainActivity extends Activity
        implements LiveRadioConnection.Transport {
    /**
     * Runs tasks on the main thread; cancel drops only the tasks this instance posted.
     */
    private static final class MainScheduler extends Handler implements
            LiveRadioConnection.Scheduler, BroadcastSourceMonitor.Scheduler {
        /**
         * Bound to the main looper, so scheduled tasks run on the same thread as clicks and player
         * callbacks.
         */
        MainScheduler() { super(Looper.getMainLooper()); }

        @Override
        public void after(long delayMillis, Runnable task) {
            postDelayed(task, delayMillis);
        }

        @Override
        public void cancel() { removeCallbacksAndMessages(null); }
    }

    private LiveRadioConnection connection;
    private BroadcastStatusClient statusClient;
    private BroadcastSourceMonitor monitor;
    private LiveNotifications notifications;
    private MediaPlayer player;
    /**
     * The attempt of the current player; callbacks carrying another one are stale.
     */
    private long attempt;
    private Button play;
    private Switch alerts;
    private TextView alertState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        connection = new LiveRadioConnection(this, new MainScheduler());
        // Each result is handed over as a Runnable, and runOnUiThread moves that Runnable onto the
        // main thread.
        statusClient = new BroadcastStatusClient(getString(R.string.status_url),
                this::runOnUiThread);
        monitor = new BroadcastSourceMonitor(statusClient, new MainScheduler());

        play = findViewById(R.id.play);
        play.setOnClickListener(view -> {
            if (connection.isWanted()) connection.pause();
            else connection.play();
            // The label is read after the toggle, so it shows the action the next click will take.
            play.setText(connection.isWanted() ? R.string.pause : R.string.play);
        });

        // The launcher returns false when no activity handles the intent, and ExternalLinks then
        // calls the second callback, which shows a toast.
        ExternalLinks links = new ExternalLinks(target -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
                return true;
            } catch (ActivityNotFoundException unavailable) {
                return false;
            }
        }, target -> Toast.makeText(this, R.string.link_unavailable,
                Toast.LENGTH_SHORT).show());
        // Each pair holds a view id and the string resource of that view's target.
        int[][] buttons = {{R.id.site, R.string.site_target},
                {R.id.email, R.string.email_target},
                {R.id.sms, R.string.sms_target},
                {R.id.phone, R.string.phone_target}};
        for (int[] button : buttons) {
            String target = getString(button[1]);
            findViewById(button[0]).setOnClickListener(view -> links.open(target));
        }

        alerts = findViewById(R.id.alerts);
        alertState = findViewById(R.id.alert_state);
        notifications = new LiveNotifications(this, this::showAlerts);
        // The switch has already flipped when this runs; showAlerts then resets it to
        // notifications.wanted(), so the switch shows the stored wish rather than the raw click.
        alerts.setOnClickListener(view -> notifications.setEnabled(alerts.isChecked()));
        showAlerts();
    }

    private void showAlerts() {
        alerts.setChecked(notifications.wanted());
        // Builds the resource name from the state; for example, "blocked" becomes alert_blocked.
        // Every state must have a matching alert_ string.
        alertState.setText(getResources().getIdentifier(
                "alert_" + notifications.state(), "string", getPackageName()));
    }

    @Override
    protected void onStart() {
        super.onStart();
        monitor.start(connection::refresh);
    }

    @Override
    protected void onResume() {
        super.onResume();
        notifications.restore();
    }

    @Override
    protected void onStop() {
        monitor.stop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Pausing makes the connection close the transport, which releases any player before the
        // activity goes away.
        connection.pause();
        statusClient.close();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        if (requestCode == LiveNotifications.PERMISSION_REQUEST)
            notifications.permissionResult();
    }

    @Override
    public void open(long attempt) {
        // Every listener below keeps the attempt it was made for. A callback from an older player,
        // or one arriving after close(), no longer matches this.attempt and is dropped.
        this.attempt = attempt;
        player = new MediaPlayer();
        player.setOnPreparedListener(prepared -> {
            if (attempt != this.attempt) return;
            prepared.start();
            connection.playing();
        });
        player.setOnErrorListener((failed, what, extra) -> {
            if (attempt == this.attempt) connection.failed();
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener and report the failure twice.
            return true;
        });
        player.setOnCompletionListener(ended -> {
            // A live stream should not end, so reaching its end counts as a failure and leads to a
            // reconnect.
            if (attempt == this.attempt) connection.failed();
        });
        try {
            player.setDataSource(getString(R.string.stream_url));
            player.prepareAsync();
        } catch (Exception unavailable) {
            connection.failed();
        }
    }

    @Override
    public void close() {
        // Resetting the attempt first makes any callback still queued for the released player
        // stale.
        attempt = 0;
        if (player != null) player.release();
        player = null;
    }
}
