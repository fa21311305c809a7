// Stand-in for the gateway backend server (outside code, not part of this project): a small HTTP
// server on 127.0.0.1 that does the server's work from what the app sends and expects. It keeps
// accounts by token, messages queued per account, devices registered to accounts, leases of
// claimed messages per device (renewed by heartbeats and renewals) and the reported states.
// Runs and tests point the app's api_base_url setting at baseUrl().
package standin.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

public final class BackendStandIn {
    /** How long a claimed message stays leased to its device unless renewed. */
    public static final long LEASE_MILLIS = 10 * 60 * 1000L;

    private static final class Message {
        final long id;
        final String token;
        final String recipient;
        final String body;
        final String source;
        String state = "queued";
        String leaseDevice;
        long leaseUntil;

        Message(long id, String token, String recipient, String body, String source) {
            this.id = id;
            this.token = token;
            this.recipient = recipient;
            this.body = body;
            this.source = source;
        }
    }

    private final Set<String> accounts = new HashSet<>();
    private final Map<Long, Message> messages = new LinkedHashMap<>();
    private final Map<String, String> deviceAccount = new HashMap<>();
    private final Map<String, String> heartbeats = new HashMap<>();
    private final List<String> log = new ArrayList<>();
    private String failPrefix;
    private int failStatus;
    private Integer failRetryAfter;
    private HttpServer server;

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The value for the app's api_base_url setting, e.g. http://127.0.0.1:PORT/api. */
    public synchronized String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    public synchronized void addAccount(String token) {
        accounts.add(token);
    }

    public synchronized void queue(String token, long id, String recipient, String body, String source) {
        if (!accounts.contains(token)) {
            throw new IllegalArgumentException("unknown account " + token);
        }
        messages.put(id, new Message(id, token, recipient, body, source));
    }

    /** The next request whose path (after /api) starts with pathPrefix answers status instead. */
    public synchronized void failNext(String pathPrefix, int status, Integer retryAfterSeconds) {
        failPrefix = pathPrefix;
        failStatus = status;
        failRetryAfter = retryAfterSeconds;
    }

    public synchronized List<String> log() {
        return new ArrayList<>(log);
    }

    /** queued, sent, delivered or failed; null for an unknown id. */
    public synchronized String stateOf(long id) {
        Message m = messages.get(id);
        return m == null ? null : m.state;
    }

    /** The device holding an unexpired lease on the message, or null. */
    public synchronized String leasedTo(long id) {
        Message m = messages.get(id);
        return m == null || !leased(m) ? null : m.leaseDevice;
    }

    /** Lets every lease run out now, as if ten minutes had passed without renewal. */
    public synchronized void expireLeases() {
        for (Message m : messages.values()) {
            m.leaseUntil = 0;
        }
    }

    /** The body of the device's last heartbeat, or null. */
    public synchronized String lastHeartbeat(String deviceId) {
        return heartbeats.get(deviceId);
    }

