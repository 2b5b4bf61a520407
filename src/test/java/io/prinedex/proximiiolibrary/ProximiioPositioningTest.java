/*
 * Drives the service's positioning sources under Robolectric. GPS locations go through the shadow
 * LocationManager and BLE advertisements through the shadow adapter's LE scan callbacks.
 * IndoorAtlas locations go through IALocationManager.deliver, and custom input positions through
 * the API. setUp enables Bluetooth, starts the server and service, logs in, and waits for the data
 * load and an application, so each test begins on app-native with the full sample data. Tests
 * switch applications with setApplication or push live changes with server.change, then wait for
 * the matching updated callback. They then feed signals and advance the main looper clock with
 * idleFor so scan windows, timeouts and activation delays pass. The Recorder keeps devices as
 * short strings so whole lists can be compared.
 */
package io.prinedex.proximiiolibrary;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.indooratlas.android.sdk.IALocation;
import com.indooratlas.android.sdk.IALocationManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.prinedex.cloud.CloudServer;

import static io.prinedex.proximiiolibrary.CloudTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProximiioPositioningTest {
    /**
     * Inserted into every record built by iBeacon(). The filter in
     * inputThatRegainsItsFilterIsMatchedAgain gives the same digits in dashed form.
     */
    private static final String UUID = "F7826DA64FA24E988024BC5B71E0893E";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The shadow of this adapter is enabled in setUp and exposes the LE scan callbacks the service
     * registers.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Recorder recorder = new Recorder();
    private CloudServer server;
    private ProximiioService service;
    private ProximiioServiceAPI api;

    private static class Recorder extends ProximiioListener {
        /**
         * Each entry is {lat, lon, accuracy} in arrival order.
         */
        final List<double[]> positions = new ArrayList<>();
        /**
         * Entries read "<name> <registered>", for example "input-ibeacon-1 true" or "IBEACON/9
         * false".
         */
        final List<String> found = new ArrayList<>();
        final List<String> lost = new ArrayList<>();
        final List<String> updated = new ArrayList<>();
        int itemsLoaded;

        @Override
        public void itemsLoaded() {
            itemsLoaded++;
        }

        @Override
        public void position(double lat, double lon, double accuracy) {
            positions.add(new double[]{lat, lon, accuracy});
        }

        @Override
        public void foundDevice(ProximiioBLEDevice device, boolean registered) {
            found.add(name(device) + " " + registered);
        }

        @Override
        public void lostDevice(ProximiioBLEDevice device, boolean registered) {
            lost.add(name(device) + " " + registered);
        }

        @Override
        public void updatedApplication(ProximiioApplication application) {
            updated.add(application.getID());
        }

        @Override
        public void updatedFloor(ProximiioFloor floor) {
            updated.add(floor.getID());
        }

        @Override
        public void updatedInput(ProximiioInput input) {
            updated.add(input.getID());
        }

        private static String name(ProximiioBLEDevice device) {
            // A device matched to an input is named by the input ID; otherwise by type and minor,
            // so iBeacon(9, 9) with no input becomes "IBEACON/9".
            return device.getInput() != null ? device.getInput().getID() : device.getType() + "/" + device.getMinor();
        }

        @Nullable
        double[] last() {
            // Null before any position; isAt then returns false.
            return positions.isEmpty() ? null : positions.get(positions.size() - 1);
        }
    }

    @Before
    public void setUp() throws Exception {
        shadowOf(adapter).setEnabled(true);
        server = CloudTestSupport.startServer();
        service = CloudTestSupport.startService();
        api = CloudTestSupport.api(service);
        api.setListener("test", recorder);
        api.login("demo@prinedex.io", "demo1234");
        // Both the load and the application selection must finish before a test runs.
        idleUntil(() -> recorder.itemsLoaded == 1 && service.getCurrentApplication() != null);
    }

    @After
    public void tearDown() {
        // Stops the service before the server it talks to.
        service.onDestroy();
        server.stop();
    }

    @Test
    public void nativeAndBeaconFixes() throws Exception {
        // A native fix on app-native: position and the place's ground floor.
        fix(60.17012, 24.94012);
        idleUntil(() -> isAt(recorder.last(), 60.17012, 24.94012));
        assertEquals("floor-0", service.getCurrentFloor().getID());

        // Beacons on app-beacon: both found as registered, the nearest input's position and
        // department.
        api.setApplication("app-beacon");
        // Scanning starts asynchronously after the switch. advertise only reaches callbacks
        // already registered, so this wait must come first.
        idleUntil(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        // The stronger signal (-60 against -75) marks input-ibeacon-1 as nearest, so its position
        // and department win.
        advertise("AA:00:00:00:00:01", -60, iBeacon(1, 1));
        advertise("AA:00:00:00:00:02", -75, iBeacon(1, 2));
        // Advances the main looper clock 2 s so queued scan results are processed.
        idleFor(2000);
        assertTrue(recorder.found.contains("input-ibeacon-1 true"));
        assertTrue(recorder.found.contains("input-ibeacon-2 true"));
        assertTrue(isAt(recorder.last(), 60.17010, 24.94010));
        assertEquals("dept-lobby", service.getCurrentDepartment().getID());

        // Trilateration between the two beacons: a point between them.
        server.change("applications", "UPDATE", new JSONObject("{\"id\":\"app-beacon\",\"name\":\"Beacon app\","
                + "\"networkInterval\":0,\"nativePositioning\":true,\"remoteMode\":false,\"indoorAtlas\":false,"
                + "\"iBeacons\":true,\"eddystones\":true,\"bluetoothTrilateration\":true,\"geofencePositioning\":false,"
                + "\"nativeActivationTime\":60000}"));
        // Waits until the updated application with trilateration is applied before advertising, or
        // the old settings would handle these signals.
        idleUntil(() -> recorder.updated.contains("app-beacon"));
        // Equal RSSI on both beacons puts the trilaterated point between their positions.
        advertise("AA:00:00:00:00:01", -65, iBeacon(1, 1));
        advertise("AA:00:00:00:00:02", -65, iBeacon(1, 2));
        idleFor(2000);
        double[] between = recorder.last();
        assertEquals(60.17010, between[0], 0.00002);
        assertTrue(between[1] > 24.94020 && between[1] < 24.94040);

        // Silent beacons are lost; native fixes stay off until the activation time has passed.
        idleFor(8000);
        // Eight further seconds without advertisements make both beacons lost.
        assertTrue(recorder.lost.contains("input-ibeacon-1 true"));
        assertTrue(recorder.lost.contains("input-ibeacon-2 true"));
        // This location comes within the 60000 ms nativeActivationTime set above, so after 100 ms
        // it has not become the last position.
        fix(60.17005, 24.94005);
        idleFor(100);
        assertFalse(isAt(recorder.last(), 60.17005, 24.94005));
        // Once 60 s pass on the looper clock, the next GPS location is accepted.
        idleFor(60000);
        fix(60.17006, 24.94006);
        idleUntil(() -> isAt(recorder.last(), 60.17006, 24.94006));
    }

    @Test
    public void departmentForbidsEddystones() {
        api.setApplication("app-beacon");
        idleUntil(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        // The office Eddystone is nearest, but the office allows only iBeacons: its iBeacon gives
        // the position. An unknown iBeacon is found unregistered; the office tag by its address.
        advertise("AA:00:00:00:00:03", -50, "0201060303AAFE1716AAFE00EE" + "EDD1C0DE000000000000" + "000000000001" + "0000");
        // Five advertisers are sent; the test expects four found entries.
        advertise("AA:00:00:00:00:04", -65, iBeacon(2, 1));
        advertise("AA:00:00:00:00:05", -70, iBeacon(9, 9));
        advertise("00:11:22:33:44:55", -80, "020106");
        advertise("AA:00:00:00:00:06", -40, "020106");
        idleFor(2000);
        // Exactly four found entries are expected, so one of the five advertisers yields no found
        // event.
        assertEquals(4, recorder.found.size());
        assertTrue(recorder.found.contains("input-eddystone-1 true"));
        assertTrue(recorder.found.contains("IBEACON/9 false"));
        assertTrue(recorder.found.contains("input-generic-1 true"));
        assertEquals("dept-office", service.getCurrentDepartment().getID());
        assertEquals("floor-1", service.getCurrentFloor().getID());
        assertTrue(isAt(recorder.last(), 60.17030, 24.94010));
    }

    @Test
    public void forcedScanningReportsUnregisteredBeacons() {
        // app-native enables no beacon type: no scan until forced.
        idleFor(2000);
        // No registered scan callback shows that scanning never started.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        api.setBLEForced(true);
        idleUntil(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        advertise("AA:00:00:00:00:05", -70, iBeacon(9, 9));
        idleFor(2000);
        // Comparing the whole list shows exactly one device, reported unregistered.
        assertEquals("[IBEACON/9 false]", recorder.found.toString());
    }

    @Test
    public void inputThatRegainsItsFilterIsMatchedAgain() throws Exception {
        api.setApplication("app-beacon");
        idleUntil(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        // The input JSON is left open so it can be closed with or without a filter. The first
        // update drops the filter; the second restores it.
        String input = "{\"id\":\"input-ibeacon-1\",\"name\":\"Lobby beacon 1\",\"departmentId\":\"dept-lobby\","
                + "\"type\":\"ibeacon\",\"lat\":60.17010,\"lon\":24.94010";
        server.change("inputs", "UPDATE", new JSONObject(input + "}"));
        idleUntil(() -> recorder.updated.contains("input-ibeacon-1"));
        server.change("inputs", "UPDATE", new JSONObject(input
                + ",\"filter\":{\"uuid\":\"F7826DA6-4FA2-4E98-8024-BC5B71E0893E\",\"major\":1,\"minor\":1}}"));
        // Two updated entries mean both input changes have been applied.
        idleUntil(() -> recorder.updated.size() == 2);
        advertise("AA:00:00:00:00:01", -60, iBeacon(1, 1));
        idleFor(2000);
        // The exact list shows the beacon is matched to the input again, once, as registered.
        assertEquals("[input-ibeacon-1 true]", recorder.found.toString());
    }

    @Test
    public void indoorAtlasAndCustomFixes() throws Exception {
        server.change("floors", "UPDATE", new JSONObject("{\"id\":\"floor-0\",\"name\":\"Ground floor\",\"placeId\":\"place-hq\","
                + "\"floorNumber\":0,\"floorPlanUrl\":\"https://maps.prinedex.io/floor-0.png\",\"indoorAtlasFloorPlanId\":\"ia-0\"}"));
        server.change("applications", "UPDATE", new JSONObject("{\"id\":\"app-native\",\"name\":\"Native app\","
                + "\"networkInterval\":0,\"nativePositioning\":true,\"remoteMode\":false,\"indoorAtlas\":true,"
                + "\"indoorAtlasApiKey\":\"key\",\"indoorAtlasApiKeySecret\":\"secret\",\"iBeacons\":false,\"eddystones\":false,"
                + "\"bluetoothTrilateration\":false,\"geofencePositioning\":false,\"nativeActivationTime\":60000}"));
        // The floor must carry an IndoorAtlas floor plan ID and the application must enable
        // IndoorAtlas before a location is delivered.
        idleUntil(() -> recorder.updated.contains("floor-0") && recorder.updated.contains("app-native"));
        // Delivers an IndoorAtlas location with accuracy 3 to the service.
        IALocationManager.deliver(new IALocation(60.17015, 24.94015, 3));
        idleUntil(() -> isAt(recorder.last(), 60.17015, 24.94015));
        assertEquals("floor-0", service.getCurrentFloor().getID());

        // A custom input's position takes its floor and department.
        api.customInputPosition("input-custom-1", 60.17021, 24.94021, 2);
        // The custom position moves the floor from floor-0 to the input's floor-1.
        idleUntil(() -> isAt(recorder.last(), 60.17021, 24.94021));
        assertEquals("floor-1", service.getCurrentFloor().getID());
        assertEquals("dept-office", service.getCurrentDepartment().getID());
    }

    private static boolean isAt(@Nullable double[] position, double lat, double lon) {
        // A tolerance of 1e-7° is about 1 cm of latitude (1e-7 × 111 km).
        return position != null && Math.abs(position[0] - lat) < 1e-7 && Math.abs(position[1] - lon) < 1e-7;
    }

    private void fix(double lat, double lon) {
        // Builds a GPS location with 5 m accuracy and the current time; simulateLocation hands it
        // to the listeners registered with the shadow LocationManager.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    private static String iBeacon(int major, int minor) {
        // Major and minor become four uppercase hex digits each, so iBeacon(1, 2) ends in
        // "00010002" before the final byte.
        return "0201061AFF4C000215" + UUID + String.format("%04X%04X", major, minor) + "C5";
    }

    private void advertise(String address, int rssi, String hex) {
        // Two hex digits make one byte: "C5" parses to 197 and the cast gives -59. length / 2
        // drops an odd trailing digit.
        byte[] record = new byte[hex.length() / 2];
        for (int i = 0; i < record.length; i++) record[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        // Calls every registered callback directly on this thread; with none registered the
        // advertisement is dropped.
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks())
            callback.onLeScan(adapter.getRemoteDevice(address), rssi, record);
    }

    private static void idleFor(long millis) {
        // Advances the main looper's clock, running every task that falls due within the span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
