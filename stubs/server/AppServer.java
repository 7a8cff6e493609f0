/*
 * A stand-in for the app's server, which can't be had here: Utility.SERVER_URL points at it.
 * Start it with: java stubs/server/AppServer.java 8089 stubs/purchases.tsv
 * Each line of the data file is a purchase: user id, magazine id, type (subscription or issue) and
 * item id, tab-separated.
 *   GET  /ping                         answers "ok"
 *   GET  /purchases?user=&mag=&type=   the item ids of the matching purchases, one a line
 *   POST /purchase_failure             records the cancel reason form that it is sent
 *   GET  /reasons                      the recorded reasons, one a line
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AppServer {

    public final List<Map<String, String>> reasons = Collections.synchronizedList(new ArrayList<>());
    private final List<String[]> purchases = new ArrayList<>();
    private final HttpServer http;

    public AppServer(int port, List<String> dataLines) throws IOException {
        for (String line : dataLines) {
            if (!line.isBlank()) {
                purchases.add(line.split("\t"));
            }
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        new AppServer(Integer.parseInt(args[0]), Files.readAllLines(Path.of(args[1])));
        System.out.println("App server stand-in listening on http://127.0.0.1:" + args[0] + "/");
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        StringBuilder reply = new StringBuilder();
        int status = 200;
        switch (exchange.getRequestURI().getPath()) {
            case "/ping":
                reply.append("ok\n");
                break;
            case "/purchases":
                Map<String, String> query = decode(exchange.getRequestURI().getRawQuery());
                for (String[] purchase : purchases) {
                    if (purchase[0].equals(query.get("user")) && purchase[1].equals(query.get("mag")) && purchase[2].equals(query.get("type"))) {
                        reply.append(purchase[3]).append('\n');
                    }
                }
                break;
            case "/purchase_failure":
                reasons.add(decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                break;
            case "/reasons":
                synchronized (reasons) {
                    reasons.forEach(reason -> reply.append(reason).append('\n'));
                }
                break;
            default:
                status = 404;
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> decode(String form) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : form == null ? new String[0] : form.split("&")) {
            String[] nameAndValue = pair.split("=", 2);
            fields.put(nameAndValue[0], nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }
}
