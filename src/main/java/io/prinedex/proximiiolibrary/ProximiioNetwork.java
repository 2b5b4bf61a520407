/*
 * Sends the library's requests to a REST server with HttpURLConnection, one at a time on a single
 * daemon thread, and posts each answer that has a callback back to the main thread, where it
 * becomes ProximiioService calls and database saves. Login, auth and createUser pick
 * loginSucceeded, unAuthorized or loginFailed from the status code. load walks the object kinds
 * with one request per kind, each started from the previous kind's answer. Positions and geofence
 * events collect in two JSON arrays that go out at once or, in network-interval mode, as one batch
 * after a delay. destroy sends what waits, then drops new requests and late answers.
 */
package io.prinedex.proximiiolibrary;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the cloud over HTTP on one background thread and hands each answer to the service on
 * the main thread. The server address is the host app's manifest meta-data SERVER_URL, else
 * DEFAULT_SERVER_URL.
 */
class ProximiioNetwork {
    /**
     * Also the name of the worker thread.
     */
    private static final String TAG = "ProximiioNetwork";
    /**
     * Key looked up in the application's manifest meta-data; its value, when present, replaces the
     * default server address.
     */
    static final String SERVER_URL = "io.prinedex.proximiiolibrary.SERVER_URL";
    static final String DEFAULT_SERVER_URL = "https://api.prinedex.io/v1";
    /**
     * Milliseconds.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    /**
     * Milliseconds as well; a connect or read timeout surfaces as an IOException, so the answer
     * gets code 0.
     */
    private static final int READ_TIMEOUT = 30000;

    private final ProximiioService service;
    private final Context context;
    /**
     * Bound to the main looper; every callback and the delayed batch flush run through it.
     */
    private final Handler handler;
    /**
     * A single thread runs requests in the order they were made, one at a time.
     */
    private final ExecutorService executor;
    /**
     * Kept without trailing slashes, since every path starts with one.
     */
    private final String serverURL;
    @Nullable
    private ProximiioDatabase database;
    @Nullable
    private ProximiioApplication application;
    /**
     * IDs of the applications already handed to the service by getApplications.
     */
    private final Set<String> applicationIDs = new HashSet<>();
    // Positions and events waiting for the next interval
    private JSONArray positions = new JSONArray();
    private JSONArray events = new JSONArray();
    private final Runnable sendRunnable;
    /**
     * Written on the worker thread in call and read through getNeedsNetwork, hence volatile.
     */
    private volatile boolean needsNetwork;
    /**
     * Read by request on the caller's thread and by the posted answers on the main thread, hence
     * volatile.
     */
    private volatile boolean destroyed;

    /**
     * An HTTP answer. Code 0: no connection.
     */
    private static class Answer {
        /**
         * Code 0 comes from an IOException, and the body then holds the exception's text.
         */
        final int code;
        final String body;

