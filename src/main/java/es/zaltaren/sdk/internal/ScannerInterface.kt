package es.zaltaren.sdk.internal

import android.app.Notification

/**
 * Wi-Fi and BLE scanning shared by several listeners, with an optional notification while it runs.
 */
interface ScannerInterface {

    interface ScanListener {
        fun onWifiScan(data: WifiScanData)

        fun onBleScan(bleData: BleScanData)
    }

    fun startBle(scannerListener: ScanListener, listenerConfigurationBle: BleConfig)

    fun startWifi(scannerListener: ScanListener, listenerConfigurationWifi: WifiConfig)

    /**
     * The listener gets no more scans; scanning stops when no listener is left.
     */
    fun stopListener(scannerListener: ScanListener)

    fun showNotification(notification: Notification, wifi: Boolean, bluetooth: Boolean, sensor: Boolean)

    /**
     * Stops all scanning and removes the notification.
     */
    fun stop()
}
