package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.model.cartography.Point;

import java.util.List;

/**
 * A two-way edge of a routing graph. The cost starts as the walking distance and the cost
 * modifiers change it in place.
 */
public class RoutingEdge implements WeightedEdge<DefaultNode> {
    public final DefaultNode vertex1;
    public final DefaultNode vertex2;
    public final List<String> tags;
    public double cost;

    public RoutingEdge(DefaultNode vertex1, DefaultNode vertex2, List<String> tags, double cost) {
        this.vertex1 = vertex1;
        this.vertex2 = vertex2;
        this.tags = tags;
        this.cost = cost;
    }

    @Override
    public DefaultNode getFrom() {
        return vertex1;
    }

    @Override
    public DefaultNode getTo() {
        return vertex2;
    }

    @Override
    public Double getWeight() {
        return cost;
    }

    /**
     * Same key for both directions: floor and cartesian position of each end, in sorted order.
     */
    public static String key(Point a, Point b) {
        String keyA = a.getFloorIdentifier() + "@" + a.getCartesianCoordinate().getX() + ","
                + a.getCartesianCoordinate().getY();
        String keyB = b.getFloorIdentifier() + "@" + b.getCartesianCoordinate().getX() + ","
                + b.getCartesianCoordinate().getY();
        return keyA.compareTo(keyB) <= 0 ? keyA + "|" + keyB : keyB + "|" + keyA;
    }

    @Override
    public String toString() {
        return "RoutingEdge{" + vertex1.id + "-" + vertex2.id + ", tags=" + tags + ", cost=" + cost + "}";
    }
}
