/*
 * Stores Wi-Fi and BLE scans with their readings in a local SQLite file and reads them back for
 * upload. insert writes the scan rows and returns each rowid as the entity's sequence, and update
 * writes the reading rows that point to a scan through its text id. Reads go through query, which
 * turns joined rows into MeasurementEntity pairs, with one SensorEntity shared by all readings of
 * a scan. Each write compiles one statement, rebinds it per row and runs the rows in a single
 * transaction, so a batch is committed whole or rolled back.
 */
package es.zaltaren.sdk.internal;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * MeasurementDao on an SQLite file: table sensors (one row per scan, sequence = rowid) and table
 * sensor_values (one row per access point or beacon of a scan). Every statement binds its values.
 */
public class SqliteMeasurementDao extends SQLiteOpenHelper implements MeasurementDao {
    /**
     * SQLiteOpenHelper creates or opens this file lazily, on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    public static final String DATABASE_NAME = "zaltaren_measurements.db";

    /**
     * query reads these columns by position, 0 to 13, so changing their order means changing its
     * getX indexes. It is an inner join, so a scan with no reading rows yields no rows.
     */
    private static final String SELECT_JOIN = "SELECT s.sequence, s.id, s.device_id, s.type, s.timestamp, s.floor_id,"
            + " s.latitude, s.longitude, s.accuracy, v.id, v.kind, v.identifier, v.name, v.rssi"
            + " FROM sensors s JOIN sensor_values v ON v.sensor_id = s.id";

