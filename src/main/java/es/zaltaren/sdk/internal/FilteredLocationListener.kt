/*
 * Wraps a LocationListener and drops updates that come too soon, or move too little, since the
 * last delivered location. It uses the request's interval and smallest displacement, both copied
 * at construction. Each delivered location first drives the optional LocationTracker. Once the
 * tracker's refresh interval has passed, an indoor fix switches a non-running tracker to RUNNING
 * and then either fetches the building, if it differs from the tracked one, or notifies the
 * tracker directly. Errors and a STOPPED status are forwarded and then stop the updater, which is
 * held only weakly.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.configuration.network.NetworkOptions
import es.zaltaren.sdk.configuration.network.NetworkOptionsImpl
import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.location.LocationListener
import es.zaltaren.sdk.location.LocationRequest
import es.zaltaren.sdk.location.LocationStatus
import es.zaltaren.sdk.model.location.Location
import java.lang.ref.WeakReference

class FilteredLocationListener(
    var request: LocationRequest,
    var listener: LocationListener,
    updater: LocationUpdater
) : LocationListener {
    /**
     * Held weakly so this listener does not keep the updater reachable; calls are skipped once the
     * updater is gone.
     */
    val updaterRef: WeakReference<LocationUpdater>
    val minInterval: Int
    val minDisplacement: Float
    /**
     * Only locations that pass the filter are stored, so intervals and distances are measured from
     * the last delivered one.
     */
    var lastLocation: Location? = null

    var tracker: LocationTracker? = null

    override fun onLocationChanged(location: Location) {
        val last = lastLocation
        if (last != null) {
            // An interval of exactly 1000 turns off the time check. Example: with an interval of
            // 5000, a last fix at time 0 and a new fix at 3000, the check fails.
            val intervalOk = minInterval == 1000 || location.time - last.time >= minInterval
            // A fix counts as similar, and is dropped, when a displacement is set, it moved no
            // more than that distance, it crosses no indoor/outdoor boundary and, if indoor, it
            // stays on the same floor. An indoor floor change passes this check.
            val notSimilar = !(minDisplacement != 0f &&
                    !(location.coordinate.distanceTo(last.coordinate) > minDisplacement) &&
                    !(location.isOutdoor && last.isIndoor) &&
                    !(location.isIndoor && last.isOutdoor) &&
                    (!location.isIndoor || location.floorIdentifier == last.floorIdentifier))
            if (!(intervalOk && notSimilar)) {
                return
            }
        }

        val tracker = tracker
        if (tracker != null) {
            var shouldNotify = false
            if (tracker.refreshInterval <= System.currentTimeMillis() - tracker.lastUpdateTime) {
                if (location.isOutdoor) {
                    // Outdoors, any pending buildings are replaced by an empty list.
                    if (tracker.pendingBuildings != null) {
                        tracker.updateBuildings(ArrayList())
                    }
                } else {
                    val state = tracker.state
                    if (state != LocationTracker.TrackerState.RUNNING) {
                        tracker.state = LocationTracker.TrackerState.RUNNING
                        tracker.lastUpdateTime = System.currentTimeMillis()
                        shouldNotify = true
                    }
                }
            }
            if (shouldNotify) {
                var buildingChanged = false
                // Reached only on the switch into RUNNING, so building changes are checked only at
                // that moment.
                if (tracker.buildingIdentifier == null || location.buildingIdentifier != tracker.buildingIdentifier) {
                    buildingChanged = true
                    tracker.buildingIdentifier = location.buildingIdentifier
                    tracker.floorIdentifier = location.floorIdentifier
                }
                if (buildingChanged) {
                    val networkOptions = NetworkOptionsImpl.Builder()
                        .setPreloadImages(false)
                        .setCacheStrategy(NetworkOptions.CacheStrategy.CACHE_FIRST)
                        .build()
                    val requestOptions = NetworkRequestFactory(NetworkRequestFactory.Builder()).create(networkOptions)
                    val buildingCallback = BuildingFetchCallback(tracker, location)
                    ServiceLocator.buildingRepository.fetchBuilding(
                        location.buildingIdentifier,
                        requestOptions,
                        buildingCallback
                    )
                } else {
                    tracker.notifyLocation(location)
                }
            }
        }

        listener.onLocationChanged(location)
        lastLocation = location
    }

    override fun onError(error: Error) {
        listener.onError(error)
        val updater = updaterRef.get()
        updater?.removeUpdates(null)
    }

    override fun onStatusChanged(status: LocationStatus) {
        listener.onStatusChanged(status)
        if (status == LocationStatus.STOPPED) {
            val updater = updaterRef.get()
            updater?.stopUpdates()
        }
    }

    init {
        this.updaterRef = WeakReference(updater)
        this.minInterval = request.interval
        this.minDisplacement = request.smallestDisplacement
    }
}
