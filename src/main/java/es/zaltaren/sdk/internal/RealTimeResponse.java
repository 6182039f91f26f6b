/*
 * Turns the server's array of realtime features into DeviceLocation objects, one per element and
 * in array order, by parsing each element through PositionSample.
 */
package es.zaltaren.sdk.internal;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The devices' realtime positions sent by the server: a JSON array of PositionSample features.
 */
public class RealTimeResponse {
    public final List<DeviceLocation> locations = new ArrayList<>();

    /**
     * An empty array gives an empty list, and an element that is not a JSON object makes
     * getJSONObject throw, which ends construction.
     */
    public RealTimeResponse(JSONArray features) throws JSONException {
        for (int i = 0; i < features.length(); i++) {
            locations.add(new DeviceLocation(new PositionSample(features.getJSONObject(i))));
        }
    }

    /**
     * One device's position; floorIdentifier is "" outdoors and bearing is in radians.
     */
    public static class DeviceLocation {
        public final String deviceId;
        public final double latitude;
        public final double longitude;
        public final String timestamp;
        public final String floorIdentifier;
        public final double bearing;
        public final double x;
        public final double y;

        /**
         * Copies the sample's fields under new names: id becomes deviceId, time becomes timestamp,
         * yaw becomes bearing, and localX and localY become x and y.
         */
        public DeviceLocation(PositionSample sample) {
            deviceId = sample.id;
            latitude = sample.latitude;
            longitude = sample.longitude;
            timestamp = sample.time;
            floorIdentifier = sample.floorId;
            bearing = sample.yaw;
            x = sample.localX;
            y = sample.localY;
        }
    }
}
