package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.location.LocationRequest;

/**
 * The request a positioning session runs for, and when the session started (ms).
 */
public class LocationData {
    public final LocationRequest request;
    public final long sessionTimestamp;

    public LocationData(LocationRequest request) {
        this.request = request;
        this.sessionTimestamp = System.currentTimeMillis();
    }
}
