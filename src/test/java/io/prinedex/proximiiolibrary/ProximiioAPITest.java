/*
 * Drives ProximiioAPI under Robolectric against the service and a local cloud server started
 * through CloudTestSupport. It checks three paths: calls made before the binder arrives, the
 * location permission and settings flow through an Activity, and broadcasts to declared receivers
 * whose result extras end up in events stored on the server. Each test keeps its server and
 * service in fields so tearDown can stop them. Callbacks are checked through a Recorder that logs
 * one string per call, and asynchronous results are awaited with idleUntil, which runs the main
 * looper.
 */
package io.prinedex.proximiiolibrary;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.Nullable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

import io.prinedex.cloud.CloudServer;

import static io.prinedex.proximiiolibrary.CloudTestSupport.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProximiioAPITest {
    /**
     * Prefix of the library's intent actions; the tests append LOGGED_IN, ITEMS_LOADED and
     * GEOFENCE_EVENT_METADATA to it.
     */
    private static final String ACTION = "io.prinedex.proximiiolibrary.action.";

    private final Application app = RuntimeEnvironment.getApplication();
    private CloudServer server;
    private ProximiioService service;

    /** Records the callbacks; adds its own metadata to geofence events. */
    private static class Recorder extends ProximiioListener {
        final List<String> log = new ArrayList<>();

        @Override
        public void loggedIn(boolean online) {
            log.add("loggedIn " + online);
        }

        @Override
        public void itemsLoaded() {
            log.add("itemsLoaded");
        }

        @Override
        public void position(double lat, double lon, double accuracy) {
            log.add("position");
        }

        /**
         * Returns a JSON object that names the geofence under "listener". The broadcast test
         * expects this key next to the receiver's "receiver" key in the event metadata on the
         * server.
         */
        @Nullable @Override
        public JSONObject geofenceEventMetadata(double lat, double lon, @Nullable Double accuracy, ProximiioGeofence geofence,
                                               @Nullable Long dwellTime, @Nullable ProximiioInput input,
                                               ProximiioGeofence.Event event, ProximiioGeofence.EventType eventType) {
            JSONObject json = new JSONObject();
            try {
                json.put("listener", geofence.getID());
            } catch (Exception e) {
                // JSONObject.put can throw the checked JSONException, which this override cannot
                // declare, so it is rethrown unchecked.
                throw new RuntimeException(e);
            }
            return json;
        }
    }

    @After
    public void tearDown() {
        // Ends the service's network work before its server goes
        if (service != null) service.onDestroy();
        if (server != null) server.stop();
    }

    /** A GPS fix at the entrance geofence, once the library listens for fixes. */
    private void fixAtEntrance() {
        ShadowLocationManager locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Waits until the library has registered a location listener; a fix simulated before that
        // would reach no one.
        idleUntil(() -> !locationManager.getLocationUpdateListeners().isEmpty());
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // These are the centre coordinates that ProximiioFirebaseTest uses for geofence-entrance,
        // and the broadcast test expects the resulting event to name that geofence.
        location.setLatitude(60.17010);
        location.setLongitude(24.94010);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        locationManager.simulateLocation(location);
    }

    @Test
    public void callsBeforeBindingRunInOrderOnceBound() throws Exception {
        server = CloudTestSupport.startServer();
        service = CloudTestSupport.startService();
        ProximiioServiceAPI serviceAPI = CloudTestSupport.api(service);
        Recorder recorder = new Recorder();
        ProximiioAPI api = new ProximiioAPI("app", app);
        api.setListener(recorder);
        api.login("demo@prinedex.io", "demo1234");
        // The binding result is delivered through the main looper, which has not run yet, so the
        // login is still held by ProximiioAPI and the service has not started it.
        assertFalse(service.isLoggingIn());
        idleUntil(() -> recorder.log.contains("loggedIn true"));

        // An instance destroyed before binding unbinds once bound
        new ProximiioAPI("gone", app).destroy();
        // The destroyed instance's unbind happens only after the looper hands it its connection,
        // so exactly one connection has been unbound at this point.
        idleUntil(() -> shadowOf(app).getUnboundServiceConnections().size() == 1);

        api.destroy();
        // Once the last instance is destroyed the service has no clients left, and both
        // connections have been unbound.
        assertFalse(serviceAPI.hasClients());
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void permissionRequestReachesActivityAndResultStartsLocation() throws Exception {
        server = CloudTestSupport.startServer();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // As Android does: the service is created, the app is connected, then Play services connect
        ServiceController<ProximiioService> controller = Robolectric.buildService(ProximiioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ProximiioService.class),
                controller.get().onBind(null));
        Recorder recorder = new Recorder();
        ProximiioAPI api = new ProximiioAPI("ui", activity);
        api.setListener(recorder);
        api.setActivity(activity);
        api.login("demo@prinedex.io", "demo1234");
        service = controller.create().get();

        ShadowActivity shadowActivity = shadowOf(activity);
        // The permission request goes to the Activity passed to setActivity. Items load without
        // the permission, but no position is reported until it is granted.
        idleUntil(() -> shadowActivity.getLastRequestedPermission() != null && recorder.log.contains("itemsLoaded"));
        ShadowActivity.PermissionsRequest request = shadowActivity.getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        assertFalse(recorder.log.contains("position"));

        // Location switched on and off before the permission: once it is granted, the user is
        // still asked to switch location on, and doing so starts the fixes
        shadowActivity.getNextStartedActivityForResult(); // the permission request
        // The broadcast is handled while location is still on, and location is then switched off
        // with no broadcast after it.
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowLocationManager locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locationManager.setLocationEnabled(false);
        // The permission is granted in the shadow first, so the library's permission check passes
        // when the result is passed to the API.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        api.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // With location off after the grant, the API starts the location source settings screen
        // for a result.
        idleUntil(() -> shadowActivity.peekNextStartedActivityForResult() != null);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowActivity.getNextStartedActivityForResult().intent.getAction());
        // Turning location on and broadcasting the change lets the service ask for fixes, which
        // fixAtEntrance waits for before sending one.
        locationManager.setLocationEnabled(true);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        fixAtEntrance();
        idleUntil(() -> recorder.log.contains("position"));
        api.destroy();
    }

    @Test
    public void broadcastsReachDeclaredReceiverAndMetadataResultReachesServer() throws Exception {
        // Declared before the service starts, which looks the receivers up once
        ComponentName receiver = new ComponentName(app, "io.prinedex.app.EventReceiver");
        // Declares a manifest receiver for LOGGED_IN and GEOFENCE_EVENT_METADATA only; the library
        // sends just the actions that such a receiver declares.
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.addReceiverIfNotPresent(receiver);
        packageManager.addIntentFilterForReceiver(receiver, new IntentFilter(ACTION + "LOGGED_IN"));
        packageManager.addIntentFilterForReceiver(receiver, new IntentFilter(ACTION + "GEOFENCE_EVENT_METADATA"));
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter(ACTION + "LOGGED_IN");
        filter.addAction(ACTION + "GEOFENCE_EVENT_METADATA");
        filter.addAction(ACTION + "ITEMS_LOADED");
        // This runtime receiver listens for all three actions, so a count of one proves that
        // ITEMS_LOADED was not sent at all.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
                if (intent.getAction().equals(ACTION + "GEOFENCE_EVENT_METADATA"))
                    getResultExtras(true).putString("io.prinedex.proximiiolibrary.extra.json", "{\"receiver\":\"app\"}");
            }
        }, filter);

        server = CloudTestSupport.startServer();
        service = CloudTestSupport.startService();
        Recorder recorder = new Recorder();
        ProximiioAPI api = new ProximiioAPI("app", app);
        api.setListener(recorder);
        api.login("demo@prinedex.io", "demo1234");
        idleUntil(() -> recorder.log.contains("itemsLoaded"));
        // LOGGED_IN is declared, ITEMS_LOADED is not
        assertEquals(1, received.size());
        assertEquals(ACTION + "LOGGED_IN", received.get(0).getAction());
        // The online extra is true because the server was reachable during this login.
        assertTrue(received.get(0).getBooleanExtra("io.prinedex.proximiiolibrary.extra.online", false));

        fixAtEntrance();
        // The first event has reached the server by now, and the metadata broadcast that fed it is
        // the second one received.
        idleUntil(() -> !server.getEvents().isEmpty());
        assertEquals(ACTION + "GEOFENCE_EVENT_METADATA", received.get(1).getAction());
        JSONObject event = server.getEvents().get(0);
        assertEquals("geofence-entrance", event.getString("geofence"));
        JSONObject metadata = event.getJSONObject("data").getJSONObject("metadata");
        // Both sources of metadata survive: the receiver's key and the Recorder's key are in the
        // same object.
        assertEquals("app", metadata.getString("receiver"));
        assertEquals("geofence-entrance", metadata.getString("listener"));
        api.destroy();
    }
}
