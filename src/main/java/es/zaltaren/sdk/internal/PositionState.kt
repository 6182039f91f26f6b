package es.zaltaren.sdk.internal

import es.zaltaren.sdk.model.location.Location

/**
 * State of the indoor positioning that the global positioning runs in the detected building.
 * Written by the indoor listener, read by [BuildingDetectionTask] under the object's lock.
 */
class PositionState {
    enum class Status { STARTING, RUNNING, STOPPED }

    /** Indoor locations received since indoor positioning started or the state was reset. */
    @Volatile
    var samples = 0
    @Volatile
    var isIndoorActive = false
    @Volatile
    var status = Status.STOPPED
    var lastIndoorLocation: Location? = null
}
