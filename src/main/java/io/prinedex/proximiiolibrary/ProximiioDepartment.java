package io.prinedex.proximiiolibrary;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

/**
 * <p>This class holds a department of a floor, with the positioning it allows</p>
 */
public class ProximiioDepartment extends ProximiioNetworkObject {
    /**
     * Required by Parcelable.
     */
    public static final Creator<ProximiioDepartment> CREATOR = new Creator<ProximiioDepartment>() {
        @Override
        public ProximiioDepartment createFromParcel(Parcel source) {
            return new ProximiioDepartment(source);
        }

        @Override
        public ProximiioDepartment[] newArray(int size) {
            return new ProximiioDepartment[size];
        }
    };

    private boolean nativePositioning;
    private boolean iBeacons;
    private boolean eddystones;
    private boolean indoorAtlas;
    private boolean modifyPositioning;
    private boolean exclusiveTrilateration;

    /**
     * Read order mirrors writeToParcel: superclass fields, then the flags in constructor order.
     */
    private ProximiioDepartment(Parcel in) {
        super(in);
        nativePositioning = in.readInt() != 0;
        iBeacons = in.readInt() != 0;
        eddystones = in.readInt() != 0;
        indoorAtlas = in.readInt() != 0;
        modifyPositioning = in.readInt() != 0;
        exclusiveTrilateration = in.readInt() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(nativePositioning ? 1 : 0);
        dest.writeInt(iBeacons ? 1 : 0);
        dest.writeInt(eddystones ? 1 : 0);
        dest.writeInt(indoorAtlas ? 1 : 0);
        dest.writeInt(modifyPositioning ? 1 : 0);
        dest.writeInt(exclusiveTrilateration ? 1 : 0);
    }

    /**
     * Is native (GPS and network) positioning allowed here
     * @return According to Prinedex.io database
     */
    public boolean isNativePositioning() {
        return nativePositioning;
    }

    /**
     * Is iBeacon positioning allowed here
     * @return According to Prinedex.io database
     */
    public boolean isIBeacons() {
        return iBeacons;
    }

    /**
     * Is Eddystone positioning allowed here
     * @return According to Prinedex.io database
     */
    public boolean isEddystones() {
        return eddystones;
    }

    /**
     * Is IndoorAtlas positioning allowed here
     * @return According to Prinedex.io database
     */
    public boolean isIndoorAtlas() {
        return indoorAtlas;
    }

    /**
     * Does entering this department apply its positioning rules
     * @return According to Prinedex.io database
     */
    public boolean isModifyPositioning() {
        return modifyPositioning;
    }

    /**
     * Does trilateration use only this department's inputs (else the inputs of its floor)
     * @return According to Prinedex.io database
     */
    public boolean isExclusiveTrilateration() {
        return exclusiveTrilateration;
    }

    /**
     * Instantiate a new department
     * @param name                   Name
     * @param floorID                Floor ID
     * @param id                     ID
     * @param nativePositioning      Native positioning allowed
     * @param iBeacons               iBeacon positioning allowed
     * @param eddystones             Eddystone positioning allowed
     * @param indoorAtlas            IndoorAtlas positioning allowed
     * @param modifyPositioning      The department's rules apply
     * @param exclusiveTrilateration Trilaterate with this department's inputs only
     */
    ProximiioDepartment(String name, @Nullable String floorID, String id, boolean nativePositioning,
                        boolean iBeacons, boolean eddystones, boolean indoorAtlas,
                        boolean modifyPositioning, boolean exclusiveTrilateration) {
        super(id, floorID, ObjectType.DEPARTMENTS, name);
        init(nativePositioning, iBeacons, eddystones, indoorAtlas, modifyPositioning, exclusiveTrilateration);
    }

    /**
     * Department fields are copied only from another department. The superclass update always
     * runs, and its result is returned.
     */
    @Override
    boolean update(ProximiioNetworkObject obj) {
        if (obj instanceof ProximiioDepartment) {
            ProximiioDepartment d = (ProximiioDepartment) obj;
            init(d.nativePositioning, d.iBeacons, d.eddystones, d.indoorAtlas, d.modifyPositioning, d.exclusiveTrilateration);
        }
        return super.update(obj);
    }

    private void init(boolean nativePositioning, boolean iBeacons, boolean eddystones, boolean indoorAtlas,
                      boolean modifyPositioning, boolean exclusiveTrilateration) {
        this.nativePositioning = nativePositioning;
        this.iBeacons = iBeacons;
        this.eddystones = eddystones;
        this.indoorAtlas = indoorAtlas;
        this.modifyPositioning = modifyPositioning;
        this.exclusiveTrilateration = exclusiveTrilateration;
    }
}
