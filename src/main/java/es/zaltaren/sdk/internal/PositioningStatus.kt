package es.zaltaren.sdk.internal

/**
 * What the global positioning is reporting and the SNR threshold of its open-sky check.
 */
interface PositioningStatus {
    val threshold: Double

    enum class Mode { INDOOR, OUTDOOR }
}
