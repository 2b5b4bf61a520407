/*
 * Unit tests of the model classes, run with no server. They cover pathfinding over a place's node
 * graph, enter and exit decisions for circle and polygon geofences with and without accuracy, the
 * parent and child tree and how an update moves an object to a new parent, and Parcel round trips
 * of places and inputs. JSON is written with single quotes, which org.json's parser accepts, and
 * parse hands it to ProximiioJSONHelper for the given object type.
 */
package io.prinedex.proximiiolibrary;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static io.prinedex.proximiiolibrary.ProximiioGeofence.EnterState.*;
import static org.junit.Assert.*;

@SuppressWarnings("deprecation")
@RunWith(RobolectricTestRunner.class)
public class ProximiioModelTest {
    // The place of stubs/cloud-data.json: node-1 east to node-2, north to node-3 on floor-0; an
    // edge node-4 to node-5 on floor-1.
    private static final String PLACE = "{'id':'place-hq','name':'HQ','lat':60.17,'lon':24.94,'tags':['office'],"
            + "'nodes':[{'id':'node-1','lat':60.17,'lon':24.94,'floorId':'floor-0','neighbours':['node-2']},"
            + "{'id':'node-2','lat':60.17,'lon':24.941,'floorId':'floor-0','neighbours':['node-1','node-3']},"
            + "{'id':'node-3','lat':60.171,'lon':24.941,'floorId':'floor-0','neighbours':['node-2']},"
            + "{'id':'node-4','lat':60.17,'lon':24.94,'floorId':'floor-1','neighbours':['node-5']},"
            + "{'id':'node-5','lat':60.1705,'lon':24.94,'floorId':'floor-1','neighbours':['node-4']}]}";
    /**
     * The filter UUID is upper case here; the parcel test matches it against the lower-case form.
     */
    private static final String INPUT = "{'id':'input-ibeacon-1','name':'Lobby beacon 1','departmentId':'dept-lobby',"
            + "'type':'ibeacon','lat':60.1701,'lon':24.9401,"
            + "'filter':{'uuid':'F7826DA6-4FA2-4E98-8024-BC5B71E0893E','major':1,'minor':1}}";

    private static ProximiioNetworkObject parse(ProximiioNetworkObject.ObjectType type, String json) throws Exception {
        return ProximiioJSONHelper.parse(type, new JSONObject(json));
    }

