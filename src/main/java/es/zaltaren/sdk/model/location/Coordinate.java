/*
 * Immutable latitude/longitude pair in degrees whose distanceTo measures the arc between two
 * points on a sphere of mean Earth radius.
 */
package es.zaltaren.sdk.model.location;

/**
 * A geographic coordinate in degrees (WGS84).
 */
public class Coordinate {

    /**
     * Mean Earth radius in meters, the sphere the haversine formula below runs on.
     */
    private static final double EARTH_RADIUS_METERS = 6371008.8;

    private final double latitude;
    private final double longitude;

    public Coordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Great-circle (haversine) distance in meters.
     */
    public double distanceTo(Coordinate other) {
        double lat1 = Math.toRadians(latitude);
        double lat2 = Math.toRadians(other.latitude);
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(other.longitude - longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Clamping √a to 1 keeps asin defined when rounding pushes a just above 1 for nearly
        // antipodal points; 2R·asin(√a) is then the arc length in meters.
        return 2 * EARTH_RADIUS_METERS * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }

    @Override
    public String toString() {
        return "Coordinate{latitude=" + latitude + ", longitude=" + longitude + "}";
    }
}
