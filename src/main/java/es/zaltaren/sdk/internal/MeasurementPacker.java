/*
 * Packs a batch of stored readings into the realtime upload JSON: id_from, the volatile flag, and
 * a measurements array with one object per scan holding that scan's readings. Grouping relies on
 * input order, so readings of one scan must be adjacent.
 */
package es.zaltaren.sdk.internal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Builds the body of a realtime upload: the batch's scans, each with its readings.
 */
public class MeasurementPacker {
    private final long idFrom;
    private final boolean volatileData;

    public MeasurementPacker(long idFrom, boolean volatileData) {
        this.idFrom = idFrom;
        this.volatileData = volatileData;
    }

    /**
     * Adjacent measurements of the same scan become one entry of "measurements".
     */
    public JSONObject pack(List<MeasurementEntity> measurements) throws JSONException {
        JSONArray packed = new JSONArray();
        SensorEntity current = null;
        JSONArray values = null;
        for (MeasurementEntity measurement : measurements) {
            SensorEntity sensor = measurement.getSensorEntity();
            // A new scan entry starts whenever the sensor id differs from the previous row. For
            // example, rows with ids 5, 5, 7, 5 give three entries, and the last 5 becomes its own
            // entry.
            if (current == null || !current.id.equals(sensor.id)) {
                current = sensor;
                values = new JSONArray();
                // Missing floor or position values are written as JSONObject.NULL, so those keys
                // are always present.
                packed.put(new JSONObject()
                        .put("id", sensor.id)
                        .put("sequence", sensor.sequence)
                        .put("device_id", sensor.deviceId)
                        .put("type", sensor.type)
                        .put("timestamp", sensor.timestamp)
                        .put("floor_id", sensor.floorId == null ? JSONObject.NULL : sensor.floorId)
                        .put("latitude", sensor.latitude == null ? JSONObject.NULL : sensor.latitude)
                        .put("longitude", sensor.longitude == null ? JSONObject.NULL : sensor.longitude)
                        .put("accuracy", sensor.accuracy == null ? JSONObject.NULL : sensor.accuracy)
                        .put("values", values));
            }
            ValueEntity value = measurement.data();
            // A reading without a beacon is taken as Wi-Fi: its id is the BSSID and its name the
            // SSID, or "" when the SSID is null. Beacon readings get an empty name.
            boolean isWifi = value.beacon == null;
            values.put(new JSONObject()
                    .put("id", isWifi ? value.wifi.bssid : value.beacon.identifier)
                    .put("name", isWifi && value.wifi.ssid != null ? value.wifi.ssid : "")
                    .put("rssi", value.rssi));
        }
        return new JSONObject()
                .put("id_from", idFrom)
                .put("volatile", volatileData)
                .put("measurements", packed);
    }
}
