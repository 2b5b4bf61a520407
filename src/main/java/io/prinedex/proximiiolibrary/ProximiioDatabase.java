package io.prinedex.proximiiolibrary;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**
 * <p>The offline copy of one auth key's applications and objects, in an SQLite file named after
 * a hash of the key</p>
 */
class ProximiioDatabase extends SQLiteOpenHelper {
    private static final String TAG = "ProximiioDatabase";
    /**
     * While the stored set is incomplete, a position farther than this (metres) from every area
     * loaded so far has the network load the area around it.
     */
    static final float AREA_UPDATE_DISTANCE = 500;
    private static final String APPLICATIONS = "APPLICATIONS";

    private final Context context;
    private final String authKey;
    private final ProximiioService service;
    private final ProximiioNetwork network;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean loading;
    private volatile boolean closed;

    ProximiioDatabase(Context context, String authKey, ProximiioService service, ProximiioNetwork network) {
        super(context, fileName(authKey), null, 1);
        this.context = context;
        this.authKey = authKey;
        this.service = service;
        this.network = network;
    }

    private static String fileName(String authKey) {
        try {
            StringBuilder name = new StringBuilder("proximiio-");
            for (byte b : MessageDigest.getInstance("SHA-256").digest(authKey.getBytes(StandardCharsets.UTF_8)))
                name.append(String.format("%02x", b));
            return name.append(".db").toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Applications are kept as type APPLICATIONS; entered and enter_time serve geofences only.
        db.execSQL("CREATE TABLE items (type TEXT NOT NULL, id TEXT NOT NULL, json TEXT NOT NULL, "
                + "entered INTEGER NOT NULL DEFAULT 0, enter_time INTEGER NOT NULL DEFAULT 0, PRIMARY KEY (type, id))");
        db.execSQL("CREATE TABLE areas (lat REAL NOT NULL, lon REAL NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only one.
    }

    String getAuthKey() {
        return authKey;
    }

    /**
     * @return true when nothing is stored yet for this auth key
     */
    synchronized boolean isFirst() {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT 1 FROM items LIMIT 1", null)) {
            return !cursor.moveToFirst();
        }
    }

    /**
     * Reads everything on a background thread, then hands it to the service on the main thread.
     */
    void load() {
        loading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<ProximiioApplication> applications = new ArrayList<>();
                final ArrayList<ProximiioNetworkObject> objects = new ArrayList<>();
                read(applications, objects);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(applications, objects);
                    }
                });
            }
        }, TAG).start();
    }

    private synchronized void read(ArrayList<ProximiioApplication> applications, ArrayList<ProximiioNetworkObject> objects) {
        if (closed) return;
        // Rows come back in the order they were first stored.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT type, json, entered, enter_time FROM items ORDER BY rowid", null)) {
            while (cursor.moveToNext()) {
                String type = cursor.getString(0);
                JSONObject json = new JSONObject(cursor.getString(1));
                if (type.equals(APPLICATIONS)) {
                    ProximiioApplication application = ProximiioJSONHelper.parseApplication(json);
                    if (application != null) applications.add(application);
                    continue;
                }
                ProximiioNetworkObject object = ProximiioJSONHelper.parse(ProximiioNetworkObject.ObjectType.valueOf(type), json);
                if (object instanceof ProximiioGeofence && cursor.getInt(2) != 0)
                    ((ProximiioGeofence) object).setEntered(true, cursor.getLong(3));
                if (object != null) objects.add(object);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Stored JSON is malformed", e);
        }
    }

    private void deliver(ArrayList<ProximiioApplication> applications, ArrayList<ProximiioNetworkObject> objects) {
        // A database destroyed meanwhile (another auth key) hands nothing on.
        if (closed) return;
        for (ProximiioApplication application : applications) service.addApplication(application);
        service.applicationsLoaded();
        for (ProximiioNetworkObject.ObjectType type : ProximiioNetworkObject.ObjectType.values()) {
            for (ProximiioNetworkObject object : objects) {
                if (object.getType() == type) service.addNetworkObject(object);
            }
            switch (type) {
                case PLACES: service.placesLoaded(); break;
                case FLOORS: service.floorsLoaded(); break;
                case DEPARTMENTS: service.departmentsLoaded(); break;
                case INPUTS: service.inputsLoaded(); break;
                case GEOFENCES: service.geofencesLoaded(); break;
            }
        }
        // Cleared before itemsLoaded, whose replayed position may ask for a network load.
        loading = false;
        service.itemsLoaded();
    }

    /**
     * @return true while the stored data is read back, and during a network area load
     */
    boolean isLoading() {
        return loading;
    }

    /**
     * While the stored set is incomplete, a position farther than AREA_UPDATE_DISTANCE from every
     * recorded area centre has the network load the area around it.
     */
    void checkUpdate(double lat, double lon) {
        if (!loading && !ProximiioStorage.getDatabaseComplete(context) && isFar(lat, lon)) network.load(lat, lon);
    }

    private synchronized boolean isFar(double lat, double lon) {
        if (closed) return false;
        float[] distance = new float[1];
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT lat, lon FROM areas", null)) {
            while (cursor.moveToNext()) {
                Location.distanceBetween(lat, lon, cursor.getDouble(0), cursor.getDouble(1), distance);
                if (distance[0] <= AREA_UPDATE_DISTANCE) return false;
            }
        }
        return true;
    }

    /**
     * Closes the database; with eraseData also deletes its file. Later calls store nothing.
     */
    synchronized void destroy(boolean eraseData) {
        closed = true;
        loading = false;
        close();
        if (eraseData) context.deleteDatabase(getDatabaseName());
    }

    synchronized void save(ProximiioNetworkObject obj) {
        store(obj.getType().name(), obj.getID(), ProximiioJSONHelper.toJSON(obj));
    }

    synchronized void save(ProximiioApplication app) {
        store(APPLICATIONS, app.getID(), ProximiioJSONHelper.toJSON(app));
    }

    private void store(String type, String id, JSONObject json) {
        if (closed) return;
        // Updated in place, so the row keeps its order and a geofence its entered state.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("json", json.toString());
        if (db.update("items", values, "type = ? AND id = ?", new String[]{type, id}) == 0) {
            values.put("type", type);
            values.put("id", id);
            db.insert("items", null, values);
        }
    }

    synchronized void delete(String id, ProximiioNetworkObject.ObjectType type) {
        remove(type.name(), id);
    }

    synchronized void deleteApplication(String id) {
        remove(APPLICATIONS, id);
    }

    private void remove(String type, String id) {
        if (!closed) getWritableDatabase().delete("items", "type = ? AND id = ?", new String[]{type, id});
    }

    /**
     * A network load of the area around lat, lon starts: its centre is recorded.
     */
    synchronized void areaLoading(double lat, double lon) {
        loading = true;
        if (closed) return;
        ContentValues values = new ContentValues();
        values.put("lat", lat);
        values.put("lon", lon);
        getWritableDatabase().insert("areas", null, values);
    }

    /**
     * The network area load has ended.
     */
    void areaLoaded() {
        loading = false;
    }

    /**
     * Stores the geofence's entered state and entry time.
     */
    synchronized void setGeofenceEntered(ProximiioGeofence geofence) {
        if (closed) return;
        ContentValues values = new ContentValues();
        values.put("entered", geofence.isEntered() ? 1 : 0);
        values.put("enter_time", geofence.getEnterTime());
        getWritableDatabase().update("items", values, "type = ? AND id = ?",
                new String[]{ProximiioNetworkObject.ObjectType.GEOFENCES.name(), geofence.getID()});
    }
}
