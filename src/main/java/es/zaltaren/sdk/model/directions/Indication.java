/*
 * Holds one route instruction as an immutable value: one of seven actions, a distance in meters,
 * an inclusive range of step indices and two optional levels. The constructor stores each argument
 * as given and checks nothing, so a first index above the last, or levels on a plain turn, are
 * accepted. toString prints the step range as first..last and the levels as origin->destination.
 */
package es.zaltaren.sdk.model.directions;

/**
 * One instruction of a route: an action, then the meters to walk after it, over the steps from
 * firstStepIndex to lastStepIndex. Floor changes carry the origin and destination levels.
 */
public class Indication {

    public enum Action {
        GO_STRAIGHT,
        TURN_LEFT,
        TURN_RIGHT,
        TURN_AROUND,
        GO_UP,
        GO_DOWN,
        CHANGE_FLOOR
    }

    private final Action action;
    private final double distance;
    private final int firstStepIndex;
    private final int lastStepIndex;
    /**
     * Boxed, so both levels can be null when the action changes no floor; toString then prints
     * them as null->null.
     */
    private final Integer originLevel;
    private final Integer destinationLevel;

    public Indication(Action action, double distance, int firstStepIndex, int lastStepIndex,
                      Integer originLevel, Integer destinationLevel) {
        this.action = action;
        this.distance = distance;
        this.firstStepIndex = firstStepIndex;
        this.lastStepIndex = lastStepIndex;
        this.originLevel = originLevel;
        this.destinationLevel = destinationLevel;
    }

    public Action getAction() {
        return action;
    }

    public double getDistance() {
        return distance;
    }

    public int getFirstStepIndex() {
        return firstStepIndex;
    }

    public int getLastStepIndex() {
        return lastStepIndex;
    }

    public Integer getOriginLevel() {
        return originLevel;
    }

    public Integer getDestinationLevel() {
        return destinationLevel;
    }

    @Override
    public String toString() {
        return "Indication{action=" + action + ", distance=" + distance + ", steps=" + firstStepIndex + ".."
                + lastStepIndex + ", levels=" + originLevel + "->" + destinationLevel + "}";
    }
}
