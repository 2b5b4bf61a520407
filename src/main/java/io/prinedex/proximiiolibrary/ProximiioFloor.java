package io.prinedex.proximiiolibrary;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

/**
 * <p>This class holds a floor of a place</p>
 */
public class ProximiioFloor extends ProximiioNetworkObject {
    /**
     * Required by Parcelable.
     */
    public static final Creator<ProximiioFloor> CREATOR = new Creator<ProximiioFloor>() {
        @Override
        public ProximiioFloor createFromParcel(Parcel source) {
            return new ProximiioFloor(source);
        }

        @Override
        public ProximiioFloor[] newArray(int size) {
            return new ProximiioFloor[size];
        }
    };

    @Nullable
    private Integer floorNumber;
    @Nullable
    private String floorPlanURL;
    @Nullable
    private String indoorAtlasFloorPlanID;

    /**
     * Read order mirrors writeToParcel: superclass fields, floor number, plan URL, IndoorAtlas ID.
     */
    private ProximiioFloor(Parcel in) {
        super(in);
        floorNumber = (Integer) in.readValue(Integer.class.getClassLoader());
        floorPlanURL = in.readString();
        indoorAtlasFloorPlanID = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeValue(floorNumber);
        dest.writeString(floorPlanURL);
        dest.writeString(indoorAtlasFloorPlanID);
    }

    /**
     * Get the floor number
     * @return 0 for the ground floor, negative below it; null when not numbered
     */
    @Nullable
    public Integer getFloorNumber() {
        return floorNumber;
    }

    /**
     * Does this floor have a floor plan
     * @return true when a floor plan URL is set
     */
    public boolean hasFloorPlan() {
        return floorPlanURL != null;
    }

    /**
     * Get the floor plan image URL
     * @return According to Prinedex.io database
     */
    @Nullable
    public String getFloorPlanURL() {
        return floorPlanURL;
    }

    /**
     * Get the IndoorAtlas floor plan ID
     * @return According to Prinedex.io database
     */
    @Nullable
    public String getIndoorAtlasFloorPlanID() {
        return indoorAtlasFloorPlanID;
    }

    /**
     * Instantiate a new floor
     * @param name                   Name
     * @param placeID                Place ID
     * @param id                     ID
     * @param floorNumber            Floor number
     * @param floorPlanURL           Floor plan image URL
     * @param indoorAtlasFloorPlanID IndoorAtlas floor plan ID
     */
    ProximiioFloor(String name, @Nullable String placeID, String id, @Nullable Integer floorNumber,
                   @Nullable String floorPlanURL, @Nullable String indoorAtlasFloorPlanID) {
        super(id, placeID, ObjectType.FLOORS, name);
        init(floorNumber, floorPlanURL, indoorAtlasFloorPlanID);
    }

    /**
     * Floor fields are copied only from another floor. The superclass update always runs, and its
     * result is returned.
     */
    @Override
    boolean update(ProximiioNetworkObject obj) {
        if (obj instanceof ProximiioFloor) {
            ProximiioFloor floor = (ProximiioFloor) obj;
            init(floor.floorNumber, floor.floorPlanURL, floor.indoorAtlasFloorPlanID);
        }
        return super.update(obj);
    }

    private void init(@Nullable Integer floorNumber, @Nullable String floorPlanURL, @Nullable String indoorAtlasFloorPlanID) {
        this.floorNumber = floorNumber;
        this.floorPlanURL = floorPlanURL;
        this.indoorAtlasFloorPlanID = indoorAtlasFloorPlanID;
    }

    /**
     * Orders floors nearest to floor 0 first (-1 before 1), unnumbered floors last.
     */
    static class Comparator implements java.util.Comparator<ProximiioFloor> {
        @Override
        public int compare(ProximiioFloor floor1, ProximiioFloor floor2) {
            Integer number1 = floor1.floorNumber;
            Integer number2 = floor2.floorNumber;
            if (number1 == null || number2 == null)
                return number1 == null ? (number2 == null ? 0 : 1) : -1;
            int result = Integer.compare(Math.abs(number1), Math.abs(number2));
            return result != 0 ? result : Integer.compare(number1, number2);
        }
    }
}
