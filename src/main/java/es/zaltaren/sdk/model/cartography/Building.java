package es.zaltaren.sdk.model.cartography;

import es.zaltaren.sdk.model.location.Angle;
import es.zaltaren.sdk.model.location.Coordinate;

/**
 * A building: its geographic center, the size of its cartesian frame in meters and the
 * rotation of that frame.
 */
public class Building {

    private final String identifier;
    private final String name;
    private final Dimensions dimensions;
    private final Coordinate center;
    private final Angle rotation;

    public Building(String identifier, String name, Dimensions dimensions, Coordinate center, Angle rotation) {
        this.identifier = identifier;
        this.name = name;
        this.dimensions = dimensions;
        this.center = center;
        this.rotation = rotation;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public Dimensions getDimensions() {
        return dimensions;
    }

    public Coordinate getCenter() {
        return center;
    }

    public Angle getRotation() {
        return rotation;
    }

    @Override
    public String toString() {
        return "Building{identifier=" + identifier + ", name=" + name + "}";
    }

    /**
     * Width (x axis) and height (y axis) of the building's cartesian frame, in meters.
     */
    public static class Dimensions {
        private final double width;
        private final double height;

        public Dimensions(double width, double height) {
            this.width = width;
            this.height = height;
        }

        public double getWidth() {
            return width;
        }

        public double getHeight() {
            return height;
        }
    }
}
