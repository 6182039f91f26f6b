package es.zaltaren.sdk.internal;

/**
 * One stored scan (a row of the sensors table): its values are ValueEntity rows with sensorId = id.
 * sequence is assigned by the database on insert and grows with every row.
 */
public class SensorEntity {
    public String id;
    public long sequence;
    public String deviceId;
    public String type;
    public long timestamp;
    public String floorId;
    // Last known device fix when the scan was stored; null when none was known.
    public Double latitude;
    public Double longitude;
    public Double accuracy;
}