    private boolean leased(Message m) {
        return m.leaseDevice != null && m.leaseUntil > System.currentTimeMillis();
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath().substring("/api".length());
        String query = ex.getRequestURI().getQuery();
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
        int status;
        JSONObject out = new JSONObject();
        try {
            if (failPrefix != null && path.startsWith(failPrefix)) {
                failPrefix = null;
                if (failRetryAfter != null) {
                    ex.getResponseHeaders().set("Retry-After", String.valueOf(failRetryAfter));
                }
                log.add("fail " + method + " " + path + " -> " + failStatus);
                reply(ex, failStatus, out);
                return;
            }
            if (token == null || !accounts.contains(token)) {
                log.add(method + " " + path + " -> 401");
                reply(ex, 401, out);
                return;
            }
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject in = text.isBlank() ? new JSONObject() : new JSONObject(text);
            if (method.equals("GET") && path.startsWith("/sync/")) {
                status = sync(token, path.substring("/sync/".length()), query, out);
            } else if (method.equals("POST") && path.equals("/devices/register")) {
                String uuid = in.getString("uuid");
                String owner = deviceAccount.get(uuid);
                status = owner == null ? 201 : owner.equals(token) ? 200 : 409;
                if (status != 409) {
                    deviceAccount.put(uuid, token);
                }
                log.add("register uuid=" + uuid + " name=" + in.optString("name") + " -> " + status);
            } else if (method.equals("POST") && path.equals("/devices/heartbeat")) {
                String device = in.getString("device_id");
                if (!token.equals(deviceAccount.get(device))) {
                    status = 404;
                    log.add("heartbeat device=" + device + " -> 404");
                } else {
                    heartbeats.put(device, in.toString());
                    List<Long> renewed = renew(token, device, in.optJSONArray("sending_ids"));
                    out.put("renewed", new JSONArray(renewed));
                    status = 200;
                    log.add("heartbeat device=" + device + " queue=" + in.optInt("queue_size", -1) + " renewed=" + renewed);
                }
            } else if (method.equals("POST") && path.equals("/device/messages/renew")) {
                List<Long> renewed = renew(token, null, in.optJSONArray("ids"));
                out.put("renewed", new JSONArray(renewed));
                status = 200;
                log.add("renew ids=" + in.optJSONArray("ids") + " renewed=" + renewed);
            } else if (method.equals("POST") && path.equals("/device/messages/status")) {
                long id = in.getLong("id");
                String state = in.getString("state");
                Message m = messages.get(id);
                if (m == null) {
                    status = 404;
                } else if (!m.token.equals(token)) {
                    status = 409;
                } else if (!state.equals("sent") && !state.equals("delivered") && !state.equals("failed")) {
                    status = 400;
                } else {
                    // A late "sent" does not undo "delivered"; every terminal state ends the lease.
                    if (!(m.state.equals("delivered") && state.equals("sent"))) {
                        m.state = state;
                    }
                    m.leaseDevice = null;
                    m.leaseUntil = 0;
                    status = 200;
                }
                log.add("status id=" + id + " state=" + state + " -> " + status);
            } else {
                status = 404;
                log.add(method + " " + path + " -> 404");
            }
        } catch (RuntimeException | org.json.JSONException e) {
            status = 400;
            log.add(method + " " + path + " -> 400 " + e.getMessage());
        }
        reply(ex, status, out);
    }

    private int sync(String token, String device, String query, JSONObject out) throws org.json.JSONException {
        if (!token.equals(deviceAccount.get(device))) {
            log.add("sync device=" + device + " -> 404");
            return 404;
        }
        int limit = 20;
        if (query != null && query.startsWith("limit=")) {
            limit = Math.max(1, Integer.parseInt(query.substring("limit=".length())));
        }
        // Messages this device already holds are not handed out again while their lease runs, so
        // a full batch always means new work; after a lease runs out any device may claim it.
        JSONArray array = new JSONArray();
        List<Long> ids = new ArrayList<>();
        long until = System.currentTimeMillis() + LEASE_MILLIS;
        for (Message m : messages.values()) {
            if (ids.size() >= limit) {
                break;
            }
            if (m.token.equals(token) && m.state.equals("queued") && !leased(m)) {
                m.leaseDevice = device;
                m.leaseUntil = until;
                ids.add(m.id);
                array.put(new JSONObject().put("id", m.id).put("recipient", m.recipient).put("body", m.body)
                        .put("source", m.source == null ? JSONObject.NULL : m.source));
            }
        }
        out.put("messages", array);
        log.add("claim device=" + device + " ids=" + ids);
        return 200;
    }

    // Renews the ids still leased to the device (or, with device null, to any device of the
    // account) and still queued; returns the ids renewed.
    private List<Long> renew(String token, String device, JSONArray ids) {
        List<Long> renewed = new ArrayList<>();
        long until = System.currentTimeMillis() + LEASE_MILLIS;
        for (int i = 0; ids != null && i < ids.length(); i++) {
            Message m = messages.get(ids.optLong(i, -1));
            if (m != null && m.token.equals(token) && m.state.equals("queued") && leased(m)
                    && (device == null || device.equals(m.leaseDevice)) && !renewed.contains(m.id)) {
                m.leaseUntil = until;
                renewed.add(m.id);
            }
        }
        return renewed;
    }

    private static void reply(HttpExchange ex, int status, JSONObject out) throws IOException {
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
        ex.close();
    }
}
