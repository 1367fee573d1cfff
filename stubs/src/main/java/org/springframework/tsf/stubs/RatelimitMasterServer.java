/*
 * Stand-in for the rate-limit master, which this machine lacks: POST /sync/<service>/<instance>
 * takes a report of rule counts and answers each rule's quota, its total divided among the
 * instances that reported it in the last few seconds.
 * Run: RatelimitMasterServer <port> <ruleId>=<total> ..., on 127.0.0.1.
 */
package org.springframework.tsf.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RatelimitMasterServer {

    /**
     * How long a report counts its instance in for a rule.
     */
    private static final long REPORT_WINDOW_MILLIS = 5_000L;

    private final Map<String, Integer> totals;

    /**
     * For each rule, when each instance last reported it.
     */
    private final Map<String, Map<String, Long>> reports = new HashMap<>();

    private RatelimitMasterServer(Map<String, Integer> totals) {
        this.totals = totals;
    }

    public static void main(String[] args) throws IOException {
        Map<String, Integer> totals = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] rule = args[i].split("=", 2);
            totals.put(rule[0], Integer.parseInt(rule[1]));
        }
        start(Integer.parseInt(args[0]), totals);
    }

    public static HttpServer start(int port, Map<String, Integer> totals) throws IOException {
        RatelimitMasterServer master = new RatelimitMasterServer(totals);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/sync/", master::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        if (!"POST".equals(exchange.getRequestMethod()) || path.length != 4) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        String instance = path[3];
        JsonObject report = new Gson().fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
        List<Map<String, Object>> limits = new ArrayList<>();
        long now = System.currentTimeMillis();
        synchronized (this) {
            for (JsonElement statics : report.getAsJsonArray("ruleStatics")) {
                String ruleId = statics.getAsJsonObject().get("ruleId").getAsString();
                Map<String, Long> instances = reports.computeIfAbsent(ruleId, id -> new HashMap<>());
                instances.put(instance, now);
                instances.values().removeIf(time -> now - time > REPORT_WINDOW_MILLIS);
                Map<String, Object> limit = new LinkedHashMap<>();
                limit.put("ruleId", ruleId);
                limit.put("quota", totals.getOrDefault(ruleId, 0) / instances.size());
                limits.add(limit);
            }
        }
        byte[] body = new Gson().toJson(Collections.singletonMap("limits", limits)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
