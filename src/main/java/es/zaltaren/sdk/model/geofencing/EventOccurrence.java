/*
 * Holds one occurrence of an event as an immutable record: its own string identifier, the numeric
 * id of the event it belongs to, its creation, click and conversion dates, and the rating map. The
 * constructor stores every argument as given, so the mutable Date objects and the map stay shared
 * with the caller.
 */
package es.zaltaren.sdk.model.geofencing;

import java.util.Date;
import java.util.Map;

/**
 * One time an event was seen by the user, with when it was clicked and converted (null until then).
 */
public class EventOccurrence {
    private final String identifier;
    private final int eventIdentifier;
    private final Date createdAt;
    private final Date clickedAt;
    private final Date convertedAt;
    private final Map<String, Object> rating;

    public EventOccurrence(String identifier, int eventIdentifier, Date createdAt, Date clickedAt, Date convertedAt,
                           Map<String, Object> rating) {
        this.identifier = identifier;
        this.eventIdentifier = eventIdentifier;
        this.createdAt = createdAt;
        this.clickedAt = clickedAt;
        this.convertedAt = convertedAt;
        this.rating = rating;
    }

    public String getIdentifier() {
        return identifier;
    }

    public int getEventIdentifier() {
        return eventIdentifier;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getClickedAt() {
        return clickedAt;
    }

    public Date getConvertedAt() {
        return convertedAt;
    }

    /**
     * The rating sent with the last action, or null.
     */
    public Map<String, Object> getRating() {
        return rating;
    }

    @Override
    public String toString() {
        // Leaves out createdAt and the rating, printing only the two identifiers and the click and
        // conversion dates.
        return "EventOccurrence{identifier=" + identifier + ", event=" + eventIdentifier
                + ", clickedAt=" + clickedAt + ", convertedAt=" + convertedAt + "}";
    }
}
