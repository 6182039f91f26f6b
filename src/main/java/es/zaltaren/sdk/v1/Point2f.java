/*
 * Immutable 2D point with value equality, a float distance and a parenthesised string form.
 */
package es.zaltaren.sdk.v1;

/**
 * A point of a plane (cartesian, meters).
 */
public class Point2f {

    private final double x;
    private final double y;

    public Point2f(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public float distanceTo(Point2f other) {
        // Computed in double by Math.hypot and narrowed to float, so (0,0) to (3,4) gives 5.0f.
        return (float) Math.hypot(x - other.x, y - other.y);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Point2f)) return false;
        Point2f that = (Point2f) o;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, matching
        // Double.hashCode below so equal points hash alike.
        return Double.compare(x, that.x) == 0 && Double.compare(y, that.y) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Double.hashCode(x) + Double.hashCode(y);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
