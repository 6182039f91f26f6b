package es.zaltaren.sdk.internal

import es.zaltaren.sdk.location.OutdoorLocationOptions

/**
 * Sensor settings of the global positioning taken from the request's outdoor options.
 */
class SensorSettings(val threshold: Double) {
    companion object {
        @JvmStatic
        fun from(options: OutdoorLocationOptions) = SensorSettings(options.averageSnrThreshold)
    }
}
