// Stand-in for the IndoorAtlas SDK's IARegion: a floor plan by its ID.
package com.indooratlas.android.sdk;

/**
 * A floor plan region.
 */
public final class IARegion {
    private final String id;

    private IARegion(String id) {
        this.id = id;
    }

    /**
     * @param id IndoorAtlas floor plan ID
     * @return the region of that floor plan
     */
    public static IARegion floorPlan(String id) {
        return new IARegion(id);
    }

    /**
     * @return the floor plan ID
     */
    public String getId() {
        return id;
    }
}
