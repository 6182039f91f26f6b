package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.model.cartography.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * The nodes of a route from the last one before a change of floor to the first one after it.
 */
public class FloorChange {
    public final List<Point> points;

    public FloorChange(ArrayList<Point> points) {
        this.points = points;
    }

    @Override
    public String toString() {
        return "FloorChange{points=" + points + "}";
    }
}
