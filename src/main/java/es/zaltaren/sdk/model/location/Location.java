/*
 * Carries one position fix as an immutable value made by its Builder: time, provider, point,
 * accuracy, geographic and cartesian bearings, pitch, roll, quality and device id. The builder
 * takes the four required values in its constructor and defaults the four angles to 0 radians and
 * quality to HIGH, so a location built without those setters faces 0 with high quality. The
 * coordinate, building, floor and indoor/outdoor getters delegate to the stored Point, so a
 * location built with a null position throws NullPointerException on them.
 */
package es.zaltaren.sdk.model.location;

import es.zaltaren.sdk.model.cartography.Point;

/**
 * A position of the device at a time, with its accuracy (meters), bearings and quality.
 */
public class Location {

    /**
     * How much the positioning trusts the position.
     */
    public enum Quality {
        HIGH,
        LOW
    }

    private final long time;
    private final String provider;
    private final Point position;
    private final float accuracy;
    private final Angle bearing;
    private final Angle cartesianBearing;
    private final Angle pitch;
    private final Angle roll;
    private final Quality quality;
    private final String deviceId;

    private Location(Builder builder) {
        time = builder.time;
        provider = builder.provider;
        position = builder.position;
        accuracy = builder.accuracy;
        bearing = builder.bearing;
        cartesianBearing = builder.cartesianBearing;
        pitch = builder.pitch;
        roll = builder.roll;
        quality = builder.quality;
        deviceId = builder.deviceId;
    }

    public long getTime() {
        return time;
    }

    public String getProvider() {
        return provider;
    }

    public Point getPosition() {
        return position;
    }

    /**
     * These position getters read through the stored Point on every call, so they show that
     * Point's current answers rather than values copied at build time.
     */
    public Coordinate getCoordinate() {
        return position.getCoordinate();
    }

    public CartesianCoordinate getCartesianCoordinate() {
        return position.getCartesianCoordinate();
    }

    public String getBuildingIdentifier() {
        return position.getBuildingIdentifier();
    }

    public String getFloorIdentifier() {
        return position.getFloorIdentifier();
    }

    public boolean isOutdoor() {
        return position.isOutdoor();
    }

    public boolean isIndoor() {
        return position.isIndoor();
    }

    public float getAccuracy() {
        return accuracy;
    }

    public Angle getBearing() {
        return bearing;
    }

    public Angle getCartesianBearing() {
        return cartesianBearing;
    }

    public Angle getPitch() {
        return pitch;
    }

    public Angle getRoll() {
        return roll;
    }

    public Quality getQuality() {
        return quality;
    }

    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public String toString() {
        // Prints only the main fields; cartesian bearing, pitch, roll and device id are left out.
        return "Location{time=" + time + ", provider=" + provider + ", position=" + position
                + ", accuracy=" + accuracy + ", bearing=" + bearing + ", quality=" + quality + "}";
    }

    public static class Builder {
        private final long time;
        private final String provider;
        private final Point position;
        private final float accuracy;
        /**
         * Each angle starts as 0 radians, so an unset bearing reads as 0 degrees rather than null.
         */
        private Angle bearing = Angle.fromRadians(0);
        private Angle cartesianBearing = Angle.fromRadians(0);
        private Angle pitch = Angle.fromRadians(0);
        private Angle roll = Angle.fromRadians(0);
        /**
         * HIGH unless quality is called, so a source reporting a weak fix has to set LOW itself.
         */
        private Quality quality = Quality.HIGH;
        private String deviceId;

        public Builder(long time, String provider, Point position, float accuracy) {
            this.time = time;
            this.provider = provider;
            this.position = position;
            this.accuracy = accuracy;
        }

        /**
         * Sets the geographic bearing (clockwise from north) and the bearing in the building's
         * cartesian frame.
         */
        public Builder cartesianBearing(Angle bearing, Angle cartesianBearing) {
            // Both bearings are set together, so one cannot change without passing the other;
            // passing null replaces the 0 default with null.
            this.bearing = bearing;
            this.cartesianBearing = cartesianBearing;
            return this;
        }

        public Builder quality(Quality quality) {
            this.quality = quality;
            return this;
        }

        public Builder deviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        /**
         * Copies the builder's current values, so one builder can make several locations and later
         * setter calls only affect later builds.
         */
        public Location build() {
            return new Location(this);
        }
    }
}
