/*
 * Stand-in for the station's status server, which can't be had here. Run it with
 * `java stubs/StationStatus.java PORT SOURCE_FILE`: on localhost, /status answers
 * {"revision": "<MD5 of SOURCE_FILE>"}, read afresh on each request, so editing the file is a
 * change of broadcast source; while the file is missing it answers 404.
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

public class StationStatus {
    public static void main(String[] args) throws Exception {
        Path source = Path.of(args[1]);
        HttpServer server = HttpServer.create(
                new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/status", exchange -> {
            byte[] body = new byte[0];
            int status = 404;
            if (Files.isRegularFile(source)) try {
                String revision = HexFormat.of().formatHex(MessageDigest.getInstance("MD5")
                        .digest(Files.readAllBytes(source)));
                body = ("{\"revision\": \"" + revision + "\"}").getBytes(StandardCharsets.UTF_8);
                status = 200;
                exchange.getResponseHeaders().set("Content-Type", "application/json");
            } catch (Exception unreadable) {
                // Answers 404, as for a missing file.
            }
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }
}
