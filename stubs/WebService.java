/*
 * Stand-in for the BlueStone web service (http://bluestone.example/merlin/), which can't be had
 * here. It serves updateDevice.php and updateBluestone.php, keeps one row per uuid and one per mac
 * in memory, prints what it stored and answers "success", or a short error text when a field is
 * missing. Start it with `java stubs/WebService.java <port>`.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WebService {

    public final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();
    public final Map<String, Map<String, String>> blueStones = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        new WebService().start(Integer.parseInt(args[0]));
    }

    public HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/merlin/updateDevice.php",
                exchange -> store(exchange, devices, "uuid", "type", "model", "version"));
        server.createContext("/merlin/updateBluestone.php",
                exchange -> store(exchange, blueStones, "mac", "firmware", "battery", "time_alive"));
        server.start();
        return server;
    }

    /** Inserts or updates the row named by its first field. */
    private void store(HttpExchange exchange, Map<String, Map<String, String>> table, String... fields)
            throws IOException {
        Map<String, String> row = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) row.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String reply = "success";
        for (String field : fields) {
            if (!row.containsKey(field)) reply = "missing " + field;
        }
        if (reply.equals("success")) {
            boolean updated = table.put(row.get(fields[0]), row) != null;
            System.out.println(exchange.getRequestURI().getPath() + (updated ? " updated " : " inserted ") + row);
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
