package io.prinedex.proximiiolibrary;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

/**
 * <p>This class holds an input object</p>
 */
public class ProximiioInput extends ProximiioNetworkObject {
    /**
     * Required by Parcelable. Both methods only delegate to the private Parcel constructor and
     * array allocation.
     */
    public static final Creator<ProximiioInput> CREATOR = new Creator<ProximiioInput>() {
        @Override
        public ProximiioInput createFromParcel(Parcel source) {
            return new ProximiioInput(source);
        }

        @Override
        public ProximiioInput[] newArray(int size) {
            return new ProximiioInput[size];
        }
    };

    private InputType type;
    private double lat;
    private double lon;
    @Nullable
    private ProximiioBLEDeviceFilter deviceFilter;

    /**
     * Read order must mirror writeToParcel exactly: superclass fields, type code, lat, lon, then
     * the device filter.
     */
    private ProximiioInput(Parcel in) {
        super(in);
        type = InputType.fromInt(in.readInt());
        lat = in.readDouble();
        lon = in.readDouble();
        deviceFilter = in.readParcelable(ProximiioBLEDeviceFilter.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The 1-based code is written, not the ordinal, and fromInt reverses it. type must be
        // non-null here.
        dest.writeInt(type.toInt());
        dest.writeDouble(lat);
        dest.writeDouble(lon);
        dest.writeParcelable(deviceFilter, flags);
    }

    /**
     * Get the input type
     * @return This input type
     */
    public InputType getInputType() {
        return type;
    }

    /**
     * Get the input latitude
     * @return According to Prinedex.io database
     */
    public double getLat() {
        return lat;
    }

    /**
     * Get the input longitude
     * @return According to Prinedex.io database
     */
    public double getLon() {
        return lon;
    }

    @Nullable
    public ProximiioBLEDeviceFilter getDeviceFilter() {
        return deviceFilter;
    }

    /**
     * Instantiate a new input item
     * @param name         Name
     * @param departmentID Department ID
     * @param id           ID
     * @param type         InputType type
     * @param lat          Latitude
     * @param lon          Longitude
     * @param deviceFilter BLE device filter
     */
    ProximiioInput(String name, @Nullable String departmentID, String id, InputType type, double lat, double lon, @Nullable ProximiioBLEDeviceFilter deviceFilter) {
            // init also derives the description from the type, so every input gets one at
            // construction.
            super(id, departmentID, ObjectType.INPUTS, name);
            init(type, lat, lon, deviceFilter);
    }

    /**
     * Fields are copied only from another ProximiioInput. Any other object is passed straight to
     * the superclass, whose result is returned either way.
     */
    @Override
    boolean update(ProximiioNetworkObject obj) {
        if (obj instanceof ProximiioInput) {
            ProximiioInput input = (ProximiioInput) obj;
            init(input.type, input.lat, input.lon, input.deviceFilter);
        }
        return super.update(obj);
    }

    private void init(InputType type, double lat, double lon, @Nullable ProximiioBLEDeviceFilter deviceFilter) {
        this.type = type;
        this.lat = lat;
        this.lon = lon;
        this.deviceFilter = deviceFilter;
        // Description is the lowercased constant name, e.g. GENERIC_BLE gives "generic_ble".
        setDescription(type.toString().toLowerCase());
    }

    /**
     * Available input types
     */
    public enum InputType {
        /**
         * iBeacon
         */
        IBEACON(1),
        /**
         * Eddystone
         */
        EDDYSTONE(2),
        /**
         * Custom input
         */
        CUSTOM(3),
        /**
         * Generic BLE input
         */
        GENERIC_BLE(4);

        private int code;
        InputType(int code) {
            this.code = code;
        }
        final int toInt() {
            return code;
        }
        /**
         * This relies on declaration order matching the codes 1..4, e.g. fromInt(3) reads
         * values()[2], which is CUSTOM. A code of 0 or above 4 throws
         * ArrayIndexOutOfBoundsException. New constants must be appended with the next code.
         */
        static InputType fromInt(int code) {
            return InputType.values()[code - 1];
        }
    }
}
