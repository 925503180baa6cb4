/*
 * Loads the revision for BroadcastSourceMonitor by submitting each request to one background
 * thread, which fetches the endpoint, reads at most 2048 bytes of JSON and keeps its revision
 * field only if it is 32 lowercase hex characters. The result is null on any failure and is handed
 * to the deliver callback, which decides where it runs. Cancel bumps a generation counter, so
 * reads and deliveries begun before it are dropped. Close also refuses new loads and shuts the
 * thread down.
 */
package br.com.dornevex.radio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

final class BroadcastStatusClient implements BroadcastSourceMonitor.Loader,
        AutoCloseable {
    private final String endpoint;
    private final Consumer<Runnable> deliver;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Future<?> pending;
    private HttpURLConnection active;
    private long generation;
    private boolean closed;

    BroadcastStatusClient(String endpoint, Consumer<Runnable> deliver) {
        this.endpoint = endpoint; this.deliver = deliver;
    }

    @Override
    public synchronized void load(BroadcastSourceMonitor.Result result) {
        if (closed) return;
        long token = generation;
        pending = worker.submit(() -> read(token, result));
    }

    private void read(long token, BroadcastSourceMonitor.Result result) {
        String revision = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(endpoint).openConnection();
            // The connection is published only after the token check, so cancel can disconnect a
            // read in flight; a read cancelled before this point returns without delivering
            // anything.
            synchronized (this) { if (closed || token != generation) return; active = connection; }
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json");
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) try (
                    InputStream input = connection.getInputStream();
                    ByteArrayOutputStream output = new ByteArrayOutputStream()
            ) {
                byte[] buffer = new byte[512];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked before writing, so an oversized body fails as an IOException; e.g.
                    // 1800 bytes held plus a 512-byte read gives 2312, which throws and leaves the
                    // revision null.
                    if (output.size() + read > 2048) throw new IOException("Oversized station status");
                    output.write(buffer, 0, read);
                }
                JSONObject status = new JSONObject(new String(output.toByteArray(),
                        StandardCharsets.UTF_8));
                Object value = status.opt("revision");
                if (value instanceof String && ((String) value).matches("[a-f0-9]{32}"))
                    revision = (String) value;
            }
        } catch (IOException | JSONException ignored) {
        } finally {
            if (connection != null) {
                connection.disconnect();
                synchronized (this) { if (active == connection) active = null; }
            }
        }
        String delivered = revision;
        deliver.accept(() -> {
            // Checked again where the result is delivered, because cancel may run after the read
            // has finished.
            synchronized (this) { if (closed || token != generation) return; }
            result.complete(delivered);
        });
    }

    @Override
    public void cancel() {
        Future<?> task;
        HttpURLConnection connection;
        synchronized (this) {
            ++generation;
            task = pending;
            pending = null;
            connection = active;
            active = null;
        }
        if (task != null) task.cancel(true);
        if (connection != null) connection.disconnect();
    }

    @Override
    public void close() {
        synchronized (this) { closed = true; }
        cancel();
        worker.shutdownNow();
    }
}
