/*
 * Value object for a route segment on one floor. Both the floor identifier and the point list are
 * required: floorIdentifier is checked first, and each missing one raises a NullPointerException
 * naming it. equals and hashCode depend only on these two values, and the list reference is stored
 * as given.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.directions.RouteSegment;

import java.util.List;

public abstract class RouteSegmentBase extends RouteSegment {
    public final String floorIdentifier;
    public final List<Point> points;

    public RouteSegmentBase(String floorIdentifier, List<Point> points) {
        if (floorIdentifier != null) {
            this.floorIdentifier = floorIdentifier;
            if (points != null) {
                this.points = points;
                return;
            }
            throw new NullPointerException("Null points");
        }
        throw new NullPointerException("Null floorIdentifier");
    }

    public String getFloorIdentifier() {
        return this.floorIdentifier;
    }

    public List<Point> getPoints() {
        return this.points;
    }

    public String toString() {
        return "RouteSegment{floorIdentifier=" + this.floorIdentifier + ", points=" + this.points + "}";
    }

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Equality accepts any RouteSegment and compares through its getters, not only this
        // subclass.
        if (!(o instanceof RouteSegment)) {
            return false;
        }
        RouteSegment that = (RouteSegment) o;
        return this.floorIdentifier.equals(that.getFloorIdentifier()) && this.points.equals(that.getPoints());
    }

    public int hashCode() {
        // The hash is ((hash(floor) ^ 1000003) * 1000003) ^ hash(points), with int overflow
        // wrapping; for example, a floor hash of 0 gives 1000003 * 1000003 wrapped to int, then
        // XORed with the list hash.
        return ((this.floorIdentifier.hashCode() ^ 1000003) * 1000003) ^ this.points.hashCode();
    }
}
