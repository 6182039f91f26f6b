/*
 * Immutable x/y pair in meters with a plane distance between two coordinates.
 */
package es.zaltaren.sdk.model.location;

/**
 * A position in a building's cartesian frame, in meters.
 */
public class CartesianCoordinate {

    private final double x;
    private final double y;

    public CartesianCoordinate(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double distanceTo(CartesianCoordinate other) {
        // Euclidean distance through Math.hypot, which avoids overflow in the squares; (0,0) to
        // (3,4) gives 5.
        return Math.hypot(x - other.x, y - other.y);
    }

    @Override
    public String toString() {
        return "CartesianCoordinate{x=" + x + ", y=" + y + "}";
    }
}
