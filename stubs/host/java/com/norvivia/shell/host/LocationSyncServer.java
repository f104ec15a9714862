/*
 * Stand-in for the location sync server, which can't be had here: plain HTTP on 127.0.0.1 that
 * keeps what is posted per uniqueUID and answers {"result": true}, or false for a body without a
 * uniqueUID.
 */
package com.norvivia.shell.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocationSyncServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, List<String>> posted = new ConcurrentHashMap<>();

    public LocationSyncServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** What was posted for uid, oldest first. */
    public List<String> posted(String uid) {
        return posted.getOrDefault(uid, new ArrayList<>());
    }

    private void handle(HttpExchange exchange) {
        boolean kept = false;
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String uid = body.optString("uniqueUID");
            if (!uid.isEmpty()) {
                posted.computeIfAbsent(uid, key -> new ArrayList<>()).add(body.optString("newLocation"));
                kept = true;
            }
        } catch (Exception ignored) {
            // not JSON: answered false
        }
        try {
            byte[] answer = ("{\"result\": " + kept + "}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        } catch (Exception e) {
            exchange.close();
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
