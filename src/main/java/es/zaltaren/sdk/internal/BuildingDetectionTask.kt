/*
 * Runs one building-detection tick that decides whether the user is outdoors or in a building, and
 * then starts, keeps, switches or stops indoor positioning. There are two detectors: one uses the
 * BLE building scanner with a geofence fallback, and the other uses GPS distance to the nearest
 * building. Both produce buildingDetected and shouldSendOutdoorLocation, which drive the shared
 * decision tail. The task reads and mutates OutdoorPositioning state (positionState,
 * lastBuildingId, scanner, mode), and every return path reschedules itself on the handler after
 * 1000 ms, so it keeps looping.
 */
package es.zaltaren.sdk.internal

import android.os.Handler
import es.zaltaren.sdk.internal.SdkUtils.distanceToBuilding
import es.zaltaren.sdk.internal.SdkUtils.locationError
import es.zaltaren.sdk.internal.util.BuildingCustomFieldsUtils
import es.zaltaren.sdk.model.cartography.BuildingInfo
import es.zaltaren.sdk.model.cartography.Geofence
import org.locationtech.jts.geom.Coordinate

internal class BuildingDetectionTask(
    private val positioning: OutdoorPositioning,
    private val handler: Handler
) : Runnable {
    override fun run() {
        val logger = positioning.logger
        var buildingDetected: BuildingInfo?
        var shouldSendOutdoorLocation: Boolean
        val buildingScanner = positioning.buildingScanner
        if (buildingScanner != null) {
            val positionState: PositionState = positioning.positionState
            // After 10 or more indoor samples, the scanner path stops indoor positioning and
            // rescans rather than trusting the current building.
            val canDetect: Boolean = positionState.samples >= 10
            if (positionState.isIndoorActive) {
                // With fewer than 10 samples, the current indoor building is kept as the detection
                // result.
                buildingDetected = if (!canDetect) {
                    positioning.findBuilding(positioning.currentLocation.buildingIdentifier)
                } else {
                    positioning.logger.log("scansBasedBuildingDetector: : start")
                    positioning.stopIndoorPositioning()
                    // A stopped scanner only has its old result cleared, so the geofence fallback
                    // below decides instead.
                    if (buildingScanner.isStopped) {
                        buildingScanner.detectedId = null
                    } else {
                        buildingScanner.startScanning()
                        positioning.logger.log("scansBasedBuildingDetector: : start")
                    }
                    null
                }
            } else {
                if (!buildingScanner.isStopped) {
                    buildingScanner.startScanning()
                }
                buildingDetected = null
            }
            // "-1" is the sentinel for no building identified. A scanner result wins; geofences
            // are consulted only when the scanner is stopped and has no result.
            var detectedBuildingId = "-1"
            val detectedId = buildingScanner.detectedId
            if (detectedId != null) {
                detectedBuildingId = detectedId
            } else if (buildingScanner.isStopped) {
                val geofenceIndex = positioning.geofenceIndex
                if (geofenceIndex != null) {
                    val geofenceLocation = positioning.locationSource.lastLocation
                    if (geofenceLocation != null) {
                        // Building whose geofence contains the last known location
                        val point = geofenceIndex.helper.geometryFactory.createPoint(
                            Coordinate(geofenceLocation.latitude, geofenceLocation.longitude)
                        )
                        // The first polygon containing the point is taken, so if geofences
                        // overlap, the map's iteration order decides which one matches.
                        val geofence: Geofence? = geofenceIndex.polygons.entries
                            .firstOrNull { point.within(it.value) }?.key
                        detectedBuildingId = geofence?.buildingIdentifier ?: "-1"
                    }
                }
            }
            if (detectedBuildingId != "-1") {
                logger.log("scansBasedBuildingDetector: building detected: $detectedBuildingId")
                val matchedBuilding = positioning.buildings.firstOrNull { b ->
                    b.identifier == detectedBuildingId
                }
                // An identifier that is not in the downloaded buildings list leaves the earlier
                // result in place.
                buildingDetected = matchedBuilding ?: buildingDetected
            }
            // Reaching 10 samples forces the outdoor branch even when a building was found. For
            // example, with samples = 12 and a building matched, the result is true.
            shouldSendOutdoorLocation = buildingDetected == null || canDetect
        } else {
            val location = positioning.locationSource.lastLocation
            if (location == null) {
                logger.log("gpsBasedBuildingDetecto: googleLocation is null")
                // Without a last GPS location, the task just retries in a second.
                positioning.scheduleNext(handler, this, 1000)
                return
            }
            var distanceToBuilding = 0f
            if (positioning.positionState.isIndoorActive) {
                buildingDetected =
                    positioning.findBuilding(positioning.currentLocation.buildingIdentifier)
                distanceToBuilding = distanceToBuilding(buildingDetected, location)
                // Subtracting the fix accuracy and clamping at 0 makes the indoor case lenient.
                // For example, a distance of 130 with accuracy 40 gives 90 and stays indoor, while
                // accuracy 150 gives -20, which is clamped to 0.
                distanceToBuilding -= location.accuracy
                distanceToBuilding = if (distanceToBuilding > 0) distanceToBuilding else 0f
                logger.log("distance to positioning building: $distanceToBuilding")
            } else {
                // When not indoors, the raw distance to the nearest building is used, with no
                // accuracy allowance.
                buildingDetected = positioning.buildingLocator.nearest(location)
                distanceToBuilding = distanceToBuilding(buildingDetected, location)
                logger.log(
                    "distance to nearest building: " + (if (buildingDetected == null) "null" else buildingDetected.identifier) + " : " + distanceToBuilding
                )
            }
            // A building counts only within 100 units of distanceToBuilding; beyond that, or with
            // no building, the user is treated as outdoors.
            shouldSendOutdoorLocation =
                buildingDetected == null || distanceToBuilding > 100f
        }
        logger.log("shouldSendOutdoorLocation: $shouldSendOutdoorLocation")
        if (shouldSendOutdoorLocation) {
            // When the user is outdoors, any indoor session is stopped and the scanner is
            // restarted so a later tick can detect a building again.
            positioning.resetState()
            if (positioning.positionState.isIndoorActive) {
                positioning.stopIndoorPositioning()
                if (positioning.buildingScanner != null) {
                    positioning.buildingScanner!!.startScanning()
                    positioning.logger.log("scansBasedBuildingDetector: : start")
                }
            }
            positioning.scheduleNext(handler, this, 1000)
            return
        }
        val outdoorLocationOptions = positioning.request.outdoorLocationOptions
        val status = positioning.status
        val sensorSettings = SensorSettings.from(outdoorLocationOptions)
        (status as PositioningStatusImpl).sensorSettings = sensorSettings
        status.threshold = sensorSettings.threshold
        // buildingDetected is non-null here because shouldSendOutdoorLocation was false. The
        // building is fetched once per change of building, since lastBuildingId is updated before
        // the fetch.
        if (!outdoorLocationOptions.overrideSnrServervalue() && positioning.lastBuildingId != buildingDetected!!.identifier && buildingDetected.identifier != "-1") {
            positioning.lastBuildingId = buildingDetected.identifier
            val identifier = buildingDetected.identifier
            val options = RequestOptions(RequestOptions.Builder()).withExtras(null)
            val repository = SdkMetadata.buildingRepository
            repository.fetchBuilding(
                identifier,
                options,
                RepositoryCallback(repository, PositioningCallback(positioning, options))
            )
        }
        val indoorStatus = positioning.positionState.status
        logger.log("indoor status: $indoorStatus")
        if (positioning.positionState.isIndoorActive) {
            // The detected building is the one already being positioned in.
            if (buildingDetected!!.identifier == positioning.currentLocation.buildingIdentifier) {
                // Indoor output continues in INDOOR mode, when indoor is prioritized, or when the
                // open-sky detector is off; otherwise the state is reset.
                if (positioning.mode === PositioningStatus.Mode.INDOOR
                    || positioning.prioritizeIndoor
                    || !positioning.request.outdoorLocationOptions.enableOpenSkyDetector()
                ) {
                    val state = positioning.positionState
                    val lastIndoorLocation = synchronized(state) { state.lastIndoorLocation }
                    // There is no indoor fix yet. The task reports an uncalibrated building unless
                    // it uses power proximity, then resets and retries next tick.
                    if (lastIndoorLocation == null) {
                        if (!buildingDetected.calibrated && !BuildingCustomFieldsUtils.isPowerProximity(
                                buildingDetected
                            )
                        ) {
                            positioning.reportError(
                                locationError(
                                    8003,
                                    "The building is not calibrated"
                                )
                            )
                        }
                        positioning.resetState()
                        positioning.scheduleNext(handler, this, 1000)
                        return
                    }
                    // The last indoor location is published only while indoor positioning is
                    // RUNNING or STARTING.
                    if (indoorStatus === PositionState.Status.RUNNING || indoorStatus === PositionState.Status.STARTING) {
                        positioning.positionAt(lastIndoorLocation, true)
                    } else {
                        positioning.resetState()
                    }
                } else {
                    positioning.resetState()
                }
            } else {
                logger.log(
                    String.format(
                        "stop positioning in building %s and start in building %s",
                        positioning.currentLocation.buildingIdentifier,
                        buildingDetected.identifier
                    )
                )
                // A different building was detected, so the current session is stopped before the
                // new building starts.
                positioning.stopIndoorPositioning()
                positioning.startBuilding(buildingDetected)
                // This mirrors the condition at the same-building branch: in OUTDOOR mode, unless
                // indoor is prioritized with the open-sky detector off, the state is reset after
                // switching.
                if (positioning.mode === PositioningStatus.Mode.OUTDOOR
                    && (!positioning.prioritizeIndoor
                            || positioning.request.outdoorLocationOptions.enableOpenSkyDetector())
                ) {
                    positioning.resetState()
                }
            }
        } else {
            // No indoor session is running, so positioning starts in the detected building.
            positioning.startBuilding(buildingDetected!!)
            positioning.resetState()
        }
        positioning.scheduleNext(handler, this, 1000)
    }
}
