/*
 * Converts between org.json objects and the library's places, floors, departments, inputs,
 * geofences and applications, and builds the geofence event and device list sent out. Each parse
 * method reads the keys its matching toJSON method writes, so a written object reads back into an
 * equal set of fields. Optional values that are null are left out when written, because org.json
 * drops a key put with null, and optString and optInt read a missing key and a JSON null alike as
 * null. All methods are static and hold no state; a failure is logged and turned into a null
 * result or a partial object instead of an exception.
 */
package io.prinedex.proximiiolibrary;

import android.support.annotation.Nullable;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

/**
 * The one JSON form of the objects, applications, devices and geofence events, shared by the
 * cloud, the database and the live feed. Keys marked optional may be missing or null.
 */
final class ProximiioJSONHelper {
    /**
     * Log tag for every failure reported by this class.
     */
    private static final String TAG = "ProximiioJSONHelper";

    /**
     * Private so the class is used only through its static methods.
     */
    private ProximiioJSONHelper() {
    }

    /**
     * Copies every key of from into into, replacing what into held under it.
     */
    static void concatJSONObjects(JSONObject from, JSONObject into) {
        // Existing keys of into that from lacks are left as they are; only clashing keys are
        // overwritten.
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                into.put(key, from.get(key));
            } catch (JSONException e) {
                // Only this key is skipped; the loop goes on with the remaining keys.
                Log.e(TAG, "Couldn't copy key " + key, e);
            }
        }
    }

    /**
     * The event sent to the cloud. "data" starts empty, for listener metadata; "dwellTime" (whole
     * seconds since entry) is there on EXIT of a geofence with an entry time. Null when a value
     * can't be put (lat or lon not a number).
     */
    @Nullable
    static JSONObject getEventJSON(double lat, double lon, @Nullable Double accuracy, ProximiioGeofence geofence,
                                   @Nullable ProximiioInput input, @Nullable Set<ProximiioBLEDevice> scanDevices,
                                   ProximiioGeofence.Event event, ProximiioGeofence.EventType eventType, String id) {
        // Any JSONException below, for instance a NaN or infinite lat, lon or accuracy, abandons
        // the whole event.
        try {
            long now = System.currentTimeMillis();
            JSONObject json = new JSONObject();
            // Enum constants are sent lower-cased, e.g. EXIT becomes "exit" and INDOORATLAS
            // becomes "indooratlas".
            json.put("event", wireName(event));
            json.put("eventType", wireName(eventType));
            json.put("geofence", geofence.getID());
            json.put("geofenceName", geofence.getName());
            json.put("lat", lat);
            json.put("lon", lon);
            // The key is left out when accuracy is unknown, so readers must treat it as optional.
            if (accuracy != null) json.put("accuracy", accuracy.doubleValue());
            if (input != null) json.put("input", input.getID());
            // Always present: a null device set gives an empty array rather than a missing key.
            json.put("devices", toJSON(scanDevices));
            json.put("visitorId", id);
            // The same now is used for the dwell time, so timestamp minus dwellTime points back to
            // entry.
            json.put("timestamp", now);
            json.put("data", new JSONObject());
            // An enter time of 0 means no entry was stamped, and no dwellTime is written then.
            // Integer division truncates, e.g. an entry 90,500 ms before now gives 90 seconds.
            if (event == ProximiioGeofence.Event.EXIT && geofence.getEnterTime() > 0)
                json.put("dwellTime", (now - geofence.getEnterTime()) / 1000);
            return json;
        } catch (JSONException e) {
            Log.e(TAG, "Couldn't build the geofence event", e);
            return null;
        }
    }

    /**
     * Reads an object of the given type; null (and a log line) when a required key is missing or
     * has the wrong form.
     */
    @Nullable
    static ProximiioNetworkObject parse(ProximiioNetworkObject.ObjectType type, JSONObject json) {
        try {
            // id and name are required for every type; a missing key throws and the object is
            // dropped.
            String id = json.getString("id");
            String name = json.getString("name");
            switch (type) {
                case PLACES:
                    // optJSONArray gives null for a missing key or a value that is not an array,
                    // which yields an empty tag array.
                    JSONArray tagArray = json.optJSONArray("tags");
                    String[] tags = new String[tagArray != null ? tagArray.length() : 0];
                    for (int i = 0; i < tags.length; i++) tags[i] = tagArray.getString(i);
                    ArrayList<ProximiioPathfindingNode> nodes = null;
                    // isNull is true for a missing key as well as a JSON null, so nodes stays null
                    // in both cases; an empty array gives an empty list instead.
                    if (!json.isNull("nodes")) {
                        JSONArray nodeArray = json.getJSONArray("nodes");
                        nodes = new ArrayList<>(nodeArray.length());
                        for (int i = 0; i < nodeArray.length(); i++) {
                            JSONObject node = nodeArray.getJSONObject(i);
                            // Each node needs lat, lon, id, floorId and a neighbours array; one
                            // bad node fails the whole place.
                            JSONArray neighbourArray = node.getJSONArray("neighbours");
                            String[] neighbours = new String[neighbourArray.length()];
                            for (int j = 0; j < neighbours.length; j++) neighbours[j] = neighbourArray.getString(j);
                            nodes.add(new ProximiioPathfindingNode(node.getDouble("lat"), node.getDouble("lon"),
                                    node.getString("id"), neighbours, node.getString("floorId")));
                        }
                    }
                    return new ProximiioPlace(name, json.getDouble("lat"), json.getDouble("lon"), id,
                            optString(json, "address"), optString(json, "indoorAtlasVenueId"), tags, nodes);
                case FLOORS:
                    // floorNumber is read with optInt, so a missing or null value gives an
                    // unnumbered floor, while a non-numeric value throws and drops the floor.
                    return new ProximiioFloor(name, optString(json, "placeId"), id, optInt(json, "floorNumber"),
                            optString(json, "floorPlanUrl"), optString(json, "indoorAtlasFloorPlanId"));
                case DEPARTMENTS:
                    // All six positioning flags are required; only the parent floor ID is
                    // optional.
                    return new ProximiioDepartment(name, optString(json, "floorId"), id,
                            json.getBoolean("nativePositioning"), json.getBoolean("iBeacons"),
                            json.getBoolean("eddystones"), json.getBoolean("indoorAtlas"),
                            json.getBoolean("modifyPositioning"), json.getBoolean("exclusiveTrilateration"));
                case INPUTS:
                    // "type" is stored lower-case by toJSON, so it is upper-cased to match the
                    // enum constant name; an unknown name throws IllegalArgumentException, which
                    // the catch below also handles.
                    ProximiioInput.InputType inputType = ProximiioInput.InputType.valueOf(
                            json.getString("type").toUpperCase(Locale.ROOT));
                    ProximiioBLEDeviceFilter filter = null;
                    if (!json.isNull("filter")) {
                        JSONObject f = json.getJSONObject("filter");
                        // Every filter field is optional; a filter object with none of them still
                        // produces a filter.
                        filter = new ProximiioBLEDeviceFilter(inputType, optString(f, "uuid"), optInt(f, "major"),
                                optInt(f, "minor"), optString(f, "namespace"), optString(f, "instance"),
                                optString(f, "address"));
                    }
                    return new ProximiioInput(name, optString(json, "departmentId"), id, inputType,
                            json.getDouble("lat"), json.getDouble("lon"), filter);
                case GEOFENCES:
                    double[][] polygon = null;
                    // A missing or null polygon makes a circle geofence, for which radius becomes
                    // required.
                    if (!json.isNull("polygon")) {
                        JSONArray pointArray = json.getJSONArray("polygon");
                        polygon = new double[pointArray.length()][];
                        for (int i = 0; i < polygon.length; i++) {
                            JSONArray point = pointArray.getJSONArray(i);
                            // Each point is a two-element [lat, lon] array; a shorter array throws
                            // and drops the geofence.
                            polygon[i] = new double[] {point.getDouble(0), point.getDouble(1)};
                        }
                    }
                    // A polygon needs no radius.
                    return new ProximiioGeofence(name, optString(json, "departmentId"), id, json.getDouble("lat"),
                            json.getDouble("lon"), polygon != null ? json.optDouble("radius", 0) : json.getDouble("radius"),
                            polygon);
                // Any other type yields null without a log line.
                default:
                    return null;
            }
        } catch (JSONException | IllegalArgumentException e) {
            // The whole input JSON goes into the log to show which object failed.
            Log.e(TAG, "Malformed " + type + " object: " + json, e);
            return null;
        }
    }

    /**
     * Writes an object in the form parse reads.
     */
    @SuppressWarnings("deprecation")
    static JSONObject toJSON(ProximiioNetworkObject obj) {
        // Created outside the try so that the keys put before a failure are still returned.
        JSONObject json = new JSONObject();
        try {
            json.put("id", obj.getID());
            json.put("name", obj.getName());
            // The instanceof chain picks the fields per subclass; any other subclass gets only id
            // and name.
            if (obj instanceof ProximiioPlace) {
                ProximiioPlace place = (ProximiioPlace) obj;
                json.put("lat", place.getLat());
                json.put("lon", place.getLon());
                // A null address or venue ID removes the key, and parse reads the absence back as
                // null.
                json.put("address", place.getAddress());
                json.put("indoorAtlasVenueId", place.getIndoorAtlasVenueID());
                JSONArray tags = new JSONArray();
                for (String tag : place.getTags()) tags.put(tag);
                json.put("tags", tags);
                ArrayList<ProximiioPathfindingNode> nodes = place.getPathfindingNodes();
                // No nodes key is written when the place has none, matching the null parse gives
                // for a missing key.
                if (nodes != null) {
                    JSONArray nodeArray = new JSONArray();
                    for (ProximiioPathfindingNode node : nodes) {
                        JSONArray neighbours = new JSONArray();
                        for (String neighbourID : node.getNeighbourIDs()) neighbours.put(neighbourID);
                        nodeArray.put(new JSONObject().put("id", node.getID()).put("lat", node.getLat())
                                .put("lon", node.getLon()).put("floorId", node.getFloorID()).put("neighbours", neighbours));
                    }
                    json.put("nodes", nodeArray);
                }
            } else if (obj instanceof ProximiioFloor) {
                ProximiioFloor floor = (ProximiioFloor) obj;
                json.put("placeId", floor.getParentID());
                // A null floor number leaves the key out, so parse's optInt returns null again.
                json.put("floorNumber", floor.getFloorNumber());
                json.put("floorPlanUrl", floor.getFloorPlanURL());
                json.put("indoorAtlasFloorPlanId", floor.getIndoorAtlasFloorPlanID());
            } else if (obj instanceof ProximiioDepartment) {
                ProximiioDepartment department = (ProximiioDepartment) obj;
                json.put("floorId", department.getParentID());
                json.put("nativePositioning", department.isNativePositioning());
                json.put("iBeacons", department.isIBeacons());
                json.put("eddystones", department.isEddystones());
                json.put("indoorAtlas", department.isIndoorAtlas());
                json.put("modifyPositioning", department.isModifyPositioning());
                json.put("exclusiveTrilateration", department.isExclusiveTrilateration());
            } else if (obj instanceof ProximiioInput) {
                ProximiioInput input = (ProximiioInput) obj;
                json.put("departmentId", input.getParentID());
                // Written lower-case, the form parse upper-cases back into the enum.
                json.put("type", wireName(input.getInputType()));
                json.put("lat", input.getLat());
                json.put("lon", input.getLon());
                ProximiioBLEDeviceFilter filter = input.getDeviceFilter();
                if (filter != null) {
                    // Null filter fields, such as an unset major, are dropped from the nested
                    // object.
                    json.put("filter", new JSONObject().put("uuid", filter.getUUID()).put("major", filter.getMajor())
                            .put("minor", filter.getMinor()).put("namespace", filter.getNamespace())
                            .put("instance", filter.getInstance()).put("address", filter.getAddress()));
                }
            } else if (obj instanceof ProximiioGeofence) {
                ProximiioGeofence geofence = (ProximiioGeofence) obj;
                json.put("departmentId", geofence.getParentID());
                json.put("lat", geofence.getLat());
                json.put("lon", geofence.getLon());
                // Written for polygons too, where parse reads it with optDouble and a default of
                // 0.
                json.put("radius", geofence.getRadius());
                double[][] polygon = geofence.getPolygon();
                if (polygon != null) {
                    JSONArray pointArray = new JSONArray();
                    // Each point becomes a [lat, lon] pair, the form parse reads back by index.
                    for (double[] point : polygon) pointArray.put(new JSONArray().put(point[0]).put(point[1]));
                    json.put("polygon", pointArray);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Couldn't write " + obj.getID(), e);
        }
        return json;
    }

    /**
     * Reads an application; null (and a log line) when a required key is missing.
     */
    @Nullable
    static ProximiioApplication parseApplication(JSONObject json) {
        // Every flag and both integers are required; only the IndoorAtlas key and secret may be
        // missing.
        try {
            return new ProximiioApplication(json.getString("id"), json.getString("name"),
                    json.getInt("networkInterval"), json.getBoolean("nativePositioning"),
                    json.getBoolean("remoteMode"), json.getBoolean("indoorAtlas"),
                    optString(json, "indoorAtlasApiKey"), optString(json, "indoorAtlasApiKeySecret"),
                    json.getBoolean("iBeacons"), json.getBoolean("eddystones"),
                    json.getBoolean("bluetoothTrilateration"), json.getBoolean("geofencePositioning"),
                    json.getInt("nativeActivationTime"));
        } catch (JSONException e) {
            Log.e(TAG, "Malformed application: " + json, e);
            return null;
        }
    }

    /**
     * Writes an application in the form parseApplication reads.
     */
    static JSONObject toJSON(ProximiioApplication app) {
        JSONObject json = new JSONObject();
        try {
            json.put("id", app.getID());
            json.put("name", app.getName());
            json.put("networkInterval", app.getNetworkInterval());
            json.put("nativePositioning", app.isNativePositioning());
            json.put("remoteMode", app.isRemoteMode());
            json.put("indoorAtlas", app.isIndoorAtlas());
            // A null key or secret leaves its key out, which parseApplication reads back as null.
            json.put("indoorAtlasApiKey", app.getIndoorAtlasApiKey());
            json.put("indoorAtlasApiKeySecret", app.getIndoorAtlasApiKeySecret());
            json.put("iBeacons", app.isIBeacons());
            json.put("eddystones", app.isEddystones());
            json.put("bluetoothTrilateration", app.isBluetoothTrilateration());
            json.put("geofencePositioning", app.isGeofencePositioning());
            json.put("nativeActivationTime", app.getNativeActivationTime());
        } catch (JSONException e) {
            Log.e(TAG, "Couldn't write application " + app.getID(), e);
        }
        return json;
    }

    /**
     * The devices seen, for positions and events: type, identity, RSSI, distance and the ID of
     * the matched input. Empty for null.
     */
    static JSONArray toJSON(@Nullable Set<ProximiioBLEDevice> devices) {
        // Each device has its own try, so a device that can't be written, e.g. with a NaN
        // distance, is left out and the rest are kept.
        JSONArray array = new JSONArray();
        if (devices != null) {
            for (ProximiioBLEDevice device : devices) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("type", wireName(device.getType()));
                    json.put("uuid", device.getUUID());
                    json.put("major", device.getMajor());
                    json.put("minor", device.getMinor());
                    json.put("namespace", device.getNamespace());
                    json.put("instance", device.getInstance());
                    json.put("address", device.getAddress());
                    json.put("rssi", device.getRSSI());
                    json.put("distance", device.getDistance());
                    // When no input matched, null is put, which leaves the key out.
                    json.put("input", device.getInput() != null ? device.getInput().getID() : null);
                    array.put(json);
                } catch (JSONException e) {
                    Log.e(TAG, "Couldn't write device", e);
                }
            }
        }
        return array;
    }

    private static String wireName(Enum<?> value) {
        // Locale.ROOT keeps the lower-casing independent of the device language, so names such as
        // "INPUT" don't turn into a dotless-i form under a Turkish locale.
        return value.toString().toLowerCase(Locale.ROOT);
    }

    @Nullable
    private static String optString(JSONObject json, String key) {
        // The isNull guard is needed because optString returns an empty string for a missing key;
        // a non-string value comes back as its text.
        return json.isNull(key) ? null : json.optString(key);
    }

    @Nullable
    private static Integer optInt(JSONObject json, String key) throws JSONException {
        // A JSON number with a fraction is truncated, e.g. 2.7 gives 2, while text that isn't a
        // number throws to the caller.
        return json.isNull(key) ? null : json.getInt(key);
    }
}
