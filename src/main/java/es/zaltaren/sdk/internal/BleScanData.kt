package es.zaltaren.sdk.internal

import org.altbeacon.beacon.Beacon

/**
 * One BLE scan period: the beacons seen.
 */
class BleScanData(val scans: List<Beacon>)
