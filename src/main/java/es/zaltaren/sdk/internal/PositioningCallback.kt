package es.zaltaren.sdk.internal

import es.zaltaren.sdk.error.Error

/**
 * Receives the detected building's data: its custom field "average_snr_threshold", when set, is the
 * server's SNR threshold of the open-sky check.
 */
class PositioningCallback(
    private val positioning: OutdoorPositioning,
    options: RequestOptions
) : ResultCallback(null) {
    override fun onSuccess(result: Any?) {
        val threshold = (result as BuildingData).building.customFields?.get("average_snr_threshold")?.toDoubleOrNull()
        if (threshold != null) (positioning.status as PositioningStatusImpl).threshold = threshold
    }

    override fun onFailure(error: Error) {
        positioning.logger.log("building data not loaded: ${error.message}")
    }
}
