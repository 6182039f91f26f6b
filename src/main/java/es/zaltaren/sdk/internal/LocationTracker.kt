package es.zaltaren.sdk.internal

import es.zaltaren.sdk.model.location.Location

/**
 * Passes a location at most every [refreshInterval] ms to the realtime upload (as the fix its
 * measurements are stored with). RUNNING means a location is on its way, for example while the
 * data of a newly entered building is fetched; [notifyLocation] ends that.
 */
class LocationTracker(val refreshInterval: Long, private val trackingManager: TrackingManager) {

    enum class TrackerState {
        IDLE,
        RUNNING
    }

    var state = TrackerState.IDLE
    var lastUpdateTime = 0L
    var buildingIdentifier: String? = null
    var floorIdentifier: String? = null

    /**
     * Data of the building the user is in; null outside.
     */
    var pendingBuildings: List<BuildingData>? = null
        private set

    /**
     * An empty list means the user left the building.
     */
    fun updateBuildings(buildings: ArrayList<BuildingData>) {
        pendingBuildings = buildings.ifEmpty { null }
        if (buildings.isEmpty()) {
            buildingIdentifier = null
            floorIdentifier = null
        }
    }

    fun notifyLocation(location: Location) {
        val fix = android.location.Location("zaltaren")
        fix.latitude = location.coordinate.latitude
        fix.longitude = location.coordinate.longitude
        fix.accuracy = location.accuracy
        fix.time = location.time
        trackingManager.onLocation(fix)
        state = TrackerState.IDLE
    }
}
