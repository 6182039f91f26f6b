package es.zaltaren.sdk.model.directions;

import es.zaltaren.sdk.internal.RoutingEdge;
import es.zaltaren.sdk.model.cartography.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * One straight stretch of a route, numbered from 0, with the tags of the graph edge it follows.
 */
public class RouteStep {
    private final int id;
    private final Point from;
    private final Point to;
    private List<String> tags = new ArrayList<>();

    public RouteStep(int id, Point from, Point to) {
        this.id = id;
        this.from = from;
        this.to = to;
    }

    public int getId() {
        return id;
    }

    public Point getFrom() {
        return from;
    }

    public Point getTo() {
        return to;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    /**
     * Cartesian length in meters; 0 for a step that only changes floor.
     */
    public double getDistance() {
        return from.getCartesianCoordinate().distanceTo(to.getCartesianCoordinate());
    }

    /**
     * The key of the graph edge joining the same two points, in either direction.
     */
    public String lookupKey() {
        return RoutingEdge.key(from, to);
    }

    @Override
    public String toString() {
        return "RouteStep{id=" + id + ", from=" + from + ", to=" + to + ", tags=" + tags + "}";
    }
}
