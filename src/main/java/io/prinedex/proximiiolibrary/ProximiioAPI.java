package io.prinedex.proximiiolibrary;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * <p>The app's entry point to the library.</p>
 * <p>Each instance starts and binds {@link ProximiioService} and hands the app's calls to it. Calls
 * made before the binding is up wait and run in order once it is. Events come back through the
 * {@link ProximiioListener} given to {@link #setListener}; UI requests go to the Activity given to
 * {@link #setActivity}, whose results the app forwards through {@link #onActivityResult} and
 * {@link #onRequestPermissionsResult}.</p>
 */
public class ProximiioAPI {
    private static final String TAG = "ProximiioAPI";

    private static final String ACTION = "io.prinedex.proximiiolibrary.action.";

    /**
     * Every action the service may broadcast to receivers declared in the app's manifest.
     */
    static final String[] ALL_ACTIONS = {
            ACTION + "LOGGED_IN", ACTION + "LOGIN_FAILED", ACTION + "REGISTERED", ACTION + "REGISTRATION_FAILED",
            ACTION + "GEOFENCE_ENTER", ACTION + "GEOFENCE_EXIT", ACTION + "GEOFENCE_EVENT_METADATA",
            ACTION + "POSITION", ACTION + "FOUND_DEVICE", ACTION + "LOST_DEVICE", ACTION + "OUTPUT",
            ACTION + "CHANGED_FLOOR", ACTION + "CHANGED_DEPARTMENT", ACTION + "ITEMS_LOADED",
            ACTION + "ACTIVATED_APPLICATION",
            ACTION + "ADDED_PLACE", ACTION + "ADDED_FLOOR", ACTION + "ADDED_DEPARTMENT", ACTION + "ADDED_INPUT",
            ACTION + "ADDED_GEOFENCE", ACTION + "ADDED_APPLICATION",
            ACTION + "UPDATED_PLACE", ACTION + "UPDATED_FLOOR", ACTION + "UPDATED_DEPARTMENT", ACTION + "UPDATED_INPUT",
            ACTION + "UPDATED_GEOFENCE", ACTION + "UPDATED_APPLICATION",
            ACTION + "REMOVED_PLACE", ACTION + "REMOVED_FLOOR", ACTION + "REMOVED_DEPARTMENT", ACTION + "REMOVED_INPUT",
            ACTION + "REMOVED_GEOFENCE", ACTION + "REMOVED_APPLICATION"
    };

    enum API_UI {
        REQUEST_NETWORK,
        REQUEST_BLUETOOTH,
        REQUEST_PERMISSIONS,
        REQUEST_PLAY_SERVICES,
        REQUEST_PLAY_SERVICES_BY_ERROR,
        REQUEST_LOCATION
    }

    // Request codes of the UI requests; 16 bits, as support activities allow
    private static final int REQUEST_CODE_PERMISSIONS = 0x7101;
    private static final int REQUEST_CODE_PLAY_SERVICES = 0x7102;
    private static final int REQUEST_CODE_LOCATION = 0x7103;
    private static final int REQUEST_CODE_BLUETOOTH = 0x7104;

    private final String id;
    private final Context context;
    private final ServiceConnection connection;
    private final ArrayList<Runnable> pending = new ArrayList<>();
    @Nullable
    private ProximiioServiceAPI api;
    @Nullable
    private Activity activity;
    private boolean destroyed;

    /**
     * Starts and binds the service.
     * @param id identifies this instance; its listener is kept under it
     * @param context any Context; its application context is used
     */
    public ProximiioAPI(String id, Context context) {
        this.id = id;
        this.context = context.getApplicationContext();
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                api = ((ProximiioService.Binder) service).getServiceAPI();
                // In order; a queued destroy() ends the run
                while (api != null && !pending.isEmpty()) {
                    pending.remove(0).run();
                }
                pending.clear();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                api = null;
            }
        };
        Intent intent = new Intent(this.context, ProximiioService.class);
        this.context.startService(intent);
        if (!this.context.bindService(intent, connection, Context.BIND_AUTO_CREATE))
            Log.e(TAG, "Couldn't bind ProximiioService; is it in the manifest?");
    }

    private void call(Runnable runnable) {
        if (destroyed)
            return;
        if (api != null)
            runnable.run();
        else
            pending.add(runnable);
    }

    /**
     * Sets the listener of this instance; it first hears the state the service already has.
     * @param listener the listener, or null for none
     */
    public void setListener(@Nullable final ProximiioListener listener) {
        call(new Runnable() {
            @Override
            public void run() {
                api.setListener(id, listener);
            }
        });
    }

    /**
     * Sets the Activity that UI requests (permission, settings, Bluetooth) go to. Setting one
     * enables UI requests for this instance and replays those still pending; null disables them.
     * @param activity the Activity, or null
     */
    public void setActivity(@Nullable final Activity activity) {
        this.activity = activity;
        call(new Runnable() {
            @Override
            public void run() {
                api.setUIEnabled(ProximiioAPI.this, false);
                if (activity != null)
                    api.setUIEnabled(ProximiioAPI.this, true);
            }
        });
    }

    /**
     * Logs in with an account's email and password.
     */
    public void login(final String email, final String password) {
        call(new Runnable() {
            @Override
            public void run() {
                api.login(email, password);
            }
        });
    }

    /**
     * Logs in with an auth token.
     * @param authKey the token
     */
    public void setAuth(final String authKey) {
        call(new Runnable() {
            @Override
            public void run() {
                api.auth(authKey);
            }
        });
    }

    /**
     * Logs in with the stored session; LOGIN_FAILED when there is none.
     */
    public void loginWithSaved() {
        call(new Runnable() {
            @Override
            public void run() {
                api.loginWithSaved();
            }
        });
    }

    /**
     * Registers a new account; the listener hears registered() or registrationFailed().
     */
    public void register(final String email, final String password, final String firstName, final String lastName,
                         final String company, final String country, final String background) {
        call(new Runnable() {
            @Override
            public void run() {
                api.register(email, password, firstName, lastName, company, country, background);
            }
        });
    }

    /**
     * Creates a new user under an auth key and logs in as it.
     * @param authKey the key
     */
    public void createUser(final String authKey) {
        call(new Runnable() {
            @Override
            public void run() {
                api.createUser(authKey);
            }
        });
    }

    /**
     * Selects the application to run.
     * @param applicationId its ID, or null for the auth token's or the first one
     */
    public void setApplication(@Nullable final String applicationId) {
        call(new Runnable() {
            @Override
            public void run() {
                api.setApplication(applicationId);
            }
        });
    }

    /**
     * Scans for every kind of BLE device, whatever the application enables.
     * @param forceBluetooth true to force the scan on
     */
    public void setForceBluetooth(final boolean forceBluetooth) {
        call(new Runnable() {
            @Override
            public void run() {
                api.setBLEForced(forceBluetooth);
            }
        });
    }

    /**
     * Reports a position measured by a custom input.
     * @param inputID the ID of an input of CUSTOM type
     * @param accuracy metres
     */
    public void customInputPosition(final String inputID, final double lat, final double lon, final double accuracy) {
        call(new Runnable() {
            @Override
            public void run() {
                api.customInputPosition(inputID, lat, lon, accuracy);
            }
        });
    }

    /**
     * Sends a created or changed object to the cloud; the change comes back to the listener.
     */
    public void editNetworkObject(final ProximiioNetworkObject object) {
        call(new Runnable() {
            @Override
            public void run() {
                api.editNetworkObject(object);
            }
        });
    }

    /**
     * Sends a created or changed application to the cloud.
     */
    public void editApplication(final ProximiioApplication application) {
        call(new Runnable() {
            @Override
            public void run() {
                api.editApplication(application);
            }
        });
    }

    /**
     * Deletes an object in the cloud.
     */
    public void deleteNetworkObject(final String id, final ProximiioNetworkObject.ObjectType type) {
        call(new Runnable() {
            @Override
            public void run() {
                api.deleteNetworkObject(id, type);
            }
        });
    }

    /**
     * Deletes an application in the cloud.
     */
    public void deleteApplication(final String id) {
        call(new Runnable() {
            @Override
            public void run() {
                api.deleteApplication(id);
            }
        });
    }

    /**
     * Stops the service and ends this instance, as {@link #destroy()} does.
     * @param eraseData true to also drop the stored login and data
     */
    public void destroyService(final boolean eraseData) {
        call(new Runnable() {
            @Override
            public void run() {
                api.destroy(eraseData);
            }
        });
        destroy();
    }

    /**
     * To be called from the Activity's onActivityResult.
     */
    public void onActivityResult(int requestCode, final int resultCode, @Nullable Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_PLAY_SERVICES:
                call(new Runnable() {
                    @Override
                    public void run() {
                        api.playServiceResult(resultCode);
                    }
                });
                break;
            case REQUEST_CODE_LOCATION:
                call(new Runnable() {
                    @Override
                    public void run() {
                        api.locationResult(resultCode);
                    }
                });
                break;
            case REQUEST_CODE_BLUETOOTH:
                call(new Runnable() {
                    @Override
                    public void run() {
                        api.bluetoothResult();
                    }
                });
                break;
        }
    }

    /**
     * To be called from the Activity's onRequestPermissionsResult.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            final HashMap<String, Integer> results = new HashMap<>();
            for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                results.put(permissions[i], grantResults[i]);
            }
            call(new Runnable() {
                @Override
                public void run() {
                    api.permissionResult(results);
                }
            });
        }
    }

    /**
     * Removes this instance's listener and UI and unbinds; the instance takes no more calls.
     */
    public void destroy() {
        call(new Runnable() {
            @Override
            public void run() {
                api.removeListener(id);
                api.setUIEnabled(ProximiioAPI.this, false);
                context.unbindService(connection);
                api = null;
                activity = null;
            }
        });
        destroyed = true;
    }

    void requestNetwork() {
        if (activity != null)
            activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    }

    void requestBluetooth() {
        if (activity != null)
            activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_CODE_BLUETOOTH);
    }

    void requestPermissions(String[] permissions) {
        if (activity != null)
            ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE_PERMISSIONS);
    }

    void requestPlayServices(ConnectionResult connectionResult) {
        if (activity != null) {
            try {
                connectionResult.startResolutionForResult(activity, REQUEST_CODE_PLAY_SERVICES);
            } catch (IntentSender.SendIntentException e) {
                Log.e(TAG, "Couldn't start the Play services resolution", e);
                api.playServiceResult(Activity.RESULT_CANCELED);
            }
        }
    }

    void requestPlayServices(int errorCode) {
        if (activity != null)
            GoogleApiAvailability.getInstance().getErrorDialog(activity, errorCode, REQUEST_CODE_PLAY_SERVICES).show();
    }

    void requestLocation(Status status) {
        if (activity != null) {
            try {
                status.startResolutionForResult(activity, REQUEST_CODE_LOCATION);
            } catch (IntentSender.SendIntentException e) {
                Log.e(TAG, "Couldn't start the location settings resolution", e);
                api.locationResult(Activity.RESULT_CANCELED);
            }
        }
    }
}
