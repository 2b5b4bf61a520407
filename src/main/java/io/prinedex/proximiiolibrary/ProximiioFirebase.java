package io.prinedex.proximiiolibrary;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * The live change feed: one streaming connection to the cloud's feed URL, read on a background
 * thread, one JSON object per line. Each change is applied to the service and the database on the
 * main thread; output messages for this visitor go to the app as OUTPUT.
 */
class ProximiioFirebase {
    /**
     * The kind of a change.
     */
    enum Request {CREATE, UPDATE, DELETE}

    private static final String TAG = "ProximiioFirebase";
    private static final int RECONNECT_DELAY = 3000;
    // A blocked read can't be interrupted, so reads time out this often to notice destroy.
    private static final int READ_TIMEOUT = 1000;

    private final ProximiioService service;
    private final ProximiioDatabase database;
    private final ProximiioServiceAPI api;
    private final String id;
    private final Handler handler;
    @Nullable
    private Thread thread;
    private volatile boolean destroyed;

    ProximiioFirebase(Context context, @Nullable final String url, @Nullable final String token, ProximiioService service, ProximiioDatabase database, String id, @Nullable final String eventTimestamp, ProximiioServiceAPI api) {
        this.service = service;
        this.database = database;
        this.api = api;
        this.id = id;
        handler = new Handler(Looper.getMainLooper());
        if (url == null) return;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String since = eventTimestamp;
                while (!destroyed) {
                    since = read(url, token, since);
                    // The stream ended or failed: open it again after the last event read.
                    try {
                        if (!destroyed) Thread.sleep(RECONNECT_DELAY);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, TAG);
        thread.start();
    }

    /**
     * Closes the connection and ends the thread. Nothing read afterwards is applied.
     */
    void destroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        if (thread != null) thread.interrupt();
    }

    /**
     * Reads one stream until it ends, fails or this is destroyed, and returns the timestamp of
     * the last event read.
     */
    @Nullable
    private String read(String url, @Nullable String token, @Nullable String since) {
        HttpURLConnection connection = null;
        try {
            String query = "visitor=" + encode(id);
            if (since != null) query += "&since=" + encode(since);
            connection = (HttpURLConnection) new URL(url + (url.contains("?") ? "&" : "?") + query).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(READ_TIMEOUT);
            if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            while (!destroyed) {
                int count;
                try {
                    count = in.read(buffer);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                if (count < 0) break;
                for (int i = 0; i < count; i++) {
                    if (buffer[i] != '\n') line.write(buffer[i]);
                    else {
                        String stamp = post(line.toString("UTF-8").trim());
                        if (stamp != null) since = stamp;
                        line.reset();
                    }
                }
            }
        } catch (IOException e) {
            if (!destroyed) Log.w(TAG, "Feed connection failed: " + e);
        } finally {
            if (connection != null) connection.disconnect();
        }
        return since;
    }

    /**
     * Hands one line to the main thread and returns its timestamp, or null for a line that is no
     * JSON object.
     */
    @Nullable
    private String post(String line) {
        if (line.isEmpty()) return null;
        try {
            final JSONObject event = new JSONObject(line);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!destroyed) apply(event);
                }
            });
            return event.optString("timestamp", null);
        } catch (JSONException e) {
            Log.w(TAG, "Feed line is no JSON object: " + line);
            return null;
        }
    }

    private void apply(JSONObject event) {
        try {
            if (event.has("output")) {
                if (id.equals(event.optString("visitor")))
                    api.api("io.prinedex.proximiiolibrary.action.OUTPUT", event.getJSONObject("output"));
                return;
            }
            String type = event.getString("type");
            Request request = Request.valueOf(event.getString("request"));
            String objectID = event.getString("id");
            if (type.equals("applications")) {
                if (request == Request.DELETE) {
                    service.deleteApplication(objectID);
                    database.deleteApplication(objectID);
                }
                else {
                    ProximiioApplication application = ProximiioJSONHelper.parseApplication(event.getJSONObject("object"));
                    if (application == null) throw new JSONException("Malformed application");
                    // updateApplication adds an application it doesn't know yet.
                    service.updateApplication(application);
                    database.save(application);
                }
            }
            else {
                ProximiioNetworkObject.ObjectType objectType = ProximiioNetworkObject.ObjectType.valueOf(type.toUpperCase(Locale.US));
                if (request == Request.DELETE) {
                    ProximiioNetworkObject networkObject = service.deleteNetworkObject(objectID, objectType);
                    if (networkObject != null) service.dataChanged(objectType, Request.DELETE, networkObject);
                    database.delete(objectID, objectType);
                }
                else {
                    ProximiioNetworkObject networkObject = ProximiioJSONHelper.parse(objectType, event.getJSONObject("object"));
                    if (networkObject == null) throw new JSONException("Malformed " + type);
                    service.updateNetworkObject(networkObject);
                    database.save(networkObject);
                }
            }
            service.setDatabaseEventTimestamp(event.getString("timestamp"));
        } catch (JSONException | IllegalArgumentException e) {
            Log.w(TAG, "Feed event skipped: " + event, e);
        }
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }
}