    public SqliteMeasurementDao(Context context) {
        // Version 1: onCreate runs only when the file does not exist yet, and raising the number
        // would call the empty onUpgrade.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps new sequences above any sequence ever used, even after deletes,
        // which SyncTask relies on when it resumes with sequence > idFrom. The id column is the
        // text key that readings refer to.
        db.execSQL("CREATE TABLE sensors (sequence INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT NOT NULL UNIQUE,"
                + " device_id TEXT, type TEXT, timestamp INTEGER, floor_id TEXT,"
                + " latitude REAL, longitude REAL, accuracy REAL)");
        // Readings refer to their scan by its text id, not by its sequence, and there is no
        // foreign key, so removing a scan does not remove its readings.
        db.execSQL("CREATE TABLE sensor_values (id INTEGER PRIMARY KEY AUTOINCREMENT, sensor_id TEXT NOT NULL,"
                + " kind TEXT, identifier TEXT, name TEXT, rssi INTEGER)");
        // Serves both the join in query and the per-id deletes in deleteByIds.
        db.execSQL("CREATE INDEX sensor_values_sensor ON sensor_values (sensor_id)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists.
    }

    /**
     * Measurements of one floor with a sequence above the given one, in sequence order.
     */
    @Override
    public List<MeasurementEntity> findByFloor(String floorId, long fromSequence) {
        // The comparison is strict, so passing the last sequence already handled resumes after it,
        // and 0 returns the whole floor. The order by sequence and then v.id keeps the rows of one
        // scan adjacent, which query needs.
        return query(SELECT_JOIN + " WHERE s.floor_id = ? AND s.sequence > ? ORDER BY s.sequence, v.id",
                new String[]{floorId, String.valueOf(fromSequence)});
    }

    /**
     * Measurements of one device with fromSequence < sequence <= toSequence, in sequence order.
     */
    @Override
    public List<MeasurementEntity> findByRange(String deviceId, long fromSequence, long toSequence) {
        // The range is half-open. For example, from 10 to 60 returns the device's scans 11 through
        // 60, and a device with none in that span gives an empty list.
        return query(SELECT_JOIN + " WHERE s.device_id = ? AND s.sequence > ? AND s.sequence <= ?"
                        + " ORDER BY s.sequence, v.id",
                new String[]{deviceId, String.valueOf(fromSequence), String.valueOf(toSequence)});
    }

    /**
     * Sequences of all stored scans, ascending.
     */
    @Override
    public List<Long> getStoredIds() {
        List<Long> ids = new ArrayList<>();
        // try-with-resources closes the cursor even if reading a row throws.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT sequence FROM sensors ORDER BY sequence", null)) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        }
        return ids;
    }

    /**
     * Deletes the values of the scans with these ids.
     */
    @Override
    public void deleteByIds(List<String> sensorIds) {
        SQLiteDatabase db = getWritableDatabase();
        // If any delete throws, endTransaction runs without setTransactionSuccessful and every
        // delete of this call is rolled back. An empty list commits an empty transaction.
        db.beginTransaction();
        try {
            // Compiled once and rebound for each id; a new bindString replaces the previous value
            // of parameter 1.
            SQLiteStatement statement = db.compileStatement("DELETE FROM sensor_values WHERE sensor_id = ?");
            for (String id : sensorIds) {
                statement.bindString(1, id);
                statement.executeUpdateDelete();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Stores the scans and sets each one's sequence.
     */
    @Override
    public void insert(SensorEntity... sensors) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            SQLiteStatement statement = db.compileStatement("INSERT INTO sensors (id, device_id, type, timestamp,"
                    + " floor_id, latitude, longitude, accuracy) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
            for (SensorEntity sensor : sensors) {
                // Resets the parameters between scans; all eight are bound again below, either to
                // a value or to NULL.
                statement.clearBindings();
                // Bound directly because a scan's id must not be null. Nullable fields go through
                // the helpers, which bind NULL.
                statement.bindString(1, sensor.id);
                bindString(statement, 2, sensor.deviceId);
                bindString(statement, 3, sensor.type);
                statement.bindLong(4, sensor.timestamp);
                bindString(statement, 5, sensor.floorId);
                bindDouble(statement, 6, sensor.latitude);
                bindDouble(statement, 7, sensor.longitude);
                bindDouble(statement, 8, sensor.accuracy);
                // The new rowid is the sequence column, because INTEGER PRIMARY KEY aliases the
                // rowid. It is written back to the entity.
                sensor.sequence = statement.executeInsert();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes the scans themselves (their values go with deleteByIds).
     */
    @Override
    public void delete(List<SensorEntity> sensors) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Matches on the text id, so the entity's sequence plays no part here.
            SQLiteStatement statement = db.compileStatement("DELETE FROM sensors WHERE id = ?");
            for (SensorEntity sensor : sensors) {
                statement.bindString(1, sensor.id);
                statement.executeUpdateDelete();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Inserts or replaces values: id 0 inserts a new row and sets the id.
     */
    @Override
    public void update(List<ValueEntity> values) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // With an existing id, INSERT OR REPLACE replaces that row. With id left as NULL,
            // SQLite picks a new rowid.
            SQLiteStatement statement = db.compileStatement("INSERT OR REPLACE INTO sensor_values"
                    + " (id, sensor_id, kind, identifier, name, rssi) VALUES (?, ?, ?, ?, ?, ?)");
            for (ValueEntity value : values) {
                // Needed here because parameters 1 and 5 are not always bound. Without the reset,
                // the previous value's id would carry over and replace that row, and a Wi-Fi name
                // would carry into a beacon row.
                statement.clearBindings();
                // An id of 0 marks a reading that is not stored yet. For example, it leaves the id
                // NULL, SQLite assigns say 42, and executeInsert puts 42 back into value.id.
                if (value.id != 0) statement.bindLong(1, value.id);
                statement.bindString(2, value.sensorId);
                // A beacon takes precedence and leaves name NULL. Otherwise value.wifi must be
                // set, because it is dereferenced.
                if (value.beacon != null) {
                    statement.bindString(3, "ble");
                    statement.bindString(4, value.beacon.identifier);
                } else {
                    statement.bindString(3, "wifi");
                    bindString(statement, 4, value.wifi.bssid);
                    bindString(statement, 5, value.wifi.ssid);
                }
                // The type column in sensors holds the scan type; here the kind column holds "ble"
                // or "wifi" per reading, which query reads back.
                statement.bindLong(6, value.rssi);
                value.id = statement.executeInsert();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private List<MeasurementEntity> query(String sql, String[] args) {
        List<MeasurementEntity> result = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            // Holds the scan being assembled, carried across rows until the sequence changes.
            SensorEntity sensor = null;
            while (c.moveToNext()) {
                // Rows of one scan are adjacent and share one SensorEntity.
                if (sensor == null || sensor.sequence != c.getLong(0)) {
                    // For example, rows with sequences 5, 5 and 7 give two SensorEntity objects,
                    // the first shared by two MeasurementEntity results.
                    sensor = new SensorEntity();
                    sensor.sequence = c.getLong(0);
                    sensor.id = c.getString(1);
                    sensor.deviceId = c.getString(2);
                    sensor.type = c.getString(3);
                    sensor.timestamp = c.getLong(4);
                    sensor.floorId = c.getString(5);
                    // isNull is checked first so a scan stored without a location keeps null
                    // fields rather than a number.
                    sensor.latitude = c.isNull(6) ? null : c.getDouble(6);
                    sensor.longitude = c.isNull(7) ? null : c.getDouble(7);
                    sensor.accuracy = c.isNull(8) ? null : c.getDouble(8);
                }
                ValueEntity value = new ValueEntity();
                value.id = c.getLong(9);
                value.sensorId = sensor.id;
                // Any kind other than "ble", NULL included, is read as Wi-Fi, with identifier as
                // BSSID and name as SSID, mirroring what update writes.
                if ("ble".equals(c.getString(10))) {
                    value.beacon = new ValueEntity.Beacon(c.getString(11));
                } else {
                    value.wifi = new ValueEntity.Wifi(c.getString(11), c.getString(12));
                }
                value.rssi = c.getInt(13);
                result.add(new MeasurementEntity(sensor, value));
            }
        }
        return result;
    }

    /**
     * SQLiteStatement.bindString does not accept null, so null is bound as SQL NULL.
     */
    private static void bindString(SQLiteStatement statement, int index, String value) {
        if (value == null) statement.bindNull(index);
        else statement.bindString(index, value);
    }

    /**
     * Takes a boxed Double because passing a null to bindDouble's primitive parameter would throw
     * on unboxing.
     */
    private static void bindDouble(SQLiteStatement statement, int index, Double value) {
        if (value == null) statement.bindNull(index);
        else statement.bindDouble(index, value);
    }
}
