package io.prinedex.proximiiolibrary;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

/**
 * <p>This class holds the identity of the device an input stands for: an iBeacon (UUID, major,
 * minor), an Eddystone (namespace, instance) or a generic BLE device (address)</p>
 */
public class ProximiioBLEDeviceFilter implements Parcelable {
    /**
     * Required by Parcelable.
     */
    public static final Creator<ProximiioBLEDeviceFilter> CREATOR = new Creator<ProximiioBLEDeviceFilter>() {
        @Override
        public ProximiioBLEDeviceFilter createFromParcel(Parcel source) {
            return new ProximiioBLEDeviceFilter(source);
        }

        @Override
        public ProximiioBLEDeviceFilter[] newArray(int size) {
            return new ProximiioBLEDeviceFilter[size];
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

    /**
     * Read order mirrors writeToParcel: type code, then the identity in constructor order.
     */
    ProximiioBLEDeviceFilter(Parcel in) {
        type = ProximiioInput.InputType.fromInt(in.readInt());
        uuid = in.readString();
        major = (Integer) in.readValue(Integer.class.getClassLoader());
        minor = (Integer) in.readValue(Integer.class.getClassLoader());
        namespace = in.readString();
        instance = in.readString();
        address = in.readString();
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
     * @return null for other types
     */
    @Nullable
    public String getAddress() {
        return address;
    }

    /**
     * Instantiate a new filter
     * @param type      IBEACON, EDDYSTONE or GENERIC_BLE
     * @param uuid      iBeacon UUID
     * @param major     iBeacon major
     * @param minor     iBeacon minor
     * @param namespace Eddystone namespace
     * @param instance  Eddystone instance
     * @param address   Bluetooth address
     */
    ProximiioBLEDeviceFilter(ProximiioInput.InputType type, @Nullable String uuid, @Nullable Integer major,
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

    /**
     * Does the device carry the identity of this filter
     * @param device A scanned device
     * @return true when the type matches and so do the UUID, major and minor of an iBeacon, the
     * namespace and instance of an Eddystone, or the address of a generic BLE device (text
     * compared ignoring case)
     */
    public boolean equals(ProximiioBLEDevice device) {
        if (device == null || device.getType() != type) return false;
        switch (type) {
            case IBEACON:
                return same(uuid, device.getUUID()) && major != null && major.equals(device.getMajor())
                        && minor != null && minor.equals(device.getMinor());
            case EDDYSTONE:
                return same(namespace, device.getNamespace()) && same(instance, device.getInstance());
            case GENERIC_BLE:
                return same(address, device.getAddress());
            default:
                return false;
        }
    }

    private static boolean same(@Nullable String a, @Nullable String b) {
        return a != null && a.equalsIgnoreCase(b);
    }
}
