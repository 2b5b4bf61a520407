/*
 * Runs as a bound, sticky Android service that logs in, loads a hierarchy of places, floors,
 * departments, inputs and geofences, and merges positions from native location, BLE beacon scans,
 * the proximiioIndoorAtlas helper and custom input into one current position. evaluateDevices
 * turns beacon scans into beacon or trilaterated fixes, and every fix then passes through
 * positionUpdate. positionUpdate gates fixes by source and timing, changes floor and department,
 * fires geofence enter and exit events and sends large enough moves to the network. Login and data
 * loading advance initStatus, and a position that arrives before DONE is held and replayed by
 * itemsLoaded. One Handler schedules the periodic network connection window and the delayed
 * restart of native location, and clients receive events as ProximiioServiceAPI.api actions.
 */
package io.prinedex.proximiiolibrary;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class ProximiioService extends Service {
    final private static String TAG = "ProximiioService";
    final static String VERSION = "2.6.5";
    /**
     * Meters, compared with Location.distanceBetween results: the smallest move that
     * positionUpdate will ever send to the network, however small the accuracy is.
     */
    final private static float MIN_CLOUD_UPDATE_TRIGGER = 1.0f;
    /**
     * Meters an INDOORATLAS fix must move from the last synced point to be sent, even when the
     * accuracy-based thresholds are larger.
     */
    final private static float INDOORATLAS_CLOUD_UPDATE_TRIGGER = 1.0f;
    final private static float DEFAULT_INDOORATLAS_ACCURACY = 2.0f;
    /**
     * Seconds during which a CUSTOM fix blocks every other source in positionUpdate; the nanoTime
     * difference is truncated to whole seconds, so 9.9 s still counts as 9.
     */
    final private static int CUSTOM_POSITION_DURATION = 10;
    /**
     * Seconds after the last accepted native fix during which further native fixes with accuracy
     * at or above NATIVE_BAD_ACCURACY are dropped.
     */
    final private static int NATIVE_BAD_ACCURACY_IGNORE_TIME = 90;
    /**
     * Seconds that must pass before a NATIVE fix may sync again; the shared timer is restarted by
     * any fix that passes the gate, whatever its type.
     */
    final private static int NATIVE_POSITION_UPDATE_TIME = 30;
    final private static float NATIVE_BAD_ACCURACY = 50.0f;
    /**
     * Lower bound in meters on the search radius max(2 × accuracy, this), used both for the
     * nearest place and for deciding that a filtered input is near enough to need Bluetooth.
     */
    final private static float POWER_SAVE_TRIGGER_DISTANCE = 250.0f;
    /**
     * A scanned device replaces the current one only if its distance times this factor is still
     * smaller; with the current device at 5 m, a challenger must be under about 3.57 m.
     */
    final private static float NEAREST_DEVICE_CHALLENGER_ACCURACY_MULTIPLIER = 1.4f;
    /**
     * Fraction of an accuracy value used as a sync threshold: an accuracy of 10 needs a move of at
     * least 5 m, unless MIN_CLOUD_UPDATE_TRIGGER is larger.
     */
    final private static float ACCURACY_MULTIPLIER_CLOUD_UPDATE_TRIGGER = 0.5f;
    /**
     * Multiplies the nearest device's distance to give the accuracy of a trilaterated fix: 3 m
     * becomes 3.3.
     */
    final private static float TRILATERATION_ACCURACY_MULTIPLIER = 1.1f;

    /**
     * Handed to every client by onBind; its only use is to give the client the shared
     * ProximiioServiceAPI.
     */
    private final Binder binder = new Binder();

    private Context context;
    private ProximiioDatabase proximiioDatabase;
    private ProximiioNetwork proximiioNetwork;
    private ProximiioLocationPermissions proximiioLocationPermissions;
    @Nullable
    private ProximiioIndoorAtlas proximiioIndoorAtlas;
    @Nullable
    private ProximiioBLEScan proximiioBLEScan;
    @Nullable
    private ProximiioLocation proximiioLocation;
    private ProximiioServiceAPI api;
    private ProximiioFirebase proximiioFirebase;

    private String firebaseURL;
    private String firebaseToken;

    private Handler handler;
    /**
     * The primary and secondary runnables open and close the network connection in interval mode,
     * the third ends a temporary keep-alive, and nativeIgnoreRunnable restarts native location
     * once beacon or indoor fixes stop pushing it back.
     */
    private Runnable firebasePrimaryRunnable;
    private Runnable firebaseSecondaryRunnable;
    private Runnable firebaseThirdRunnable;
    private Runnable nativeIgnoreRunnable;

    /**
     * These list objects are also stored in networkMap and passed to ProximiioServiceAPI in
     * onCreate, so they must be changed in place; assigning a new list would leave both holders on
     * the old one.
     */
    private ArrayList<ProximiioNetworkObject> places;
    private ArrayList<ProximiioNetworkObject> floors;
    private ArrayList<ProximiioNetworkObject> departments;
    private ArrayList<ProximiioNetworkObject> inputs;
    private ArrayList<ProximiioNetworkObject> geofences;
    private ArrayList<ProximiioApplication> applications;
    private ArrayList<ProximiioInput> filters;
    private ArrayList<ProximiioGeofence> geofencesEntered;

    /**
     * Maps each object type to its list, so update, add and delete code can work on any type
     * without a switch.
     */
    private HashMap<ProximiioNetworkObject.ObjectType, ArrayList<ProximiioNetworkObject>> networkMap;
    /**
     * Parent type of each type; PLACES is present with a null value, so its lookup yields no
     * parent.
     */
    private HashMap<ProximiioNetworkObject.ObjectType, ProximiioNetworkObject.ObjectType> parents;
    /**
     * Inverse of parents, built in onCreate; addNetworkObject uses it to find objects that were
     * loaded before their parent.
     */
    private HashMap<ProximiioNetworkObject.ObjectType, ProximiioNetworkObject.ObjectType[]> children;

    @Nullable
    private ProximiioApplication currentApplication;
    @Nullable
    private ProximiioFloor currentFloor;
    @Nullable
    private ProximiioDepartment currentDepartment;
    /**
     * Department that decides which positioning sources are used; it follows currentDepartment
     * only for departments with isModifyPositioning, or when cleared to null.
     */
    @Nullable
    private ProximiioDepartment positioningDepartment;

    /**
     * Nearest BLE device chosen by evaluateDevices; null when none is known or after
     * clearCurrentDevice.
     */
    private ProximiioBLEDevice currentDevice;
    private ProximiioGeofence.EventType lastType;
    private double lastLat;
    private double lastLon;
    /**
     * Position and accuracy last sent to the network, the base for the distance thresholds in
     * positionUpdate.
     */
    private double lastSyncedLat;
    private double lastSyncedLon;
    private double lastAccuracy;
    /**
     * Last indoor fix; 0,0 means none, which destroyIndoorAtlas restores and evaluateDevices
     * checks before adding the point.
     */
    private double lastIndoorAtlasLat;
    private double lastIndoorAtlasLon;
    /**
     * Coordinates of the last BEACON, TRILATERATED or CUSTOM fix, used to detect a repeated
     * identical fix.
     */
    private double lastDeviceLat;
    private double lastDeviceLon;
    private double lastSyncedAccuracy;
    /**
     * Number of devices in the last full (non-halfway) evaluation; a halfway scan with fewer
     * devices is ignored.
     */
    private int lastDevices;

    /**
     * True while a keep-alive started by firebaseNeeded() is running; syncNetworkInterval does
     * nothing with the connection meanwhile.
     */
    private boolean firebaseNeeded;
    /**
     * Set when a position arrives before initStatus reaches DONE, so itemsLoaded replays it.
     */
    private boolean updatePositionWhenLoaded;
    /**
     * Set when geofences change so the next repeated fix is not skipped as a duplicate.
     */
    private boolean geofencesUpdated;
    /**
     * True once the first application has been handled, or when a stored database is loaded;
     * setCurrentApplication only starts a network load while it is false.
     */
    private boolean firstApplication;
    private boolean forceBluetooth;
    /**
     * True when the last non-halfway fix was NATIVE; it enables the bad-accuracy filter and
     * Bluetooth need checks on input changes.
     */
    private boolean nativeUpdated;
    private boolean registering;
    private boolean loggingIn;
    private boolean loggedIn;
    private boolean loggedInOffline;
    /**
     * Set when the first application is in remote mode; the next native fix triggers a network
     * load at that point and then clears it.
     */
    private boolean tempLocationing;
    /**
     * Whether the latest scans found any device; makes indoor fixes defer to beacons.
     */
    private boolean devicesAvailable;
    private boolean foreground;
    /**
     * Read in onDestroy to decide whether helpers erase data and stored login and account are
     * cleared.
     */
    private boolean eraseData;
    private InitStatus initStatus;
    /**
     * System.nanoTime stamps; the default of zero is compared like any other stamp.
     */
    private long customPositionTimer;
    private long nativeBadAccuracyTimer;
    private long nativePositionUpdateTimer;
    @Nullable
    private ProximiioLocationPermissions.LocationCallback tempNativePermissions;

    /**
     * Results of previousLogin: no stored token, the same credentials as stored, or different
     * ones.
     */
    enum LoginKeyStatus {
        NEW_KEY,
        SAME,
        DIFFERENT
    }

    /**
     * Loading stages in order; loginSucceeded compares them by toInt, and positionUpdate acts
     * fully only at DONE.
     */
    enum InitStatus {
        NONE(0), LOGIN(1), APPLICATIONS(2), PLACES(3), FLOORS(4), DEPARTMENTS(5), INPUTS(6), GEOFENCES(7), DONE(8);

        int order;

        InitStatus(int order) {
            this.order = order;
        }

        final int toInt() {
            return order;
        }
    }

    boolean isLoggedIn() {
        return loggedIn;
    }

    boolean isLoggingIn() {
        return loggingIn;
    }

    boolean isLoggedInOffline() {
        return loggedInOffline;
    }

    /**
     * Blocks loginWithExisting from starting another attempt; cleared by loginSucceeded,
     * loginFailed and unAuthorized.
     */
    void setLoggingIn() {
        loggingIn = true;
    }

    boolean isRegistering() {
        return registering;
    }

    /**
     * Cleared again by registrationSucceeded and registrationFailed.
     */
    void setRegistering() {
        registering = true;
    }

    boolean isForceBluetooth() {
        return forceBluetooth;
    }

    /**
     * While true, checkBluetoothNeeded leaves the scanner running or stopped as it is.
     */
    void setForceBluetooth(boolean forceBluetooth) {
        this.forceBluetooth = forceBluetooth;
    }

    void setEraseData(boolean erase) {
        eraseData = erase;
    }

    @Nullable ProximiioBLEScan getProximiioBLEScan() {
        return proximiioBLEScan;
    }

    @Nullable ProximiioApplication getCurrentApplication() {
        return currentApplication;
    }

    /**
     * Returns the live list itself, which positionUpdate, lostGeofences and the object update code
     * change.
     */
    ArrayList<ProximiioGeofence> getGeofencesEntered() {
        return geofencesEntered;
    }

    ArrayList<ProximiioInput> getFilters() {
        return filters;
    }

    InitStatus getInitStatus() {
        return initStatus;
    }

    @Nullable ProximiioFloor getCurrentFloor() {
        return currentFloor;
    }

    @Nullable ProximiioDepartment getCurrentDepartment() {
        return currentDepartment;
    }

    double getLastLat() {
        return lastLat;
    }

    double getLastLon() {
        return lastLon;
    }

    double getLastAccuracy() {
        return lastAccuracy;
    }

    /**
     * Every bind gets the same Binder, whatever the intent.
     */
    @Nullable @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    class Binder extends android.os.Binder {
        ProximiioServiceAPI getServiceAPI() {
            return api;
        }
    }

    /**
     * Builds the lists and type tables, the helpers and the runnables, and schedules an automatic
     * login with stored credentials 5 s later if no client has bound by then.
     */
    @Override
    public void onCreate() {
        context = getApplicationContext();
        places = new ArrayList<>();
        floors = new ArrayList<>();
        departments = new ArrayList<>();
        inputs = new ArrayList<>();
        geofences = new ArrayList<>();
        applications = new ArrayList<>();
        filters = new ArrayList<>();
        geofencesEntered = new ArrayList<>();

        networkMap = new HashMap<>();
        networkMap.put(ProximiioNetworkObject.ObjectType.PLACES, places);
        networkMap.put(ProximiioNetworkObject.ObjectType.FLOORS, floors);
        networkMap.put(ProximiioNetworkObject.ObjectType.DEPARTMENTS, departments);
        networkMap.put(ProximiioNetworkObject.ObjectType.INPUTS, inputs);
        networkMap.put(ProximiioNetworkObject.ObjectType.GEOFENCES, geofences);

        parents = new HashMap<>();
        // Stored with a null value so the children loop below sees PLACES as a type with no
        // parent.
        parents.put(ProximiioNetworkObject.ObjectType.PLACES, null);
        parents.put(ProximiioNetworkObject.ObjectType.FLOORS, ProximiioNetworkObject.ObjectType.PLACES);
        parents.put(ProximiioNetworkObject.ObjectType.DEPARTMENTS, ProximiioNetworkObject.ObjectType.FLOORS);
        parents.put(ProximiioNetworkObject.ObjectType.INPUTS, ProximiioNetworkObject.ObjectType.DEPARTMENTS);
        parents.put(ProximiioNetworkObject.ObjectType.GEOFENCES, ProximiioNetworkObject.ObjectType.DEPARTMENTS);

        children = new HashMap<>();
        // Inverts parents: for example DEPARTMENTS gets INPUTS and GEOFENCES, in HashMap order;
        // PLACES' null parent matches no type, and types absent from parents get empty arrays.
        for (ProximiioNetworkObject.ObjectType type : ProximiioNetworkObject.ObjectType.values()) {
            ArrayList<ProximiioNetworkObject.ObjectType> localChildren = new ArrayList<>();
            for (Map.Entry<ProximiioNetworkObject.ObjectType, ProximiioNetworkObject.ObjectType> entry : parents.entrySet()) {
                if (entry.getValue() == type)
                    localChildren.add(entry.getKey());
            }
            children.put(type, localChildren.toArray(new ProximiioNetworkObject.ObjectType[localChildren.size()]));
        }

        proximiioNetwork = new ProximiioNetwork(this, context);
        proximiioLocationPermissions = new ProximiioLocationPermissions(context, this);

        // In interval mode, each run opens a fresh connection, closes it 20 s later and repeats
        // after the interval; with 300000 ms, first started by syncNetworkInterval at 290 s, it
        // runs again at 590 s.
        firebasePrimaryRunnable = new Runnable() {
            @Override
            public void run() {
                destroyFirebase();
                initFirebase();
                handler.postDelayed(firebaseSecondaryRunnable, 20000);
                // Reposts itself only while the application still uses a network interval, so
                // switching mode ends the cycle.
                if (currentApplication != null && currentApplication.isNetworkInterval()) handler.postDelayed(this, currentApplication.getNetworkInterval());
            }
        };

        firebaseSecondaryRunnable = new Runnable() {
            @Override
            public void run() {
                destroyFirebase();
            }
        };

        // Ends the 30 s keep-alive started by firebaseNeeded() and returns to the normal schedule.
        firebaseThirdRunnable = new Runnable() {
            @Override
            public void run() {
                firebaseNeeded = false;
                syncNetworkInterval();
            }
        };

        // Creates native location only if none exists and the application still wants native or
        // remote positioning; the temporary callback is removed first so it is not left registered
        // beside the new ProximiioLocation.
        nativeIgnoreRunnable = new Runnable() {
            @Override
            public void run() {
                if (proximiioLocation == null && currentApplication != null && (currentApplication.isNativePositioning() || currentApplication.isRemoteMode())) {
                    if (tempNativePermissions != null) {
                        proximiioLocationPermissions.removeCallback(tempNativePermissions);
                        tempNativePermissions = null;
                    }
                    proximiioLocation = new ProximiioLocation(ProximiioService.this, proximiioLocationPermissions);
                }
            }
        };

        initStatus = InitStatus.NONE;
        // Only when no client has bound within 5 s does the service log in by itself; with no
        // stored token it then stops itself.
        final Runnable loginWithExistingRunnable = new Runnable() {
            @Override
            public void run() {
                if (!api.hasClients()) loginWithExisting(true);
            }
        };
        handler = new Handler();
        // api is assigned right after this post; the runnable reads api only when it fires 5 s
        // later.
        handler.postDelayed(loginWithExistingRunnable, 5000);
        api = new ProximiioServiceAPI(this, context, handler, loginWithExistingRunnable, proximiioNetwork, proximiioLocationPermissions, places, floors, departments, inputs, geofences, applications);

        proximiioLocationPermissions.setAPI(api);
    }

    // Service layer code

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Pending runnables are removed first so none can recreate a helper or reconnect during
        // teardown.
        handler.removeCallbacksAndMessages(null);
        // Forces a DISCONNECT exit for every entered geofence while the database and network are
        // still open, since exit handling uses both.
        lostGeofences(lastLat, lastLon, null, null, ProximiioGeofence.EventType.DISCONNECT, true);
        destroyIndoorAtlas();
        destroyBLEScan();
        if (proximiioLocation != null) proximiioLocation.destroy();
        destroyFirebase();
        proximiioLocationPermissions.destroy();
        // eraseData makes the helpers drop their data and, below, clears the stored login and
        // account.
        proximiioNetwork.destroy(eraseData);
        if (proximiioDatabase != null) proximiioDatabase.destroy(eraseData);
        if (eraseData) {
            ProximiioStorage.clearLogin(context);
            ProximiioStorage.clearAccount(context);
        }
        super.onDestroy();
    }

    // Download

    void initDatabase(@NonNull String authKey) {
        // Keeps the current database when the key matches; a new key closes the old one without
        // erasing it and opens another.
        if (proximiioDatabase == null || !proximiioDatabase.getAuthKey().equals(authKey)) {
            if (proximiioDatabase != null) proximiioDatabase.destroy(false);
            proximiioDatabase = new ProximiioDatabase(context, authKey, this, proximiioNetwork);
            proximiioNetwork.setDatabase(proximiioDatabase);
            // A new database fetches applications from the network; a stored one loads locally and
            // marks firstApplication so setCurrentApplication does not also start a network load.
            if (proximiioDatabase.isFirst()) proximiioNetwork.getApplications();
            else {
                firstApplication = true;
                proximiioDatabase.load();
            }
        }
    }

    /**
     * Called when all items are loaded; replays a position held by positionUpdate using the stored
     * last values.
     */
    void itemsLoaded() {
        initStatus = InitStatus.DONE;
        api.api("io.prinedex.proximiiolibrary.action.ITEMS_LOADED");
        if (updatePositionWhenLoaded) {
            updatePositionWhenLoaded = false;
            positionUpdate(lastLat, lastLon, lastAccuracy, lastType);
        }
    }

    // Firebase & network interval

    private void initFirebase() {
        // No-op while a connection exists; a new one resumes from the stored event timestamp.
        if (proximiioFirebase == null) {
            String appID = proximiioNetwork.getID();
            proximiioFirebase = new ProximiioFirebase(context, firebaseURL, firebaseToken, this, proximiioDatabase, appID, ProximiioStorage.getDatabaseEventTimestamp(context), api);
        }
    }

    /**
     * Applies the current application's network mode: interval mode closes the connection and
     * schedules it 10 s before the interval ends (300000 ms gives 290000 ms), otherwise it stays
     * open.
     */
    private void syncNetworkInterval() {
        if (!firebaseNeeded) {
            handler.removeCallbacks(firebasePrimaryRunnable);
            handler.removeCallbacks(firebaseSecondaryRunnable);
            if (currentApplication != null && currentApplication.isNetworkInterval()) {
                destroyFirebase();
                handler.postDelayed(firebasePrimaryRunnable, currentApplication.getNetworkInterval() - 10 * 1000);
            }
            else initFirebase();
            proximiioNetwork.setApplication(currentApplication);
        }
        else proximiioNetwork.setApplication(null);
    }

    /**
     * Interval mode only: cancels the schedule, opens the connection and keeps it for 30 s;
     * calling again restarts the 30 s.
     */
    void firebaseNeeded() {
        if (currentApplication != null && currentApplication.isNetworkInterval()) {
            firebaseNeeded = true;
            handler.removeCallbacks(firebasePrimaryRunnable);
            handler.removeCallbacks(firebaseSecondaryRunnable);
            handler.removeCallbacks(firebaseThirdRunnable);
            initFirebase();
            handler.postDelayed(firebaseThirdRunnable, 30 * 1000);
        }
    }

    // Auth

    LoginKeyStatus previousLogin(String authKey) {
        // A matching stored token is treated as an offline login at once and reported with
        // LOGGED_IN false.
        String token = ProximiioStorage.getToken(context);
        if (token == null) return LoginKeyStatus.NEW_KEY;
        else if (authKey.equals(token)) {
            loggedInOffline = true;
            api.api("io.prinedex.proximiiolibrary.action.LOGGED_IN", false);
            return LoginKeyStatus.SAME;
        }
        else return LoginKeyStatus.DIFFERENT;
    }

    /**
     * Needs both a stored token and stored email and password; unlike the key version it sets no
     * offline state.
     */
    LoginKeyStatus previousLogin(String email, String password) {
        String token = ProximiioStorage.getToken(context);
        String[] data = ProximiioStorage.getEmailPassword(context);
        if (token == null) return LoginKeyStatus.NEW_KEY;
        else if (data == null || !data[0].equals(email) || !data[1].equals(password)) {
            return LoginKeyStatus.DIFFERENT;
        }
        else return LoginKeyStatus.SAME;
    }

    /**
     * Code 401 and unknown codes end the offline session, while code 0 (no response) keeps it so
     * stored data stays in use; with no bound client the service stops.
     */
    void loginFailed(int code) {
        loggingIn = false;
        loggedIn = false;
        if (api.hasClients()) {

            final ProximiioListener.LoginError error;
            switch (code) {
                case 401:
                    loggedInOffline = false;
                    error = ProximiioListener.LoginError.LOGIN_FAILED;
                    break;
                case 0:
                    error = ProximiioListener.LoginError.NETWORK_ERROR;
                    break;
                default:
                    loggedInOffline = false;
                    error = ProximiioListener.LoginError.UNKNOWN_ERROR;
                    Log.w(TAG, "Login encountered an unknown error code: " + code);
            }

            // Posted rather than sent directly, so listeners receive it on a later Handler turn.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    api.api("io.prinedex.proximiiolibrary.action.LOGIN_FAILED", error);
                }
            });
        } else stopSelf();
    }

    /**
     * Clears the stored login, so the next automatic attempt finds no token and stops the service.
     */
    void unAuthorized() {
        ProximiioStorage.clearLogin(context);
        loggedIn = false;
        loggedInOffline = false;
        loggingIn = false;
        if (api.hasClients()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    api.api("io.prinedex.proximiiolibrary.action.LOGIN_FAILED", ProximiioListener.LoginError.LOGIN_FAILED);
                }
            });
        } else stopSelf();
    }

    /**
     * Credentials are stored only on the first success; later calls while logged in are ignored.
     */
    void loginSucceeded(String authKey, String email, String password, String firebaseURL, String firebaseToken) {
        if (!loggedIn) {
            ProximiioStorage.setEmailPassword(email, password, context);
            loginSucceeded(authKey, firebaseURL, firebaseToken);
        }
    }

    void loginSucceeded(String authKey, String firebaseURL, String firebaseToken) {
        if (!loggedIn) {
            loggedIn = true;
            loggingIn = false;
            ProximiioStorage.setToken(authKey, context);
            this.firebaseURL = firebaseURL;
            this.firebaseToken = firebaseToken;
            // Only raises the status, so a later stage reached from a stored database is not set
            // back.
            if (initStatus.toInt() < InitStatus.LOGIN.toInt()) initStatus = InitStatus.LOGIN;
            initDatabase(authKey);
            // An application chosen before login gets its network schedule now, since
            // setCurrentApplication syncs only when logged in.
            if (currentApplication != null) syncNetworkInterval();
            api.api("io.prinedex.proximiiolibrary.action.LOGGED_IN", true);
        }
    }

    /**
     * Ignored while another attempt is running; with a stored token it reports an offline login,
     * opens the database and authenticates in the background.
     */
    void loginWithExisting(boolean automatic) {
        if (!loggingIn) {
            loggingIn = true;
            String oldToken = ProximiioStorage.getToken(context);
            if (oldToken != null) {
                loggedInOffline = true;
                api.api("io.prinedex.proximiiolibrary.action.LOGGED_IN", false);
                initStatus = InitStatus.LOGIN;
                initDatabase(oldToken);
                proximiioNetwork.auth(oldToken, true);
            }
            else if (!automatic) unAuthorized();
            else stopSelf();
        }
    }

    // Registration

    void registrationSucceeded() {
        registering = false;
        api.api("io.prinedex.proximiiolibrary.action.REGISTERED");
    }

    void registrationFailed(final ProximiioListener.RegistrationError error) {
        registering = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                api.api("io.prinedex.proximiiolibrary.action.REGISTRATION_FAILED", error);
            }
        });
    }

    // Positioning

    private void setNativeIgnore(int time) {
        handler.removeCallbacks(nativeIgnoreRunnable);
        if (currentApplication != null && (currentApplication.isNativePositioning() || currentApplication.isRemoteMode())) {
            // Skipped while tempLocationing, because native fixes are still needed for the first
            // remote-mode load.
            if (time > 0 && !tempLocationing) {
                if (proximiioLocation != null) {
                    proximiioLocation.destroy();
                    proximiioLocation = null;
                }
                // Registered once; the callback needs no Bluetooth and supplies
                // ProximiioLocation's request while no ProximiioLocation exists.
                if (tempNativePermissions == null) {
                    ProximiioLocation.refreshLocationRequest(this);
                    tempNativePermissions = new ProximiioLocationPermissions.LocationCallback() {
                        @Override
                        public boolean needsBluetooth() {
                            return false;
                        }

                        @Override
                        public void locationRequestSuccess(@NonNull GoogleApiClient client) {

                        }

                        @Nullable
                        @Override
                        public LocationRequest getLocationRequest() {
                            return ProximiioLocation.getLocationRequest();
                        }
                    };
                    proximiioLocationPermissions.addCallback(tempNativePermissions);
                }
                handler.postDelayed(nativeIgnoreRunnable, time);
            }
            else nativeIgnoreRunnable.run();
        }
    }

    /**
     * Short form for a fix with no input or scan set, processed in full (not halfway).
     */
    void positionUpdate(double lat, double lon, double accuracy, ProximiioGeofence.EventType type) {
        positionUpdate(lat, lon, accuracy, null, null, type, false);
    }

    /**
     * Every fix ends here; halfWay fixes skip geofences and cloud sync but still update the last
     * position and broadcast POSITION.
     */
    @SuppressWarnings("unused")
    void positionUpdate(double lat, double lon, double accuracy, @Nullable ProximiioInput nearestInput,
                        @Nullable Set<ProximiioBLEDevice> scanDevices, ProximiioGeofence.EventType type, boolean halfWay) {
        // Before DONE, only the latest fix is kept for itemsLoaded; it is processed now only while
        // tempLocationing needs a native fix.
        if (initStatus != InitStatus.DONE) {
            lastLat = lat;
            lastLon = lon;
            lastAccuracy = accuracy;
            lastType = type;
            updatePositionWhenLoaded = true;
            if (!tempLocationing) return;
        }
        // A CUSTOM fix restarts its timer; any other type within 10 whole seconds of it is
        // dropped.
        if (type == ProximiioGeofence.EventType.CUSTOM) customPositionTimer = System.nanoTime();
        else if ((System.nanoTime() - customPositionTimer) / 1000000000L < CUSTOM_POSITION_DURATION) return;

        boolean ignoreChange = false;
        switch (type) {
            case NATIVE:
                if (!tempLocationing) {
                    long currentTime = System.nanoTime();
                    // After an accepted native fix, poor native fixes are dropped for 90 s; an
                    // accepted fix at 0 s drops a 60 m fix at 30 s but takes one at 100 s, which
                    // restarts the timer.
                    if (nativeUpdated && accuracy >= NATIVE_BAD_ACCURACY && (currentTime - nativeBadAccuracyTimer) / 1000000000L < NATIVE_BAD_ACCURACY_IGNORE_TIME) {
                        return;
                    } else nativeBadAccuracyTimer = currentTime;
                    // A false result, which includes the cases where the check is skipped, clears
                    // a set department so native positioning applies again.
                    if (!checkBluetoothNeeded(lat, lon, accuracy, null) && positioningDepartment != null)
                        changeDepartment(null);
                    // A department that does not use native positioning drops native fixes; with a
                    // current beacon device, the native fix does not move the floor.
                    if (positioningDepartment == null || positioningDepartment.isNativePositioning()) {
                        if (currentDevice == null) {
                            if (currentApplication != null && currentApplication.isIndoorAtlas())
                                changeFloorToNearestIndoorAtlasFloor(lat, lon, accuracy, type);
                            else changeFloorToNearest(lat, lon, accuracy, type);
                        }
                    } else return;
                }
                else {
                    // The first native fix in remote mode starts a network load near it once the
                    // database is not loading, and is not used as a position.
                    if (!proximiioDatabase.isLoading()) {
                        proximiioNetwork.load(lat, lon);
                        tempLocationing = false;
                    }
                    return;
                }
                break;
            case BEACON:
            case TRILATERATED:
            case CUSTOM:
                lastAccuracy = accuracy;
                // Pushes native location back by the application's activation time, or 60 s with
                // no application.
                setNativeIgnore(currentApplication != null ? currentApplication.getNativeActivationTime() : 60*1000);
                // A repeated identical fix with nothing changed still runs the geofences but skips
                // cloud sync.
                if (lat == lastDeviceLat && lon == lastDeviceLon && !nativeUpdated && !geofencesUpdated)
                    ignoreChange = true;
                else {
                    lastDeviceLat = lat;
                    lastDeviceLon = lon;
                }
                break;
            case INDOORATLAS:
                lastAccuracy = accuracy;
                if (currentApplication != null) setNativeIgnore(currentApplication.getNativeActivationTime());
                else setNativeIgnore(60 * 1000);
                // An identical indoor fix is dropped entirely unless native or geofence state has
                // changed since.
                if (lat == lastIndoorAtlasLat && lon == lastIndoorAtlasLon && !nativeUpdated && !geofencesUpdated)
                    return;
                lastIndoorAtlasLat = lat;
                lastIndoorAtlasLon = lon;
                if (currentApplication != null) {
                    // With beacons in range, IndoorAtlas positions are only used without trilateration
                    if ((currentApplication.isIBeacons() || currentApplication.isEddystones()) && devicesAvailable) {
                        if (currentApplication.isBluetoothTrilateration()) return;
                    }
                    else if (!changeFloorToNearestIndoorAtlasFloor(lat, lon, accuracy, type)) return;
                }
                break;
        }

        // Geofences

        if (!halfWay) {
            if (type == ProximiioGeofence.EventType.NATIVE) {
                nativeUpdated = true;
                lastAccuracy = accuracy;
            }
            else nativeUpdated = false;

            ProximiioGeofence.EnterState event;

            // Only geofences on the current floor are tested; beacon fixes pass their accuracy to
            // the entry test, other types pass null.
            for (ProximiioNetworkObject networkObject : geofences) {

                ProximiioGeofence geofence = (ProximiioGeofence) networkObject;
                if (geofence.atFloor(currentFloor)) {

                    event = geofence.checkEntered(lat, lon, type == ProximiioGeofence.EventType.BEACON ? accuracy : null);

                    switch (event) {
                        case ENTER:
                            // Marked entered before the event is built; on EXIT below the event is
                            // built first, while the geofence still reads as entered, and its
                            // dwell time goes to listeners.
                            geofence.setEntered(true, proximiioDatabase);
                            geofenceEvent(lat, lon, accuracy, geofence, nearestInput, scanDevices, ProximiioGeofence.Event.ENTER, type);
                            api.api("io.prinedex.proximiiolibrary.action.GEOFENCE_ENTER", geofence);
                            geofencesEntered.add(geofence);
                            break;
                        case EXIT:
                            Long dwellTime = geofenceEvent(lat, lon, accuracy, geofence, nearestInput, scanDevices, ProximiioGeofence.Event.EXIT, type);
                            api.api("io.prinedex.proximiiolibrary.action.GEOFENCE_EXIT", geofence, dwellTime);
                            geofence.setEntered(false, proximiioDatabase);
                            geofencesEntered.remove(geofence);
                            break;
                    }
                    // Other states need no action
                }

            }

            // Cleared once geofences have been re-run, so later identical fixes can be skipped
            // again.
            geofencesUpdated = false;

            // Cloud

            if (!ignoreChange) {
                // In geofence-positioning mode, positions are synced only while inside at least
                // one geofence.
                if (currentApplication == null || !currentApplication.isGeofencePositioning() ||
                        !geofencesEntered.isEmpty()) {
                    float[] results = new float[1];

                    Location.distanceBetween(lat, lon, lastSyncedLat, lastSyncedLon, results);

                    long curTime = System.nanoTime();

                    // Native fixes sync at most every 30 s; the timer is restarted by any fix
                    // reaching this point, even when it moved too little to sync.
                    if (type != ProximiioGeofence.EventType.NATIVE || (curTime - nativePositionUpdateTimer) / 1000000000L >= NATIVE_POSITION_UPDATE_TIME) {
                        nativePositionUpdateTimer = curTime;

                        // Syncs when the move exceeds half of either the new or last synced
                        // accuracy (at least 1 m): accuracy 10 and last 4 give thresholds 5 and 2,
                        // so a 3 m move syncs.
                        if (results[0] >= Math.max(ACCURACY_MULTIPLIER_CLOUD_UPDATE_TRIGGER * accuracy, MIN_CLOUD_UPDATE_TRIGGER) ||
                                results[0] >= Math.max(ACCURACY_MULTIPLIER_CLOUD_UPDATE_TRIGGER * lastSyncedAccuracy, MIN_CLOUD_UPDATE_TRIGGER) ||
                                (type == ProximiioGeofence.EventType.INDOORATLAS && results[0] >= INDOORATLAS_CLOUD_UPDATE_TRIGGER)) {
                            lastSyncedLat = lat;
                            lastSyncedLon = lon;
                            lastSyncedAccuracy = accuracy;
                            proximiioNetwork.setPosition(lat, lon, accuracy, type, currentFloor, currentDepartment, scanDevices);
                        }
                    }
                }
                // Until the stored database is complete, each changed position may fetch data near
                // it.
                if (!ProximiioStorage.getDatabaseComplete(context)) proximiioDatabase.checkUpdate(lat, lon);
            }
        }
        // Stored even for halfway fixes, so floor and geofence code elsewhere uses the latest
        // point.
        lastLat = lat;
        lastLon = lon;
        lastType = type;
        api.api("io.prinedex.proximiiolibrary.action.POSITION", lat, lon, accuracy);
    }

    /**
     * Restarts indoor positioning for the new department; a department that uses native but no
     * beacons starts native location at once.
     */
    private void changePositioningDepartment(@Nullable ProximiioDepartment newDepartment) {
        positioningDepartment = newDepartment;
        updateIndoorAtlas(false);
        if (positioningDepartment != null && positioningDepartment.isNativePositioning() && !positioningDepartment.isEddystones() && !positioningDepartment.isIBeacons())
            setNativeIgnore(0);
    }

    /**
     * The positioning department follows only departments with isModifyPositioning, or null; the
     * current department always changes and is broadcast.
     */
    private void changeDepartment(@Nullable ProximiioDepartment newDepartment) {
        if ((newDepartment == null || newDepartment.isModifyPositioning()) && newDepartment != positioningDepartment)
            changePositioningDepartment(newDepartment);
        currentDepartment = newDepartment;
        api.api("io.prinedex.proximiiolibrary.action.CHANGED_DEPARTMENT", newDepartment);
    }

    /**
     * The floor is set before lostGeofences, which exits every entered geofence not on the new
     * floor; an unchanged department still refreshes indoor positioning for the floor plan.
     */
    private void changeFloor(@Nullable ProximiioFloor floor, double lat, double lon, @Nullable
        Double accuracy, @Nullable ProximiioInput input, ProximiioGeofence.EventType eventType,
                             @Nullable ProximiioDepartment newDepartment) {
        currentFloor = floor;
        lostGeofences(lat, lon, accuracy, input, eventType, false);
        if (newDepartment != currentDepartment) changeDepartment(newDepartment);
        else updateIndoorAtlas(false);
        api.api("io.prinedex.proximiiolibrary.action.CHANGED_FLOOR", floor);
    }

    /**
     * Changes floor only when the nearest floor differs; the department is cleared.
     */
    private void changeFloorToNearest(double lat, double lon, double accuracy, ProximiioGeofence.EventType eventType) {
        ProximiioFloor floor = getNearestFloor(lat, lon, accuracy);
        if (floor != currentFloor) changeFloor(floor, lat, lon, accuracy, null, eventType, null);
    }

    /**
     * Searches only while the current floor lacks an indoor plan, and moves only to a floor in
     * another place or from or to none; returns whether the current floor now has a plan.
     */
    private boolean changeFloorToNearestIndoorAtlasFloor(double lat, double lon, double accuracy, ProximiioGeofence.EventType eventType) {
        if (currentFloor == null || currentFloor.getIndoorAtlasFloorPlanID() == null) {
            ProximiioFloor floor = getNearestIndoorAtlasFloor(lat, lon, accuracy);
            if (floor != currentFloor && (currentFloor == null || floor == null || floor.getParent() != currentFloor.getParent()))
                changeFloor(floor, lat, lon, accuracy, null, eventType, null);
        }
        return currentFloor != null && currentFloor.getIndoorAtlasFloorPlanID() != null;
    }

    /**
     * Picks the closest place within max(2 × accuracy, 250 m); accuracy 200 gives 400 m, and null
     * when none is that close.
     */
    @Nullable
    private ProximiioPlace getNearestPlace(double lat, double lon, double accuracy) {
        float[] distance = new float[1];
        ProximiioPlace selected = null;
        float minDistance = (float) Math.max(2.0 * accuracy, POWER_SAVE_TRIGGER_DISTANCE);
        for (ProximiioNetworkObject networkObject : places) {
            ProximiioPlace place = (ProximiioPlace) networkObject;
            Location.distanceBetween(lat, lon, place.getLat(), place.getLon(), distance);
            if (distance[0] < minDistance) {
                minDistance = distance[0];
                selected = place;
            }
        }
        return selected;
    }

    @Nullable
    private ProximiioFloor getNearestFloor(double lat, double lon, double accuracy) {
        ProximiioFloor nearestFloor = null;

        ProximiioPlace selectedPlace = getNearestPlace(lat, lon, accuracy);
        if (selectedPlace != null) nearestFloor = getNearestFloor(selectedPlace);

        return nearestFloor;
    }

    /**
     * One floor is taken as is; with several, the floor nearest to zero wins, then the first floor
     * with a plan, then the first floor.
     */
    @Nullable
    private ProximiioFloor getNearestFloor(ProximiioPlace selectedPlace) {
        ProximiioFloor nearestFloor = null;

        ArrayList<ProximiioNetworkObject> floors = selectedPlace.getChildren();
        switch (floors.size()) {
            case 0:
                break;
            case 1:
                nearestFloor = (ProximiioFloor) floors.get(0);
                break;
            default:
                nearestFloor = getZeroFloor(floors);
                if (nearestFloor == null) {
                    for (ProximiioNetworkObject networkObject : floors) {
                        ProximiioFloor floor = (ProximiioFloor) networkObject;
                        if (floor.hasFloorPlan()) return floor;
                    }
                    nearestFloor = (ProximiioFloor) floors.get(0);
                }
        }

        return nearestFloor;
    }

    /**
     * With several floors, the first in Comparator order that has an indoor plan wins, otherwise
     * the normal nearest floor.
     */
    @Nullable
    private ProximiioFloor getNearestIndoorAtlasFloor(double lat, double lon, double accuracy) {
        ProximiioFloor nearestFloor = null;
        ProximiioPlace selectedPlace = getNearestPlace(lat, lon, accuracy);
        if (selectedPlace != null) {
            ArrayList<ProximiioNetworkObject> floors = selectedPlace.getChildren();
            switch (floors.size()) {
                case 0:
                    break;
                case 1:
                    nearestFloor = (ProximiioFloor) floors.get(0);
                    break;
                default:
                    List<ProximiioFloor> floorsReplica = new ArrayList<>(floors.size());
                    for (ProximiioNetworkObject networkObject : floors) floorsReplica.add((ProximiioFloor) networkObject);
                    Collections.sort(floorsReplica, new ProximiioFloor.Comparator());
                    for (ProximiioFloor floor : floorsReplica) {
                        if (floor.getIndoorAtlasFloorPlanID() != null) return floor;
                    }
                    nearestFloor = getNearestFloor(selectedPlace);
            }
        }
        return nearestFloor;
    }

    /**
     * Only numbered floors with a plan count; the choice moves toward zero without crossing it:
     * numbers 2, -1, 0 in that order take 2, skip -1, then replace 2 with 0.
     */
    @Nullable
    private ProximiioFloor getZeroFloor(ArrayList<ProximiioNetworkObject> floors) {
        ProximiioFloor selectedFloor = null;
        for (ProximiioNetworkObject networkObject : floors) {
            ProximiioFloor floor = (ProximiioFloor) networkObject;
            Integer floorNumber = floor.getFloorNumber();
            if (floorNumber != null && floor.hasFloorPlan() && (selectedFloor == null || (selectedFloor.getFloorNumber() != null &&
                    ((selectedFloor.getFloorNumber() < 0 && floorNumber <= 0 && floorNumber > selectedFloor.getFloorNumber()) ||
                            (selectedFloor.getFloorNumber() > 0 && floorNumber >= 0 && floorNumber < selectedFloor.getFloorNumber()))))) {
                selectedFloor = floor;
            }
        }
        return selectedFloor;
    }

    // Filters

    private boolean checkBluetoothNeeded(double lat, double lon, double accuracy, @Nullable ProximiioInput possibleInput) {
        boolean needBluetooth = false;

        if (currentApplication != null && (currentApplication.isEddystones() || currentApplication.isIBeacons()) && !forceBluetooth) {
            if (possibleInput != null) needBluetooth = bluetoothNeeded(lat, lon, accuracy, possibleInput);
            else needBluetooth = bluetoothNeeded(lat, lon, accuracy);
            if (!needBluetooth && proximiioBLEScan != null) destroyBLEScan();
            else if (needBluetooth && proximiioBLEScan == null) createBLEScan();
        }

        return needBluetooth;
    }

    /**
     * Only inputs with a device filter count, within max(2 × accuracy, 250 m) of the fix.
     */
    private boolean bluetoothNeeded(double lat, double lon, double accuracy, ProximiioInput input) {
        boolean needBluetooth = false;

        if (input.getDeviceFilter() != null) {
            float[] distance = new float[1];
            Location.distanceBetween(lat, lon, input.getLat(), input.getLon(), distance);

            if (distance[0] < Math.max(2.0 * accuracy, POWER_SAVE_TRIGGER_DISTANCE)) {
                needBluetooth = true;
            }
        }

        return needBluetooth;
    }

    /**
     * True as soon as one input needs Bluetooth.
     */
    private boolean bluetoothNeeded(double lat, double lon, double accuracy) {
        boolean needBluetooth = false;
        for (ProximiioNetworkObject networkObject : inputs) {
            ProximiioInput possibleInput = (ProximiioInput) networkObject;
            if (bluetoothNeeded(lat, lon, accuracy, possibleInput)) {
                needBluetooth = true;
                break;
            }
        }
        return needBluetooth;
    }

    // Beacon and device evaluation

    void evaluateDevices(Set<ProximiioBLEDevice> scanDevices, boolean halfWayCheck) {
        // An empty full scan means no devices; an empty halfway scan keeps the previous answer.
        devicesAvailable = !scanDevices.isEmpty() || (devicesAvailable && halfWayCheck);
        if (currentApplication != null && !scanDevices.isEmpty() && (!halfWayCheck || scanDevices.size() >= lastDevices)) {
            if (!halfWayCheck) {
                ProximiioBLEDevice oldDevice = currentDevice;
                // A device with unknown input or distance is replaced by any scanned device;
                // otherwise the challenger rule applies, so the result is never null here.
                for (ProximiioBLEDevice scanDevice : scanDevices) {
                    if (currentDevice == null || currentDevice.getInput() == null || currentDevice.getDistance() == null ||
                            scanDevice.getDistance() * NEAREST_DEVICE_CHALLENGER_ACCURACY_MULTIPLIER < currentDevice.getDistance()) {
                        currentDevice = scanDevice;
                    }
                }
                lastDevices = scanDevices.size();

                ProximiioInput input = currentDevice.getInput();

                // A new nearest device with a known input may move floor and department.
                if (input != null && oldDevice != currentDevice) checkCurrentDepartment();

                // Without trilateration, the nearest device's input position is the fix, using its
                // distance as accuracy.
                if (!currentApplication.isBluetoothTrilateration() && input != null && (positioningDepartment == null || positioningDepartment.isIBeacons() || positioningDepartment.isEddystones())) {
                    double positioningAccuracy = currentDevice.getDistance();
                    if (positioningDepartment != null) {
                        // If the department does not allow the nearest device's type, the nearest
                        // compatible device in the same area is used, or no fix if none.
                        ProximiioInput.InputType restriction = null;
                        if (!positioningDepartment.isEddystones() && input.getInputType() == ProximiioInput.InputType.EDDYSTONE) restriction = ProximiioInput.InputType.EDDYSTONE;
                        else if (!positioningDepartment.isIBeacons() && input.getInputType() == ProximiioInput.InputType.IBEACON) restriction = ProximiioInput.InputType.IBEACON;
                        if (restriction != null) {
                            Set<ProximiioBLEDevice> compatibleDevices = getDepartmentDevices(scanDevices, currentDevice, restriction);
                            ProximiioBLEDevice nearestDevice = null;
                            for (ProximiioBLEDevice compatibleDevice : compatibleDevices) {
                                if (nearestDevice == null || compatibleDevice.getDistance() < nearestDevice.getDistance())
                                    nearestDevice = compatibleDevice;
                            }
                            if (nearestDevice != null) {
                                input = nearestDevice.getInput();
                                positioningAccuracy = nearestDevice.getDistance();
                            } else input = null;
                        }
                    }

                    if (input != null)
                        positionUpdate(input.getLat(), input.getLon(), positioningAccuracy, input, null, ProximiioGeofence.EventType.BEACON, halfWayCheck);
                }
            }

            // Trilateration builds weighted points from pairs of compatible devices, then averages
            // them.
            if (currentDevice != null && currentDevice.getInput() != null && currentDevice.getDistance() != null && currentApplication.isBluetoothTrilateration() && (positioningDepartment == null || positioningDepartment.isEddystones() || positioningDepartment.isIBeacons())) {

                List<double[]> inputLocations = new ArrayList<>();
                ProximiioInput.InputType restriction = null;

                // A department excludes the beacon type it does not use; only one type is
                // excluded, Eddystone first.
                if (positioningDepartment != null) {
                    if (!positioningDepartment.isEddystones()) restriction = ProximiioInput.InputType.EDDYSTONE;
                    else if (!positioningDepartment.isIBeacons()) restriction = ProximiioInput.InputType.IBEACON;
                }

                Set<ProximiioBLEDevice> compatibleDevices = getDepartmentDevices(scanDevices, currentDevice, restriction);

                // The inner loop stops once innerIndex passes outerIndex, so each unordered pair
                // is taken once and never a device with itself: three devices give three pairs.
                int outerIndex = 0;
                for (ProximiioBLEDevice outerDevice : compatibleDevices) {
                    int innerIndex = 0;
                    for (ProximiioBLEDevice innerDevice : compatibleDevices) {
                        innerIndex++;
                        if (innerIndex > outerIndex) break;
                        ProximiioInput outerInput = outerDevice.getInput();
                        ProximiioInput innerInput = innerDevice.getInput();
                        if (outerInput != null && innerInput != null) {
                            double outerLat = outerInput.getLat();
                            double outerLon = outerInput.getLon();
                            double outerDistance = outerDevice.getDistance();
                            double innerLat = innerInput.getLat();
                            double innerLon = innerInput.getLon();
                            double innerDistance = innerDevice.getDistance();
                            // Get point between inputs which matches the distance to each
                            float[] results = new float[3];
                            Location.distanceBetween(outerLat, outerLon, innerLat, innerLon, results);
                            double distance = results[0];
                            float initialBearing = results[1];
                            float finalBearing = results[2];
                            // The point lies along the line in proportion to the estimates: inputs
                            // 10 m apart with estimates 2 m and 3 m give a point 4 m from the
                            // outer input.
                            double perimeterDistance = distance * (outerDistance / (outerDistance + innerDistance));
                            double perimeterBearing = Math.toRadians((initialBearing + finalBearing) * 0.5);
                            // Simplify the math - no great circle here
                            double standardLatDis = 111111.0;
                            double perimeterLat = outerLat + perimeterDistance * Math.cos(perimeterBearing) / standardLatDis;
                            double perimeterLon = outerLon + perimeterDistance * Math.sin(perimeterBearing) / (standardLatDis * Math.cos(Math.toRadians(outerLat)));
                            // Nearer pairs weigh more: with 2 m and 3 m the weight is 0.5.
                            double weight = 1 / Math.min(outerDistance, innerDistance);
                            inputLocations.add(new double[]{perimeterLat, perimeterLon, weight});
                        }
                    }
                    outerIndex++;
                }

                // A single device gives no pairs, so its own position is used with weight
                // 1/distance.
                if (compatibleDevices.size() == 1) {
                    ProximiioBLEDevice device = compatibleDevices.iterator().next();
                    if (device.getInput() != null)
                        inputLocations.add(new double[]{device.getInput().getLat(), device.getInput().getLon(), 1 / device.getDistance()});
                }

                // The last indoor fix joins with a fixed weight 0.5 when one exists.
                if (currentApplication != null && currentApplication.isIndoorAtlas() && (lastIndoorAtlasLat != 0 || lastIndoorAtlasLon != 0))
                    inputLocations.add(new double[]{lastIndoorAtlasLat, lastIndoorAtlasLon, 0.5});

                // Weighted mean: points weighted 0.5 and 0.25 get factors 2/3 and 1/3.
                if (!inputLocations.isEmpty()) {
                    double totalWeight = 0;
                    for (double[] location : inputLocations) {
                        totalWeight += location[2];
                    }

                    double finalLat = 0;
                    double finalLon = 0;
                    for (double[] location : inputLocations) {
                        double factor = location[2] / totalWeight;
                        finalLat += factor * location[0];
                        finalLon += factor * location[1];
                    }

                    // A fix from a single device and no other point is reported as BEACON, any mix
                    // as TRILATERATED.
                    positionUpdate(finalLat, finalLon, TRILATERATION_ACCURACY_MULTIPLIER * currentDevice.getDistance(), currentDevice.getInput(), compatibleDevices,
                            compatibleDevices.size() == 1 && inputLocations.size() == 1 ? ProximiioGeofence.EventType.BEACON : ProximiioGeofence.EventType.TRILATERATED, halfWayCheck);
                }
            }
        }
    }

    /**
     * Exclusive-trilateration departments keep only devices in that department; other departments
     * keep devices whose input's floor is the department's floor; without an input or department
     * the scan is returned unfiltered.
     */
    private Set<ProximiioBLEDevice> getDepartmentDevices(Set<ProximiioBLEDevice> scanDevices, ProximiioBLEDevice device, @Nullable ProximiioInput.InputType restriction) {
        if (device.getInput() != null) {
            ProximiioDepartment department = (ProximiioDepartment) device.getInput().getParent();
            if (department != null && (!department.isExclusiveTrilateration() || department.getParent() != null)) {
                scanDevices = filterDevicesByParent(scanDevices, department.isExclusiveTrilateration() ? department : department.getParent(), department.isExclusiveTrilateration() ? 1 : 2, restriction);
            }
        }
        return scanDevices;
    }

    /**
     * getParents(levelsUp)[levelsUp - 1] is the ancestor levelsUp steps up: 1 is the department, 2
     * the floor; devices of the restricted type are left out.
     */
    private Set<ProximiioBLEDevice> filterDevicesByParent(Set<ProximiioBLEDevice> scanDevices, ProximiioNetworkObject nearParent, int levelsUp, @Nullable ProximiioInput.InputType restriction) {
        Set<ProximiioBLEDevice> devices = new HashSet<>(scanDevices.size());
        for (ProximiioBLEDevice bleDevice : scanDevices) {
            ProximiioInput input = bleDevice.getInput();
            if (input != null && input.getParents(levelsUp)[levelsUp - 1] == nearParent && (restriction == null || bleDevice.getType() != restriction))
                devices.add(bleDevice);
        }
        return devices;
    }

    private void checkCurrentDepartment() {
        ProximiioInput input = currentDevice.getInput();
        if (input != null) checkCurrentDepartment(input, input.getLat(), input.getLon(), currentDevice.getDistance(), ProximiioGeofence.EventType.BEACON);
    }

    /**
     * The input's grandparent is its floor and its parent its department; a floor change also
     * carries the department.
     */
    void checkCurrentDepartment(ProximiioInput currentInput, double lat, double lon, @Nullable Double accuracy, ProximiioGeofence.EventType eventType) {
        if (currentInput != null) {
            ProximiioFloor newFloor = (ProximiioFloor) currentInput.getParents(2)[1];
            ProximiioDepartment newDepartment = (ProximiioDepartment) currentInput.getParent();
            if (currentFloor != newFloor) changeFloor(newFloor, lat, lon, accuracy, currentInput, eventType, newDepartment);
            else if (currentDepartment != newDepartment) changeDepartment(newDepartment);
        }
    }

    void lostDevice(ProximiioBLEDevice device) {
        if (device == currentDevice) clearCurrentDevice();
    }

    /**
     * Resetting the device coordinates keeps the next beacon fix from being taken as a repeat, and
     * zero devices lets the next halfway scan through.
     */
    void clearCurrentDevice() {
        currentDevice = null;
        lastDeviceLat = 0;
        lastDeviceLon = 0;
        lastDevices = 0;
    }

    // Applications

    void tokenApplicationSet(@NonNull String tokenApp) {
        String application = ProximiioStorage.getApp(context);
        if (!applications.isEmpty() && (currentApplication == null || application == null || !currentApplication.getID().equals(application)))
            matchAppID(tokenApp, "Selecting the application specified by auth key");
    }

    /**
     * Re-applies only a new application, unless forced by noBLECheck; it sets up native, beacon
     * and indoor positioning, then the network schedule and permissions.
     */
    private void setCurrentApplication(@Nullable ProximiioApplication application, boolean noBLECheck) {
        if (application != currentApplication || noBLECheck) {
            currentApplication = application;
            if (application != null) {
                // The first application starts the network load, or in remote mode waits for a
                // native fix first.
                if (!firstApplication) {
                    firstApplication = true;
                    if (application.isRemoteMode()) tempLocationing = true;
                    else proximiioNetwork.load();
                }
                if (application.isNativePositioning() || application.isRemoteMode()) {
                    if (!application.isEddystones() && !application.isIBeacons()) {
                        // setNativeIgnore(0) creates native location only when none exists, so an
                        // existing one is refreshed for the new application instead.
                        boolean forceRefreshNeeded = proximiioLocation != null;
                        setNativeIgnore(0);
                        if (forceRefreshNeeded)
                            ProximiioLocation.appRefresh(this, proximiioLocation, proximiioLocationPermissions);
                    }
                    else {
                        // With beacons, native location starts after half the activation time; a
                        // pending temporary callback is refreshed.
                        boolean refreshCallback = tempNativePermissions != null;
                        setNativeIgnore(application.getNativeActivationTime() / 2);
                        if (refreshCallback)
                            ProximiioLocation.appRefresh(this, null, proximiioLocationPermissions);
                    }
                }
            }
            // Native location is closed when the application does not use it.
            if ((application == null || (!application.isNativePositioning() && !application.isRemoteMode())) && proximiioLocation != null) {
                proximiioLocation.destroy();
                proximiioLocation = null;
            }
            if (application != null && (application.isEddystones() || application.isIBeacons())) {
                if (proximiioBLEScan == null) createBLEScan();
                else {
                    proximiioBLEScan.setApplication();
                }
            }
            else if (proximiioBLEScan != null) destroyBLEScan();
            // True lets indoor positioning start before any floor is known.
            updateIndoorAtlas(true);
            if (loggedIn) syncNetworkInterval();
            proximiioLocationPermissions.applicationLoaded();
            if (application != null) api.api("io.prinedex.proximiiolibrary.action.ACTIVATED_APPLICATION", application);
        }
    }

    void setCurrentApplication(@Nullable ProximiioApplication application) {
        setCurrentApplication(application, false);
    }

    /**
     * With none current: no stored choice takes this application; a stored application ID must
     * match, else the auth key's application must match.
     */
    void addApplication(ProximiioApplication application) {
        applications.add(application);
        api.api("io.prinedex.proximiiolibrary.action.ADDED_APPLICATION", application);
        if (currentApplication == null) {
            String appID = ProximiioStorage.getApp(context);
            String tokenApp = ProximiioStorage.getTokenApplication(context);
            if (appID == null && tokenApp == null) setCurrentApplication(application);
            else if (appID != null) {
                if (application.getID().equals(appID))
                    setCurrentApplication(application);
            }
            else if (application.getID().equals(tokenApp))
                setCurrentApplication(application);
        }
    }

    /**
     * Updates the stored object in place; a change in trilateration mode drops the current device
     * and the current application is re-applied.
     */
    void updateApplication(ProximiioApplication application) {
        ProximiioApplication existingApp = null;
        for (ProximiioApplication existingApplication : applications) {
            if (existingApplication.getID().equals(application.getID())) {
                existingApp = existingApplication;
                boolean previousSetting = existingApp.isBluetoothTrilateration();
                existingApp.update(application);
                if (currentApplication == existingApp && previousSetting != existingApp.isBluetoothTrilateration())
                    currentDevice = null;
                if (currentApplication == existingApp) setCurrentApplication(existingApp, true);
                break;
            }
        }
        if (existingApp != null)
            api.api("io.prinedex.proximiiolibrary.action.UPDATED_APPLICATION", existingApp);
        else {
            // An unknown ID is added as a new application.
            Log.w(TAG, "Received ProximiioApplication update but no corresponding ID was found! Adding instead.");
            addApplication(application);
        }
    }

    boolean matchAppID(String targetID, String description) {
        for (ProximiioApplication application : applications) {
            if (application.getID().equals(targetID)) {
                setCurrentApplication(application);
                return true;
            }
        }
        return false;
    }

    /**
     * Removing by index then breaking keeps the loop valid; a deleted current application is
     * replaced.
     */
    void deleteApplication(String id) {
        for (int i = 0; i < applications.size(); i++) {
            ProximiioApplication application = applications.get(i);
            if (application.getID().equals(id)) {
                applications.remove(i);
                if (currentApplication == application) {
                    String authKeyApp = ProximiioStorage.getTokenApplication(context);
                    if (applications.isEmpty()) {
                        Log.w(TAG, "No new applications available!");
                        setCurrentApplication(null);
                    }
                    else if (authKeyApp == null || application.getID().equals(authKeyApp)) setCurrentApplication(applications.get(0));
                    else {
                        boolean matched = matchAppID(authKeyApp, "Selecting the application specified by auth key");
                        if (!matched) {
                            Log.w(TAG, "Auth token belongs to a deleted application, please use an auth token from an existing application.");
                            setCurrentApplication(applications.get(0));
                        }
                    }
                }
                api.api("io.prinedex.proximiiolibrary.action.REMOVED_APPLICATION", application);
                break;
            }
        }
    }

    /**
     * Called after all applications load; if none was selected, the auth key's application is
     * tried, then the first one.
     */
    void applicationsLoaded() {
        initStatus = InitStatus.APPLICATIONS;
        if (currentApplication == null && !applications.isEmpty()) {
            boolean matched = false;
            if (ProximiioStorage.getApp(context) != null) {
                Log.w(TAG, "Application specified by API not found!");
                String authKeyApp = ProximiioStorage.getTokenApplication(context);
                if (authKeyApp != null) {
                    matched = matchAppID(authKeyApp, "Selecting the application specified by auth key");
                    if (!matched)
                        Log.w(TAG, "Auth token belongs to a deleted application, please use an auth token from an existing application.");
                }
            }
            else Log.w(TAG, "Auth token belongs to a deleted application, please use an auth token from an existing application.");
            if (!matched) setCurrentApplication(applications.get(0));
        }
    }

    /**
     * Each loaded callback sets its stage directly, without the ordering check used in
     * loginSucceeded.
     */
    void placesLoaded() {
        initStatus = InitStatus.PLACES;
    }

    void floorsLoaded() {
        initStatus = InitStatus.FLOORS;
    }

    void departmentsLoaded() {
        initStatus = InitStatus.DEPARTMENTS;
    }

    void inputsLoaded() {
        initStatus = InitStatus.INPUTS;
    }

    void geofencesLoaded() {
        initStatus = InitStatus.GEOFENCES;
    }

    // Locations, floors, departments, etc.

    void updateNetworkObject(ProximiioNetworkObject newNetworkObject) {
        ArrayList<ProximiioNetworkObject> list = networkMap.get(newNetworkObject.getType());
        ProximiioNetworkObject networkObject = null;
        for (ProximiioNetworkObject localNetworkObject : list) {
            if (localNetworkObject.getID().equals(newNetworkObject.getID())) {
                networkObject = localNetworkObject;
                boolean changedNetwork = networkObject.update(newNetworkObject);
                // A true result re-links the parent; descendant descriptions are rebuilt in either
                // case, since names may have changed.
                if (changedNetwork) setParent(networkObject);
                for (ProximiioNetworkObject lowerNetworkObject : networkObject.getAllChildren()) setDescription(lowerNetworkObject);
                switch (networkObject.getType()) {
                    case PLACES:
                        break;
                    case FLOORS:
                        // Re-applying the same floor and department refreshes geofences and indoor
                        // positioning for the new data.
                        if (currentFloor == networkObject) changeFloor(currentFloor, lastLat, lastLon, lastAccuracy, null, lastType, currentDepartment);
                        break;
                    case DEPARTMENTS:
                        // A positioning department that no longer has isModifyPositioning is
                        // cleared.
                        if (positioningDepartment == networkObject) changePositioningDepartment(positioningDepartment.isModifyPositioning() ? positioningDepartment : null);
                        if (currentDepartment == networkObject) {
                            changeDepartment(currentDepartment);
                            // When its network changed, the floor moves to the department's new
                            // parent.
                            if (changedNetwork) changeFloor((ProximiioFloor) currentDepartment.getParent(), lastLat, lastLon, lastAccuracy, null, lastType, currentDepartment);
                        }
                        break;
                    case INPUTS:
                        ProximiioInput input = (ProximiioInput) networkObject;
                        ProximiioBLEDeviceFilter filter = input.getDeviceFilter();
                        if (filter != null) {
                            // An input that gains a filter joins the filters before the scanner
                            // matches again.
                            if (!filters.contains(input)) filters.add(input);
                            // Unless the scanner reports the change itself, a moved input matching
                            // the current device moves floor and department.
                            if ((proximiioBLEScan == null || !proximiioBLEScan.inputChanged(input))
                                    && changedNetwork && currentDevice != null && filter.equals(currentDevice))
                                checkCurrentDepartment();
                            // After a native fix, the changed input may start or stop the scanner.
                            if (nativeUpdated) checkBluetoothNeeded(lastLat, lastLon, lastAccuracy, input);
                        }
                        else {
                            // An input that lost its filter leaves the scanner and filters.
                            if (proximiioBLEScan != null) proximiioBLEScan.inputRemoved(input);
                            filters.remove(input);
                        }
                        break;
                    case GEOFENCES:
                        geofencesUpdated = true;
                        break;
                }
                break;
            }
        }
        if (networkObject != null) dataChanged(newNetworkObject.getType(), ProximiioFirebase.Request.UPDATE, networkObject);
        else addNetworkObject(newNetworkObject);
    }

    /**
     * Unlinks the object, undoes its effects on floor, department, filters or entered geofences,
     * then removes it and returns it, or null if the ID is unknown.
     */
    @Nullable ProximiioNetworkObject deleteNetworkObject(String id, ProximiioNetworkObject.ObjectType objectType) {
        ArrayList<ProximiioNetworkObject> list = networkMap.get(objectType);
        ProximiioNetworkObject networkObject = null;
        for (int i = 0; i < list.size(); i++) {
            networkObject = list.get(i);
            if (networkObject.getID().equals(id)) {
                deleteNetworkObject(networkObject);
                switch (objectType) {
                    case PLACES:
                        break;
                    case FLOORS:
                        if (currentFloor == networkObject) changeFloor(null, lastLat, lastLon, lastAccuracy, null, lastType, null);
                        break;
                    case DEPARTMENTS:
                        if (positioningDepartment == networkObject) changePositioningDepartment(null);
                        if (currentDepartment == networkObject) changeDepartment(null);
                        break;
                    case INPUTS:
                        ProximiioInput input = (ProximiioInput) networkObject;
                        if (input.getDeviceFilter() != null) {
                            if (proximiioBLEScan != null) proximiioBLEScan.inputRemoved(input);
                            filters.remove(input);
                            if (nativeUpdated) checkBluetoothNeeded(lastLat, lastLon, lastAccuracy, input);
                        }
                        break;
                    case GEOFENCES:
                        ProximiioGeofence geofence = (ProximiioGeofence) networkObject;
                        if (geofence.isEntered()) {
                            // An entered geofence being deleted reports an exit with type DELETED.
                            Long dwellTime = geofenceEvent(lastLat, lastLon, lastAccuracy, geofence, null, null, ProximiioGeofence.Event.EXIT, ProximiioGeofence.EventType.DELETED);
                            api.api("io.prinedex.proximiiolibrary.action.GEOFENCE_EXIT", geofence, dwellTime);
                            geofencesEntered.remove(geofence);
                        }
                        break;
                }
                list.remove(i);
                break;
            }
            // Reset after each miss so the method returns null when no ID matches.
            networkObject = null;
        }
        return networkObject;
    }

    /**
     * Detaches the object from its parent and all its children; children are visited from the end
     * so index i stays valid if removeChild shrinks the same list.
     */
    private void deleteNetworkObject(ProximiioNetworkObject networkObject) {
        ProximiioNetworkObject parent = networkObject.getParent();
        if (parent != null) {
            parent.removeChild(networkObject);
            networkObject.setParent(null);
        }
        ArrayList<ProximiioNetworkObject> children = networkObject.getChildren();
        for (int i = children.size() - 1; i >= 0; i--) {
            ProximiioNetworkObject child = children.get(i);
            child.setParent(null);
            networkObject.removeChild(child);
        }
    }

    /**
     * Appends to the type's list, links to a loaded parent and adopts loaded children that were
     * waiting for this parent's ID.
     */
    void addNetworkObject(ProximiioNetworkObject networkObject) {
        ProximiioNetworkObject.ObjectType objectType = networkObject.getType();
        networkMap.get(objectType).add(networkObject);
        setParent(networkObject);
        for (ProximiioNetworkObject.ObjectType type : children.get(objectType)) {
            for (ProximiioNetworkObject localNetworkObject : networkMap.get(type)) {
                String parentId = localNetworkObject.getParentID();
                if (parentId != null && localNetworkObject.getParent() == null && parentId.equals(networkObject.getID())) setParentChild(networkObject, localNetworkObject);
            }
        }
        switch (objectType) {
            case PLACES:
                break;
            case FLOORS:
                break;
            case DEPARTMENTS:
                break;
            case INPUTS:
                ProximiioInput input = (ProximiioInput) networkObject;
                if (input.getDeviceFilter() != null) {
                    filters.add(input);
                    if (proximiioBLEScan != null) proximiioBLEScan.inputAdded(input);
                    if (nativeUpdated) checkBluetoothNeeded(lastLat, lastLon, lastAccuracy, input);
                }
                break;
            case GEOFENCES:
                geofencesUpdated = true;
                ProximiioGeofence geofence = (ProximiioGeofence) networkObject;
                // A geofence already marked entered rejoins the entered list.
                if (geofence.isEntered()) geofencesEntered.add(geofence);
                break;
        }
        dataChanged(objectType, ProximiioFirebase.Request.CREATE, networkObject);
    }

    /**
     * Links to the first object of the parent type with the matching ID; nothing happens when the
     * parent is not loaded yet.
     */
    private void setParent(ProximiioNetworkObject childCandidate) {
        String parentId = childCandidate.getParentID();
        if (parentId != null) {
            ProximiioNetworkObject.ObjectType objectType = parents.get(childCandidate.getType());
            if (objectType != null) {
                ArrayList<ProximiioNetworkObject> list = networkMap.get(objectType);
                for (ProximiioNetworkObject parentCandidate : list) {
                    if (parentId.equals(parentCandidate.getID())) {
                        setParentChild(parentCandidate, childCandidate);
                        break;
                    }
                }
            }
        }
    }

    private void setParentChild(ProximiioNetworkObject parent, ProximiioNetworkObject child) {
        child.setParent(parent);
        parent.addChild(child);
        setDescription(child);
    }

    /**
     * Joins up to three ancestor names, nearest first, stopping at the first missing one: an input
     * in department Lobby, floor Ground, place HQ gets "Lobby, Ground, HQ".
     */
    private void setDescription(ProximiioNetworkObject networkObject) {
        ProximiioNetworkObject[] parents = networkObject.getParents(3);
        StringBuilder stringBuilder = new StringBuilder();
        for (ProximiioNetworkObject parent : parents) {
            if (parent == null) break;
            if (stringBuilder.length() != 0) stringBuilder.append(", ");
            stringBuilder.append(parent.getName());
        }
        networkObject.setExtraDescription(stringBuilder.toString());
    }

    // Data has changed

    void dataChanged(ProximiioNetworkObject.ObjectType objectType, ProximiioFirebase.Request request, ProximiioNetworkObject networkObject) {
        switch (objectType) {
            case PLACES:
                switch (request) {
                    case CREATE:
                        api.api("io.prinedex.proximiiolibrary.action.ADDED_PLACE", networkObject);
                        break;
                    case UPDATE:
                        api.api("io.prinedex.proximiiolibrary.action.UPDATED_PLACE", networkObject);
                        break;
                    case DELETE:
                        api.api("io.prinedex.proximiiolibrary.action.REMOVED_PLACE", networkObject);
                        break;
                }
                break;
            case FLOORS:
                switch (request) {
                    case CREATE:
                        api.api("io.prinedex.proximiiolibrary.action.ADDED_FLOOR", networkObject);
                        break;
                    case UPDATE:
                        api.api("io.prinedex.proximiiolibrary.action.UPDATED_FLOOR", networkObject);
                        break;
                    case DELETE:
                        api.api("io.prinedex.proximiiolibrary.action.REMOVED_FLOOR", networkObject);
                        break;
                }
                break;
            case DEPARTMENTS:
                switch (request) {
                    case CREATE:
                        api.api("io.prinedex.proximiiolibrary.action.ADDED_DEPARTMENT", networkObject);
                        break;
                    case UPDATE:
                        api.api("io.prinedex.proximiiolibrary.action.UPDATED_DEPARTMENT", networkObject);
                        break;
                    case DELETE:
                        api.api("io.prinedex.proximiiolibrary.action.REMOVED_DEPARTMENT", networkObject);
                        break;
                }
                break;
            case INPUTS:
                switch (request) {
                    case CREATE:
                        api.api("io.prinedex.proximiiolibrary.action.ADDED_INPUT", networkObject);
                        break;
                    case UPDATE:
                        api.api("io.prinedex.proximiiolibrary.action.UPDATED_INPUT", networkObject);
                        break;
                    case DELETE:
                        api.api("io.prinedex.proximiiolibrary.action.REMOVED_INPUT", networkObject);
                        break;
                }
                break;
            case GEOFENCES:
                switch (request) {
                    case CREATE:
                        api.api("io.prinedex.proximiiolibrary.action.ADDED_GEOFENCE", networkObject);
                        break;
                    case UPDATE:
                        api.api("io.prinedex.proximiiolibrary.action.UPDATED_GEOFENCE", networkObject);
                        break;
                    case DELETE:
                        api.api("io.prinedex.proximiiolibrary.action.REMOVED_GEOFENCE", networkObject);
                        break;
                }
                break;
        }
    }

    // Tools

    private void updateIndoorAtlas(boolean noFloorMode) {
        if (currentApplication != null && currentApplication.isIndoorAtlas() && currentApplication.getIndoorAtlasApiKey() !=
                null && currentApplication.getIndoorAtlasApiKeySecret() != null && (currentFloor != null || noFloorMode
        ) && (positioningDepartment == null || positioningDepartment.isIndoorAtlas())) {
            // A changed key or secret closes the helper so a new one starts with the new
            // credentials.
            if (proximiioIndoorAtlas != null && (!currentApplication.getIndoorAtlasApiKey().equals(proximiioIndoorAtlas.getApiKey()) || !currentApplication.getIndoorAtlasApiKeySecret().equals(proximiioIndoorAtlas.getApiSecret())))
                destroyIndoorAtlas();
            if (proximiioIndoorAtlas == null)
                proximiioIndoorAtlas = new ProximiioIndoorAtlas(context, currentApplication.getIndoorAtlasApiKey(),
                        currentApplication.getIndoorAtlasApiKeySecret(), this, foreground);
            // The floor plan ID is passed only when the current floor has one.
            if (currentFloor != null) {
                String indoorAtlasID = currentFloor.getIndoorAtlasFloorPlanID();
                if (indoorAtlasID != null) proximiioIndoorAtlas.setFloorPlanID(indoorAtlasID);
            }
        }
        else destroyIndoorAtlas();
    }

    private void destroyFirebase() {
        if (proximiioFirebase != null) {
            proximiioFirebase.destroy();
            proximiioFirebase = null;
        }
    }

    /**
     * Clears the last indoor fix so trilateration stops using a stale point.
     */
    private void destroyIndoorAtlas() {
        if (proximiioIndoorAtlas != null) {
            proximiioIndoorAtlas.destroy();
            proximiioIndoorAtlas = null;
            lastIndoorAtlasLat = 0;
            lastIndoorAtlasLon= 0;
        }
    }

    /**
     * Closing the scanner also drops the current device.
     */
    private void destroyBLEScan() {
        if (proximiioBLEScan != null) {
            proximiioBLEScan.destroy();
            proximiioBLEScan = null;
            clearCurrentDevice();
        }
    }

    /**
     * Keeps at most one scanner.
     */
    void createBLEScan() {
        if (proximiioBLEScan == null)
            proximiioBLEScan = new ProximiioBLEScan(this, context, proximiioNetwork, proximiioLocationPermissions, proximiioDatabase, api);
    }

    /**
     * Walks from the end so removing index i does not skip entries; exits geofences whose floor is
     * not current, or all when forced.
     */
    private void lostGeofences(double lat, double lon, @Nullable Double accuracy, @Nullable
        ProximiioInput input, ProximiioGeofence.EventType type, boolean forceExit) {
        for (int i = geofencesEntered.size() - 1; i >= 0; i--) {
            ProximiioGeofence geofence = geofencesEntered.get(i);
            // The grandparent of a geofence is its floor.
            ProximiioNetworkObject floor = geofence.getParents(2)[1];
            if (geofence.isEntered() && (forceExit || currentFloor != floor)) {
                Long dwellTime = geofenceEvent(lat, lon, accuracy, geofence, input, null, ProximiioGeofence.Event.EXIT, type);
                api.api("io.prinedex.proximiiolibrary.action.GEOFENCE_EXIT", geofence, dwellTime);

                geofence.setEntered(false, proximiioDatabase);
                geofencesEntered.remove(i);
            }
        }
    }

    void setDatabaseEventTimestamp(String timestamp) {
        ProximiioStorage.setDatabaseEventTimestamp(timestamp, context);
    }

    /**
     * Builds the event JSON, reads its dwell time, and sends the event with any listener metadata;
     * the dwell time is returned at once, or null when absent or unreadable.
     */
    @Nullable Long geofenceEvent(double lat, double lon, @Nullable Double accuracy, ProximiioGeofence geofence,
                             @Nullable ProximiioInput input, @Nullable Set<ProximiioBLEDevice> scanDevices, ProximiioGeofence.Event event, ProximiioGeofence.EventType eventType) {
        final JSONObject eventObject = ProximiioJSONHelper.getEventJSON(lat, lon, accuracy, geofence, input, scanDevices, event, eventType, proximiioNetwork.getID());
        Long dwellTime = null;
        if (eventObject != null) {
            if (eventObject.has("dwellTime")) {
                try {
                    dwellTime = eventObject.getLong("dwellTime");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            api.api("io.prinedex.proximiiolibrary.action.GEOFENCE_EVENT_METADATA", new ProximiioServiceAPI.APICallback() {
                @Override
                public void api(Object... args) {
                    JSONObject metadata = (JSONObject) args[0];
                    if (metadata != null && metadata.length() > 0) {
                        try {
                            // Metadata is placed under the event's data object before the event is
                            // sent.
                            eventObject.getJSONObject("data").put("metadata", metadata);
                            Log.d(TAG, "Got metadata: " + metadata);
                        } catch (JSONException e) {
                            Log.e(TAG, "No data object in event!", e);
                        }
                    }
                    proximiioNetwork.geofenceEvent(eventObject);
                }
            }, lat, lon, accuracy, geofence, dwellTime, input, event, eventType);
        }
        return dwellTime;
    }

    // Foreground

    void setForegroundStatus(boolean foreground) {
        this.foreground = foreground;
        if (proximiioBLEScan != null) proximiioBLEScan.setForeground(foreground);
        if (proximiioIndoorAtlas != null) proximiioIndoorAtlas.setForeground(foreground);
    }
}
