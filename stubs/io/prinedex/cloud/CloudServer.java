// Stands in for the product's cloud, for tests and the example: an in-process HTTP server
// (com.sun.net.httpserver) that speaks the protocol of ProximiioNetwork and ProximiioFirebase,
// holding in memory the accounts read from a JSON data file (stubs/cloud-data.json). Nothing is
// written back to the file.
package io.prinedex.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stand-in cloud. Tokens: each login issues a new one; an account's authKeys are tokens of
 * their application; POST /users makes a new token under the key's application. The feed
 * (GET /feed) writes one JSON object per line, and an empty line each second while idle.
 */
public class CloudServer {
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final String[] TYPES = {"places", "floors", "departments", "inputs", "geofences"};
    private static final String[] PARENT_KEYS = {null, "placeId", "floorId", "departmentId", "departmentId"};
    private static final String STOP = "\u0000";

    private final File dataFile;
    private final List<JSONObject> accounts = new ArrayList<>();
    /** Token → {account, application id or null}. */
    private final Map<String, Object[]> tokens = new HashMap<>();
    private final List<JSONObject> positions = new ArrayList<>();
    private final List<JSONObject> events = new ArrayList<>();
    private final List<Feed> feeds = new CopyOnWriteArrayList<>();
    /** Output messages for visitors with no feed open; sent when one opens. */
    private final Map<String, List<String>> pendingOutputs = new HashMap<>();
    private HttpServer server;
    private ExecutorService executor;
    private long lastStamp;
    private volatile boolean running;

    private static class Feed {
        JSONObject account;
        String visitor;
        final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();
    }

    public CloudServer(File dataFile) {
        this.dataFile = dataFile;
    }

    /** Reads the data file and serves on 127.0.0.1; port 0 takes any free port. Returns the port. */
    public int start(int port) {
        try {
            JSONArray list = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getJSONArray("accounts");
            synchronized (this) {
                for (int i = 0; i < list.length(); i++) addAccount(list.getJSONObject(i));
            }
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "CloudServer");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        running = true;
        server.start();
        return server.getAddress().getPort();
    }

    public String getURL() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Stops serving and closes the open feeds. */
    public void stop() {
        running = false;
        for (Feed feed : feeds) feed.queue.add(STOP);
        server.stop(0);
        executor.shutdownNow();
    }

