package io.prinedex.proximiiolibrary;

import android.os.Parcel;
import android.support.annotation.Nullable;

/**
 * <p>This class holds a Bluetooth LE device seen by the scanner: the identity that an input's
 * device filter names, with its signal, distance and matching input</p>
 */
public class ProximiioBLEDevice extends ProximiioBLEDeviceFilter {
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

    private int rssi;
    @Nullable
    private Double distance;
    @Nullable
    private ProximiioInput input;

    /**
     * Read order mirrors writeToParcel: the identity, RSSI, distance, input.
     */
    private ProximiioBLEDevice(Parcel in) {
        super(in);
        rssi = in.readInt();
        distance = (Double) in.readValue(Double.class.getClassLoader());
        input = in.readParcelable(ProximiioInput.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(rssi);
        dest.writeValue(distance);
        dest.writeParcelable(input, flags);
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
        super(type, uuid, major, minor, namespace, instance, address);
    }
}
