package es.zaltaren.sdk.internal

/**
 * Keeps the building that the scans-based detector found for [BuildingDetectionTask].
 */
class BuildingScannerCallback(val positioning: OutdoorPositioning) : BuildingScanner.BuildingCallback {
    override fun onBuildingDetected(buildingId: String) {
        positioning.logger.log("scansBasedBuildingDetector: scans match building $buildingId")
        positioning.buildingScanner?.detectedId = buildingId
    }
}
