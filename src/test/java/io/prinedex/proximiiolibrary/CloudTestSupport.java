package io.prinedex.proximiiolibrary;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import io.prinedex.cloud.CloudServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part for the tests: the stand-in cloud on 127.0.0.1, the library pointed at it,
 * and ProximiioService created and registered for binding as Android would.
 */
final class CloudTestSupport {

    /**
     * Starts the stand-in cloud on a free port with a copy of the sample data and points the
     * library at it.
     */
    static CloudServer startServer() throws IOException {
        File data = File.createTempFile("cloud-data", ".json");
        data.deleteOnExit();
        Files.copy(new File("stubs/cloud-data.json").toPath(), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
        CloudServer server = new CloudServer(data);
        server.start(0);
        pointAt(server.getURL());
        return server;
    }

    /**
     * Sets the server address as the host app's manifest meta-data would.
     */
    static void pointAt(String url) {
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("io.prinedex.proximiiolibrary.SERVER_URL", url);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
    }

    /**
     * Grants fine location, creates the service and lets bindService deliver its binder.
     */
    static ProximiioService startService() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ProximiioService service = Robolectric.buildService(ProximiioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ProximiioService.class), service.onBind(null));
        return service;
    }

    static ProximiioServiceAPI api(ProximiioService service) {
        return ((ProximiioService.Binder) service.onBind(null)).getServiceAPI();
    }

    /**
     * Runs what reaches the main thread until the condition holds, failing after ten seconds.
     */
    static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("Condition not met in time");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
