/*
 * Collects BLE scans from the tracking listener and uploads stored measurements to the realtime
 * positions endpoint in batches. requestUpdate queues a SyncTask from sequence zero. syncPositions
 * sends a batch; on success it deletes the sent rows on the executor and queues a new SyncTask
 * from the last sent sequence. An empty batch, a failure or a missing database clears running.
 * scheduleNextUpdate repeats requestUpdate on the handler at the configured interval. The running
 * flag, changed under this object's monitor, stops a second sync chain from starting while one is
 * active.
 */
package es.zaltaren.sdk.internal;

import android.location.Location;
import android.os.Handler;

import es.zaltaren.sdk.location.LocationRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONException;

public class RealtimeLocationManager implements TrackingManager.Listener {
    public static final String TAG = "RealtimeLocationManager";
    public BuildingRepository buildingRepository;
    public MeasurementDao database;
    public Handler handler = new Handler();
    public Runnable pollingTask;
    public boolean enabled = true;
    /**
     * True while a sync chain is in flight; requestUpdate sets it, and an empty batch, a failure
     * or a missing database clears it.
     */
    public boolean running = false;
    public long lastUpdateTime;
    public int priority = 2;
    public final Executor executor;
    public LocationRequest.RealtimeUpdateInterval updateInterval;
    public String requestId;
    public List<Long> timestamps = new ArrayList<>();
    public List<BleScanData> bleScans = new ArrayList<>();

    @Override
    public void onUpdate(PoseSample pose) {

    }

    @Override
    public synchronized void onUpdate(BleScanData data) {
        // Each new scan is inserted at index 0, so the list stays ordered newest first.
        bleScans.add(0, data);
    }

    @Override
    public void onUpdate(Location data) {

    }

    @Override
    public void onUpdate(WifiScanData data) {

    }

    @Override
    public void onUpdate(TimeSample time) {

    }

    @Override
    public void onUpdate(MagneticSample sample) {

    }

    @Override
    public void onUpdate(AccelerationSample sample) {

    }

    @Override
    public void onUpdate(StepSample sample) {

    }

    @Override
    public void onUpdate(PressureSample sample) {

    }

    @Override
    public void onUpdate(GyroscopeSample sample) {

    }

    /**
     * Sends the positions to the server and, on success, removes them from the database
     * and continues syncing from the last sent one.
     */
    public synchronized void syncPositions(List<MeasurementEntity> positions, long idFrom) {
        // An empty batch ends the chain, so the next requestUpdate can start a new one.
        if (positions.isEmpty()) {
            running = false;
            return;
        }
        final es.zaltaren.sdk.utils.Handler<Object> responseHandler = new es.zaltaren.sdk.utils.Handler<Object>() {
            @Override
            public void onSuccess(Object response) {
                // Deleting rows and queuing the next step run on the executor rather than on the
                // thread that delivers the response.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (database == null) {
                            synchronized (RealtimeLocationManager.this) {
                                running = false;
                            }
                            return;
                        }
                        List<SensorEntity> sensorEntities = new ArrayList<>();
                        List<String> ids = new ArrayList<>();
                        for (MeasurementEntity position: positions) {
                            sensorEntities.add(position.getSensorEntity());
                            ids.add(position.getSensorEntity().id);
                        }
                        database.delete(sensorEntities);
                        database.deleteByIds(ids);
                        // The next sync starts from the sequence of the last position in the
                        // batch, e.g. a batch whose last entity has sequence 42 queues a SyncTask
                        // with 42.
                        long newIdFrom = positions.get(positions.size() - 1).getSensorEntity().sequence;
                        synchronized (RealtimeLocationManager.this) {
                            executor.execute(new SyncTask(RealtimeLocationManager.this, newIdFrom));
                        }
                    }
                });
            }

            @Override
            public void onFailure(es.zaltaren.sdk.error.Error error) {
                synchronized (RealtimeLocationManager.this) {
                    running = false;
                }
            }
        };
        try {
            ResponseManager<Object> responseManager = new ResponseManager<Object>(buildingRepository.apiClient, ApiEndpoints.REALTIME_POSITIONS,
                    null);
            MeasurementPacker packer = new MeasurementPacker(idFrom, ArConfig.options.realtimeVolatileData());

            responseManager.send(packer.pack(positions), new String[]{SdkUtils.buildBeaconQuery(positions)}, responseHandler);

        } catch (JSONException e) {
            // A JSON packing error takes the same failure path, so running is cleared and a later
            // request can retry.
            responseHandler.onFailure(ErrorUtils.fromJsonException(e));
        }
    }

    public RealtimeLocationManager(BuildingRepository buildingRepository, Executor executor) {
        this.buildingRepository = buildingRepository;
        this.executor = executor;
    }

    /**
     * Starts a sync from the beginning unless updates are disabled or a sync is already running.
     */
    public final synchronized void requestUpdate() {
        // Requests are ignored while updates are disabled, and a request made while a sync is
        // running is dropped rather than queued.
        if (!enabled) {
            return;
        }
        if (!running) {
            running = true;
            executor.execute(new SyncTask(this, 0L));
        }
    }

    public final synchronized void scheduleNextUpdate() {
        // Removing the previous callback keeps only one polling loop posted on the handler.
        if (pollingTask != null) {
            handler.removeCallbacks(pollingTask);
        }
        pollingTask = new Runnable() {
            @Override
            public void run() {
                // The task re-posts itself before requesting, so polling continues every interval
                // even when requestUpdate returns without syncing.
                handler.postDelayed(pollingTask, updateInterval.getInterval());
                requestUpdate();
            }
        };
        handler.postDelayed(pollingTask, updateInterval.getInterval());
    }
}
