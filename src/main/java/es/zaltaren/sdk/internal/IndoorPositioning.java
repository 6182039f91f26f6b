/*
 * Runs a chain of asynchronous steps: fetch the building, build its coordinate converter, download
 * the model, then load it into the engine and send the location message. When the engine's message
 * arrives, the scanner is created. Scans go to the tracking manager and to the engine, and engine
 * responses become Locations for the listener. The stopped flag, set by stop, is checked on most
 * paths so that late callbacks do nothing, and a status is passed to the listener only when it
 * changes.
 */
package es.zaltaren.sdk.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;

import es.zaltaren.engine.PositioningEngine;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.location.LocationListener;
import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.location.LocationStatus;
import es.zaltaren.sdk.location.util.CoordinateConverter;
import es.zaltaren.sdk.model.cartography.BuildingInfo;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.location.Angle;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.sdk.v1.ZaltarenDataManager;
import es.zaltaren.sdk.v1.messages.Messages;
import es.zaltaren.sdk.v1.messages.Responses;

/**
 * Positioning in one building: the building, then its model (MODEL endpoint, model file), go to
 * the engine with the location message; once the engine has both, the Wi-Fi/BLE scans go to it
 * and its responses come back as locations. A failed building or model download (8004) or a model
 * that can't be processed (8005) is reported and retried every 5 s.
 * Everything runs on the main looper.
 */
public class IndoorPositioning implements ErrorReporter, MessageListener, ScannerInterface.ScanListener {
    private static final long RETRY_DELAY_MS = 5000;

    private final Context context;
    private final LocationRequest request;
    private final LocationListener listener;
    private final TrackingManager trackingManager;
    private final LocationData locationData;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PositioningEngine engine = new PositioningEngine(this);
    private ScannerInterface scanner;
    private BuildingInfo building;
    private CoordinateConverter converter;
    private LocationStatus status;
    private boolean stopped;

    /**
     * The model file goes to the engine, then the location message.
     */
    private final es.zaltaren.sdk.utils.Handler<String> modelCallback = new es.zaltaren.sdk.utils.Handler<String>() {
        @Override
        public void onSuccess(String modelFile) {
            // The download can complete after stop; its result is then ignored.
            if (stopped) return;
            String modelId;
            try {
                // A model the engine rejects goes through onFailure, so it is reported and retried
                // like a failed download.
                modelId = engine.loadModel(modelFile);
            } catch (IllegalArgumentException e) {
                Logger.log("Model not processed: " + e.getMessage(), "positioning");
                onFailure(SdkUtils.buildingModelError());
                return;
            }
            BuildingModel model = ZaltarenDataManager.getZaltarenDataManager().getModel(building.getIdentifier());
            // When the data manager has no model entry, the message is built with a null update
            // time.
            engine.onZaltarenMessage(SdkUtils.buildLocationMessage(context, request, locationData.sessionTimestamp,
                    modelId, model != null ? model.getUpdatedAt() : null));
        }

        @Override
        public void onFailure(Error error) {
            reportError(error);
            // Passing this callback again means each retried download lands here again, so
            // failures keep being retried every 5 s until a download succeeds or stop is called.
            retryBuildingModel(Collections.singletonList(building.getIdentifier()), locationData, this);
        }
    };

    /**
     * @param trackingManager gets every scan for the realtime upload; may be null.
     */
    public IndoorPositioning(Context context, LocationRequest request, LocationListener listener,
                             TrackingManager trackingManager) {
        this.context = context;
        this.request = request;
        this.listener = listener;
        this.trackingManager = trackingManager;
        this.locationData = new LocationData(request);
    }

    public void start() {
        report(LocationStatus.STARTING);
        fetchBuilding();
    }

    public void stop() {
        stopped = true;
        // Passing null removes every pending retry and queued delivery from the handler.
        mainHandler.removeCallbacksAndMessages(null);
        if (scanner != null) {
            scanner.stopListener(this);
            scanner.stop();
        }
        engine.stop();
    }

    private void fetchBuilding() {
        final String id = request.getBuildingIdentifier();
        SdkMetadata.INSTANCE.getBuildingRepository().fetchBuildings(new String[]{id},
                new RequestOptions(new RequestOptions.Builder()).withExtras(null),
                new es.zaltaren.sdk.utils.Handler<List<BuildingInfo>>() {
                    @Override
                    public void onSuccess(List<BuildingInfo> buildings) {
                        // The result moves to the main looper, so the building and converter
                        // fields are written only there.
                        mainHandler.post(() -> onBuildings(id, buildings));
                    }

                    @Override
                    public void onFailure(Error error) {
                        mainHandler.post(() -> {
                            reportError(SdkUtils.networkError(error));
                            // This retry is scheduled on the same handler, so stop cancels it
                            // while it is still pending.
                            mainHandler.postDelayed(IndoorPositioning.this::fetchBuilding, RETRY_DELAY_MS);
                        });
                    }
                });
    }

