package es.zaltaren.sdk.internal

/**
 * How often a Wi-Fi listener wants scans, in milliseconds.
 */
class WifiConfig(val intervalMs: Long)
