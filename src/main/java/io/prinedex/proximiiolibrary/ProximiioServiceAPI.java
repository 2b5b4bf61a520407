/*
 * Bridges the Proximiio service and the app that hosts it. Clients register ProximiioListener
 * callbacks under an instance key, and UI clients take permission and settings prompts. Commands
 * such as login, auth, choosing an application and editing objects are passed to the service and
 * ProximiioNetwork. Events come back through api: it first calls every registered listener while
 * listenersLock is held, then applies listener changes queued during that pass, then sends the
 * event as an Intent inside the app package when a receiver for it exists. A newly attached
 * listener is brought up to date by replaying the state the service has already loaded, and
 * geofence metadata requests with a callback end in resultReceiver, which merges JSON returned by
 * app receivers and hands it to the callback.
 */
package io.prinedex.proximiiolibrary;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class ProximiioServiceAPI {

    private static final String TAG = "ProximiioServiceAPI";

    private ProximiioService service;

    /**
     * True only while api is iterating listeners; setListener and removeListener then write to the
     * queues instead of the map, so the HashMap is not modified while it is being iterated.
     */
    private boolean listenersLock;
    /**
     * Keyed by client instance string; a key may map to null, which still counts as a client for
     * hasClients and the foreground checks but is skipped when events are delivered.
     */
    private HashMap<String, ProximiioListener> listeners;
    /**
     * UI-capable clients, newest first, because setUIEnabled inserts at index 0 and apiUI only
     * talks to index 0.
     */
    private ArrayList<ProximiioAPI> uiClients;
    private Handler handler;
    /**
     * Posted on handler by other code; setListener cancels any pending run of it whenever a client
     * attaches.
     */
    private Runnable daemonRunnable;
    private Context context;

    // Listener changes made while listeners are being notified, applied afterwards
    private HashSet<String> removalQueue;
    /**
     * Holds the latest listener per instance waiting for the lock to clear; setListener and
     * removeListener keep this map and removalQueue disjoint, so the last call for an instance
     * wins.
     */
    private HashMap<String, ProximiioListener> additionQueue;

    /**
     * These lists are the caller's own references, stored by plain assignment, so they show
     * whatever the service loads into them; setListener casts their elements to the matching
     * subtype.
     */
    private ArrayList<ProximiioNetworkObject> places;
    private ArrayList<ProximiioNetworkObject> floors;
    private ArrayList<ProximiioNetworkObject> departments;
    private ArrayList<ProximiioNetworkObject> inputs;
    private ArrayList<ProximiioNetworkObject> geofences;
    private ArrayList<ProximiioApplication> applications;

    /**
     * Callbacks awaiting a broadcast result, keyed by the callback's hashCode, the same value
     * placed in the apiCallback extra so resultReceiver can find the callback again.
     */
    private SparseArray<APICallback> apiCallbacks;

    /**
     * Event actions for which at least one receiver in this package was found when this object was
     * constructed; filled once and never updated.
     */
    private HashSet<String> actions;

    private ProximiioNetwork proximiioNetwork;
    private ProximiioLocationPermissions proximiioLocationPermissions;

    /**
     * Receives the outcome of an api call made with a callback; for geofence metadata it gets one
     * value, the merged JSONObject, or null when the listeners' metadata could not be parsed.
     */
    interface APICallback {
        void api(Object... values);
    }

    /**
     * Null-listener entries count too, since only whether the map has any entries is checked.
     */
    boolean hasClients() {
        return !listeners.isEmpty();
    }

    /**
     * Keeps the caller's shared lists and collaborators, creates empty listener, queue and
     * callback containers, then probes which event actions have receivers.
     */
    ProximiioServiceAPI(ProximiioService service, Context context, Handler handler, Runnable daemonRunnable,
                        ProximiioNetwork proximiioNetwork, ProximiioLocationPermissions proximiioLocationPermissions,
                        ArrayList<ProximiioNetworkObject> places, ArrayList<ProximiioNetworkObject> floors,
                        ArrayList<ProximiioNetworkObject> departments, ArrayList<ProximiioNetworkObject> inputs,
                        ArrayList<ProximiioNetworkObject> geofences, ArrayList<ProximiioApplication> applications) {
        this.service = service;
        this.handler = handler;
        this.daemonRunnable = daemonRunnable;
        this.context = context;

        this.proximiioNetwork = proximiioNetwork;
        this.proximiioLocationPermissions = proximiioLocationPermissions;

        this.places = places;
        this.floors = floors;
        this.departments = departments;
        this.inputs = inputs;
        this.geofences = geofences;
        this.applications = applications;

        listeners = new HashMap<>();
        uiClients = new ArrayList<>();

        removalQueue = new HashSet<>();
        additionQueue = new HashMap<>();

        apiCallbacks = new SparseArray<>();

        actions = new HashSet<>();

        // Only broadcast actions that have a receiver registered in this package
        PackageManager packageManager = context.getPackageManager();
        // The probe intent carries only a package and an action, so queryBroadcastReceivers
        // reports receivers in this app that match that action; an action with none found is left
        // out of actions and api will skip its broadcast. Receivers that appear later are not
        // noticed because the check runs only here.
        Intent testIntent = new Intent();
        testIntent.setPackage(context.getPackageName());
        for (String action : ProximiioAPI.ALL_ACTIONS) {
            testIntent.setAction(action);
            if (!packageManager.queryBroadcastReceivers(testIntent, 0).isEmpty()) {
                actions.add(action);
            }
        }
    }

    private boolean checkAction (String action) {
        return actions.contains(action);
    }

    /**
     * Registers or replaces the listener for instance and immediately replays state the service
     * already holds, so a client attached late gets the same picture as one attached from the
     * start.
     */
    void setListener(String instance, @Nullable ProximiioListener listener) {
        handler.removeCallbacks(daemonRunnable);

        // Only the first entry into an empty map switches the service to foreground status;
        // replacing an existing key does not repeat that call.
        if (!listenersLock) {
            if (listeners.isEmpty())
                service.setForegroundStatus(true);
            listeners.put(instance, listener);
        } else {
            // During dispatch the change is queued; dropping a queued removal for the same
            // instance makes a remove-then-set sequence end with the listener set. The replay
            // below still runs now, and api later passes the queued pair back through this method.
            removalQueue.remove(instance);
            additionQueue.put(instance, listener);
        }

        if (listener != null) {

            // Each block below is gated on its own stage threshold compared against the current
            // InitStatus value, so only data from stages already reached is replayed.
            int status = service.getInitStatus().toInt();

            // Online login reports loggedIn(true), an offline-only login reports false, and if
            // neither holds nothing is sent.
            if (status >= ProximiioService.InitStatus.LOGIN.toInt()) {
                if (service.isLoggedIn())
                    listener.loggedIn(true);
                else if (service.isLoggedInOffline())
                    listener.loggedIn(false);
            }

            if (status >= ProximiioService.InitStatus.APPLICATIONS.toInt()) {
                // All known applications are announced before the active one is reported through
                // activatedApplication.
                for (ProximiioApplication app : applications) {
                    listener.addedApplication(app);
                }
                if (service.getCurrentApplication() != null) {
                    listener.activatedApplication(service.getCurrentApplication());
                }
            }

            if (status >= ProximiioService.InitStatus.PLACES.toInt()) {
                for (ProximiioNetworkObject network : places) {
                    // The casts assume each list holds only its own subtype, places only
                    // ProximiioPlace objects and so on for the lists below; another element type
                    // would throw ClassCastException here.
                    listener.addedPlace((ProximiioPlace) network);
                }
            }

            if (status >= ProximiioService.InitStatus.FLOORS.toInt()) {
                for (ProximiioNetworkObject network : floors) {
                    listener.addedFloor((ProximiioFloor) network);
                }
            }

            if (status >= ProximiioService.InitStatus.DEPARTMENTS.toInt()) {
                for (ProximiioNetworkObject network : departments) {
                    listener.addedDepartment((ProximiioDepartment) network);
                }
            }

            if (status >= ProximiioService.InitStatus.INPUTS.toInt()) {
                for (ProximiioNetworkObject network : inputs) {
                    listener.addedInput((ProximiioInput) network);
                }
            }

            if (status >= ProximiioService.InitStatus.GEOFENCES.toInt()) {
                for (ProximiioNetworkObject network : geofences) {
                    listener.addedGeofence((ProximiioGeofence) network);
                }
            }

            // Only after loading is DONE does the client get itemsLoaded followed by live state:
            // entered geofences, current floor and department, and the last position.
            if (status >= ProximiioService.InitStatus.DONE.toInt()) {

                listener.itemsLoaded();

                // Each geofence the device is already inside is replayed as an enter event, so the
                // new client knows its current geofences without having seen the original events.
                for (ProximiioGeofence geofence : service.getGeofencesEntered()) {
                    listener.geofenceEnter(geofence);
                }

                if (service.getCurrentFloor() != null)
                    listener.changedFloor(service.getCurrentFloor());

                if (service.getCurrentDepartment() != null)
                    listener.changedDepartment(service.getCurrentDepartment());

                // A position of exactly 0,0 is treated as no fix; for example lat 0 and lon 12.5
                // is still replayed, while 0 and 0 is not.
                if (service.getLastLat() != 0 || service.getLastLon() != 0)
                    listener.position(service.getLastLat(), service.getLastLon(), service.getLastAccuracy());

            }
        }
    }

    /**
     * Mirrors setListener: while api holds the lock the removal is queued and any queued addition
     * for the same instance is cancelled. Otherwise the key is dropped and, once no entries
     * remain, the service leaves foreground status; this also happens when the instance was never
     * registered and the map was already empty.
     */
    void removeListener(String instance) {
        if (!listenersLock) {
            listeners.remove(instance);
            if (listeners.isEmpty())
                service.setForegroundStatus(false);
        } else {
            additionQueue.remove(instance);
            removalQueue.add(instance);
        }
    }

    /**
     * The newest enabled client goes to the front so prompts reach it; the REQUEST_NETWORK below
     * is therefore delivered to this client.
     */
    void setUIEnabled(ProximiioAPI proximiioAPI, boolean enabled) {
        if (enabled) {
            uiClients.add(0, proximiioAPI);
            // Both the permission helper and the BLE scanner, if one exists, are told through
            // requestedProximiio, and a pending network need becomes a prompt through apiUI.
            proximiioLocationPermissions.requestedProximiio();
            if (proximiioNetwork.getNeedsNetwork())
                apiUI(ProximiioAPI.API_UI.REQUEST_NETWORK);

            if (service.getProximiioBLEScan() != null)
                service.getProximiioBLEScan().requestedProximiio();
        } else {
            // ArrayList.remove drops only the first occurrence, so a client enabled twice stays in
            // the list once after one disable.
            uiClients.remove(proximiioAPI);
        }
    }

    /**
     * When already logged in, online or offline, only LOGGED_IN with the online flag is sent
     * again; a login already in progress makes the call do nothing. Otherwise setLoggingIn is
     * called first, so a second call made during this login is ignored.
     */
    void login(String email, String password) {
        if (service.isLoggedIn() || service.isLoggedInOffline()) {
            api("io.prinedex.proximiiolibrary.action.LOGGED_IN", service.isLoggedIn());
        } else if (!service.isLoggingIn()) {
            service.setLoggingIn();
            // previousLogin compares these credentials with stored ones: SAME initialises the
            // database from the saved token, if one exists, before the network login starts;
            // DIFFERENT wipes stored login and account data; any other result leaves storage
            // alone.
            switch (service.previousLogin(email, password)) {
                case SAME:
                    String savedToken = ProximiioStorage.getToken(context);
                    if (savedToken != null)
                        service.initDatabase(savedToken);
                    break;
                case DIFFERENT:
                    ProximiioStorage.clearLogin(context);
                    ProximiioStorage.clearAccount(context);
                    break;
                default:
                    break;
            }
            // The offline flag is read after the switch, so it reflects any change initDatabase
            // made to the service's state.
            proximiioNetwork.login(email, password, service.isLoggedInOffline());
        }
    }

    /**
     * Same flow as login, keyed by an auth token; a SAME result initialises the database with the
     * token passed in rather than a stored one.
     */
    void auth(String authToken) {
        if (service.isLoggedIn() || service.isLoggedInOffline()) {
            api("io.prinedex.proximiiolibrary.action.LOGGED_IN", service.isLoggedIn());
        } else if (!service.isLoggingIn()) {
            service.setLoggingIn();
            switch (service.previousLogin(authToken)) {
                case SAME:
                    service.initDatabase(authToken);
                    break;
                case DIFFERENT:
                    ProximiioStorage.clearLogin(context);
                    ProximiioStorage.clearAccount(context);
                    break;
                default:
                    break;
            }
            proximiioNetwork.auth(authToken, service.isLoggedInOffline());
        }
    }

    /**
     * Unlike login and auth, no isLoggingIn guard is applied; the decision is left to
     * service.loginWithExisting, called with false.
     */
    void loginWithSaved() {
        if (service.isLoggedIn() || service.isLoggedInOffline()) {
            api("io.prinedex.proximiiolibrary.action.LOGGED_IN", service.isLoggedIn());
        } else {
            service.loginWithExisting(false);
        }
    }

    /**
     * The erase flag is set on the service before stopSelf is requested, so it is in place when
     * the service shuts down.
     */
    void destroy(boolean eraseData) {
        service.setEraseData(eraseData);
        service.stopSelf();
    }

    /**
     * Each edit or delete first calls service.firebaseNeeded and then forwards the change to
     * proximiioNetwork; the local lists are not changed here.
     */
    void editNetworkObject(ProximiioNetworkObject proximiioNetworkObject) {
        service.firebaseNeeded();
        proximiioNetwork.editNetworkObject(proximiioNetworkObject);
    }

    void editApplication(ProximiioApplication proximiioApplication) {
        service.firebaseNeeded();
        proximiioNetwork.editApplication(proximiioApplication);
    }

    void deleteNetworkObject(String id, ProximiioNetworkObject.ObjectType objectType) {
        service.firebaseNeeded();
        proximiioNetwork.deleteNetworkObject(id, objectType);
    }

    void deleteApplication(String id) {
        service.firebaseNeeded();
        proximiioNetwork.deleteApplication(id);
    }

    /**
     * Feeds a position supplied from outside through a CUSTOM input: only the first input whose ID
     * matches and whose type is CUSTOM is used, a matching ID of another type is passed over, and
     * no match means nothing happens.
     */
    void customInputPosition (String inputID, double lat, double lon, double accuracy) {
        for (ProximiioNetworkObject obj : inputs) {
            ProximiioInput input = (ProximiioInput) obj;
            if (input.getID().equals(inputID) && input.getInputType() == ProximiioInput.InputType.CUSTOM) {
                // The current device is cleared first, then the department check runs before the
                // position update, both tagged with EventType.CUSTOM.
                service.clearCurrentDevice();
                service.checkCurrentDepartment(input, lat, lon, accuracy, ProximiioGeofence.EventType.CUSTOM);
                service.positionUpdate(lat, lon, accuracy, input, null, ProximiioGeofence.EventType.CUSTOM, false);
                break;
            }
        }
    }

    /**
     * Passed straight to the network layer with no login or in-progress check.
     */
    void createUser(String authKey) {
        proximiioNetwork.createUser(authKey);
    }

    void register(String email, String password, String firstName, String lastName, String company,
                  String country, String background) {
        // While a registration is in progress, repeated calls do nothing; setRegistering is set
        // before the network request is made.
        if (!service.isRegistering()) {
            service.setRegistering();
            proximiioNetwork.register(email, password, firstName, lastName, company, country, background);
        }
    }

    /**
     * Acts only when the value changes. Turning forcing on creates a BLE scan first, so the
     * setForced call below has a scanner to reach; turning it off only updates a scanner that
     * already exists.
     */
    void setBLEForced(boolean bleForced) {
        if (bleForced != service.isForceBluetooth()) {
            service.setForceBluetooth(bleForced);
            if (bleForced)
                service.createBLEScan();
            if (service.getProximiioBLEScan() != null)
                service.getProximiioBLEScan().setForced(bleForced);
        }
    }

    void setApplication(@Nullable String applicationId) {
        String appID = ProximiioStorage.getApp(context);
        // Null-safe equality with the stored ID: stored "A" and requested "A" ends the call at
        // once, while stored "A" and requested null counts as a change and is saved.
        if (!(applicationId == null ? appID == null : applicationId.equals(appID))) {
            ProximiioStorage.setApp(applicationId, context);
            if (!applications.isEmpty()) {
                // With applications loaded, the requested ID is tried first; if it is null or
                // matchAppID rejects it, the application tied to the stored auth token is tried,
                // and only when both fail does the first loaded application become current. With
                // an empty list the ID is stored and nothing is selected.
                if ((applicationId == null) || !service.matchAppID(applicationId, "Selecting the application specified by API")) {
                    String auth = ProximiioStorage.getTokenApplication(context);
                    if (auth != null) {
                        if (service.matchAppID(auth, "Selecting the application specified by auth key")) {
                            return;
                        } else {
                            Log.w(TAG, "Auth token belongs to a deleted application, please use an auth token from an existing application.");
                        }
                    }
                    service.setCurrentApplication(applications.get(0));
                }
            }
        }
    }

    /**
     * These four result methods pass what the UI gathered back to the helper that asked:
     * permission, Play services and location results go to proximiioLocationPermissions, and the
     * Bluetooth answer goes to the BLE scanner when one exists.
     */
    void permissionResult(HashMap<String, Integer> results) {
        proximiioLocationPermissions.permissionResult(results);
    }

    void playServiceResult(int status) {
        proximiioLocationPermissions.playServiceResult(status);
    }

    void locationResult(int status) {
        proximiioLocationPermissions.locationResult(status);
    }

    void bluetoothResult() {
        if (service.getProximiioBLEScan() != null)
            service.getProximiioBLEScan().bluetoothRequestResult();
    }

    /**
     * Events sent without a callback take the general path with apiCallback null, so they are
     * never sent as ordered broadcasts.
     */
    void api(String eventType, Object... values) {
        api(eventType, null, values);
    }

    /**
     * Delivers one event in a fixed order: direct listener calls, then queued listener changes,
     * then an in-package broadcast or a direct callback. The layout of values depends on
     * eventType; for GEOFENCE_EVENT_METADATA it is lat, lon, accuracy, geofence, dwell time,
     * input, event and event type.
     */
    void api(String eventType, @Nullable APICallback apiCallback, Object... values) {

        // Set for the whole iteration, so a setListener or removeListener triggered from inside a
        // listener callback is queued instead of changing listeners mid-loop.
        listenersLock = true;
        // Collects metadata returned by listeners for GEOFENCE_EVENT_METADATA; for every other
        // event it stays empty and unused.
        JSONObject additionalMetadata = new JSONObject();
        for (ProximiioListener clientCallback : listeners.values()) {
            if (clientCallback != null) {
                // An event type with no case here reaches no listener, but may still be broadcast
                // if a receiver for it was found.
                switch (eventType) {
                    case "io.prinedex.proximiiolibrary.action.LOGGED_IN":
                        clientCallback.loggedIn((Boolean) values[0]);
                        break;
                    case "io.prinedex.proximiiolibrary.action.GEOFENCE_ENTER":
                        clientCallback.geofenceEnter((ProximiioGeofence) values[0]);
                        break;
                    case "io.prinedex.proximiiolibrary.action.GEOFENCE_EXIT":
                        clientCallback.geofenceExit((ProximiioGeofence) values[0], (Long) values[1]);
                        break;
                    case "io.prinedex.proximiiolibrary.action.LOGIN_FAILED":
                        clientCallback.loginFailed((ProximiioListener.LoginError) values[0]);
                        break;
                    case "io.prinedex.proximiiolibrary.action.POSITION":
                        clientCallback.position((double) values[0], (double) values[1], (Double) values[2]);
                        break;
                    case "io.prinedex.proximiiolibrary.action.FOUND_DEVICE":
                        clientCallback.foundDevice((ProximiioBLEDevice) values[0], (Boolean) values[1]);
                        break;
                    case "io.prinedex.proximiiolibrary.action.LOST_DEVICE":
                        clientCallback.lostDevice((ProximiioBLEDevice) values[0], (Boolean) values[1]);
                        break;
                    case "io.prinedex.proximiiolibrary.action.OUTPUT":
                        // Output is delivered twice to each listener, once as the JSONObject and
                        // once as its string form.
                        clientCallback.output((JSONObject) values[0]);
                        clientCallback.output(values[0].toString());
                        break;
                    case "io.prinedex.proximiiolibrary.action.REGISTERED":
                        clientCallback.registered();
                        break;
                    case "io.prinedex.proximiiolibrary.action.REGISTRATION_FAILED":
                        clientCallback.registrationFailed((ProximiioListener.RegistrationError) values[0]);
                        break;
                    case "io.prinedex.proximiiolibrary.action.CHANGED_FLOOR":
                        clientCallback.changedFloor((ProximiioFloor) values[0]);
                        break;
                    case "io.prinedex.proximiiolibrary.action.ADDED_PLACE":
                        clientCallback.addedPlace((ProximiioPlace) values[0]);
                        break;
                    case "io.prinedex.proximiiolibrary.action.ADDED_FLOOR":
                        clientCallback.addedFloor((ProximiioFloor) values[0]);
                        break;
                    case "io.prinedex.proximiiolibrary.action.ADDED_DEPARTMENT":
                        clientCallback.addedDepartment((ProximiioDepartment) values[0]);
                        break;
                    case "io.prinedex.proximiiolibrary.action.ADDED_INPUT":
                        clientCallback.addedInput((ProximiioInput) values[0]);
                        break;
                    case "io.prinedex.proximiiolibrary.action.ADDED_GEOFENCE":
                        clientCallback.addedGeofence((ProximiioGeofence) values[0]);
                        break;
                    case "io.prinedex.proximiiolibrary.action.ADDED_APPLICATION":
                        clientCallback.addedApplication((ProximiioApplication) values[0]);
                        break;
                    case "io.prinedex.proximiiolibrary.action.UPDATED_PLACE":
                        clientCallback.updatedPlace((ProximiioPlace) values[0]);
                        break;
                    case "io.prinedex.proximiiolibrary.action.UPDATED_FLOOR":
                        clientCallback.updatedFloor((ProximiioFloor) values[0]);
                        break;
                    case "io.prinedex.proximiiolibrary.action.UPDATED_DEPARTMENT":
                        clientCallback.updatedDepartment((ProximiioDepartment) values[0]);
                        break;
                    case "io.prinedex.proximiiolibrary.action.UPDATED_INPUT":
                        clientCallback.updatedInput((ProximiioInput) values[0]);
                        break;
                    case "io.prinedex.proximiiolibrary.action.UPDATED_GEOFENCE":
                        clientCallback.updatedGeofence((ProximiioGeofence) values[0]);
                        break;
                    case "io.prinedex.proximiiolibrary.action.UPDATED_APPLICATION":
                        clientCallback.updatedApplication((ProximiioApplication) values[0]);
                        break;
                    case "io.prinedex.proximiiolibrary.action.REMOVED_PLACE":
                        clientCallback.removedPlace((ProximiioPlace) values[0]);
                        break;
                    case "io.prinedex.proximiiolibrary.action.REMOVED_FLOOR":
                        clientCallback.removedFloor((ProximiioFloor) values[0]);
                        break;
                    case "io.prinedex.proximiiolibrary.action.REMOVED_DEPARTMENT":
                        clientCallback.removedDepartment((ProximiioDepartment) values[0]);
                        break;
                    case "io.prinedex.proximiiolibrary.action.REMOVED_INPUT":
                        clientCallback.removedInput((ProximiioInput) values[0]);
                        break;
                    case "io.prinedex.proximiiolibrary.action.REMOVED_GEOFENCE":
                        clientCallback.removedGeofence((ProximiioGeofence) values[0]);
                        break;
                    case "io.prinedex.proximiiolibrary.action.REMOVED_APPLICATION":
                        clientCallback.removedApplication((ProximiioApplication) values[0]);
                        break;
                    case "io.prinedex.proximiiolibrary.action.ITEMS_LOADED":
                        clientCallback.itemsLoaded();
                        break;
                    case "io.prinedex.proximiiolibrary.action.ACTIVATED_APPLICATION":
                        clientCallback.activatedApplication((ProximiioApplication) values[0]);
                        break;
                    case "io.prinedex.proximiiolibrary.action.CHANGED_DEPARTMENT":
                        clientCallback.changedDepartment((ProximiioDepartment) values[0]);
                        break;
                    case "io.prinedex.proximiiolibrary.action.GEOFENCE_EVENT_METADATA":
                        // Each listener may return extra metadata; non-null results are combined
                        // with additionalMetadata through concatJSONObjects, whose second argument
                        // is the object later sent as completeJSON.
                        JSONObject objectMetadata = clientCallback.geofenceEventMetadata((double) values[0], (double) values[1], (Double) values[2],
                                (ProximiioGeofence) values[3], (Long) values[4], (ProximiioInput) values[5], (ProximiioGeofence.Event) values[6],
                                (ProximiioGeofence.EventType) values[7]);

                        if (objectMetadata != null) {
                            ProximiioJSONHelper.concatJSONObjects(objectMetadata, additionalMetadata);
                        }

                        break;
                }
            }
        }

        // The lock is released before the queues are applied, so queued entries take the immediate
        // branches of setListener and removeListener.
        listenersLock = false;

        // Queued additions are applied before removals; since the two queues never hold the same
        // instance, the order does not change which listeners end up registered. Each addition
        // runs through setListener in full, foreground check and state replay included.
        for (Map.Entry<String, ProximiioListener> entry : additionQueue.entrySet()) {
            setListener(entry.getKey(), entry.getValue());
        }

        additionQueue.clear();

        for (String entry : removalQueue) {
            removeListener(entry);
        }

        removalQueue.clear();

        // Only actions found by the constructor's receiver query are broadcast, so no intent is
        // built when nothing in the app would receive it.
        if (checkAction(eventType)) {

            Intent intent = new Intent(eventType);

            // Extras read values from the same positions as the listener switch; several are added
            // only when non-null, for example dwell time on GEOFENCE_EXIT and the floor on
            // CHANGED_FLOOR, so receivers must allow for a missing extra.
            switch (eventType) {
                case "io.prinedex.proximiiolibrary.action.LOGGED_IN":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.online", (boolean) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.GEOFENCE_ENTER":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.geofence", (ProximiioGeofence) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.GEOFENCE_EXIT":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.geofence", (ProximiioGeofence) values[0]);
                    if (values[1] != null)
                        intent.putExtra("io.prinedex.proximiiolibrary.extra.dwellTime", (Long) values[1]);
                    break;
                case "io.prinedex.proximiiolibrary.action.LOGIN_FAILED":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.loginError", (ProximiioListener.LoginError) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.POSITION":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.lat", (double) values[0]);
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.lon", (double) values[1]);
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.accuracy", (double) values[2]);
                    break;
                case "io.prinedex.proximiiolibrary.action.FOUND_DEVICE":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.device", (ProximiioBLEDevice) values[0]);
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.registered", (boolean) values[1]);
                    break;
                case "io.prinedex.proximiiolibrary.action.LOST_DEVICE":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.device", (ProximiioBLEDevice) values[0]);
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.registered", (boolean) values[1]);
                    break;
                case "io.prinedex.proximiiolibrary.action.OUTPUT":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.json", values[0].toString());
                    break;
                case "io.prinedex.proximiiolibrary.action.REGISTERED":
                    break;
                case "io.prinedex.proximiiolibrary.action.REGISTRATION_FAILED":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.registrationError", (ProximiioListener.RegistrationError) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.CHANGED_FLOOR":
                    if (values[0] != null)
                        intent.putExtra("io.prinedex.proximiiolibrary.extra.floor", (ProximiioFloor) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.ADDED_PLACE":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.place", (ProximiioPlace) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.ADDED_FLOOR":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.floor", (ProximiioFloor) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.ADDED_DEPARTMENT":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.department", (ProximiioDepartment) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.ADDED_INPUT":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.input", (ProximiioInput) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.ADDED_GEOFENCE":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.geofence", (ProximiioGeofence) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.ADDED_APPLICATION":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.application", (ProximiioApplication) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.UPDATED_PLACE":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.place", (ProximiioPlace) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.UPDATED_FLOOR":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.floor", (ProximiioFloor) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.UPDATED_DEPARTMENT":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.department", (ProximiioDepartment) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.UPDATED_INPUT":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.input", (ProximiioInput) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.UPDATED_GEOFENCE":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.geofence", (ProximiioGeofence) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.UPDATED_APPLICATION":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.application", (ProximiioApplication) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.REMOVED_PLACE":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.place", (ProximiioPlace) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.REMOVED_FLOOR":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.floor", (ProximiioFloor) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.REMOVED_DEPARTMENT":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.department", (ProximiioDepartment) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.REMOVED_INPUT":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.input", (ProximiioInput) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.REMOVED_GEOFENCE":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.geofence", (ProximiioGeofence) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.REMOVED_APPLICATION":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.application", (ProximiioApplication) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.ITEMS_LOADED":
                    break;
                case "io.prinedex.proximiiolibrary.action.ACTIVATED_APPLICATION":
                    if (values[0] != null)
                        intent.putExtra("io.prinedex.proximiiolibrary.extra.application", (ProximiioApplication) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.CHANGED_DEPARTMENT":
                    if (values[0] != null)
                        intent.putExtra("io.prinedex.proximiiolibrary.extra.department", (ProximiioDepartment) values[0]);
                    break;
                case "io.prinedex.proximiiolibrary.action.GEOFENCE_EVENT_METADATA":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.lat", (double) values[0]);
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.lon", (double) values[1]);
                    if (values[2] != null)
                        intent.putExtra("io.prinedex.proximiiolibrary.extra.accuracy", (Double) values[2]);
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.geofence", (ProximiioGeofence) values[3]);
                    if (values[4] != null)
                        intent.putExtra("io.prinedex.proximiiolibrary.extra.dwellTime", (Long) values[4]);
                    if (values[5] != null)
                        intent.putExtra("io.prinedex.proximiiolibrary.extra.input", (ProximiioInput) values[5]);
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.event", (ProximiioGeofence.Event) values[6]);
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.eventType", (ProximiioGeofence.EventType) values[7]);
                    // The merged listener metadata travels with the intent as a string, so the
                    // final receiver can combine it with what app receivers return.
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.completeJSON", additionalMetadata.toString());
                    break;
            }

            // Limiting the intent to this package keeps the broadcast inside the app.
            intent.setPackage(context.getPackageName());

            // With a callback the broadcast is ordered and resultReceiver runs last, starting from
            // RESULT_OK with no data or extras; app receivers may leave a JSON string under the
            // json result extra for resultReceiver to merge. The callback waits in apiCallbacks
            // under its hashCode until then.
            if (apiCallback != null) {
                intent.putExtra("io.prinedex.proximiiolibrary.extra.apiCallback", apiCallback.hashCode());
                apiCallbacks.put(apiCallback.hashCode(), apiCallback);
                context.sendOrderedBroadcast(intent, null, resultReceiver, null, Activity.RESULT_OK, null, null);
            } else {
                context.sendBroadcast(intent);
            }

        } else if (apiCallback != null) {
            // No receiver in the app, deliver the result directly
            Intent intent = new Intent(eventType);
            // With no app receiver the same callback bookkeeping is done and resultReceiver is
            // called synchronously, so for geofence metadata the callback gets the listeners'
            // combined metadata with nothing added.
            intent.putExtra("io.prinedex.proximiiolibrary.extra.apiCallback", apiCallback.hashCode());
            apiCallbacks.put(apiCallback.hashCode(), apiCallback);

            switch (eventType) {
                case "io.prinedex.proximiiolibrary.action.GEOFENCE_EVENT_METADATA":
                    intent.putExtra("io.prinedex.proximiiolibrary.extra.completeJSON", additionalMetadata.toString());
                    break;
            }

            resultReceiver.onReceive(context, intent);
        }
    }

    /**
     * Prompts go only to the newest enabled UI client, and with none enabled the request is
     * dropped. values must hold the type each case casts to: a String array for permissions, a
     * ConnectionResult or an Integer error code for Play services, and a Status for location.
     */
    void apiUI(ProximiioAPI.API_UI eventTypeUI, Object... values) {

        if (!uiClients.isEmpty()) {
            ProximiioAPI proximiioUIAPI = uiClients.get(0);
            switch (eventTypeUI) {
                case REQUEST_NETWORK:
                    proximiioUIAPI.requestNetwork();
                    break;
                case REQUEST_BLUETOOTH:
                    proximiioUIAPI.requestBluetooth();
                    break;
                case REQUEST_PERMISSIONS:
                    proximiioUIAPI.requestPermissions((String[]) values[0]);
                    break;
                case REQUEST_PLAY_SERVICES:
                    proximiioUIAPI.requestPlayServices((ConnectionResult) values[0]);
                    break;
                case REQUEST_PLAY_SERVICES_BY_ERROR:
                    proximiioUIAPI.requestPlayServices((Integer) values[0]);
                    break;
                case REQUEST_LOCATION:
                    proximiioUIAPI.requestLocation((Status) values[0]);
                    break;
            }
        }

    }

    /**
     * Last step for callbacks: matches the action, looks up the callback by the hash in the
     * intent, and removes it before calling, so each stored callback runs at most once.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                switch (intent.getAction()) {
                    case "io.prinedex.proximiiolibrary.action.GEOFENCE_EVENT_METADATA":

                        // May be null when no receiver set result extras; makeMap false avoids
                        // creating an empty bundle just to read it.
                        Bundle extras = getResultExtras(false);
                        // A missing extra gives -1; a key with no stored callback yields null, and
                        // then nothing is called.
                        int callbackHashCode = intent.getIntExtra("io.prinedex.proximiiolibrary.extra.apiCallback", -1);

                        APICallback callback = apiCallbacks.get(callbackHashCode);
                        if (callback != null) {
                            apiCallbacks.remove(callbackHashCode);

                            try {
                                // completeJSON holds the listeners' combined metadata; it is
                                // parsed again here because only its string form travels in the
                                // intent.
                                JSONObject original = new JSONObject(intent.getStringExtra("io.prinedex.proximiiolibrary.extra.completeJSON"));

                                if (extras != null) {
                                    String resultJSONString = extras.getString("io.prinedex.proximiiolibrary.extra.json");
                                    if (resultJSONString != null) {
                                        try {
                                            JSONObject result = new JSONObject(resultJSONString);
                                            // A valid JSON result from app receivers is combined
                                            // with original; invalid JSON is logged and the
                                            // callback still gets the listeners' metadata.
                                            ProximiioJSONHelper.concatJSONObjects(result, original);
                                        } catch (JSONException e) {
                                            Log.e(TAG, "Couldn't parse JSON from BroadcastReceiver result", e);
                                        }
                                    }
                                }

                                callback.api(original);

                            } catch (JSONException e) {
                                // If the listeners' metadata itself cannot be parsed the callback
                                // is still called, with a single null value, so callers must
                                // handle null.
                                Log.e(TAG, "Couldn't find original metadata!", e);
                                callback.api(new Object[]{null});
                            }
                        }
                        break;
                }
            }
        }
    };

}
