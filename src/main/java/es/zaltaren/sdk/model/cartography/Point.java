/*
 * Describes a position either on a floor of a building or outdoors; a null floor identifier alone
 * decides which. The two-argument constructor makes outdoor points, the copy constructor copies
 * the references of another point, and sameFloor compares two indoor points by floor and building.
 */
package es.zaltaren.sdk.model.cartography;

import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;

/**
 * A position: inside a building (building, floor, geographic and cartesian coordinates) or
 * outdoors (building and geographic coordinate only).
 */
public class Point {

    private final String buildingIdentifier;
    private final String floorIdentifier;
    private final Coordinate coordinate;
    private final CartesianCoordinate cartesianCoordinate;

    public Point(String buildingIdentifier, String floorIdentifier, Coordinate coordinate,
                 CartesianCoordinate cartesianCoordinate) {
        this.buildingIdentifier = buildingIdentifier;
        this.floorIdentifier = floorIdentifier;
        this.coordinate = coordinate;
        this.cartesianCoordinate = cartesianCoordinate;
    }

    public Point(String buildingIdentifier, Coordinate coordinate) {
        // Leaves the floor and the cartesian coordinate null, so the result is always outdoor.
        this(buildingIdentifier, null, coordinate, null);
    }

    /**
     * Copies the references only, so the new point shares its coordinate objects with the source.
     */
    public Point(Point other) {
        this(other.buildingIdentifier, other.floorIdentifier, other.coordinate, other.cartesianCoordinate);
    }

    public String getBuildingIdentifier() {
        return buildingIdentifier;
    }

    public String getFloorIdentifier() {
        return floorIdentifier;
    }

    public Coordinate getCoordinate() {
        return coordinate;
    }

    public CartesianCoordinate getCartesianCoordinate() {
        return cartesianCoordinate;
    }

    /**
     * Only the floor decides; a point with a floor but no cartesian coordinate still counts as
     * indoor.
     */
    public boolean isOutdoor() {
        return floorIdentifier == null;
    }

    public boolean isIndoor() {
        return !isOutdoor();
    }

    public boolean sameFloor(Point other) {
        // True only when this point is indoor, both floor identifiers match and the building
        // identifiers match, two nulls counting as equal; e.g. floor "f1" in building "b" against
        // floor "f1" in building "c" gives false, and an outdoor receiver always gives false, even
        // against another outdoor point.
        return other != null && isIndoor()
                && floorIdentifier.equals(other.floorIdentifier)
                && (buildingIdentifier == null ? other.buildingIdentifier == null
                : buildingIdentifier.equals(other.buildingIdentifier));
    }

    @Override
    public String toString() {
        // Prints every field, so a null floor or cartesian coordinate appears as "null".
        return "Point{building=" + buildingIdentifier + ", floor=" + floorIdentifier
                + ", coordinate=" + coordinate + ", cartesian=" + cartesianCoordinate + "}";
    }
}
