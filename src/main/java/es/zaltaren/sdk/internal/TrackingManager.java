/*
 * Runs while a location request is active. start optionally builds a SqliteMeasurementDao and a
 * RealtimeLocationManager, which joins the listeners, and optionally starts an ArCoreTracker whose
 * poses arrive through TrackingStateHolder. onWifiScan and onBleScan turn each scan into reading
 * rows, queue them on one shared background thread, then pass the scan to every listener.
 * onLocation keeps the latest fix to tag later scans. stop undoes start and clears the global
 * motion mode that start sets in MotionConfig.
 */
package es.zaltaren.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;

import org.altbeacon.beacon.Beacon;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.location.LocationListener;
import es.zaltaren.sdk.location.LocationRequest;

/**
 * Tracking side of a running location request: stores scans for the realtime upload (when the
 * request has a realtime interval), runs ArCoreTracker in the visual odometry modes and passes
 * every sample to its listeners. The location manager calls start, the on* methods and stop.
 */
public class TrackingManager {

    /**
     * There is one overload per sample type. RealtimeLocationManager is registered as one of
     * these, so it receives every sample.
     */
    public interface Listener {
        void onUpdate(PoseSample pose);

        void onUpdate(BleScanData data);

        void onUpdate(android.location.Location data);

        void onUpdate(WifiScanData data);

        void onUpdate(TimeSample time);

        void onUpdate(MagneticSample sample);

        void onUpdate(AccelerationSample sample);

        void onUpdate(StepSample sample);

        void onUpdate(PressureSample sample);

        void onUpdate(GyroscopeSample sample);
    }

