package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.directions.RouteStep;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the points of a route into its steps.
 */
public class RouteSteps {

    /**
     * One step between each pair of consecutive points, numbered from 0.
     */
    public static List<RouteStep> fromPoints(ArrayList<Point> points) {
        List<RouteStep> steps = new ArrayList<>();
        for (int i = 0; i + 1 < points.size(); i++) {
            steps.add(new RouteStep(i, points.get(i), points.get(i + 1)));
        }
        return steps;
    }
}