    /** A change made on the server's side (request CREATE, UPDATE or DELETE): applied and streamed. */
    public synchronized void change(String type, String request, JSONObject object) {
        try {
            String id = object.getString("id");
            JSONObject account = accounts.get(0);
            for (JSONObject candidate : accounts) if (find(array(candidate, type), id) >= 0) account = candidate;
            apply(account, type, request, id, object);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Streams an output message to the feeds of that visitor, or to its next feed. */
    public synchronized void output(String visitorId, JSONObject output) {
        String line;
        try {
            line = new JSONObject().put("timestamp", stamp()).put("visitor", visitorId).put("output", output).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        boolean sent = false;
        for (Feed feed : feeds) {
            if (visitorId.equals(feed.visitor)) {
                feed.queue.add(line);
                sent = true;
            }
        }
        if (!sent) {
            pendingOutputs.computeIfAbsent(visitorId, k -> new ArrayList<>()).add(line);
        }
    }

    public synchronized List<JSONObject> getPositions() {
        return new ArrayList<>(positions);
    }

    public synchronized List<JSONObject> getEvents() {
        return new ArrayList<>(events);
    }

    private void addAccount(JSONObject account) throws JSONException {
        account.put("feedToken", UUID.randomUUID().toString()).put("changes", new JSONArray());
        JSONObject keys = account.optJSONObject("authKeys");
        if (keys != null) {
            for (Iterator<String> it = keys.keys(); it.hasNext(); ) {
                String key = it.next();
                tokens.put(key, new Object[]{account, keys.getString(key)});
            }
        }
        accounts.add(account);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Object[] answer;
        try {
            String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
            if (path[0].equals("feed") && exchange.getRequestMethod().equals("GET")) {
                feed(exchange);
                return;
            }
            String body = read(exchange.getRequestBody());
            synchronized (this) {
                answer = route(exchange.getRequestMethod(), path, query(exchange), bearer(exchange), body);
            }
        } catch (JSONException | NumberFormatException e) {
            answer = error(400, "BAD_REQUEST");
        }
        byte[] bytes = answer[1].toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders((Integer) answer[0], bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private Object[] route(String method, String[] path, Map<String, String> query, String bearer, String body) throws JSONException {
        String route = method + " " + path[0];
        switch (route) {
            case "POST login":
                JSONObject login = new JSONObject(body);
                for (JSONObject account : accounts) {
                    if (account.getString("email").equalsIgnoreCase(login.optString("email")) && account.getString("password").equals(login.optString("password"))) {
                        String token = UUID.randomUUID().toString();
                        tokens.put(token, new Object[]{account, null});
                        return ok(session(token));
                    }
                }
                return error(401, "UNAUTHORIZED");
            case "POST register":
                return register(new JSONObject(body));
            case "POST users":
                Object[] key = tokens.get(new JSONObject(body).optString("authKey"));
                if (key == null) return error(401, "UNAUTHORIZED");
                String token = UUID.randomUUID().toString();
                tokens.put(token, new Object[]{key[0], key[1]});
                return ok(session(token));
        }
        Object[] session = tokens.get(bearer);
        if (session == null) return error(401, "UNAUTHORIZED");
        JSONObject account = (JSONObject) session[0];
        if (route.equals("GET auth")) return ok(session(bearer));
        if (method.equals("POST") && (path[0].equals("positions") || path[0].equals("events"))) {
            JSONArray items = new JSONArray(body);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                (path[0].equals("positions") ? positions : events).add(item);
                System.out.println("CloudServer " + path[0].substring(0, path[0].length() - 1) + ": " + item);
            }
            return ok("{}");
        }
        int level = Arrays.asList(TYPES).indexOf(path[0]);
        if (!path[0].equals("applications") && level < 0) return error(404, "NOT_FOUND");
        if (method.equals("GET") && path.length == 1) {
            if (query.containsKey("lat") && query.containsKey("lon") && level >= 0)
                return ok(near(account, level, Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon"))));
            return ok(array(account, path[0]));
        }
        if (path.length == 2 && method.equals("PUT")) {
            JSONObject object = new JSONObject(body).put("id", path[1]);
            apply(account, path[0], find(array(account, path[0]), path[1]) < 0 ? "CREATE" : "UPDATE", path[1], object);
            return ok("{}");
        }
        if (path.length == 2 && method.equals("DELETE")) {
            if (find(array(account, path[0]), path[1]) < 0) return error(404, "NOT_FOUND");
            apply(account, path[0], "DELETE", path[1], null);
            return ok("{}");
        }
        return error(404, "NOT_FOUND");
    }

    private Object[] register(JSONObject form) throws JSONException {
        String email = form.optString("email");
        if (!EMAIL.matcher(email).matches()) return error(400, "INVALID_EMAIL");
        for (JSONObject account : accounts) {
            if (account.getString("email").equalsIgnoreCase(email)) return error(400, "EMAIL_ALREADY_REGISTERED");
            if (account.optString("company").equalsIgnoreCase(form.optString("company"))) return error(400, "ORGANIZATION_ALREADY_REGISTERED");
        }
        JSONObject account = new JSONObject();
        for (String field : new String[]{"email", "password", "firstName", "lastName", "company", "country", "background"})
            account.put(field, form.optString(field));
        addAccount(account);
        return ok("{}");
    }

    private JSONObject session(String token) throws JSONException {
        Object[] session = tokens.get(token);
        JSONObject account = (JSONObject) session[0];
        return new JSONObject().put("token", token).put("application", session[1] == null ? JSONObject.NULL : session[1])
                .put("feedUrl", getURL() + "/feed").put("feedToken", account.getString("feedToken"));
    }

    private void apply(JSONObject account, String type, String request, String id, JSONObject object) throws JSONException {
        JSONArray array = array(account, type);
        int index = find(array, id);
        if (request.equals("DELETE")) array.remove(index);
        else array.put(index >= 0 ? index : array.length(), object);
        JSONObject event = new JSONObject().put("timestamp", stamp()).put("type", type).put("request", request).put("id", id);
        if (object != null && !request.equals("DELETE")) event.put("object", object);
        account.getJSONArray("changes").put(event);
        for (Feed feed : feeds) if (feed.account == account) feed.queue.add(event.toString());
    }

    private void feed(HttpExchange exchange) throws IOException, JSONException {
        Map<String, String> query = query(exchange);
        Feed feed = null;
        synchronized (this) {
            for (JSONObject account : accounts) {
                if (account.getString("feedToken").equals(bearer(exchange))) {
                    feed = new Feed();
                    feed.account = account;
                    feed.visitor = query.get("visitor");
                }
            }
            if (feed != null) {
                long since = query.containsKey("since") ? Long.parseLong(query.get("since")) : Long.MIN_VALUE;
                JSONArray changes = feed.account.getJSONArray("changes");
                for (int i = 0; i < changes.length(); i++) {
                    if (Long.parseLong(changes.getJSONObject(i).getString("timestamp")) > since) feed.queue.add(changes.getJSONObject(i).toString());
                }
                List<String> pending = pendingOutputs.remove(feed.visitor);
                if (pending != null) feed.queue.addAll(pending);
                feeds.add(feed);
            }
        }
        if (feed == null) {
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/x-ndjson");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        try {
            while (running) {
                String line = feed.queue.poll(1, TimeUnit.SECONDS);
                if (STOP.equals(line)) break;
                out.write(((line == null ? "" : line) + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // The client went away, or the server stops.
        } finally {
            feeds.remove(feed);
            exchange.close();
        }
    }

    private JSONArray near(JSONObject account, int level, double lat, double lon) throws JSONException {
        Set<String> parentIDs = new HashSet<>();
        if (level > 0) {
            JSONArray parents = near(account, Math.min(level - 1, 2), lat, lon);
            for (int i = 0; i < parents.length(); i++) parentIDs.add(parents.getJSONObject(i).getString("id"));
        }
        JSONArray all = array(account, TYPES[level]), kept = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject object = all.getJSONObject(i);
            if (level == 0 ? distance(lat, lon, object.getDouble("lat"), object.getDouble("lon")) <= 1000 : parentIDs.contains(object.optString(PARENT_KEYS[level])))
                kept.put(object);
        }
        return kept;
    }

    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    private String stamp() {
        lastStamp = Math.max(lastStamp + 1, System.currentTimeMillis());
        return Long.toString(lastStamp);
    }

    private static JSONArray array(JSONObject account, String type) throws JSONException {
        if (!account.has(type)) account.put(type, new JSONArray());
        return account.getJSONArray(type);
    }

    private static int find(JSONArray array, String id) throws JSONException {
        for (int i = 0; i < array.length(); i++) if (id.equals(array.getJSONObject(i).optString("id"))) return i;
        return -1;
    }

    private static Object[] ok(Object answer) {
        return new Object[]{200, answer};
    }

    private static Object[] error(int code, String error) {
        return new Object[]{code, "{\"error\":\"" + error + "\"}"};
    }

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int split = pair.indexOf('=');
                if (split > 0) query.put(URLDecoder.decode(pair.substring(0, split), "UTF-8"), URLDecoder.decode(pair.substring(split + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) out.write(b);
        return out.toString("UTF-8");
    }
}
