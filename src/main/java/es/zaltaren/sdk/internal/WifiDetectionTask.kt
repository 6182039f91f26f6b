/*
 * Runs one Wi-Fi detection pass: it turns each accumulated BSSID into a decimal number string,
 * matches them under type "wifi", then clears the results and reports any building found.
 */
package es.zaltaren.sdk.internal

internal class WifiDetectionTask(
    private val owner: es.zaltaren.sdk.internal.BuildingScanner,
    private val callback: es.zaltaren.sdk.internal.BuildingScanner.BuildingCallback
) {

    fun detect() {
        val macs = arrayListOf<String>()
        for (result in owner.wifiResults) {
            // For example, "00:00:00:00:01:0A" becomes "00000000010A", which parses as hex 266 and
            // is stored as "266".
            macs.add(result.BSSID.replace(":", "").toLong(16).toString())
        }
        val buildingId = owner.detector.findBestModelId(ScansData(macs, "wifi"))
        owner.wifiResults.clear()
        if (buildingId != null) {
            owner.stopScanning()
            callback.onBuildingDetected(buildingId)
        }
    }
}
