package es.zaltaren.sdk.internal

/**
 * Length of a BLE scan period, in milliseconds; the beacons of each period are delivered together.
 */
class BleConfig(val intervalMs: Long)
