/*
 * Describes one geofence by its identifiers, its name and its vertex list, set once in the
 * constructor and read back through getters. Nothing here checks that the ring is closed or that
 * the floor belongs to the building.
 */
package es.zaltaren.sdk.model.cartography;

import es.zaltaren.sdk.model.location.Coordinate;

import java.util.List;

/**
 * A named polygon of a building: geographic vertices in order, as a closed ring (first point
 * repeated last). A null floor means the whole building.
 */
public class Geofence {
    private final String identifier;
    private final String buildingIdentifier;
    private final String floorIdentifier;
    private final String name;
    /**
     * Kept exactly as passed, so the closing point must already be in the list; it is not added
     * here.
     */
    private final List<Coordinate> polygonPoints;

    public Geofence(String identifier, String buildingIdentifier, String floorIdentifier, String name,
                    List<Coordinate> polygonPoints) {
        this.identifier = identifier;
        this.buildingIdentifier = buildingIdentifier;
        this.floorIdentifier = floorIdentifier;
        this.name = name;
        // Stored by reference, not copied, so changes the caller makes to the list later show
        // through getPolygonPoints().
        this.polygonPoints = polygonPoints;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getBuildingIdentifier() {
        return buildingIdentifier;
    }

    public String getFloorIdentifier() {
        return floorIdentifier;
    }

    public String getName() {
        return name;
    }

    public List<Coordinate> getPolygonPoints() {
        return polygonPoints;
    }

    @Override
    public String toString() {
        // Prints only the geofence and building identifiers; the name, floor and vertices are left
        // out.
        return "Geofence{identifier=" + identifier + ", building=" + buildingIdentifier + "}";
    }
}
