/*
 * Describes one floor of a building by identifiers, its display name, its level number and its map
 * image address, set once in the constructor.
 */
package es.zaltaren.sdk.model.cartography;

import es.zaltaren.sdk.model.URL;

/**
 * A floor of a building, with its level and the URL of its map image.
 */
public class Floor {

    private final String identifier;
    private final String buildingIdentifier;
    private final String name;
    /**
     * An int, so a floor can be numbered below zero as well as above.
     */
    private final int level;
    private final URL mapUrl;

    /**
     * The building is linked only by identifier; nothing here checks that it exists.
     */
    public Floor(String identifier, String buildingIdentifier, String name, int level, URL mapUrl) {
        this.identifier = identifier;
        this.buildingIdentifier = buildingIdentifier;
        this.name = name;
        this.level = level;
        this.mapUrl = mapUrl;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getBuildingIdentifier() {
        return buildingIdentifier;
    }

    public String getName() {
        return name;
    }

    public int getLevel() {
        return level;
    }

    public URL getMapUrl() {
        return mapUrl;
    }

    @Override
    public String toString() {
        // Prints only the identifier and the level; the name, building and map URL are left out.
        return "Floor{identifier=" + identifier + ", level=" + level + "}";
    }
}
