package es.zaltaren.sdk.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import es.zaltaren.sdk.location.LocationListener;
import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.location.LocationStatus;
import kotlinx.coroutines.Dispatchers;

/**
 * The location manager: one location request at a time. A request is checked (Wi-Fi or BLE 8011,
 * Bluetooth permissions 8012, location permission 8002), merged with the organization's remote
 * configuration when the configuration asks for it, and then runs positioning in its building,
 * or global positioning when it names none. Its listener is wrapped in a
 * {@link FilteredLocationListener}.
 */
public class LocationUpdater {
    private final Context context;
    private final LocationPermissionChecker permissionChecker;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<LocationListener, IndoorPositioning> indoorSessions = new HashMap<>();
    private Object pendingRequest;
    private LocationListener userListener;
    private FilteredLocationListener current;
    private IndoorPositioning indoor;
    private OutdoorPositioning outdoor;
    private TrackingManager trackingManager;

    public LocationUpdater(Context context) {
        this.context = context.getApplicationContext();
        this.permissionChecker = new LocationPermissionChecker(this.context);
    }

    /**
     * Replaces any running request. With remote configuration on, a failed configuration fetch
     * still starts the request as given.
     */
    public synchronized void requestLocationUpdates(final LocationRequest request, final LocationListener listener) {
        stopUpdates();
        userListener = listener;
        if (!SdkMetadata.INSTANCE.getConfiguration().isUseRemoteConfig()) {
            start(request, listener);
            return;
        }
        final Object token = new Object();
        pendingRequest = token;
        RemoteConfigFetcher fetcher = new RemoteConfigFetcher(SdkMetadata.INSTANCE.getBuildingRepository().httpClient,
                ApiEndpoints.CONFIGURATIONS, StreamReaderStrategy.UTF8, "remote_config", Dispatchers.getIO());
        fetcher.fetch(context, null, new LocationData(request), new LocationRequestCallback(
                merged -> mainHandler.post(() -> {
                    synchronized (LocationUpdater.this) {
                        if (pendingRequest == token) {
                            pendingRequest = null;
                            start(merged, listener);
                        }
                    }
                }), request));
    }

    private void start(LocationRequest request, LocationListener listener) {
        LocationValidator[] validators = {new WifiOrBleValidator(), new BluetoothPermissionValidator(permissionChecker)};
        for (LocationValidator validator : validators) {
            if (!validator.accepts(request)) {
                userListener = null;
                listener.onError(validator.getError());
                return;
            }
        }
        if (!permissionChecker.hasLocationPermission()) {
            userListener = null;
            listener.onError(SdkUtils.locationError(8002,
                    "ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION is required to position."));
            return;
        }
        FilteredLocationListener filtered = new FilteredLocationListener(request, listener, this);
        current = filtered;
        if (request.useLocationsCache()) {
            SdkMetadata.INSTANCE.getCachedLocationProvider().getCacheSettings().enabled = true;
        }
        trackingManager = new TrackingManager(context, SdkMetadata.INSTANCE.getBuildingRepository());
        if (request.getRealtimeUpdateInterval() != LocationRequest.RealtimeUpdateInterval.NEVER) {
            filtered.setTracker(new LocationTracker(request.getRealtimeUpdateInterval().getInterval(), trackingManager));
        }
        // Realtime upload and visual odometry first: a visual odometry failure (8008) stops the request.
        trackingManager.start(request, filtered);
        if (current != filtered) return;
        if (request.getBuildingIdentifier() == null) {
            outdoor = new OutdoorPositioning(context, request, filtered, this);
            outdoor.start();
        } else {
            indoor = new IndoorPositioning(context, request, filtered, trackingManager);
            indoor.start();
        }
    }

    /**
     * Stops the request of that listener (any request for null); its listener gets STOPPED.
     */
    public synchronized void removeUpdates(LocationListener listener) {
        LocationListener target = current != null ? current : userListener;
        if (target == null || (listener != null && listener != userListener)) return;
        stopUpdates();
        target.onStatusChanged(LocationStatus.STOPPED);
    }

    /**
     * Stops whatever runs, without reporting a status.
     */
    public synchronized void stopUpdates() {
        pendingRequest = null;
        userListener = null;
        current = null;
        IndoorPositioning indoorPositioning = indoor;
        indoor = null;
        if (indoorPositioning != null) indoorPositioning.stop();
        OutdoorPositioning outdoorPositioning = outdoor;
        outdoor = null;
        if (outdoorPositioning != null) outdoorPositioning.stop();
        for (IndoorPositioning session : indoorSessions.values()) session.stop();
        indoorSessions.clear();
        TrackingManager tracking = trackingManager;
        trackingManager = null;
        if (tracking != null) tracking.stop();
    }

    /**
     * Positioning in the request's building for global positioning; everything goes to listener.
     */
    public synchronized void startIndoor(LocationRequest request, LocationListener listener) {
        stopIndoor(listener);
        IndoorPositioning session = new IndoorPositioning(context, request, listener, trackingManager);
        indoorSessions.put(listener, session);
        session.start();
    }

    public synchronized void stopIndoor(LocationListener listener) {
        IndoorPositioning session = indoorSessions.remove(listener);
        if (session != null) session.stop();
    }
}