    private void onBuildings(String id, List<BuildingInfo> buildings) {
        for (BuildingInfo candidate : buildings) {
            // If the list holds the same identifier more than once, the last match wins.
            if (id.equals(candidate.getIdentifier())) {
                building = candidate;
            }
        }
        if (building == null) {
            // Not one of the user's buildings: nothing to retry.
            listener.onError(SdkUtils.locationError(8006, "Building " + id + " not found"));
            return;
        }
        // deliver uses the converter for each response, both for the coordinate and for the
        // bearing.
        converter = new CoordinateConverter(building.getDimensions(), building.getCenter(), building.getRotation());
        downloadModel(Collections.singletonList(id), locationData, modelCallback);
    }

    private void downloadModel(List<String> buildingIds, LocationData data, es.zaltaren.sdk.utils.Handler<String> callback) {
        // Only the first identifier is requested; the whole list goes to the downloader, so
        // retries carry it.
        ZaltarenDataManager.getZaltarenDataManager().requestModel(buildingIds.get(0),
                new BuildingModelDownloader(data, this, buildingIds, callback, building, building.getIdentifier()));
    }

    /**
     * Model errors don't stop positioning, so they go to the user's listener, past the filter.
     */
    @Override
    public void reportError(Error error) {
        if (stopped) return;
        LocationListener target = listener instanceof FilteredLocationListener
                ? ((FilteredLocationListener) listener).getListener() : listener;
        target.onError(error);
    }

    @Override
    public void retryBuildingModel(List<String> buildingIds, LocationData data, es.zaltaren.sdk.utils.Handler<String> callback) {
        if (stopped) return;
        mainHandler.postDelayed(() -> downloadModel(buildingIds, data, callback), RETRY_DELAY_MS);
    }

    /**
     * The engine has the model and the request: scanning starts.
     */
    @Override
    public void onZaltarenMessage(Messages.ZaltarenMessage message) {
        // The scanner being non-null means scanning has already started, so only the first engine
        // message starts it.
        if (stopped || scanner != null) return;
        // The foreground notification is built once and kept in a static field for later scanners.
        if (ScanNotification.notification == null) {
            ScanNotification.notification = SdkUtils.buildForegroundNotification(context);
        }
        scanner = new SensorAwareScanner(new UnifiedScanner(context), new SensorConfigurator(request));
        // The scan interval has a floor of 1000 ms: 500 becomes 1000, while 3000 stays 3000.
        long interval = Math.max(1000, request.getInterval());
        if (request.useWifi()) scanner.startWifi(this, new WifiConfig(interval));
        if (request.useBle()) scanner.startBle(this, new BleConfig(interval));
        report(LocationStatus.CALCULATING);
    }

    @Override
    public void onWifiScan(WifiScanData data) {
        if (trackingManager != null) trackingManager.onWifiScan(data);
        engine.onWifiScan(data.getScans(), System.currentTimeMillis());
    }

    @Override
    public void onBleScan(BleScanData data) {
        if (trackingManager != null) trackingManager.onBleScan(data);
        engine.onBleScan(data.getScans(), System.currentTimeMillis());
    }

    @Override
    public void onResponse(Responses.Response response) {
        // The engine may answer from another thread. On the main looper the response is delivered
        // at once; otherwise it is posted there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(response);
        } else {
            mainHandler.post(() -> deliver(response));
        }
    }

    private void deliver(Responses.Response response) {
        if (stopped) return;
        // An out-of-building response sends no location, and because report skips repeats, the
        // status is sent only once per run.
        if (!response.isInBuilding()) {
            report(LocationStatus.USER_NOT_IN_BUILDING);
            return;
        }
        CartesianCoordinate cartesian = new CartesianCoordinate(response.getX(), response.getY());
        Point point = new Point(building.getIdentifier(), response.getFloorId(), converter.toCoordinate(cartesian), cartesian);
        Angle cartesianBearing = Angle.fromRadians(response.getCartesianBearing());
        // toAngle is its own inverse: it also turns a cartesian angle into a geographic bearing.
        Location location = new Location.Builder(response.getTimestamp(), "ZALTAREN", point, response.getAccuracy())
                .cartesianBearing(converter.toAngle(cartesianBearing), cartesianBearing)
                .quality(response.isHighQuality() ? Location.Quality.HIGH : Location.Quality.LOW)
                .build();
        // After a USER_NOT_IN_BUILDING status, the first in-building response switches the status
        // back to CALCULATING.
        report(LocationStatus.CALCULATING);
        // The cache is updated before the listener is called, so the listener already sees this
        // location as the last one.
        LocationCache.setLastLocation(location);
        listener.onLocationChanged(location);
    }

    private void report(LocationStatus newStatus) {
        // A status equal to the last one reported is not sent again.
        if (newStatus != status) {
            status = newStatus;
            listener.onStatusChanged(newStatus);
        }
    }
}