    /**
     * Writes the object into a Parcel, rewinds and reads it back through the CREATOR, giving a
     * copy built from the parcel alone.
     */
    private static <T extends Parcelable> T parcel(T object, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        object.writeToParcel(parcel, 0);
        // Without the rewind, reading would start after the written data.
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    private static void assertCornerRoute(ProximiioPlace place) {
        // The start lies on the node-1 to node-2 edge and the end on the node-2 to node-3 edge, so
        // the route turns at node-2, the middle of its five entries.
        List<ProximiioPathfindingNode> path = place.getPath(60.17, 24.9402, 60.1708, 24.941, "floor-0", "floor-0").getPath();
        assertEquals(5, path.size());
        assertEquals("node-2", path.get(2).getID());
    }

    @Test
    public void pathOnParsedNodes() throws Exception {
        ProximiioPlace place = (ProximiioPlace) parse(ProximiioNetworkObject.ObjectType.PLACES, PLACE);
        assertCornerRoute(place);

        ProximiioPathfindingResult result = place.getPath(60.17, 24.9402, 60.1708, 24.941, "floor-0", "floor-0");
        // isFinished holds within 2 m of the end on the end's floor, and fails at the start or on
        // another floor.
        assertTrue(result.isFinished(60.1708, 24.941, 2, "floor-0"));
        assertFalse(result.isFinished(60.17, 24.9402, 2, "floor-0"));
        assertFalse(result.isFinished(60.1708, 24.941, 2, "floor-1"));

        // Both points nearest to one edge: the straight line between them.
        assertEquals(2, place.getPath(60.17, 24.9402, 60.17, 24.9408, "floor-0", "floor-0").getPath().size());
        // The floors share no edge.
        assertNull(place.getPath(60.17, 24.9402, 60.1703, 24.94, "floor-0", "floor-1"));

        // Node 3 is first reached the long way, through node 1, and then more cheaply through node
        // 0 while it waits: it must go before node 2, so node 2 too is reached the cheaper way.
        ProximiioPlace graph = (ProximiioPlace) parse(ProximiioNetworkObject.ObjectType.PLACES, "{'id':'g','name':'G','lat':0,'lon':0,'nodes':["
                + "{'id':'0','lat':0.0006,'lon':0.0004,'floorId':'f','neighbours':['1','3']},"
                + "{'id':'1','lat':0.0001,'lon':0.0005,'floorId':'f','neighbours':['0','2','3']},"
                + "{'id':'2','lat':0.0003,'lon':0,'floorId':'f','neighbours':['1','3','4']},"
                + "{'id':'3','lat':0.0006,'lon':0.0003,'floorId':'f','neighbours':['0','1','2']},"
                + "{'id':'4','lat':0,'lon':0.0006,'floorId':'f','neighbours':['2']}]}");
        // The start and end lie outside the node list; seven entries with node 0 then node 3 in
        // the middle confirm the cheaper order.
        List<ProximiioPathfindingNode> path = graph.getPath(0.0005, 0.0005, 0, 0.0004, "f", "f").getPath();
        assertEquals(7, path.size());
        assertEquals("0", path.get(2).getID());
        assertEquals("3", path.get(3).getID());
    }

    @Test
    public void geofenceEnterAndExit() throws Exception {
        ProximiioGeofence circle = new ProximiioGeofence("Entrance", null, "c", 60.1701, 24.9401, 15, null);
        // At the centre with no accuracy, a geofence not yet entered reports ENTER.
        assertEquals(ENTER, circle.checkEntered(60.1701, 24.9401, null));
        // About 30 m north: outside, but a 20 m accuracy overlaps the 15 m circle.
        assertEquals(OUTSIDE, circle.checkEntered(60.17037, 24.9401, null));
        // 30 m away with 20 m accuracy leaves 10 m, within the 15 m radius, so ENTER.
        assertEquals(ENTER, circle.checkEntered(60.17037, 24.9401, 20.0));
        // Marked entered 5 s ago, so the overlapping point now reads INSIDE and the same point
        // without accuracy reads EXIT.
        circle.setEntered(true, System.currentTimeMillis() - 5000);
        assertEquals(INSIDE, circle.checkEntered(60.17037, 24.9401, 20.0));
        assertEquals(EXIT, circle.checkEntered(60.17037, 24.9401, null));

        JSONObject exit = ProximiioJSONHelper.getEventJSON(60.17037, 24.9401, null, circle, null, null,
                ProximiioGeofence.Event.EXIT, ProximiioGeofence.EventType.NATIVE, "visitor");
        // Entered 5000 ms before, so the dwell time is given in seconds: 5.
        assertEquals(5, exit.getLong("dwellTime"));
        assertEquals("exit", exit.getString("event"));
        // With no metadata given, the data object is empty.
        assertEquals(0, exit.getJSONObject("data").length());
        // Enter events carry no dwellTime.
        assertFalse(ProximiioJSONHelper.getEventJSON(60.1701, 24.9401, null, circle, null, null,
                ProximiioGeofence.Event.ENTER, ProximiioGeofence.EventType.NATIVE, "visitor").has("dwellTime"));

        ProximiioGeofence polygon = (ProximiioGeofence) parse(ProximiioNetworkObject.ObjectType.GEOFENCES,
                "{'id':'p','name':'Meeting room','departmentId':'dept-office','lat':60.1703,'lon':24.9403,"
                        + "'polygon':[[60.1702,24.9402],[60.1704,24.9402],[60.1704,24.9404],[60.1702,24.9404]]}");
        assertEquals(ENTER, polygon.checkEntered(60.1703, 24.9403, null));
        // 11 m east and west of the polygon.
        assertEquals(OUTSIDE, polygon.checkEntered(60.1703, 24.9406, null));
        assertEquals(OUTSIDE, polygon.checkEntered(60.1703, 24.94, null));
        // 5 m accuracy cannot reach the edge 11 m away, so OUTSIDE; 15 m can, so ENTER.
        assertEquals(OUTSIDE, polygon.checkEntered(60.1703, 24.9406, 5.0));
        assertEquals(ENTER, polygon.checkEntered(60.1703, 24.9406, 15.0));
        // The cast picks the ProximiioDatabase overload of setEntered.
        polygon.setEntered(true, (ProximiioDatabase) null);
        // An update keeps the entered state.
        polygon.update(polygon);
        assertEquals(INSIDE, polygon.checkEntered(60.1703, 24.9403, null));
        // Once entered, that same 5 m miss turns into EXIT.
        assertEquals(EXIT, polygon.checkEntered(60.1703, 24.9406, 5.0));
    }

    /**
     * Sets both directions: the parent on the child and the child on the parent.
     */
    private static void link(ProximiioNetworkObject parent, ProximiioNetworkObject child) {
        child.setParent(parent);
        parent.addChild(child);
    }

    @Test
    public void reparenting() {
        ProximiioPlace place1 = new ProximiioPlace("P1", 60.17, 24.94, "p1", null, null, new String[0], null);
        ProximiioPlace place2 = new ProximiioPlace("P2", 60.18, 24.95, "p2", null, null, new String[0], null);
        ProximiioFloor floor = new ProximiioFloor("F", "p1", "f", 0, null, null);
        ProximiioDepartment department = new ProximiioDepartment("D", "f", "d", true, true, true, true, true, true);
        ProximiioGeofence geofence = new ProximiioGeofence("G", "d", "g", 60.17, 24.94, 10, null);
        link(place1, floor);
        link(floor, department);
        link(department, geofence);
        // Four levels are asked for but only three ancestors exist, so the last slot is null.
        assertArrayEquals(new Object[] {department, floor, place1, null}, geofence.getParents(4));
        // Descendants come back in the order floor, department, geofence.
        assertEquals(Arrays.asList(floor, department, geofence), place1.getAllChildren());
        assertTrue(geofence.atFloor(floor));

        // An update with the same place ID returns false and keeps the parent.
        assertFalse(floor.update(new ProximiioFloor("F1", "p1", "f", 1, null, null)));
        assertSame(place1, floor.getParent());
        // A new place ID makes update return true, detach the floor from place1 and take the new
        // name; linking it to the new place is left to the caller.
        assertTrue(floor.update(new ProximiioFloor("F2", "p2", "f", 1, null, null)));
        assertNull(floor.getParent());
        assertTrue(place1.getChildren().isEmpty());
        assertEquals("F2", floor.getName());
        link(place2, floor);
        // The department and geofence moved with the floor, so the geofence's third ancestor is
        // now place2.
        assertSame(place2, geofence.getParents(3)[2]);
    }

    @Test
    public void parcelRoundTrips() throws Exception {
        ProximiioPlace place = (ProximiioPlace) parse(ProximiioNetworkObject.ObjectType.PLACES, PLACE);
        // Once with the plain node list, once with the graph built.
        assertCornerRoute(parcel(place, ProximiioPlace.CREATOR));
        assertCornerRoute(place);
        ProximiioPlace copy = parcel(place, ProximiioPlace.CREATOR);
        assertCornerRoute(copy);
        assertEquals("HQ", copy.getName());
        // All five nodes survive the round trip.
        assertEquals(5, copy.getPathfindingNodes().size());

        ProximiioInput input = parcel((ProximiioInput) parse(ProximiioNetworkObject.ObjectType.INPUTS, INPUT),
                ProximiioInput.CREATOR);
        // The parent ID comes from the JSON's departmentId.
        assertEquals("dept-lobby", input.getParentID());
        ProximiioBLEDeviceFilter filter = input.getDeviceFilter();
        String uuid = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";
        // The filter matches a device given the lower-case form of the upper-case UUID from the
        // JSON, and a different minor does not match.
        assertTrue(filter.equals(new ProximiioBLEDevice(ProximiioInput.InputType.IBEACON, uuid, 1, 1, null, null, null)));
        assertFalse(filter.equals(new ProximiioBLEDevice(ProximiioInput.InputType.IBEACON, uuid, 1, 2, null, null, null)));
    }
}
