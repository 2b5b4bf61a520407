/*
 * Runs the library end to end under Robolectric. A local CloudServer serves data read from a JSON
 * file, and its URL goes into the app's manifest metadata, where the library reads it. The
 * service's binder is registered so the API can bind to it. The test then logs in, waits for
 * itemsLoaded, feeds one GPS fix once a location listener exists, and waits for the server to
 * record an event. Every wait goes through idleUntil, which pumps the main looper so queued
 * main-thread work can run.
 */
package io.prinedex.example;

import android.app.Application;
import android.content.ComponentName;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.util.function.BooleanSupplier;

import io.prinedex.cloud.CloudServer;
import io.prinedex.proximiiolibrary.*;

import static org.robolectric.Shadows.shadowOf;

/**
 * The library in use: logs in, waits for the data, feeds one GPS fix inside a geofence.
 * Run: mvn -B -Pexample test -Demail=demo@prinedex.io -Dpassword=demo1234
 */
@RunWith(RobolectricTestRunner.class)
public class ProximiioExample {
    /**
     * Set only by the listener's itemsLoaded and polled by the first idleUntil, so the test moves
     * on only after loading finishes.
     */
    private boolean loaded;

    @Test
    public void run() {
        // The host's part: the stand-in cloud, the app's manifest setting, the service as Android makes it
        CloudServer server = new CloudServer(new File("stubs/cloud-data.json"));
        server.start(0);
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("io.prinedex.proximiiolibrary.SERVER_URL", server.getURL());
        // Writing into the package info Robolectric hands out lets the library read the server URL
        // as if it came from a real manifest.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        // Granted up front because no Activity is ever set, so any permission request from the
        // library would go nowhere.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        ServiceController<ProximiioService> service = Robolectric.buildService(ProximiioService.class).create();
        // Makes bindService in the ProximiioAPI constructor hand back this service's binder, which
        // onServiceConnected casts to ProximiioService.Binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ProximiioService.class), service.get().onBind(null));

        // The app's part
        ProximiioAPI api = new ProximiioAPI("example", app);
        // Until the binding connects, setListener and login are queued in ProximiioAPI and then
        // run in call order, so the listener is in place before login starts.
        api.setListener(new ProximiioListener() {
            @Override public void loggedIn(boolean online) { print("loggedIn online=" + online); }
            @Override public void loginFailed(LoginError error) { print("loginFailed " + error); }
            @Override public void activatedApplication(ProximiioApplication a) { print("activatedApplication " + a.getID()); }
            @Override public void addedApplication(ProximiioApplication a) { print("addedApplication " + a.getID()); }
            @Override public void addedPlace(ProximiioPlace o) { print("addedPlace " + o.getID()); }
            @Override public void addedFloor(ProximiioFloor o) { print("addedFloor " + o.getID()); }
            @Override public void addedDepartment(ProximiioDepartment o) { print("addedDepartment " + o.getID()); }
            @Override public void addedInput(ProximiioInput o) { print("addedInput " + o.getID()); }
            @Override public void addedGeofence(ProximiioGeofence o) { print("addedGeofence " + o.getID()); }
            @Override public void itemsLoaded() { loaded = true; print("itemsLoaded"); }
            @Override public void position(double lat, double lon, double accuracy) { print("position " + lat + ", " + lon + " ±" + accuracy + " m"); }
            @Override public void changedFloor(ProximiioFloor f) { print("changedFloor " + (f == null ? null : f.getID())); }
            @Override public void changedDepartment(ProximiioDepartment d) { print("changedDepartment " + (d == null ? null : d.getID())); }
            @Override public void geofenceEnter(ProximiioGeofence g) { print("geofenceEnter " + g.getID()); }
            @Override public void geofenceExit(ProximiioGeofence g, Long dwellTime) { print("geofenceExit " + g.getID() + " after " + dwellTime + " s"); }
            @Override public void output(String json) { print("output " + json); }
        });
        // Credentials come from system properties; a missing property passes null.
        api.login(System.getProperty("email"), System.getProperty("password"));
        idleUntil(() -> loaded);

        // One GPS fix inside geofence-entrance on floor-0, once the library listens
        ShadowLocationManager locationManager = shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE));
        // A fix simulated before the library registers for updates would reach no listener.
        idleUntil(() -> !locationManager.getLocationUpdateListeners().isEmpty());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(60.17010);
        fix.setLongitude(24.94010);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        print("GPS fix " + fix.getLatitude() + ", " + fix.getLongitude());
        locationManager.simulateLocation(fix);
        // Waits until the server holds at least one event, so the get(0) below cannot hit an empty
        // list.
        idleUntil(() -> !server.getEvents().isEmpty());
        print("the cloud got the event " + server.getEvents().get(0));

        // The app stops the service; Android destroys it once it is stopped and unbound
        api.destroyService(false);
        service.destroy();
        server.stop();
    }

    private static void print(String line) {
        System.out.println("[example] " + line);
    }

    /** Runs the main thread until the condition holds (at most 20 s). */
    private static void idleUntil(BooleanSupplier condition) {
        // A 20000 ms deadline, checked before each round. A condition that never holds throws
        // after roughly 2000 rounds of idle plus 10 ms sleep.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            // The pause lets work on other threads post its results before the next idle and
            // check.
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }
}
