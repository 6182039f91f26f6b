/*
 * Describes a point of interest with its text, its position, its category and its custom fields,
 * set once in the constructor. The building, the floor and the indoor or outdoor answer are not
 * stored; they are read from the position on every call.
 */
package es.zaltaren.sdk.model.cartography;

import java.util.Map;

/**
 * A point of interest: indoor when its position has a floor, outdoor otherwise.
 */
public class Poi {
    private final String identifier;
    private final String name;
    private final String info;
    private final Point position;
    private final PoiCategory category;
    private final Map<String, String> customFields;

    public Poi(String identifier, String name, String info, Point position, PoiCategory category,
               Map<String, String> customFields) {
        this.identifier = identifier;
        this.name = name;
        this.info = info;
        // Every location getter below dereferences this, so a Poi built with a null position
        // throws NullPointerException from them.
        this.position = position;
        this.category = category;
        this.customFields = customFields;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public String getInfo() {
        return info;
    }

    public Point getPosition() {
        return position;
    }

    /**
     * Delegates to the position, so the Poi and its Point can never disagree on the building.
     */
    public String getBuildingIdentifier() {
        return position.getBuildingIdentifier();
    }

    public String getFloorIdentifier() {
        return position.getFloorIdentifier();
    }

    /**
     * Outdoor exactly when the position has no floor identifier, e.g. a position made by
     * Point(building, coordinate).
     */
    public boolean isOutdoor() {
        return position.isOutdoor();
    }

    public PoiCategory getCategory() {
        return category;
    }

    public Map<String, String> getCustomFields() {
        return customFields;
    }

    @Override
    public String toString() {
        return "Poi{identifier=" + identifier + ", name=" + name + ", position=" + position + "}";
    }
}
