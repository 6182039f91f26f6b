package es.zaltaren.sdk.internal

import android.net.wifi.ScanResult

/**
 * One Wi-Fi scan: the access points seen.
 */
class WifiScanData(val scans: List<ScanResult>)
