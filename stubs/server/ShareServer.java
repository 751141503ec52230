// Stand-in for the app's family-share server, which can't be had here (see the class comment).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's family-share server, which can't be had here. It serves only the two calls the
 * widget workers make, on 127.0.0.1 at a free port (the app reaches it through the `custom_server_url`
 * setting):
 * - POST /api/baby-share/upload-history-records: stores each record under its baby, gives it the next
 *   server_ts and answers {code, msg, data:{records:[{record_id, server_ts, last_server_ts, user_id}]}},
 *   last_server_ts being the baby's previous newest server_ts.
 * - POST /api/babies/{babyId}/active-timer-sync: keeps the newest timer state per baby and timer type
 *   (by update_ts; a tie takes the one sent) and answers {code, msg, data:{update_ts, server_ts, timer_data}}
 *   with the state it holds after the call.
 * A call without a Bearer token is refused with 401. While {@link #setUnavailable} holds, every call gets 503.
 */
public final class ShareServer {
    private static final Pattern TIMER_PATH = Pattern.compile("^/api/babies/([^/]+)/active-timer-sync$");

    private final HttpServer http;
    private final Map<String, Map<String, JSONObject>> recordsByBaby = new HashMap<>();
    private final Map<String, Long> newestServerTs = new HashMap<>();
    private final Map<String, JSONObject> timers = new HashMap<>();
    private long lastServerTs;
    private volatile boolean unavailable;

    private ShareServer(HttpServer http) {
        this.http = http;
        http.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1 at a free port. */
    public static ShareServer start() throws IOException {
        ShareServer server = new ShareServer(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0));
        server.http.start();
        return server;
    }

    /** The value for the app's `custom_server_url` setting. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public void setUnavailable(boolean unavailable) {
        this.unavailable = unavailable;
    }

    /** The records stored for a baby (as uploaded, with server_ts and last_server_ts set), oldest first. */
    public synchronized List<JSONObject> records(String babyId) {
        Map<String, JSONObject> stored = recordsByBaby.get(babyId);
        return stored == null ? new ArrayList<>() : new ArrayList<>(stored.values());
    }

    /** The timer state held for a baby and timer type: {update_ts, server_ts, timer_data}, or null. */
    public synchronized JSONObject timer(String babyId, String timerType) {
        return timers.get(babyId + "/" + timerType);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        JSONObject answer;
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String path = exchange.getRequestURI().getPath();
            Matcher timer = TIMER_PATH.matcher(path);
            if (unavailable) {
                status = 503;
                answer = reply(503, "service unavailable", null);
            } else if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()) {
                status = 401;
                answer = reply(401, "unauthorized", null);
            } else if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
                answer = reply(405, "method not allowed", null);
            } else if (path.equals("/api/baby-share/upload-history-records")) {
                status = 200;
                answer = upload(new JSONObject(body(exchange)));
            } else if (timer.matches()) {
                status = 200;
                answer = syncTimer(timer.group(1), new JSONObject(body(exchange)));
            } else {
                status = 404;
                answer = reply(404, "not found", null);
            }
        } catch (Exception e) {
            status = 400;
            answer = reply(400, "bad request: " + e.getMessage(), null);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JSONObject upload(JSONObject request) throws Exception {
        String babyId = request.getString("baby_id");
        JSONArray records = request.getJSONArray("records");
        JSONArray accepted = new JSONArray();
        Map<String, JSONObject> stored = recordsByBaby.computeIfAbsent(babyId, k -> new LinkedHashMap<>());
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = new JSONObject(records.getJSONObject(i).toString());
            String recordId = record.getString("record_id");
            long previous = newestServerTs.getOrDefault(babyId, 0L);
            long serverTs = nextServerTs();
            record.put("server_ts", serverTs);
            record.put("last_server_ts", previous);
            stored.remove(recordId);
            stored.put(recordId, record);
            newestServerTs.put(babyId, serverTs);
            accepted.put(new JSONObject()
                    .put("record_id", recordId)
                    .put("server_ts", serverTs)
                    .put("last_server_ts", previous)
                    .put("user_id", record.opt("user_id")));
        }
        return reply(200, "ok", new JSONObject().put("records", accepted));
    }

    private synchronized JSONObject syncTimer(String babyId, JSONObject request) throws Exception {
        String key = babyId + "/" + request.getString("timer_type");
        long updateTs = request.getLong("update_ts");
        JSONObject held = timers.get(key);
        if (held == null || updateTs >= held.getLong("update_ts")) {
            held = new JSONObject()
                    .put("update_ts", updateTs)
                    .put("server_ts", nextServerTs())
                    .put("timer_data", request.opt("timer_data") == null ? JSONObject.NULL : request.get("timer_data"));
            timers.put(key, held);
        }
        return reply(200, "ok", new JSONObject(held.toString()));
    }

    private long nextServerTs() {
        lastServerTs = Math.max(lastServerTs + 1, System.currentTimeMillis());
        return lastServerTs;
    }

    private static JSONObject reply(int code, String msg, JSONObject data) {
        try {
            JSONObject answer = new JSONObject().put("code", code).put("msg", msg);
            if (data != null) {
                answer.put("data", data);
            }
            return answer;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) > 0) {
                buffer.write(chunk, 0, n);
            }
            return buffer.toString(StandardCharsets.UTF_8.name());
        }
    }
}
