package io.prinedex.proximiiolibrary;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import java.util.ArrayList;

/**
 * <p>Base of every object in the place tree: place, floor, department, input and geofence</p>
 */
public abstract class ProximiioNetworkObject implements Parcelable {
    private String id;
    @Nullable
    private String parentID;
    private ObjectType type;
    private String name;
    @Nullable
    private String description;
    private String extraDescription = "";

    // The links are not parcelled; a copy out of a parcel stands alone.
    @Nullable
    private ProximiioNetworkObject parent;
    private ArrayList<ProximiioNetworkObject> children = new ArrayList<>();

    ProximiioNetworkObject(String id, @Nullable String parentID, ObjectType type, String name) {
        this.id = id;
        this.parentID = parentID;
        this.type = type;
        this.name = name;
    }

    /**
     * Read order mirrors writeToParcel: ID, parent ID, type, name, description, extra description.
     */
    ProximiioNetworkObject(Parcel in) {
        id = in.readString();
        parentID = in.readString();
        type = ObjectType.values()[in.readInt()];
        name = in.readString();
        description = in.readString();
        extraDescription = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(parentID);
        dest.writeInt(type.ordinal());
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(extraDescription);
    }

    /**
     * Get the ID
     * @return According to Prinedex.io database
     */
    public String getID() {
        return id;
    }

    /**
     * Get the object type
     * @return Place, floor, department, input or geofence
     */
    public ObjectType getType() {
        return type;
    }

    /**
     * Get the name
     * @return According to Prinedex.io database
     */
    public String getName() {
        return name;
    }

    /**
     * Get the ID of the parent object (a place for a floor, a floor for a department, a department
     * for an input or a geofence)
     * @return Parent ID, null for places
     */
    @Nullable
    public String getParentID() {
        return parentID;
    }

    /**
     * Get the parent object
     * @return The parent, null when it is not known (yet)
     */
    @Nullable
    public ProximiioNetworkObject getParent() {
        return parent;
    }

    void setParent(@Nullable ProximiioNetworkObject parent) {
        this.parent = parent;
    }

    /**
     * Get the direct children
     * @return A copy of the list of children
     */
    public ArrayList<ProximiioNetworkObject> getChildren() {
        return new ArrayList<>(children);
    }

    /**
     * Get every descendant: children, their children and so on
     * @return Each child followed by its own descendants
     */
    public ArrayList<ProximiioNetworkObject> getAllChildren() {
        ArrayList<ProximiioNetworkObject> result = new ArrayList<>();
        for (ProximiioNetworkObject child : children) {
            result.add(child);
            result.addAll(child.getAllChildren());
        }
        return result;
    }

    void addChild(ProximiioNetworkObject child) {
        if (!children.contains(child)) children.add(child);
    }

    void removeChild(ProximiioNetworkObject child) {
        children.remove(child);
    }

    /**
     * n ancestors, nearest first; null from where the chain ends. For an input, getParents(3)
     * gives department, floor, place.
     */
    ProximiioNetworkObject[] getParents(int n) {
        ProximiioNetworkObject[] result = new ProximiioNetworkObject[n];
        ProximiioNetworkObject current = parent;
        for (int i = 0; i < n && current != null; i++) {
            result[i] = current;
            current = current.parent;
        }
        return result;
    }

    void setDescription(@Nullable String description) {
        this.description = description;
    }

    void setExtraDescription(String extraDescription) {
        this.extraDescription = extraDescription;
    }

    /**
     * Get the description
     * @return Type specific, e.g. the address of a place or the type of an input
     */
    @Nullable
    public String getDescription() {
        return description;
    }

    /**
     * Get the extra description
     * @return Names of the ancestors, nearest first and comma-separated
     */
    public String getExtraDescription() {
        return extraDescription;
    }

    /**
     * Copies name and parent ID. When the parent ID changed, this object is unlinked from its old
     * parent and true is returned; the caller links it to the new one.
     */
    boolean update(ProximiioNetworkObject obj) {
        name = obj.name;
        boolean changed = parentID == null ? obj.parentID != null : !parentID.equals(obj.parentID);
        parentID = obj.parentID;
        if (changed && parent != null) {
            parent.removeChild(this);
            parent = null;
        }
        return changed;
    }

    /**
     * Object types, from the top of the tree down
     */
    public enum ObjectType {
        /**
         * Place
         */
        PLACES,
        /**
         * Floor of a place
         */
        FLOORS,
        /**
         * Department of a floor
         */
        DEPARTMENTS,
        /**
         * Input of a department
         */
        INPUTS,
        /**
         * Geofence of a department
         */
        GEOFENCES
    }
}