    // One thread for storing and syncing, so a sync sees every scan stored before it.
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "zaltaren-realtime");
        // A daemon thread does not keep the process's JVM from exiting. The executor is static, so
        // every manager's stores, syncs and database closes run in one queue.
        thread.setDaemon(true);
        return thread;
    });

    private final Context context;
    private final BuildingRepository repository;
    /**
     * Copy-on-write lets listeners be added or removed while a dispatch is iterating, since each
     * loop walks a snapshot.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private RealtimeLocationManager realtime;
    private SqliteMeasurementDao database;
    private ArCoreTracker tracker;
    private FailureCallback failureCallback;
    /**
     * Volatile because onLocation writes it and store reads it, possibly from different threads.
     */
    private volatile android.location.Location lastLocation;

    /**
     * Relays ARCore poses from the global holder to this manager's listeners.
     */
    private final TrackingStateHolder.PoseListener poseListener = new TrackingStateHolder.PoseListener() {
        @Override
        public void onPoseUpdate(PoseSample pose) {
            for (Listener listener : listeners) {
                listener.onUpdate(pose);
            }
        }
    };

    public TrackingManager(Context context, BuildingRepository repository) {
        // Keeps the application context, so holding it does not hold an activity.
        this.context = context.getApplicationContext();
        this.repository = repository;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Call on the main thread. ARCore start failures reach listener.onError before this returns.
     */
    public synchronized void start(LocationRequest request, final LocationListener listener) {
        MotionConfig.currentMotionMode = request.getMotionMode();
        // Realtime storage is created only when the request has an interval other than NEVER. A
        // new database and manager are built on each start.
        if (request.getRealtimeUpdateInterval() != LocationRequest.RealtimeUpdateInterval.NEVER) {
            database = new SqliteMeasurementDao(context);
            realtime = new RealtimeLocationManager(repository, executor);
            realtime.database = database;
            // A persistent id, so every stored row carries the same device id across runs.
            realtime.requestId = deviceId();
            realtime.updateInterval = request.getRealtimeUpdateInterval();
            addListener(realtime);
            realtime.scheduleNextUpdate();
        }
        if (request.getMotionMode() == LocationRequest.MotionMode.BY_FOOT_VISUAL_ODOMETRY
                || request.getMotionMode() == LocationRequest.MotionMode.VEHICLE_VISUAL_ODOMETRY) {
            failureCallback = new FailureCallback() {
                @Override
                public void onFailure(Error error) {
                    listener.onError(error);
                }
            };
            // The callback and pose listener are registered before the tracker exists, so nothing
            // emitted during create or startTracking is lost.
            ErrorDispatcher.register(failureCallback);
            TrackingStateHolder.INSTANCE.listeners.add(poseListener);
            tracker = ArCoreTracker.create(context, failureCallback);
            tracker.startTracking();
        }
    }

    public synchronized void stop() {
        if (realtime != null) {
            // Realtime is disabled and its pending polling callback removed before it is detached
            // from the listeners.
            realtime.enabled = false;
            if (realtime.pollingTask != null) {
                realtime.handler.removeCallbacks(realtime.pollingTask);
            }
            removeListener(realtime);
            realtime = null;
            // Closed after the tasks already queued; a late sync callback would reopen it.
            executor.execute(database::close);
            // stop and store share this object's monitor, so a store either queues its write
            // before the close above or sees null and stores nothing.
            database = null;
        }
        if (tracker != null) {
            tracker.pauseTracking();
            TrackingStateHolder.INSTANCE.listeners.remove(poseListener);
            ErrorDispatcher.unregister(failureCallback);
            tracker = null;
        }
        // Cleared so no motion mode outlives the request.
        MotionConfig.currentMotionMode = null;
    }

    public void onWifiScan(WifiScanData data) {
        List<ValueEntity> values = new ArrayList<>();
        for (ScanResult result : data.getScans()) {
            ValueEntity value = new ValueEntity();
            // Each result becomes one reading: BSSID, SSID and signal level.
            value.wifi = new ValueEntity.Wifi(result.BSSID, result.SSID);
            value.rssi = result.level;
            values.add(value);
        }
        // Storing only queues the write, so listeners are reached without waiting for the
        // database.
        store("wifi", values);
        for (Listener listener : listeners) {
            listener.onUpdate(data);
        }
    }

    public void onBleScan(BleScanData data) {
        List<ValueEntity> values = new ArrayList<>();
        for (Beacon beacon : data.getScans()) {
            ValueEntity value = new ValueEntity();
            // The beacon is identified by the text form of SdkUtils.computeBeaconKey.
            value.beacon = new ValueEntity.Beacon(String.valueOf(SdkUtils.computeBeaconKey(beacon)));
            value.rssi = beacon.getRssi();
            values.add(value);
        }
        store("ble", values);
        for (Listener listener : listeners) {
            listener.onUpdate(data);
        }
    }

    public void onLocation(android.location.Location location) {
        // Kept and stored with the following scans.
        lastLocation = location;
        for (Listener listener : listeners) {
            listener.onUpdate(location);
        }
    }

    /**
     * Stores one scan and its readings while realtime upload runs. Empty scans are not stored.
     */
    private synchronized void store(String type, final List<ValueEntity> values) {
        // Read once into a local so the queued task writes to the database of this run, even if
        // stop clears the field first.
        final MeasurementDao dao = database;
        if (dao == null || values.isEmpty()) return;
        final SensorEntity sensor = new SensorEntity();
        sensor.id = UUID.randomUUID().toString();
        // realtime is set whenever database is, because start and stop set and clear them
        // together.
        sensor.deviceId = realtime.requestId;
        sensor.type = type;
        sensor.timestamp = System.currentTimeMillis();
        // A single read of the volatile field, so latitude, longitude and accuracy come from the
        // same fix. Without a fix they stay null.
        android.location.Location location = lastLocation;
        if (location != null) {
            sensor.latitude = location.getLatitude();
            sensor.longitude = location.getLongitude();
            sensor.accuracy = (double) location.getAccuracy();
        }
        for (ValueEntity value : values) {
            value.sensorId = sensor.id;
        }
        // Both writes run in one task on the single thread, so a SyncTask queued afterwards finds
        // the scan and its readings stored.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                dao.insert(sensor);
                dao.update(values);
            }
        });
    }

    /**
     * A random id kept in the preferences, so the stored rows of earlier runs keep the same device.
     */
    private String deviceId() {
        // The value is kept under key device_id in a private preferences file. apply writes it in
        // the background.
        SharedPreferences preferences = context.getSharedPreferences("zaltaren_realtime", Context.MODE_PRIVATE);
        String id = preferences.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("device_id", id).apply();
        }
        return id;
    }
}
