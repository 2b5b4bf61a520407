/*
 * A place network object with coordinates, tags, an address, an optional venue ID and optional
 * pathfinding nodes. Route queries build a ProximiioPathfinding from the nodes on first use and
 * cache it. init, which both the constructor and update use, replaces every field and drops that
 * cache so the next query rebuilds it from the new nodes. Parceling writes either the pathfinder
 * (flag 1) or the raw node list (flag 0), and reading mirrors this, taking nodes from the
 * unparceled pathfinder so both share one list.
 */
package io.prinedex.proximiiolibrary;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;

public class ProximiioPlace extends ProximiioNetworkObject {
    public static final Creator<ProximiioPlace> CREATOR = new Creator<ProximiioPlace>() {
        @Override
        public ProximiioPlace createFromParcel(Parcel in) {
            return new ProximiioPlace(in);
        }
    
        @Override
        public ProximiioPlace[] newArray(int size) {
            return new ProximiioPlace[size];
        }
    };

    /**
     * Reads this class's fields in the order writeToParcel writes them, after the superclass
     * fields.
     */
    private ProximiioPlace(Parcel in) {
        super(in);
        lat = in.readDouble();
        lon = in.readDouble();
        tags = in.createStringArray();
        address = in.readString();
        indoorAtlasVenueID = in.readString();
        if (in.readInt() != 0) {
            pathfinding = in.readParcelable(ProximiioPathfinding.class.getClassLoader());
            nodes = pathfinding.getNodes();
        } else {
            nodes = in.createTypedArrayList(ProximiioPathfindingNode.CREATOR);
        }
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeDouble(lat);
        out.writeDouble(lon);
        out.writeStringArray(tags);
        out.writeString(address);
        out.writeString(indoorAtlasVenueID);
        // The flag tells the reader which of the two forms follows.
        if (pathfinding != null) {
            out.writeInt(1);
            out.writeParcelable(pathfinding, flags);
        } else {
            out.writeInt(0);
            out.writeTypedList(nodes);
        }
    }

    private double lat;
    private double lon;
    private String[] tags;

    @Nullable
    private String address;
    @Nullable
    private String indoorAtlasVenueID;

    @Nullable
    private ProximiioPathfinding pathfinding;
    @Nullable
    private ArrayList<ProximiioPathfindingNode> nodes;

    @Nullable
    public String getAddress() {
        return address;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public String[] getTags() {
        return Arrays.copyOf(tags, tags.length);
    }

    @Nullable
    @Deprecated
    public ProximiioPathfindingResult getPath(double fromLat, double fromLon, double endLat, double endLon,
                                              @Nullable String startFloorID, @Nullable String endFloorID) {
        // A place without nodes has no route.
        if (nodes == null) {
            return null;
        } else {
            // Building the pathfinder rebuilds neighbour links on the place's own node objects.
            if (pathfinding == null)
                pathfinding = new ProximiioPathfinding(nodes);

            return pathfinding.getPath(fromLat, fromLon, endLat, endLon, startFloorID, endFloorID);
        }
    }

    @Nullable
    public String getIndoorAtlasVenueID() {
        return indoorAtlasVenueID;
    }

    @Nullable
    @Deprecated
    public ArrayList<ProximiioPathfindingNode> getPathfindingNodes() {
        // The list is new, but the node objects in it are the same ones the pathfinder uses.
        return nodes != null ? new ArrayList<>(nodes) : null;
    }

    ProximiioPlace(String name, double lat, double lon, String id,
                   @Nullable String address, @Nullable String indoorAtlasVenueID, String[] tags,
                   @Nullable ArrayList<ProximiioPathfindingNode> nodes) {
        // The description starts as null and is then set to the address inside init.
        super(id, null, ObjectType.PLACES, name);
        init(lat, lon, address, indoorAtlasVenueID, nodes, tags);
    }

    @Override
    boolean update(ProximiioNetworkObject networkObject) {
        // Takes the other place's node list and tags array as they are, so both places refer to
        // the same objects.
        if (networkObject instanceof ProximiioPlace) {
            ProximiioPlace place = (ProximiioPlace) networkObject;
            init(place.lat, place.lon, place.address, place.indoorAtlasVenueID, place.nodes, place.tags);
        }

        return super.update(networkObject);
    }

    private void init(double lat, double lon, @Nullable String address, @Nullable String indoorAtlasVenueID,
                      @Nullable ArrayList<ProximiioPathfindingNode> nodes, String[] tags) {
        this.lat = lat;
        this.lon = lon;
        this.address = address;
        this.indoorAtlasVenueID = indoorAtlasVenueID;
        this.tags = tags;
        this.nodes = nodes;
        // Forces the next getPath call to build a new pathfinder from the new nodes.
        pathfinding = null;
        setDescription(address);
    }
}
