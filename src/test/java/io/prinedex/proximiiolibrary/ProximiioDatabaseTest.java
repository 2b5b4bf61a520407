/*
 * Checks the service's local database against the local cloud. A logged-in state survives a
 * restart with no server and is erased on request, and while the stored set is marked incomplete
 * only a far move loads a new area. The loggedIn helper starts server and service, logs in and
 * waits for the first itemsLoaded. The Recorder counts loads and records login results and the IDs
 * of entered geofences.
 */
package io.prinedex.proximiiolibrary;

import android.content.Context;

import org.junit.After;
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
public class ProximiioDatabaseTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private CloudServer server;

    static class Recorder extends ProximiioListener {
        final List<Boolean> loggedIn = new ArrayList<>();
        final List<String> entered = new ArrayList<>();
        /**
         * Counts itemsLoaded calls; the tests wait for exact values to tell one load from the
         * next.
         */
        int itemsLoaded;

        @Override
        public void loggedIn(boolean online) {
            loggedIn.add(online);
        }

        @Override
        public void itemsLoaded() {
            itemsLoaded++;
        }

        @Override
        public void geofenceEnter(ProximiioGeofence geofence) {
            entered.add(geofence.getID());
        }
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    /**
     * Starts the service, logs in to the stand-in cloud and waits for the full load.
     */
    private ProximiioServiceAPI loggedIn(Recorder recorder) throws Exception {
        server = startServer();
        ProximiioServiceAPI api = api(startService());
        api.setListener("test", recorder);
        api.login("demo@prinedex.io", "demo1234");
        idleUntil(() -> recorder.itemsLoaded == 1);
        return api;
    }

    @Test
    public void restoresFromDatabaseUntilErased() throws Exception {
        Recorder first = new Recorder();
        ProximiioServiceAPI api = loggedIn(first);
        // A custom input position inside geofence-meeting, so that geofence is entered and stored
        // before the restart.
        api.customInputPosition("input-custom-1", 60.17030, 24.94030, 2);
        idleUntil(() -> first.entered.contains("geofence-meeting"));

        // The process dies without onDestroy; the app starts again with no server.
        server.stop();
        // Clearing the field keeps tearDown from stopping the server a second time.
        server = null;
        ProximiioService service = startService();
        Recorder second = new Recorder();
        ProximiioServiceAPI api2 = api(service);
        api2.setListener("test", second);
        api2.loginWithSaved();
        idleUntil(() -> second.itemsLoaded == 1);
        // With the server down, loginWithSaved reports loggedIn(false) yet still loads the items
        // from the database.
        assertEquals(Boolean.FALSE, second.loggedIn.get(0));
        assertNotNull(service.getCurrentApplication());
        // The entered geofence comes back from the database with its entered state set.
        assertEquals(1, service.getGeofencesEntered().size());
        ProximiioGeofence geofence = service.getGeofencesEntered().get(0);
        assertEquals("geofence-meeting", geofence.getID());
        assertTrue(geofence.isEntered());

        // Destroyed with erase: nothing is left for that key.
        String token = ProximiioStorage.getToken(context);
        api2.destroy(true);
        service.onDestroy();
        // A new database for that token reports isFirst, which shows the erase removed what was
        // stored; it is then destroyed with erase again.
        ProximiioDatabase database = new ProximiioDatabase(context, token, service, null);
        assertTrue(database.isFirst());
        database.destroy(true);
    }

    @Test
    public void checkUpdateLoadsOnlyFarAreas() throws Exception {
        Recorder recorder = new Recorder();
        ProximiioServiceAPI api = loggedIn(recorder);
        // As in remote mode: the stored set is incomplete, and no area is loaded yet.
        ProximiioStorage.setDatabaseComplete(false, context);
        api.customInputPosition("input-custom-1", 60.17020, 24.94020, 2);
        idleUntil(() -> recorder.itemsLoaded == 2);

        // 330 m from that area: nothing is loaded.
        api.customInputPosition("input-custom-1", 60.17320, 24.94020, 2);
        long until = System.currentTimeMillis() + 1000;
        // The condition only watches the clock, so this just runs the looper for a second, long
        // enough for any load to be counted.
        idleUntil(() -> System.currentTimeMillis() > until);
        assertEquals(2, recorder.itemsLoaded);

        // 3 km away: the area there is loaded.
        api.customInputPosition("input-custom-1", 60.20000, 24.94020, 2);
        idleUntil(() -> recorder.itemsLoaded == 3);
    }
}
