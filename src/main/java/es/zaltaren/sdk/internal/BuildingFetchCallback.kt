package es.zaltaren.sdk.internal

import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.model.location.Location
import es.zaltaren.sdk.utils.Handler

/**
 * Data of a newly entered building: stored in the tracker, then the location goes on. Without
 * the data the location still goes on.
 */
class BuildingFetchCallback(
    private val tracker: LocationTracker,
    private val location: Location
) : Handler<BuildingData> {

    override fun onSuccess(data: BuildingData) {
        tracker.updateBuildings(arrayListOf(data))
        tracker.notifyLocation(location)
    }

    override fun onFailure(error: Error) {
        Logger.log("Building ${location.buildingIdentifier} not fetched: ${error.message}", "tracker")
        tracker.notifyLocation(location)
    }
}
