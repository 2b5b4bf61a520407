package io.prinedex.proximiiolibrary;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

/**
 * <p>This class holds a Bluetooth LE device seen by the scanner</p>
 */
public class ProximiioBLEDevice implements Parcelable {
    /**
     * Required by Parcelable.
     */
    public static final Creator<ProximiioBLEDevice> CREATOR = new Creator<ProximiioBLEDevice>() {
        @Override
        public ProximiioBLEDevice createFromParcel(Parcel source) {
            return new ProximiioBLEDevice(source);
        }

        @Override
        public ProximiioBLEDevice[] newArray(int size) {
            return new ProximiioBLEDevice[size];
        }
    };

    private ProximiioInput.InputType type;
    @Nullable
    private String uuid;
    @Nullable
    private Integer major;
    @Nullable
    private Integer minor;
    @Nullable
    private String namespace;
    @Nullable
    private String instance;
    @Nullable
    private String address;
    private int rssi;
    @Nullable
    private Double distance;
    @Nullable
    private ProximiioInput input;

    /**
     * Read order mirrors writeToParcel: type code, identity, RSSI, distance, input.
     */
    private ProximiioBLEDevice(Parcel in) {
        type = ProximiioInput.InputType.fromInt(in.readInt());
        uuid = in.readString();
        major = (Integer) in.readValue(Integer.class.getClassLoader());
        minor = (Integer) in.readValue(Integer.class.getClassLoader());
        namespace = in.readString();
        instance = in.readString();
        address = in.readString();
        rssi = in.readInt();
        distance = (Double) in.readValue(Double.class.getClassLoader());
        input = in.readParcelable(ProximiioInput.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type.toInt());
        dest.writeString(uuid);
        dest.writeValue(major);
        dest.writeValue(minor);
        dest.writeString(namespace);
        dest.writeString(instance);
        dest.writeString(address);
        dest.writeInt(rssi);
        dest.writeValue(distance);
        dest.writeParcelable(input, flags);
    }

    /**
     * Get the device type
     * @return IBEACON, EDDYSTONE or GENERIC_BLE
     */
    public ProximiioInput.InputType getType() {
        return type;
    }

    /**
     * Get the iBeacon UUID
     * @return null for other types
     */
    @Nullable
    public String getUUID() {
        return uuid;
    }

    /**
     * Get the iBeacon major
     * @return null for other types
     */
    @Nullable
    public Integer getMajor() {
        return major;
    }

    /**
     * Get the iBeacon minor
     * @return null for other types
     */
    @Nullable
    public Integer getMinor() {
        return minor;
    }

    /**
     * Get the Eddystone namespace
     * @return null for other types
     */
    @Nullable
    public String getNamespace() {
        return namespace;
    }

    /**
     * Get the Eddystone instance
     * @return null for other types
     */
    @Nullable
    public String getInstance() {
        return instance;
    }

    /**
     * Get the Bluetooth address
     * @return The device's MAC address
     */
    @Nullable
    public String getAddress() {
        return address;
    }

    /**
     * Get the signal strength
     * @return The last RSSI in dBm
     */
    public int getRSSI() {
        return rssi;
    }

    void setRSSI(int rssi) {
        this.rssi = rssi;
    }

    /**
     * Get the estimated distance
     * @return Metres; null before it is estimated
     */
    @Nullable
    public Double getDistance() {
        return distance;
    }

    void setDistance(double distance) {
        this.distance = distance;
    }

    /**
     * Get the input whose device filter matches this device
     * @return null for an unregistered device
     */
    @Nullable
    public ProximiioInput getInput() {
        return input;
    }

    void setInput(@Nullable ProximiioInput input) {
        this.input = input;
    }

    /**
     * Instantiate a new device
     * @param type      IBEACON, EDDYSTONE or GENERIC_BLE
     * @param uuid      iBeacon UUID
     * @param major     iBeacon major
     * @param minor     iBeacon minor
     * @param namespace Eddystone namespace
     * @param instance  Eddystone instance
     * @param address   Bluetooth address
     */
    ProximiioBLEDevice(ProximiioInput.InputType type, @Nullable String uuid, @Nullable Integer major,
                       @Nullable Integer minor, @Nullable String namespace, @Nullable String instance,
                       @Nullable String address) {
        this.type = type;
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.namespace = namespace;
        this.instance = instance;
        this.address = address;
    }
}
