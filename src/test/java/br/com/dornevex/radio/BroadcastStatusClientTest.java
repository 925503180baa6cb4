/*
 * Serves one fixed status code and body from a local HttpServer, runs a single
 * BroadcastStatusClient load against it, and returns the revision it reports, or null when the
 * answer is refused.
 */
package br.com.dornevex.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class BroadcastStatusClientTest {
    private static final String REVISION = "0123456789abcdef0123456789abcdef";

    private static String answer(int status, String body) throws Exception {
        // Port 0 lets the system choose a free port, which is then read back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/status", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try (BroadcastStatusClient client = new BroadcastStatusClient("http://localhost:"
                + server.getAddress().getPort() + "/status", Runnable::run)) {
            CompletableFuture<String> revision = new CompletableFuture<>();
            client.load(revision::complete);
            // Waits at most ten seconds; a callback that never comes makes the test fail with a
            // timeout.
            return revision.get(10, TimeUnit.SECONDS);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void acceptsOnlyA200SmallJsonRevisionOf32LowercaseHex() throws Exception {
        String status = "{\"revision\": \"" + REVISION + "\"}";
        assertEquals(REVISION, answer(200, status));
        assertNull(answer(404, status));
        // The JSON is still valid, but 2048 spaces of padding push the body past the size the
        // client accepts.
        assertNull(answer(200, status + " ".repeat(2048)));
        assertNull(answer(200, "{\"revision\": "));
        assertNull(answer(200, "{\"revision\": \"" + REVISION.toUpperCase() + "\"}"));
    }
}
