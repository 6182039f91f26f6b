/*
 * Handles the result of the buildings download that starts outdoor positioning. A failure or an
 * empty list reports an error and sets the state to STOPPED. Otherwise it stores the buildings,
 * optionally requests geofences, seeds the building locator and scanner, and may jump straight
 * into a building taken from a recent indoor cached location. completeStart(true) is called only
 * on this success path, after all of that setup.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.internal.SdkUtils.locationError
import es.zaltaren.sdk.model.cartography.BuildingInfo
import es.zaltaren.sdk.utils.Handler
import kotlinx.coroutines.launch
import java.util.Locale

internal class BuildingsDownloadHandler(private val positioning: OutdoorPositioning) :
    Handler<Any> {
    override fun onFailure(error: Error) {
        positioning.reportError(error)
        positioning.setState(OutdoorLocationState.STOPPED)
    }

    override fun onSuccess(result: Any) {
        // The cast does not check element types; result is expected to be the building list from
        // the repository.
        val buildings: List<BuildingInfo> = result as List<BuildingInfo>
        if (buildings.isEmpty()) {
            positioning.reportError(
                locationError(
                    8007,
                    "The user doesn't have buildings"
                )
            )
            positioning.setState(OutdoorLocationState.STOPPED)
            return
        }
        positioning.buildings = buildings
        // Geofences are only needed when GPS is used with the geofence building selector. A
        // building qualifies when it lacks use_gps or when its value is "true" in any case or with
        // surrounding spaces.
        if (positioning.request.useGps() && positioning.request.outdoorLocationOptions.useGeofencesInBuildingSelector()) {
            // Buildings without the custom field are included as well
            val geofenceBuildings = buildings
                .filter { building ->
                    !building.customFields.containsKey("use_gps")
                            || building.customFields["use_gps"]?.lowercase(Locale.ENGLISH)?.trim() == "true"
                }
                .map { it.identifier }

            // All identifiers go in one comma-joined string inside a single-element array, for
            // example ["b1,b2"].
            val buildingIds = arrayOf(geofenceBuildings.joinToString(","))
            val geofenceLoader = positioning.geofenceLoader
            val geofencesHandler = GeofencesHandler(positioning)
            val repository = SdkMetadata.buildingRepository
            val options = RequestOptions(RequestOptions.Builder()).withExtras(null)
            repository.fetchBuildings(
                buildingIds,
                options,
                RepositoryCallback(
                    repository,
                    GeofencesCallback(geofencesHandler, geofenceLoader)
                )
            )
        }
        // buildings[0] cannot fail because the empty case returned above.
        positioning.logger.log(positioning.tag, buildings[0].identifier)
        positioning.logger.log("Indoor-outdoor started")
        positioning.logger.log("Location Request: " + positioning.request)
        positioning.logger
            .log(buildings.size.toString() + " buildings downloaded")
        positioning.logger
            .log("prioritize indoor: " + positioning.prioritizeIndoor)
        positioning.logger.log(
            "building detector mode: " + positioning.request.outdoorLocationOptions.buildingDetector
        )
        positioning.buildingLocator?.points = buildings
        // The scanner gets every building identifier, not only the geofence-filtered ones, and
        // runs detection in a new DetectionScope that is stored on positioning.
        if (positioning.buildingScanner != null) {
            val buildingIds = buildings.map { it.identifier }.toCollection(ArrayList())
            positioning.buildingScanner!!.detector.buildingIds = buildingIds
            val scope = DetectionScope(SdkMetadata.buildingRepository)
            positioning.scope = scope
            val options = RequestOptions(RequestOptions.Builder()).withExtras(null)
            val callback = BuildingScannerCallback(positioning)
            scope.launch {
                scope.detectBuildings(options, callback)
            }
        }
        val cachedLocation = SdkMetadata.cachedLocationProvider.getCachedLocation()
        // The cache is used only when the request allows it, the provider returns a location no
        // older than 30 s, and the last cached location was indoor. findLast picks the last
        // building with a matching identifier.
        if (positioning.request.useLocationsCache() && cachedLocation != null && LocationCache.lastLocation?.isIndoor == true) {
            val buildingFromCachedLocation =
                buildings.findLast { it.identifier == cachedLocation.buildingIdentifier }
            buildingFromCachedLocation?.let {
                Logger.log("Used cache location to improve initialization", "time_measurement")
                positioning.usedCache = true
                positioning.startBuilding(it)
            }
        } else {
            Logger.log("No cached location", "time_measurement")
        }
        positioning.completeStart(true)
    }
}
