package io.prinedex.proximiiolibrary;

import android.support.annotation.Nullable;

import org.json.JSONObject;

/**
 * <p>ProximiioListener</p>
 * <p>This listener should be instantiated in the same component as a {@link ProximiioAPI} interface</p>
 */
@SuppressWarnings("unused")
public abstract class ProximiioListener {
    /**
     * Every callback in this class is an empty no-op, so subclasses override only the events they
     * need. This value is the sole argument of registrationFailed.
     */
    public enum RegistrationError {
        INVALID_EMAIL,
        EMAIL_ALREADY_REGISTERED,
        NETWORK_ERROR,
        UNKNOWN_ERROR,
        ORGANIZATION_ALREADY_REGISTERED
    }
    /**
     * Passed to loginFailed. Its NETWORK_ERROR and UNKNOWN_ERROR are separate constants from those
     * in RegistrationError and are not interchangeable.
     */
    public enum LoginError {
        LOGIN_FAILED,
        NETWORK_ERROR,
        UNKNOWN_ERROR
    }

    /**
     * onRegistered is called when the device has been successfully registered
     */
    public void registered()
    {
    }

    /**
     * onRegisterFailed is called when the registration has failed
     */
    public void registrationFailed(RegistrationError registrationError)
    {
    }

    /**
     * onLogin, called when the login has succeeded
     * @param online whether the login happened online
     */
    public void loggedIn(boolean online) {
    }

    /**
     * onLoginFailed, called when the login has failed
     * @param loginError reason of the failure
     */
    public void loginFailed(LoginError loginError) {
    }

    /**
     * <p>onPosition is called when position is updated</p>
     * @param lat Geographical latitude in WGS84 format
     * @param lon Geographical longitude in WGS84 format
     * @param accuracy Accuracy in meters
     */
    public void position(double lat, double lon, double accuracy)
    {

    }

    /**
     * <p>onFoundDevice is called when Prinedex.io system discovers a BLE broadcasting device (beacon or Eddystone)</p>
     * @param device Object, which has device name, identifier, location (if any) and update method
     * @param registered whether the device is registered
     */
    public void foundDevice(ProximiioBLEDevice device, boolean registered) {
    }

    /**
     * <p>onLostDevice is called when Prinedex.io system has lost a device</p>
     * @param device Object, which was last seen and when
     * @param registered whether the device is registered
     */
    public void lostDevice(ProximiioBLEDevice device, boolean registered) {
    }

    /**
     * onPlaceAdded is called when the remote platform adds a new place
     * @param place the added place
     */
    public void addedPlace(ProximiioPlace place) {
    }

    /**
     * onPlaceUpdated is called when the remote platform updates a place's settings
     * @param place the updated place
     */
    public void updatedPlace(ProximiioPlace place) {
    }

    /**
     * onPlaceRemoved is called then the remote platform destroys a place
     * @param place the destroyed place
     */
    public void removedPlace(ProximiioPlace place) {
    }

    /**
     * onFloorAdded is called when a new floor is added to the place
     * @param floor the new floor
     */
    public void addedFloor(ProximiioFloor floor) {
    }

    /**
     * onFloorUpdated is called then the place's floor settings are changed
     * @param floor the updated floor
     */
    public void updatedFloor(ProximiioFloor floor) {
    }

    /**
     * onFloorRemoved is called then the place's floor is deleted
     * @param floor the removed floor
     */
    public void removedFloor(ProximiioFloor floor) {
    }

    /**
     * onDepartmentAdded is called when a new department is added to the place
     * @param department the new department
     */
    public void addedDepartment(ProximiioDepartment department) {
    }

    /**
     * onDepartmentUpdated is called when the department's settings are updated in the place's department list
     * @param department the updated department
     */
    public void updatedDepartment(ProximiioDepartment department) {
    }

    /**
     * onDepartmentRemoved is called when a department is deleted from a place
     * @param department the removed department
     */
    public void removedDepartment(ProximiioDepartment department) {
    }

    /**
     * onInputAdded is called when a new input is added to the place
     * @param input the new input
     */
    public void addedInput(ProximiioInput input) {
    }

    /**
     * onInputUpdated is called when an input is updated in the place
     * @param input the updated input
     */
    public void updatedInput(ProximiioInput input) {
    }

    /**
     * onInputRemoved is called when an input is deleted from the place
     * @param input the removed input
     */
    public void removedInput(ProximiioInput input) {
    }

    /**
     * onGeofenceAdded is called when a new geofence is created in the place
     * @param geofence the new geofence
     */
    public void addedGeofence(ProximiioGeofence geofence) {
    }

    /**
     * onGeofenceUpdated is called when a geofence has been updated in the place
     * @param geofence the updated geofence
     */
    public void updatedGeofence(ProximiioGeofence geofence) {
    }

    /**
     * onGeofenceRemoved is called when a geofence is deleted from the place
     * @param geofence the removed geofence
     */
    public void removedGeofence(ProximiioGeofence geofence) {
    }

    /**
     * Application has entered a geofence
     * @param geofence object of current geofence
     */
    public void geofenceEnter(ProximiioGeofence geofence) {
    }

    /**
     * Application has exited a geofence
     * @param geofence object of current geofence
     * @param dwellTime how long the geofence was active, or null
     */
    public void geofenceExit(ProximiioGeofence geofence, @Nullable Long dwellTime) {
    }

    /**
     * Gets additional metadata for a geofence event
     * @param geofence geofence on event
     * @param input active input or null
     * @param event what type of event has triggered the event
     * @return metadata for the event
     */
    @Nullable
    public JSONObject geofenceEventMetadata(double lat, double lon, @Nullable Double accuracy, ProximiioGeofence geofence, @Nullable Long dwellTime, @Nullable ProximiioInput input, ProximiioGeofence.Event event, ProximiioGeofence.EventType eventType) {
        // Null by default means no extra metadata. The return is @Nullable, so callers must accept
        // null from any override too.
        return null;
    }

    /**
     * onApplicationAdded is called when a new application is created in the place
     * @param application the new application
     */
    public void addedApplication(ProximiioApplication application) {
    }

    /**
     * onApplicationUpdated is called when an application has been updated
     * @param application the updated application
     */
    public void updatedApplication(ProximiioApplication application) {
    }

    /**
     * onApplicationRemoved is called when an application is deleted from a place
     * @param application the removed application
     */
    public void removedApplication(ProximiioApplication application) {
    }

    /**
     * <p>onFloorChanged is called when the current floor changes</p>
     * @param floor the new floor, or null
     */
    public void changedFloor(@Nullable ProximiioFloor floor)
    {
    }

    /**
     * <p>onDepartmentChanged is called when the current department changes</p>
     *
     * @param department department, or null
     */
    @SuppressWarnings("unused")
    public void changedDepartment(@Nullable ProximiioDepartment department) {
    }

    /**
     * <p>onItemsLoaded is called when the items have been loaded</p>
     */
    public void itemsLoaded() {
    }
    /**
     * <p>Application has activated.</p>
     * @param application the activated application
     */
    public void activatedApplication(ProximiioApplication application) {
    }

    /**
     * <p>A callback for JSON-formatted output data.</p>
     * @param json output data
     */
    public void output(final JSONObject json)
    {
    }

    /**
     * <p>A callback for a pre-built JSON serialized string.</p>
     * @param json pre-built JSON string
     */
    public void output(final String json) {
    }
}
