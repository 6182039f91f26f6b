package es.zaltaren.sdk.internal;

/**
 * A stored reading together with the scan it belongs to (one row of the sensors/values join).
 */
public class MeasurementEntity {
    private final SensorEntity sensorEntity;
    private final ValueEntity value;

    public MeasurementEntity(SensorEntity sensorEntity, ValueEntity value) {
        this.sensorEntity = sensorEntity;
        this.value = value;
    }

    public SensorEntity getSensorEntity() {
        return sensorEntity;
    }

    public ValueEntity data() {
        return value;
    }
}
