package es.zaltaren.sdk.internal;

import java.util.List;

/**
 * Data access for stored measurements, sensors and values.
 */
public interface MeasurementDao {
    List<MeasurementEntity> findByFloor(String str, long j);

    List<MeasurementEntity> findByRange(String str, long j, long j2);

    List<Long> getStoredIds();

    void deleteByIds(List<String> list);

    void insert(SensorEntity... sensorEntityArr);

    void delete(List<SensorEntity> list);

    void update(List<ValueEntity> list);
}
