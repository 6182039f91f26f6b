/*
 * Declares the floor and points of one same-floor run of a route; create returns an anonymous
 * subclass of RouteSegmentBase holding the two values, which the return type requires to be a
 * RouteSegment.
 */
package es.zaltaren.sdk.model.directions;

import es.zaltaren.sdk.internal.RouteSegmentBase;
import es.zaltaren.sdk.model.cartography.Point;

import java.util.List;

/**
 * The consecutive points of a route on one floor.
 */
public abstract class RouteSegment {

    public abstract String getFloorIdentifier();

    public abstract List<Point> getPoints();

    public static RouteSegment create(String floorIdentifier, List<Point> points) {
        return new RouteSegmentBase(floorIdentifier, points) {
        };
    }
}
