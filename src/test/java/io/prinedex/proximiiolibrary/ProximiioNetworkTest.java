/*
 * Exercises the library's cloud client against a local CloudServer under Robolectric: login, token
 * auth, user creation, registration, loading the object tree, remote mode, and sending positions
 * and geofence events. Each test starts a server, starts a service and attaches a Recorder under
 * the key "test". It then makes a call and pumps the main looper with idleUntil until the
 * asynchronous callbacks arrive. The server comes either from the shared sample data through
 * startServer or from an edited copy through serve. Login and registration outcomes land in one
 * ordered list, so assertions read them by index in call order. tearDown stops whatever server the
 * field holds.
 */
package io.prinedex.proximiiolibrary;

import android.content.Context;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.prinedex.cloud.CloudServer;

import static io.prinedex.proximiiolibrary.CloudTestSupport.api;
import static io.prinedex.proximiiolibrary.CloudTestSupport.idleUntil;
import static io.prinedex.proximiiolibrary.CloudTestSupport.startServer;
import static io.prinedex.proximiiolibrary.CloudTestSupport.startService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProximiioNetworkTest {
    /**
     * Application context, used to read back the values the service wrote to ProximiioStorage.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Assigned by each test or by serve; tearDown stops only the server held here.
     */
    private CloudServer server;

    /**
     * results mixes Boolean from loggedIn, LoginError, RegistrationError and the string
     * "registered" in arrival order, so tests wait on its size and compare by index. objects maps
     * each ID to the last place, input or geofence added. itemsLoaded counts load completions.
     */
    static class Recorder extends ProximiioListener {
        final List<Object> results = new ArrayList<>();
        final Map<String, ProximiioNetworkObject> objects = new HashMap<>();
        int itemsLoaded;

        @Override
        public void loggedIn(boolean online) {
            results.add(online);
        }

        @Override
        public void loginFailed(LoginError loginError) {
            results.add(loginError);
        }

        @Override
        public void registered() {
            results.add("registered");
        }

        @Override
        public void registrationFailed(RegistrationError registrationError) {
            results.add(registrationError);
        }

        @Override
        public void addedPlace(ProximiioPlace place) {
            // A later object with the same ID replaces the earlier one in the map.
            objects.put(place.getID(), place);
        }

        @Override
        public void addedInput(ProximiioInput input) {
            objects.put(input.getID(), input);
        }

        @Override
        public void addedGeofence(ProximiioGeofence geofence) {
            objects.put(geofence.getID(), geofence);
        }

        @Override
        public void itemsLoaded() {
            itemsLoaded++;
        }
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    /**
     * Registering under the same key "test" as login() lets either path feed one Recorder.
     */
    private Recorder listen(ProximiioServiceAPI api) {
        Recorder recorder = new Recorder();
        api.setListener("test", recorder);
        return recorder;
    }

    /**
     * Lets a test change the first account of the sample data before the server reads it; it may
     * throw, as org.json accessors do.
     */
    interface Edit {
        void apply(JSONObject account) throws Exception;
    }

    /**
     * Serves the sample data with the account edited first.
     */
    private void serve(Edit edit) throws Exception {
        // The path is relative to the working directory the tests run in.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/cloud-data.json")), "UTF-8"));
        // Only account index 0 is passed to the edit, so edits target that account's applications
        // and places.
        edit.apply(data.getJSONArray("accounts").getJSONObject(0));
        // CloudServer takes a File, so the edited JSON is written to a temporary file;
        // deleteOnExit removes it when the JVM exits.
        File file = File.createTempFile("cloud-data", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes("UTF-8"));
        server = new CloudServer(file);
        server.start(0);
        // The URL is read back after start and given to pointAt, so the service talks to this
        // server.
        CloudTestSupport.pointAt(server.getURL());
    }

    /**
     * Starts the service and logs in to the running server with the sample account.
     */
    private ProximiioService login(Recorder recorder) {
        // The listener is set before login so the first callback cannot arrive unrecorded. The
        // method returns at once; callers wait with idleUntil.
        ProximiioService service = startService();
        api(service).setListener("test", recorder);
        api(service).login("demo@prinedex.io", "demo1234");
        return service;
    }

    @Test
    public void loginAcceptedRefusedAndWithoutServer() throws Exception {
        // Nothing listens at the address: a network error.
        startServer().stop();
        ProximiioService offline = startService();
        Recorder recorder = listen(api(offline));
        api(offline).login("demo@prinedex.io", "demo1234");
        // Waiting for exactly one result ties index 0 to this login attempt.
        idleUntil(() -> recorder.results.size() == 1);
        assertEquals(ProximiioListener.LoginError.NETWORK_ERROR, recorder.results.get(0));

        server = startServer();
        ProximiioServiceAPI api = api(startService());
        Recorder second = listen(api);
        api.login("demo@prinedex.io", "wrong");
        // Waiting between the two logins keeps their outcomes at indexes 0 and 1 in call order.
        idleUntil(() -> second.results.size() == 1);
        api.login("demo@prinedex.io", "demo1234");
        idleUntil(() -> second.results.size() == 2);
        assertEquals(ProximiioListener.LoginError.LOGIN_FAILED, second.results.get(0));
        assertEquals(true, second.results.get(1));
        // A successful login stores the credentials; index 0 of the stored pair is the email.
        assertEquals("demo@prinedex.io", ProximiioStorage.getEmailPassword(context)[0]);
    }

    @Test
    public void authSelectsTheTokensApplication() throws Exception {
        server = startServer();
        ProximiioService service = startService();
        Recorder recorder = listen(api(service));
        api(service).auth("demo-beacon-key");
        // Waits for the application to be selected. By then loggedIn(true) is expected already
        // recorded at index 0.
        idleUntil(() -> service.getCurrentApplication() != null);
        assertEquals(true, recorder.results.get(0));
        assertEquals("app-beacon", ProximiioStorage.getTokenApplication(context));
        // The first application listed is app-native
        assertEquals("app-beacon", service.getCurrentApplication().getID());
    }

    @Test
    public void createUserRefusedThenSelectsTheKeysApplication() throws Exception {
        server = startServer();
        ProximiioService service = startService();
        Recorder recorder = listen(api(service));
        // An unknown key is reported through loginFailed as LOGIN_FAILED, not as a registration
        // error.
        api(service).createUser("unknown-key");
        idleUntil(() -> recorder.results.size() == 1);
        assertEquals(ProximiioListener.LoginError.LOGIN_FAILED, recorder.results.get(0));
        api(service).createUser("demo-beacon-key");
        idleUntil(() -> service.getCurrentApplication() != null);
        assertEquals(true, recorder.results.get(1));
        assertEquals("app-beacon", service.getCurrentApplication().getID());
    }

    @Test
    public void registerAcceptedAndRefused() throws Exception {
        server = startServer();
        ProximiioServiceAPI api = api(startService());
        Recorder recorder = listen(api);
        // Each pair is an email and an organization. The order fixes the result indexes: a
        // malformed email, an already registered email, an already registered organization, then a
        // new pair that succeeds.
        String[][] forms = {{"no-email", "New Co"}, {"demo@prinedex.io", "New Co"}, {"new@example.com", "Prinedex Demo"}, {"new@example.com", "New Co"}};
        for (String[] form : forms) {
            // The count is captured per iteration so each wait needs exactly one new result; the
            // lambda needs an effectively final value.
            int count = recorder.results.size();
            api.register(form[0], "secret", "New", "User", form[1], "FI", "retail");
            idleUntil(() -> recorder.results.size() == count + 1);
        }
        assertEquals(ProximiioListener.RegistrationError.INVALID_EMAIL, recorder.results.get(0));
        assertEquals(ProximiioListener.RegistrationError.EMAIL_ALREADY_REGISTERED, recorder.results.get(1));
        assertEquals(ProximiioListener.RegistrationError.ORGANIZATION_ALREADY_REGISTERED, recorder.results.get(2));
        assertEquals("registered", recorder.results.get(3));
    }

    @Test
    public void loadJoinsTheTree() throws Exception {
        server = startServer();
        Recorder recorder = new Recorder();
        login(recorder);
        // With remote mode off, login loads all data, and itemsLoaded fires once.
        idleUntil(() -> recorder.itemsLoaded == 1);
        assertTrue(ProximiioStorage.getDatabaseComplete(context));
        // getParents(3) lists nearest first: department, floor, then place. assertSame checks that
        // the tree links the very place instance the listener received.
        ProximiioNetworkObject[] parents = recorder.objects.get("input-ibeacon-1").getParents(3);
        assertEquals("dept-lobby", parents[0].getID());
        assertEquals("floor-0", parents[1].getID());
        assertSame(recorder.objects.get("place-hq"), parents[2]);
        // The extra description joins department, floor and place names, nearest first.
        assertEquals("Office, First floor, Prinedex HQ", recorder.objects.get("geofence-meeting").getExtraDescription());
    }

    @Test
    public void remoteModeLoadsAroundTheFirstFix() throws Exception {
        // Turns on remote mode for the first application and adds a place about 0.0099° latitude,
        // roughly 1.1 km, north of the first position.
        serve(account -> {
            account.getJSONArray("applications").getJSONObject(0).put("remoteMode", true);
            account.getJSONArray("places").put(new JSONObject("{\"id\":\"place-far\",\"name\":\"Far\",\"lat\":60.18,\"lon\":24.94,\"tags\":[]}"));
        });
        Recorder recorder = new Recorder();
        ProximiioService service = login(recorder);
        idleUntil(() -> service.getCurrentApplication() != null);
        // In remote mode nothing loads until this first position; the load around it leaves the
        // database incomplete and excludes place-far.
        service.positionUpdate(60.17010, 24.94010, 10, ProximiioGeofence.EventType.NATIVE);
        idleUntil(() -> recorder.itemsLoaded == 1);
        assertFalse(ProximiioStorage.getDatabaseComplete(context));
        assertTrue(recorder.objects.containsKey("input-ibeacon-1"));
        assertTrue(recorder.objects.containsKey("place-hq"));
        assertFalse(recorder.objects.containsKey("place-far"));
    }

    @Test
    public void positionAndGeofenceEventReachTheServer() throws Exception {
        server = startServer();
        Recorder recorder = new Recorder();
        ProximiioServiceAPI api = api(login(recorder));
        idleUntil(() -> recorder.itemsLoaded == 1);
        // This position falls in dept-office and inside geofence-meeting, so one position and one
        // "enter" event go to the server.
        api.customInputPosition("input-custom-1", 60.17030, 24.94030, 2);
        // Both lists are awaited together because they are sent separately.
        idleUntil(() -> server.getPositions().size() == 1 && server.getEvents().size() == 1);
        JSONObject position = server.getPositions().get(0);
        JSONObject event = server.getEvents().get(0);
        assertEquals(60.17030, position.getDouble("lat"), 1e-9);
        assertEquals("dept-office", position.getString("departmentId"));
        assertEquals("geofence-meeting", event.getString("geofence"));
        assertEquals("enter", event.getString("event"));
        // Both records carry the visitor ID stored on the device.
        assertEquals(ProximiioStorage.getVisitorID(context), position.getString("visitorId"));
        assertEquals(position.getString("visitorId"), event.getString("visitorId"));
    }

    @Test
    public void intervalModeSendsOncePerInterval() throws Exception {
        // A 60000 ms network interval makes the service batch sends.
        serve(account -> account.getJSONArray("applications").getJSONObject(0).put("networkInterval", 60000));
        Recorder recorder = new Recorder();
        ProximiioServiceAPI api = api(login(recorder));
        idleUntil(() -> recorder.itemsLoaded == 1);
        api.customInputPosition("input-custom-1", 60.17020, 24.94020, 2);
        api.customInputPosition("input-custom-1", 60.17030, 24.94030, 2);
        // 500 ms of real time while idling shows that nothing is sent before the interval elapses.
        long until = System.currentTimeMillis() + 500;
        idleUntil(() -> System.currentTimeMillis() > until);
        assertTrue(server.getPositions().isEmpty());
        assertTrue(server.getEvents().isEmpty());

        // Advancing the main looper clock by 60 s runs the interval task, sending both queued
        // positions and a single event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        idleUntil(() -> server.getPositions().size() == 2 && server.getEvents().size() == 1);
    }
}
