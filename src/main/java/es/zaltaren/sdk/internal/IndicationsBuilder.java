/*
 * Walks the steps once while keeping one open indication: its action, accumulated distance, first
 * step index and levels. add closes it whenever a step opens a different indication. A same-floor
 * step gets its action from the signed angle between the previous heading and its own. Runs of
 * floor-changing steps merge into one indication whose direction compares the first origin level
 * with the last destination level.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.directions.Indication;
import es.zaltaren.sdk.model.directions.RouteStep;
import es.zaltaren.sdk.model.location.Angle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Turns the steps of a route into indications. Consecutive steps that keep the heading within
 * STRAIGHT_DEGREES join one indication; consecutive floor changes join one GO_UP or GO_DOWN.
 */
public class IndicationsBuilder {
    private static final double STRAIGHT_DEGREES = 30;
    private static final double TURN_AROUND_DEGREES = 150;

    /**
     * bearingFrom is the heading at the start in the building's cartesian frame (counterclockwise
     * from the x axis); without it the first indication is GO_STRAIGHT. After a floor change the
     * heading is unknown, so the next indication is GO_STRAIGHT too.
     */
    public List<Indication> build(List<RouteStep> steps, Map<String, Integer> floorLevels, Angle bearingFrom) {
        List<Indication> indications = new ArrayList<>();
        // NaN marks an unknown heading; while it holds, the turn test is skipped and the step
        // counts as GO_STRAIGHT.
        double heading = bearingFrom != null ? bearingFrom.radians() : Double.NaN;
        Indication.Action action = null;
        double distance = 0;
        int first = 0;
        Integer originLevel = null;
        Integer destinationLevel = null;
        for (int i = 0; i < steps.size(); i++) {
            Point from = steps.get(i).getFrom();
            Point to = steps.get(i).getTo();
            if (!from.getFloorIdentifier().equals(to.getFloorIdentifier())) {
                Integer level = floorLevels.get(to.getFloorIdentifier());
                // Only the first step of a run of floor changes opens the indication and fixes the
                // origin level; later steps only move the destination. For example, floors at
                // levels 0, 1 and 2 give one GO_UP from 0 to 2. A missing level gives
                // CHANGE_FLOOR.
                if (action == null || !isFloorChange(action)) {
                    add(indications, action, distance, first, i - 1, originLevel, destinationLevel);
                    first = i;
                    originLevel = floorLevels.get(from.getFloorIdentifier());
                }
                destinationLevel = level;
                action = originLevel == null || level == null || originLevel.equals(level)
                        ? Indication.Action.CHANGE_FLOOR
                        : level > originLevel ? Indication.Action.GO_UP : Indication.Action.GO_DOWN;
                // Floor-change indications always report a distance of 0.
                distance = 0;
                heading = Double.NaN;
                continue;
            }
            double length = steps.get(i).getDistance();
            if (length <= 0) {
                // A zero-length step keeps the previous heading, and it still falls inside the
                // first..last range of the indication around it.
                continue;
            }
            double stepHeading = Math.atan2(to.getCartesianCoordinate().getY() - from.getCartesianCoordinate().getY(),
                    to.getCartesianCoordinate().getX() - from.getCartesianCoordinate().getX());
            Indication.Action stepAction = Indication.Action.GO_STRAIGHT;
            if (!Double.isNaN(heading)) {
                // The sin/cos atan2 keeps the difference within plus or minus 180 degrees; for
                // example, heading 170° and step -170° give 20°, which counts as straight. Because
                // the frame is counterclockwise, a positive turn means left.
                double turn = Math.toDegrees(Math.atan2(Math.sin(stepHeading - heading), Math.cos(stepHeading - heading)));
                if (Math.abs(turn) > TURN_AROUND_DEGREES) {
                    stepAction = Indication.Action.TURN_AROUND;
                } else if (turn >= STRAIGHT_DEGREES) {
                    stepAction = Indication.Action.TURN_LEFT;
                } else if (turn <= -STRAIGHT_DEGREES) {
                    stepAction = Indication.Action.TURN_RIGHT;
                }
            }
            heading = stepHeading;
            // Straight steps extend the open indication, so the distance of a turn also counts the
            // straight steps that follow it. After a floor change, or when nothing is open yet, a
            // straight step opens a new GO_STRAIGHT.
            if (stepAction == Indication.Action.GO_STRAIGHT && action != null && !isFloorChange(action)) {
                distance += length;
                continue;
            }
            add(indications, action, distance, first, i - 1, originLevel, destinationLevel);
            action = stepAction;
            distance = length;
            first = i;
            originLevel = floorLevels.get(from.getFloorIdentifier());
            destinationLevel = originLevel;
        }
        // Closes the last open indication; an empty step list gives an empty result.
        add(indications, action, distance, first, steps.size() - 1, originLevel, destinationLevel);
        return indications;
    }

    private static boolean isFloorChange(Indication.Action action) {
        return action == Indication.Action.GO_UP || action == Indication.Action.GO_DOWN
                || action == Indication.Action.CHANGE_FLOOR;
    }

    private static void add(List<Indication> indications, Indication.Action action, double distance, int first,
                            int last, Integer originLevel, Integer destinationLevel) {
        if (action != null) {
            indications.add(new Indication(action, distance, first, last, originLevel, destinationLevel));
        }
    }
}
