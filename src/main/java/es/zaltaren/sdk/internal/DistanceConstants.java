package es.zaltaren.sdk.internal;

/**
 * Distances of the routing, in meters.
 */
public class DistanceConstants {
    /**
     * Closer than this on the same floor, a point counts as the graph node itself.
     */
    public static final double distanceThreshold = 1.0;
    /**
     * Walking cost of one edge that changes floor, on top of its plan length.
     */
    public static final double floorChangeDistance = 4.0;
}
