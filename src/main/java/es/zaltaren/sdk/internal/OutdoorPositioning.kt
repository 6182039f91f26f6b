package es.zaltaren.sdk.internal

import android.content.Context
import android.os.Handler
import android.os.Looper
import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.location.LocationListener
import es.zaltaren.sdk.location.LocationRequest
import es.zaltaren.sdk.location.LocationStatus
import es.zaltaren.sdk.location.OutdoorLocationOptions
import es.zaltaren.sdk.model.cartography.BuildingInfo
import es.zaltaren.sdk.model.cartography.Point
import es.zaltaren.sdk.model.location.Angle
import es.zaltaren.sdk.model.location.Coordinate
import es.zaltaren.sdk.model.location.Location
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel

/**
 * Positioning for a request without a building: downloads the user's buildings, detects every
 * second the building the user is in ([BuildingDetectionTask]), runs indoor positioning there
 * through [LocationUpdater.startIndoor] and passes GPS locations on while no building is near.
 */
class OutdoorPositioning(
    private val context: Context,
    val request: LocationRequest,
    private val listener: LocationListener,
    private val updater: LocationUpdater
) {
    companion object {
        const val TAG = "OutdoorPositioning"
    }

    val tag = TAG
    val logger = DebugLogger(TAG)
    private val handler = Handler(Looper.getMainLooper())
    private val task = BuildingDetectionTask(this, handler)
    @Volatile
    private var state = OutdoorLocationState.STOPPED

    /** What was last passed on: an indoor or an outdoor location. */
    var mode = PositioningStatus.Mode.OUTDOOR
    private var lastPassed: Location? = null
    val status: PositioningStatus = PositioningStatusImpl(SensorSettings.from(request.outdoorLocationOptions))
    /** Without outdoor positions, a detected building's indoor locations always go on. */
    val prioritizeIndoor = !request.outdoorLocationOptions.isOutdoorPositionsEnabled
    var usedCache = false
    var buildings: List<BuildingInfo> = emptyList()
    var lastBuildingId: String? = null
    val buildingLocator = NearestPointFinder()
    val positionState = PositionState()

    /** Where indoor positioning runs: the building's center until its first indoor location. */
    @Volatile
    var currentLocation = Point("-1", null as Coordinate?)
    val locationSource = LocationSource(context, request) { fix -> onGpsFix(fix) }
    val geofenceLoader = GeofenceMapper(SdkMetadata.buildingRepository)
    @Volatile
    var geofenceIndex: GeofencesHandler? = null
    val modelApsDao: ModelApsDao by lazy { SqliteModelApsDao(context) }
    val buildingScanner: BuildingScanner? =
        if (request.outdoorLocationOptions.buildingDetector == OutdoorLocationOptions.BuildingDetector.GPS_PROXIMITY) null
        else BuildingScanner(
            request.outdoorLocationOptions.buildingDetector,
            SensorAwareScanner(UnifiedScanner(context), SensorConfigurator(request)),
            ApScanMatcher(modelApsDao, 2),
            logger,
            Dispatchers.IO
        )
    var scope: DetectionScope? = null

    private val indoorListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            synchronized(positionState) {
                positionState.lastIndoorLocation = location
                positionState.status = PositionState.Status.RUNNING
                positionState.samples++
            }
        }

        override fun onStatusChanged(status: LocationStatus) {
            if (status != LocationStatus.STOPPED) listener.onStatusChanged(status)
        }

        override fun onError(error: Error) = reportError(error)
    }

    fun start() {
        state = OutdoorLocationState.INITIALIZING
        listener.onStatusChanged(LocationStatus.STARTING)
        SdkMetadata.cachedLocationProvider.cacheSettings.enabled = request.useLocationsCache()
        if (request.useGps()) locationSource.start()
        if (buildingScanner != null && ScanNotification.notification == null) {
            ScanNotification.notification = SdkUtils.buildForegroundNotification(context)
        }
        // The repository answers on OkHttp threads; the download handler runs on the main looper.
        val downloadHandler = BuildingsDownloadHandler(this)
        SdkMetadata.buildingRepository.fetchBuildings(
            emptyArray<String>(),
            RequestOptions(RequestOptions.Builder()).withExtras(null),
            object : es.zaltaren.sdk.utils.Handler<Any> {
                override fun onSuccess(result: Any) {
                    handler.post { if (state != OutdoorLocationState.STOPPED) downloadHandler.onSuccess(result) }
                }

                override fun onFailure(error: Error) {
                    handler.post { downloadHandler.onFailure(error) }
                }
            }
        )
    }

    /** Detection starts; [BuildingsDownloadHandler] has set the buildings. */
    fun completeStart(started: Boolean) {
        if (state == OutdoorLocationState.STOPPED || !started) return
        state = OutdoorLocationState.STARTED
        handler.post(task)
    }

    /** Stops everything without a status: the location manager reports its own STOPPED. */
    fun stop() {
        state = OutdoorLocationState.STOPPED
        handler.removeCallbacks(task)
        locationSource.stop()
        buildingScanner?.stopScanning()
        scope?.cancel()
        stopIndoorPositioning()
    }

    /** STOPPED stops everything and tells the listener, once. */
    fun setState(newState: OutdoorLocationState) {
        if (newState != OutdoorLocationState.STOPPED) {
            state = newState
        } else if (state != OutdoorLocationState.STOPPED) {
            stop()
            listener.onStatusChanged(LocationStatus.STOPPED)
        }
    }

    fun findBuilding(identifier: String) = buildings.firstOrNull { it.identifier == identifier }

    fun startBuilding(building: BuildingInfo) {
        logger.log("start indoor positioning in building ${building.identifier}")
        synchronized(positionState) {
            positionState.lastIndoorLocation = null
            positionState.samples = 0
            positionState.status = PositionState.Status.STARTING
            positionState.isIndoorActive = true
        }
        currentLocation = Point(building.identifier, building.center)
        val buildingRequest = LocationRequest.Builder(request).buildingIdentifier(building.identifier).build()
        updater.startIndoor(buildingRequest, indoorListener)
    }

    fun stopIndoorPositioning() {
        updater.stopIndoor(indoorListener)
        synchronized(positionState) {
            positionState.isIndoorActive = false
            positionState.status = PositionState.Status.STOPPED
            positionState.lastIndoorLocation = null
        }
    }

    /**
     * A new detection round: the indoor samples count again from zero, and a scanner that had
     * forgotten its building scans again.
     */
    fun resetState() {
        positionState.samples = 0
        val scanner = buildingScanner
        if (scanner != null && scanner.isStopped && scanner.detectedId == null) scanner.startScanning()
    }

    fun scheduleNext(handler: Handler, runnable: Runnable, delayMs: Int) {
        if (state != OutdoorLocationState.STOPPED) handler.postDelayed(runnable, delayMs.toLong())
    }

    /**
     * Errors of the global positioning (8003, 8007) and of its indoor positioning (8004, 8005) do not
     * end it, so they skip the filtered listener, whose onError stops the updates. Ending is
     * setState(STOPPED).
     */
    fun reportError(error: Error) = ((listener as? FilteredLocationListener)?.listener ?: listener).onError(error)

    /** Passes a location on, each one once. */
    fun positionAt(location: Location, indoor: Boolean) {
        if (state == OutdoorLocationState.STOPPED || location === lastPassed) return
        if (indoor) currentLocation = location.position
        if (!indoor && (lastPassed == null || mode != PositioningStatus.Mode.OUTDOOR)) {
            listener.onStatusChanged(LocationStatus.USER_NOT_IN_BUILDING)
        }
        lastPassed = location
        mode = if (indoor) PositioningStatus.Mode.INDOOR else PositioningStatus.Mode.OUTDOOR
        listener.onLocationChanged(location)
    }

    /** Outside any building the fix becomes an outdoor location (building "-1", no floor). */
    private fun onGpsFix(fix: android.location.Location) {
        if (positionState.isIndoorActive || !request.outdoorLocationOptions.isOutdoorPositionsEnabled) return
        val bearing = Angle.fromDegrees(fix.bearing.toDouble())
        positionAt(
            Location.Builder(fix.time, fix.provider, Point("-1", Coordinate(fix.latitude, fix.longitude)), fix.accuracy)
                .cartesianBearing(bearing, bearing)
                .build(),
            false
        )
    }
}
