/*
 * Checks that changes from the cloud's event feed reach the listener. Edits and deletions made
 * through the service API come back as update and remove callbacks, a stored event timestamp
 * limits what a new feed delivers after a restart, and output sent to the visitor arrives in both
 * JSON and string form. setUp starts a new server for each test, login starts the service and
 * waits for the first load, and tearDown destroys the service before stopping the server.
 */
package io.prinedex.proximiiolibrary;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import io.prinedex.cloud.CloudServer;

import static io.prinedex.proximiiolibrary.CloudTestSupport.api;
import static io.prinedex.proximiiolibrary.CloudTestSupport.idleUntil;
import static io.prinedex.proximiiolibrary.CloudTestSupport.startServer;
import static io.prinedex.proximiiolibrary.CloudTestSupport.startService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProximiioFirebaseTest {

    private CloudServer server;
    private ProximiioService service;

    /**
     * Records the callbacks of the feed's jobs, one string each.
     */
    private static class Recorder extends ProximiioListener {
        /**
         * Updates are logged by name so a new name from an edit can be seen; the other calls are
         * logged by ID.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Both output overloads append here, so one message gives two entries, and the output test
         * expects the JSON form first.
         */
        final List<Object> outputs = new ArrayList<>();
        boolean loaded;

        @Override
        public void itemsLoaded() {
            loaded = true;
        }

        @Override
        public void updatedGeofence(ProximiioGeofence geofence) {
            calls.add("updated " + geofence.getName());
        }

        @Override
        public void removedGeofence(ProximiioGeofence geofence) {
            calls.add("removed " + geofence.getID());
        }

        @Override
        public void geofenceEnter(ProximiioGeofence geofence) {
            calls.add("enter " + geofence.getID());
        }

        @Override
        public void geofenceExit(ProximiioGeofence geofence, Long dwellTime) {
            calls.add("exit " + geofence.getID());
        }

        @Override
        public void output(JSONObject json) {
            outputs.add(json);
        }

        @Override
        public void output(String json) {
            outputs.add(json);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = startServer();
    }

    @After
    public void tearDown() {
        if (service != null) service.onDestroy();
        server.stop();
    }

    private Recorder login() {
        service = startService();
        Recorder recorder = new Recorder();
        api(service).setListener("test", recorder);
        api(service).login("demo@prinedex.io", "demo1234");
        idleUntil(() -> recorder.loaded);
        return recorder;
    }

    /**
     * Geofence JSON in the form that server.change takes: a 15 m circle at the entrance
     * coordinates with the given ID, name and department.
     */
    private static JSONObject geofence(String id, String name, String department) throws Exception {
        return new JSONObject().put("id", id).put("name", name).put("departmentId", department)
                .put("lat", 60.1701).put("lon", 24.9401).put("radius", 15);
    }

    @Test
    public void editAndDeleteComeBackThroughTheFeed() {
        Recorder recorder = login();
        ProximiioServiceAPI api = api(service);

        // Renames the geofence through the API; the test passes only when the feed delivers the
        // change back as an update.
        api.editNetworkObject(new ProximiioGeofence("Front door", "dept-lobby", "geofence-entrance", 60.1701, 24.9401, 15, null));
        idleUntil(() -> recorder.calls.contains("updated Front door"));

        // A position at the geofence centre, so it is entered before it is deleted.
        service.positionUpdate(60.1701, 24.9401, 5, ProximiioGeofence.EventType.NATIVE);
        idleUntil(() -> recorder.calls.contains("enter geofence-entrance"));

        api.deleteNetworkObject("geofence-entrance", ProximiioNetworkObject.ObjectType.GEOFENCES);
        idleUntil(() -> recorder.calls.contains("removed geofence-entrance"));
        // Deleting an entered geofence gives an exit as well as the removal.
        assertTrue(recorder.calls.contains("exit geofence-entrance"));
        // The exit is also posted to the server with eventType "deleted"; this waits until such an
        // event appears.
        idleUntil(() -> {
            for (JSONObject event : server.getEvents())
                if (event.optString("event").equals("exit") && event.optString("eventType").equals("deleted")) return true;
            return false;
        });
    }

    @Test
    public void storedTimestampDeliversOnlyLaterEvents() throws Exception {
        Recorder first = login();
        server.change("geofences", "UPDATE", geofence("geofence-entrance", "First", "dept-lobby"));
        idleUntil(() -> first.calls.contains("updated First"));
        // The timestamp is stored once the feed has delivered an event.
        assertNotNull(ProximiioStorage.getDatabaseEventTimestamp(RuntimeEnvironment.getApplication()));
        // Destroying the service closes its feed, so the next change is made while nothing
        // listens.
        service.onDestroy();

        // Made while no feed is open; the next one opens after "First" and must bring only this.
        server.change("geofences", "UPDATE", geofence("geofence-entrance", "Second", "dept-lobby"));
        service = startService();
        Recorder second = new Recorder();
        api(service).setListener("test", second);
        api(service).loginWithSaved();
        idleUntil(() -> second.calls.contains("updated Second"));
        // Exactly one call: "First" is not delivered again, because the new feed starts after the
        // stored timestamp.
        assertEquals(1, second.calls.size());
    }

    @Test
    public void outputReachesListenerAsJsonAndString() throws Exception {
        Recorder recorder = login();
        // Output is addressed to the visitor ID stored at login.
        server.output(ProximiioStorage.getVisitorID(RuntimeEnvironment.getApplication()), new JSONObject().put("text", "hello"));
        idleUntil(() -> recorder.outputs.size() == 2);
        assertEquals("hello", ((JSONObject) recorder.outputs.get(0)).getString("text"));
        assertEquals("{\"text\":\"hello\"}", recorder.outputs.get(1));
    }
}
