package es.zaltaren.sdk.model.geofencing;

import java.util.Map;

/**
 * What the user did with an event occurrence: clicked it or converted it, optionally rating it.
 */
public class EventAction {

    public enum Type {
        CLICK,
        CONVERSION
    }

    private final Type type;
    private final Map<String, Object> rating;

    /**
     * @param rating optional values sent with the action (may be null)
     */
    public EventAction(Type type, Map<String, Object> rating) {
        this.type = type;
        this.rating = rating;
    }

    public Type getType() {
        return type;
    }

    public Map<String, Object> getRating() {
        return rating;
    }
}