        Answer(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    ProximiioNetwork(ProximiioService service, Context context) {
        this.service = service;
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
        executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, TAG);
                // As a daemon, the worker does not keep the process alive.
                thread.setDaemon(true);
                return thread;
            }
        });
        String url = null;
        try {
            // Without GET_META_DATA the returned metaData would be null.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) url = info.metaData.getString(SERVER_URL);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Couldn't read the manifest meta-data", e);
        }
        // The regex strips every trailing slash, so a value ending in "v1//" ends in "v1" and
        // appending "/login" yields a single slash.
        serverURL = (url != null ? url : DEFAULT_SERVER_URL).replaceAll("/+$", "");
        // A single instance, so that removeCallbacks can cancel the pending batch flush.
        sendRunnable = new Runnable() {
            @Override
            public void run() {
                send();
            }
        };
    }

    /**
     * True after a request failed for lack of a connection, until one gets through.
     */
    boolean getNeedsNetwork() {
        return needsNetwork;
    }

    /**
     * Answers with loginSucceeded, or loginFailed with 401 (refused), 0 (no connection) or the HTTP
     * status. offline: a stored session is in use; it stays usable after a failure, as loginFailed
     * decides.
     */
    void login(final String email, final String password, boolean offline) {
        JSONObject body = new JSONObject();
        try {
            body.put("email", email);
            body.put("password", password);
        } catch (JSONException e) {
            Log.e(TAG, "Couldn't build the login", e);
        }
        request("POST", "/login", null, body.toString(), new Callback() {
            @Override
            public void answer(Answer answer) throws JSONException {
                // A 200 answer must carry token, feedUrl and feedToken; a missing key throws
                // JSONException, which request logs, and the service then hears nothing.
                if (answer.code == 200) {
                    JSONObject json = new JSONObject(answer.body);
                    // The overload that also takes email and password, unlike the three-argument
                    // call in loggedIn.
                    service.loginSucceeded(json.getString("token"), email, password, json.getString("feedUrl"), json.getString("feedToken"));
                }
                else service.loginFailed(answer.code);
            }
        });
    }

    /**
     * Answers with loginSucceeded, after storing the token's application; unAuthorized when
     * refused; loginFailed(0) without a connection.
     */
    void auth(String token, boolean offline) {
        // The token goes in a Bearer Authorization header.
        request("GET", "/auth", token, null, new Callback() {
            @Override
            public void answer(Answer answer) throws JSONException {
                loggedIn(answer);
            }
        });
    }

    /**
     * Has the server make a new user under the auth key; the answer logs in as auth does.
     */
    void createUser(String authKey) {
        JSONObject body = new JSONObject();
        try {
            body.put("authKey", authKey);
        } catch (JSONException e) {
            Log.e(TAG, "Couldn't build the user", e);
        }
        request("POST", "/users", null, body.toString(), new Callback() {
            @Override
            public void answer(Answer answer) throws JSONException {
                loggedIn(answer);
            }
        });
    }

    private void loggedIn(Answer answer) throws JSONException {
        switch (answer.code) {
            case 200:
                JSONObject json = new JSONObject(answer.body);
                // isNull covers both an absent key and JSON null, so neither is read as a string.
                String tokenApplication = json.isNull("application") ? null : json.getString("application");
                // The application is stored before loginSucceeded, and tokenApplicationSet is
                // called only after it.
                if (tokenApplication != null) ProximiioStorage.setTokenApplication(tokenApplication, context);
                service.loginSucceeded(json.getString("token"), json.getString("feedUrl"), json.getString("feedToken"));
                if (tokenApplication != null) service.tokenApplicationSet(tokenApplication);
                break;
            case 401:
                service.unAuthorized();
                break;
            default:
                service.loginFailed(answer.code);
        }
    }

    void register(String email, String password, String firstName, String lastName, String company,
                  String country, String background) {
        JSONObject body = new JSONObject();
        try {
            body.put("email", email);
            body.put("password", password);
            body.put("firstName", firstName);
            body.put("lastName", lastName);
            body.put("company", company);
            body.put("country", country);
            body.put("background", background);
        } catch (JSONException e) {
            Log.e(TAG, "Couldn't build the registration", e);
        }
        request("POST", "/register", null, body.toString(), new Callback() {
            @Override
            public void answer(Answer answer) {
                // Code 0 means no connection. Any other failure tries to match the body's "error"
                // string to a RegistrationError name; a body that is not JSON or an unknown name
                // leaves UNKNOWN_ERROR.
                if (answer.code == 200) service.registrationSucceeded();
                else if (answer.code == 0) service.registrationFailed(ProximiioListener.RegistrationError.NETWORK_ERROR);
                else {
                    ProximiioListener.RegistrationError error = ProximiioListener.RegistrationError.UNKNOWN_ERROR;
                    try {
                        error = ProximiioListener.RegistrationError.valueOf(new JSONObject(answer.body).getString("error"));
                    } catch (JSONException | IllegalArgumentException e) {
                        Log.w(TAG, "Registration failed with status " + answer.code + ": " + answer.body);
                    }
                    service.registrationFailed(error);
                }
            }
        });
    }

    /**
     * Sent to the server, which applies it; the change comes back through the live feed.
     */
    void editNetworkObject(ProximiioNetworkObject networkObject) {
        // The path is the lower-cased type name plus the ID, so a floor with ID f1 goes to
        // "/floors/f1". Without a callback, a failure is only logged.
        request("PUT", "/" + typeName(networkObject.getType()) + "/" + networkObject.getID(), token(), ProximiioJSONHelper.toJSON(networkObject).toString(), null);
    }

    void editApplication(ProximiioApplication application) {
        request("PUT", "/applications/" + application.getID(), token(), ProximiioJSONHelper.toJSON(application).toString(), null);
    }

    void deleteNetworkObject(String id, ProximiioNetworkObject.ObjectType type) {
        request("DELETE", "/" + typeName(type) + "/" + id, token(), null, null);
    }

    void deleteApplication(String id) {
        request("DELETE", "/applications/" + id, token(), null, null);
    }

    void setDatabase(ProximiioDatabase database) {
        this.database = database;
    }

    /**
     * Each application goes to addApplication, or updateApplication when already handed over, and
     * is saved to the database; then applicationsLoaded.
     */
    void getApplications() {
        request("GET", "/applications", token(), null, new Callback() {
            @Override
            public void answer(Answer answer) throws JSONException {
                // On failure neither the applications nor applicationsLoaded reach the service.
                if (answer.code != 200) return;
                JSONArray array = new JSONArray(answer.body);
                for (int i = 0; i < array.length(); i++) {
                    ProximiioApplication application = ProximiioJSONHelper.parseApplication(array.getJSONObject(i));
                    if (application == null) continue;
                    if (database != null) database.save(application);
                    // Set.add returns false for an ID seen before, so a later list that names the
                    // same application calls updateApplication; nothing shown here clears the set.
                    if (applicationIDs.add(application.getID())) service.addApplication(application);
                    else service.updateApplication(application);
                }
                service.applicationsLoaded();
            }
        });
    }

    /**
     * Loads every object, kind by kind, then itemsLoaded; the stored set is then complete.
     */
    void load() {
        // A null query means no area filter. values() follows declaration order, so PLACES loads
        // first and GEOFENCES last.
        load(null, ProximiioNetworkObject.ObjectType.values(), 0);
    }

    /**
     * Loads the places near the point and all under them (remote mode); the stored set is then
     * incomplete.
     */
    void load(double lat, double lon) {
        // The area is marked as loading before the chain starts; both ways the chain can end call
        // areaLoaded.
        if (database != null) database.areaLoading(lat, lon);
        // The query goes on every kind's path; lat 59.3 and lon 18.0 give
        // "/places?lat=59.3&lon=18.0".
        load("?lat=" + lat + "&lon=" + lon, ProximiioNetworkObject.ObjectType.values(), 0);
    }

    private void load(@Nullable final String query, final ProximiioNetworkObject.ObjectType[] types, final int index) {
        // index stays in range because callers start at 0 and the chain stops after the last kind.
        final ProximiioNetworkObject.ObjectType type = types[index];
        request("GET", "/" + typeName(type) + (query != null ? query : ""), token(), null, new Callback() {
            @Override
            public void answer(Answer answer) throws JSONException {
                // A failed kind ends the chain: later kinds are not requested, itemsLoaded is not
                // called and the completeness flag stays as it was.
                if (answer.code != 200) {
                    // The load stops here
                    if (query != null && database != null) database.areaLoaded();
                    return;
                }
                JSONArray array = new JSONArray(answer.body);
                for (int i = 0; i < array.length(); i++) {
                    // Objects that fail to parse are skipped and the rest of the array still
                    // loads.
                    ProximiioNetworkObject networkObject = ProximiioJSONHelper.parse(type, array.getJSONObject(i));
                    if (networkObject == null) continue;
                    if (database != null) database.save(networkObject);
                    service.updateNetworkObject(networkObject);
                }
                // One per-kind notice, sent after every object of that kind has been handed over.
                switch (type) {
                    case PLACES:
                        service.placesLoaded();
                        break;
                    case FLOORS:
                        service.floorsLoaded();
                        break;
                    case DEPARTMENTS:
                        service.departmentsLoaded();
                        break;
                    case INPUTS:
                        service.inputsLoaded();
                        break;
                    case GEOFENCES:
                        service.geofencesLoaded();
                        break;
                }
                // The next kind is requested from inside this answer, so the kinds load strictly
                // one after another.
                if (index + 1 < types.length) load(query, types, index + 1);
                else {
                    if (query != null && database != null) database.areaLoaded();
                    // True only for the full load with no query; an area load marks the stored set
                    // as incomplete.
                    ProximiioStorage.setDatabaseComplete(query == null, context);
                    service.itemsLoaded();
                }
            }
        });
    }

    /**
     * The visitor ID of this install, made once and kept until the account is cleared.
     */
    String getID() {
        // Kept in storage, so later instances reuse it; only the first call makes a random UUID.
        String id = ProximiioStorage.getVisitorID(context);
        if (id == null) {
            id = UUID.randomUUID().toString();
            ProximiioStorage.setVisitorID(id, context);
        }
        return id;
    }

    /**
     * In network-interval mode positions and events wait and go out together once per interval;
     * otherwise, and with null, they go at once.
     */
    void setApplication(@Nullable ProximiioApplication application) {
        this.application = application;
        // Leaving interval mode, or clearing the application, cancels the timer and flushes at
        // once; switching into interval mode leaves any waiting timer as it is.
        if (application == null || !application.isNetworkInterval()) {
            handler.removeCallbacks(sendRunnable);
            send();
        }
    }

    void setPosition(double lat, double lon, double accuracy, ProximiioGeofence.EventType type,
                     @Nullable ProximiioFloor floor, @Nullable ProximiioDepartment department,
                     @Nullable Set<ProximiioBLEDevice> scanDevices) {
        JSONObject position = new JSONObject();
        try {
            position.put("visitorId", getID());
            position.put("lat", lat);
            position.put("lon", lon);
            position.put("accuracy", accuracy);
            // Locale.ROOT keeps the lower-cased type the same whatever the device locale, so
            // NATIVE becomes "native".
            position.put("type", type.toString().toLowerCase(Locale.ROOT));
            if (floor != null) position.put("floorId", floor.getID());
            if (department != null) position.put("departmentId", department.getID());
            position.put("devices", ProximiioJSONHelper.toJSON(scanDevices));
            // Device time in milliseconds since the epoch.
            position.put("timestamp", System.currentTimeMillis());
        } catch (JSONException e) {
            Log.e(TAG, "Couldn't build the position", e);
            // A position that failed to build is dropped and nothing is queued.
            return;
        }
        positions.put(position);
        queued();
    }

    void geofenceEvent(JSONObject event) {
        events.put(event);
        queued();
    }

    private void queued() {
        // Only the first item of a batch starts the timer; with an interval of 10000 ms, items at
        // 0 ms and 4000 ms both go out at 10000 ms. After send empties the arrays, the next item
        // starts a new timer.
        if (application == null || !application.isNetworkInterval()) send();
        // The batch goes out one interval after its first item
        else if (positions.length() + events.length() == 1) handler.postDelayed(sendRunnable, application.getNetworkInterval());
    }

    private void send() {
        // toString is taken before the arrays are replaced, so the request keeps its own copy of
        // the batch and new items go into fresh arrays.
        if (positions.length() > 0) request("POST", "/positions", token(), positions.toString(), null);
        if (events.length() > 0) request("POST", "/events", token(), events.toString(), null);
        positions = new JSONArray();
        events = new JSONArray();
    }

    /**
     * Sends what waits, lets the requests already made finish, and hands no more answers to the
     * service. eraseData also drops the visitor ID.
     */
    void destroy(boolean eraseData) {
        // The timer is cancelled and the batch flushed before destroyed is set, because request
        // drops everything once the flag is true.
        handler.removeCallbacks(sendRunnable);
        send();
        destroyed = true;
        // shutdown still runs the queued requests but takes no new ones; their answers are dropped
        // by the destroyed check in request.
        executor.shutdown();
        // With the visitor ID erased, the next getID makes a new one.
        if (eraseData) ProximiioStorage.setVisitorID(null, context);
    }

    // HTTP

    private interface Callback {
        /**
         * Runs on the main thread.
         */
        void answer(Answer answer) throws JSONException;
    }

    @Nullable
    private String token() {
        // Read from storage on each request, so a token stored after login applies to every later
        // request.
        return ProximiioStorage.getToken(context);
    }

    private static String typeName(ProximiioNetworkObject.ObjectType type) {
        // Locale.ROOT for the same reason as the position type: "PLACES" always becomes "places".
        return type.toString().toLowerCase(Locale.ROOT);
    }

    /**
     * Runs the request on the background thread; the callback, if any, gets the answer on the main
     * thread.
     */
    private void request(final String method, final String path, @Nullable final String token, @Nullable final String body, @Nullable final Callback callback) {
        // Checked here because the shut-down executor would refuse the task; a dropped request
        // never reaches its callback.
        if (destroyed) return;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Answer answer = call(method, path, token, body);
                // Logged on the worker thread; only failures are logged.
                if (answer.code == 0) Log.w(TAG, method + " " + path + ": no connection");
                else if (answer.code != 200) Log.w(TAG, method + " " + path + ": " + answer.code + " " + answer.body);
                if (callback == null) return;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the main thread, since destroy can run between the
                        // request and the delivery of its answer.
                        if (destroyed) return;
                        try {
                            // Only JSONException is caught; anything else the callback throws
                            // reaches the main thread.
                            callback.answer(answer);
                        } catch (JSONException e) {
                            Log.e(TAG, "Malformed answer to " + method + " " + path, e);
                        }
                    }
                });
            }
        });
    }

    private Answer call(String method, String path, @Nullable String token, @Nullable String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(serverURL + path).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            // The header is sent only when a token exists, as with login and register.
            if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                byte[] bytes = body.getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The length is the UTF-8 byte count, not the string length, so "é" counts as two;
                // fixed-length mode sends the body without buffering it whole.
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                out.write(bytes);
                out.close();
            }
            int code = connection.getResponseCode();
            // For status 400 and up the body comes on the error stream, where getInputStream would
            // throw; the error stream can be null when there is no body.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) answer.write(buffer, 0, n);
                in.close();
            }
            // Any HTTP status, even 500, proves the server was reached and clears needsNetwork.
            needsNetwork = false;
            return new Answer(code, answer.toString("UTF-8"));
        } catch (IOException e) {
            // Every IOException, timeouts and a bad URL included, becomes code 0 with needsNetwork
            // set.
            needsNetwork = true;
            return new Answer(0, e.toString());
        } finally {
            // Runs on both the success and the failure path.
            if (connection != null) connection.disconnect();
        }
    }
}
