/*
 * Stand-in for Consul's KV store, which this machine lacks: GET, PUT and DELETE on /v1/kv/<key>,
 * with blocking queries (index and wait). Run: ConsulKvServer <port>, on 127.0.0.1.
 */
package org.springframework.tsf.stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class ConsulKvServer {

    private final Map<String, byte[]> values = new HashMap<>();

    /**
     * The index at which each key was last written or deleted.
     */
    private final Map<String, Long> indexes = new HashMap<>();

    private long lastIndex = 0;

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }

    public static HttpServer start(int port) throws IOException {
        ConsulKvServer store = new ConsulKvServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/v1/kv/", store::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        // The rest of the path is taken as one exact key; recurse and keys arguments are ignored,
        // whereas Consul would list every key under that prefix.
        String key = exchange.getRequestURI().getPath().substring("/v1/kv/".length());
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String method = exchange.getRequestMethod();
        byte[] body = "true".getBytes(StandardCharsets.UTF_8);
        int status = 200;
        long index;
        synchronized (this) {
            if ("PUT".equals(method)) {
                // Stored unconditionally: cas, acquire and flags arguments are ignored, where
                // Consul can refuse the write and answer false.
                values.put(key, read(exchange.getRequestBody()));
                index = write(key);
            } else if ("DELETE".equals(method)) {
                values.remove(key);
                index = write(key);
            } else {
                index = await(key, Long.parseLong(query.getOrDefault("index", "0")), waitMillis(query.get("wait")));
                byte[] value = values.get(key);
                if (value == null) {
                    status = 404;
                    body = new byte[0];
                } else {
                    Map<String, Object> entry = new LinkedHashMap<>();
                    entry.put("LockIndex", 0);
                    entry.put("Key", key);
                    entry.put("Flags", 0);
                    entry.put("Value", Base64.getEncoder().encodeToString(value));
                    // CreateIndex always equals ModifyIndex here, unlike Consul, which keeps the
                    // index at which the key was first created.
                    entry.put("CreateIndex", index);
                    entry.put("ModifyIndex", index);
                    body = new Gson().toJson(Collections.singletonList(entry)).getBytes(StandardCharsets.UTF_8);
                }
            }
        }
        exchange.getResponseHeaders().add("X-Consul-Index", String.valueOf(index));
        exchange.getResponseHeaders().add("X-Consul-Knownleader", "true");
        exchange.getResponseHeaders().add("X-Consul-Lastcontact", "0");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private long write(String key) {
        indexes.put(key, ++lastIndex);
        notifyAll();
        return lastIndex;
    }

    /**
     * Holds a blocking query until the key's index passes the one asked for, or the wait ends.
     */
    private long await(String key, long index, long waitMillis) {
        long deadline = System.currentTimeMillis() + waitMillis;
        long now = System.currentTimeMillis();
        while (indexes.getOrDefault(key, 0L) <= index && index > 0 && now < deadline) {
            try {
                wait(deadline - now);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            now = System.currentTimeMillis();
        }
        return indexes.getOrDefault(key, 0L);
    }

    /**
     * Consul's wait, such as "55s" or "1m"; 5 minutes where none is given.
     */
    private static long waitMillis(String wait) {
        if (wait == null) {
            return 300_000L;
        }
        if (wait.endsWith("ms")) {
            return Long.parseLong(wait.substring(0, wait.length() - 2));
        }
        long unit = wait.endsWith("m") ? 60_000L : 1_000L;
        return Long.parseLong(wait.replaceAll("[^0-9]", "")) * unit;
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            }
        }
        return query;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
