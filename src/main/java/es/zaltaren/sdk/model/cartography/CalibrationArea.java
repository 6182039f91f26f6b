/*
 * Ties a calibrated polygon to the floor it belongs to by identifier, holding the vertex list as
 * given.
 */
package es.zaltaren.sdk.model.cartography;

import es.zaltaren.sdk.model.location.CartesianCoordinate;

import java.util.List;

/**
 * A calibrated region of a floor: a polygon of cartesian vertices (meters), in order.
 */
public class CalibrationArea {
    private final String identifier;
    private final String floorIdentifier;
    private final List<CartesianCoordinate> points;

    public CalibrationArea(String identifier, String floorIdentifier, List<CartesianCoordinate> points) {
        this.identifier = identifier;
        this.floorIdentifier = floorIdentifier;
        // Stored by reference, not copied, so changes the caller makes to the list later show
        // through getPoints().
        this.points = points;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getFloorIdentifier() {
        return floorIdentifier;
    }

    public List<CartesianCoordinate> getPoints() {
        return points;
    }
}
