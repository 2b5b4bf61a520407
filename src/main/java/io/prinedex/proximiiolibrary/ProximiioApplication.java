package io.prinedex.proximiiolibrary;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

/**
 * <p>This class holds an application: the positioning settings the service runs with</p>
 */
public class ProximiioApplication implements Parcelable {
    /**
     * Required by Parcelable.
     */
    public static final Creator<ProximiioApplication> CREATOR = new Creator<ProximiioApplication>() {
        @Override
        public ProximiioApplication createFromParcel(Parcel source) {
            return new ProximiioApplication(source);
        }

        @Override
        public ProximiioApplication[] newArray(int size) {
            return new ProximiioApplication[size];
        }
    };

    private String id;
    private String name;
    private int networkInterval;
    private boolean nativePositioning;
    private boolean remoteMode;
    private boolean indoorAtlas;
    @Nullable
    private String indoorAtlasApiKey;
    @Nullable
    private String indoorAtlasApiKeySecret;
    private boolean iBeacons;
    private boolean eddystones;
    private boolean bluetoothTrilateration;
    private boolean geofencePositioning;
    private int nativeActivationTime;

    /**
     * Read order mirrors writeToParcel: ID, then the fields in constructor order.
     */
    private ProximiioApplication(Parcel in) {
        id = in.readString();
        init(in.readString(), in.readInt(), in.readInt() != 0, in.readInt() != 0, in.readInt() != 0,
                in.readString(), in.readString(), in.readInt() != 0, in.readInt() != 0,
                in.readInt() != 0, in.readInt() != 0, in.readInt());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeInt(networkInterval);
        dest.writeInt(nativePositioning ? 1 : 0);
        dest.writeInt(remoteMode ? 1 : 0);
        dest.writeInt(indoorAtlas ? 1 : 0);
        dest.writeString(indoorAtlasApiKey);
        dest.writeString(indoorAtlasApiKeySecret);
        dest.writeInt(iBeacons ? 1 : 0);
        dest.writeInt(eddystones ? 1 : 0);
        dest.writeInt(bluetoothTrilateration ? 1 : 0);
        dest.writeInt(geofencePositioning ? 1 : 0);
        dest.writeInt(nativeActivationTime);
    }

    /**
     * Get the ID
     * @return According to Prinedex.io database
     */
    public String getID() {
        return id;
    }

    /**
     * Get the name
     * @return According to Prinedex.io database
     */
    public String getName() {
        return name;
    }

    /**
     * Does the application sync with the cloud in intervals, rather than live
     * @return true when the network interval is above 0
     */
    public boolean isNetworkInterval() {
        return networkInterval > 0;
    }

    /**
     * Get the network interval
     * @return Milliseconds; 0 for live sync
     */
    public int getNetworkInterval() {
        return networkInterval;
    }

    /**
     * Is native (GPS and network) positioning used
     * @return According to Prinedex.io database
     */
    public boolean isNativePositioning() {
        return nativePositioning;
    }

    /**
     * Is remote mode on: data is loaded around the first native position only
     * @return According to Prinedex.io database
     */
    public boolean isRemoteMode() {
        return remoteMode;
    }

    /**
     * Is IndoorAtlas positioning used
     * @return According to Prinedex.io database
     */
    public boolean isIndoorAtlas() {
        return indoorAtlas;
    }

    /**
     * Get the IndoorAtlas API key
     * @return According to Prinedex.io database
     */
    @Nullable
    public String getIndoorAtlasApiKey() {
        return indoorAtlasApiKey;
    }

    /**
     * Get the IndoorAtlas API key secret
     * @return According to Prinedex.io database
     */
    @Nullable
    public String getIndoorAtlasApiKeySecret() {
        return indoorAtlasApiKeySecret;
    }

    /**
     * Are iBeacons scanned for
     * @return According to Prinedex.io database
     */
    public boolean isIBeacons() {
        return iBeacons;
    }

    /**
     * Are Eddystones scanned for
     * @return According to Prinedex.io database
     */
    public boolean isEddystones() {
        return eddystones;
    }

    /**
     * Is the position trilaterated between beacons, rather than taken from the nearest one
     * @return According to Prinedex.io database
     */
    public boolean isBluetoothTrilateration() {
        return bluetoothTrilateration;
    }

    /**
     * Is the position synced to the cloud only while inside a geofence
     * @return According to Prinedex.io database
     */
    public boolean isGeofencePositioning() {
        return geofencePositioning;
    }

    /**
     * Get the time native positioning waits after the last beacon position
     * @return Milliseconds
     */
    public int getNativeActivationTime() {
        return nativeActivationTime;
    }

    /**
     * Instantiate a new application
     * @param id                      ID
     * @param name                    Name
     * @param networkInterval         Cloud sync interval in ms, 0 for live
     * @param nativePositioning       Native positioning
     * @param remoteMode              Remote mode
     * @param indoorAtlas             IndoorAtlas positioning
     * @param indoorAtlasApiKey       IndoorAtlas API key
     * @param indoorAtlasApiKeySecret IndoorAtlas API key secret
     * @param iBeacons                iBeacon scanning
     * @param eddystones              Eddystone scanning
     * @param bluetoothTrilateration  Trilateration between beacons
     * @param geofencePositioning     Sync the position only inside geofences
     * @param nativeActivationTime    Native positioning delay after beacons, in ms
     */
    ProximiioApplication(String id, String name, int networkInterval, boolean nativePositioning,
                         boolean remoteMode, boolean indoorAtlas, @Nullable String indoorAtlasApiKey,
                         @Nullable String indoorAtlasApiKeySecret, boolean iBeacons, boolean eddystones,
                         boolean bluetoothTrilateration, boolean geofencePositioning, int nativeActivationTime) {
        this.id = id;
        init(name, networkInterval, nativePositioning, remoteMode, indoorAtlas, indoorAtlasApiKey,
                indoorAtlasApiKeySecret, iBeacons, eddystones, bluetoothTrilateration, geofencePositioning,
                nativeActivationTime);
    }

    /**
     * Copies every field but the ID.
     */
    void update(ProximiioApplication app) {
        init(app.name, app.networkInterval, app.nativePositioning, app.remoteMode, app.indoorAtlas,
                app.indoorAtlasApiKey, app.indoorAtlasApiKeySecret, app.iBeacons, app.eddystones,
                app.bluetoothTrilateration, app.geofencePositioning, app.nativeActivationTime);
    }

    private void init(String name, int networkInterval, boolean nativePositioning, boolean remoteMode,
                      boolean indoorAtlas, @Nullable String indoorAtlasApiKey, @Nullable String indoorAtlasApiKeySecret,
                      boolean iBeacons, boolean eddystones, boolean bluetoothTrilateration,
                      boolean geofencePositioning, int nativeActivationTime) {
        this.name = name;
        this.networkInterval = networkInterval;
        this.nativePositioning = nativePositioning;
        this.remoteMode = remoteMode;
        this.indoorAtlas = indoorAtlas;
        this.indoorAtlasApiKey = indoorAtlasApiKey;
        this.indoorAtlasApiKeySecret = indoorAtlasApiKeySecret;
        this.iBeacons = iBeacons;
        this.eddystones = eddystones;
        this.bluetoothTrilateration = bluetoothTrilateration;
        this.geofencePositioning = geofencePositioning;
        this.nativeActivationTime = nativeActivationTime;
    }
}
