/*
 * Data access contract for measurement, sensor and value entities. It queries by floor or by
 * sequence range, lists stored ids, and inserts, updates or deletes records.
 */
package es.zaltaren.sdk.internal;

import java.util.List;

public interface MeasurementDao {
    List<MeasurementEntity> findByFloor(String floorId, long fromSequence);

    List<MeasurementEntity> findByRange(String deviceId, long fromSequence, long toSequence);

    List<Long> getStoredIds();

    void deleteByIds(List<String> sensorIds);

    void insert(SensorEntity... sensors);

    void delete(List<SensorEntity> sensors);

    void update(List<ValueEntity> values);
}
