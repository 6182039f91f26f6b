/*
 * Runs one BLE detection pass over the owner's accumulated beacons, matching their keys under type
 * "ble" and reporting any building found.
 */
package es.zaltaren.sdk.internal

internal class BleDetectionTask(
    private val owner: BuildingScanner,
    private val callback: BuildingScanner.BuildingCallback
) {

    fun detect() {
        val macs = arrayListOf<String>()
        for (beacon in owner.bleBeacons) {
            macs.add(SdkUtils.computeBeaconKey(beacon).toString())
        }
        val buildingId = owner.detector.findBestModelId(ScansData(macs, "ble"))
        // Cleared whether or not a building matched, so the next pass starts from beacons added
        // afterwards.
        owner.bleBeacons.clear()
        if (buildingId != null) {
            owner.stopScanning()
            callback.onBuildingDetected(buildingId)
        }
    }
}
