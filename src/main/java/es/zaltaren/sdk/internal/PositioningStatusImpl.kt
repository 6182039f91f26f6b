/*
 * Starts the threshold from the sensor settings; it can be overwritten later.
 */
package es.zaltaren.sdk.internal

class PositioningStatusImpl(var sensorSettings: SensorSettings) : PositioningStatus {
    override var threshold: Double = sensorSettings.threshold
}
