package es.zaltaren.sdk.location.util;

import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.location.Angle;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;

/**
 * Converts between geographic coordinates and a building's cartesian frame. The frame's origin
 * is the building's corner, its x axis runs along the width and its y axis along the height; the
 * geographic center is at (width / 2, height / 2), and the rotation is the angle from east to the
 * x axis, counterclockwise. Distances use a local equirectangular projection.
 */
public class CoordinateConverter {

    private static final double METERS_PER_DEGREE = 6371008.8 * Math.PI / 180.0;

    private final Building.Dimensions dimensions;
    private final Coordinate center;
    private final Angle rotation;

    public CoordinateConverter(Building.Dimensions dimensions, Coordinate center, Angle rotation) {
        this.dimensions = dimensions;
        this.center = center;
        this.rotation = rotation;
    }

    public CartesianCoordinate toCartesianCoordinate(Coordinate coordinate) {
        double east = (coordinate.getLongitude() - center.getLongitude()) * METERS_PER_DEGREE
                * Math.cos(Math.toRadians(center.getLatitude()));
        double north = (coordinate.getLatitude() - center.getLatitude()) * METERS_PER_DEGREE;
        double cos = Math.cos(rotation.radians());
        double sin = Math.sin(rotation.radians());
        return new CartesianCoordinate(east * cos + north * sin + dimensions.getWidth() / 2,
                -east * sin + north * cos + dimensions.getHeight() / 2);
    }

    public Coordinate toCoordinate(CartesianCoordinate cartesian) {
        double x = cartesian.getX() - dimensions.getWidth() / 2;
        double y = cartesian.getY() - dimensions.getHeight() / 2;
        double cos = Math.cos(rotation.radians());
        double sin = Math.sin(rotation.radians());
        double east = x * cos - y * sin;
        double north = x * sin + y * cos;
        return new Coordinate(center.getLatitude() + north / METERS_PER_DEGREE,
                center.getLongitude() + east / (METERS_PER_DEGREE * Math.cos(Math.toRadians(center.getLatitude()))));
    }

    /**
     * Turns a geographic bearing (clockwise from north) into an angle of the cartesian frame
     * (counterclockwise from its x axis).
     */
    public Angle toAngle(Angle bearing) {
        return Angle.fromRadians(Math.PI / 2 - bearing.radians() - rotation.radians());
    }
}
