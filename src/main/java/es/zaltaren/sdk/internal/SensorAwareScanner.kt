package es.zaltaren.sdk.internal

import android.app.Notification
import es.zaltaren.sdk.internal.ScannerInterface.ScanListener

/**
 * Manages starting and stopping the scanning service and its notification.
 *
 * @property unifiedScanner the [UnifiedScanner] that shows the notification and runs the scans.
 * @property sensorConfigurator tells which sensors are currently being used.
 */

internal class SensorAwareScanner(
    private val unifiedScanner: UnifiedScanner,
    private val sensorConfigurator: SensorConfigurator
) : ScannerInterface {

    /**
     * A notification is needed whenever the configurator reports that some sensor is in use.
     */
    private fun needsNotification() = !sensorConfigurator.sensorNeedsNone

    /**
     * Starts BLE data collection.
     *
     * @param scannerListener callbacks for handling BLE scanning events
     * @param listenerConfigurationBle configuration for this listener
     */
    override fun startBle(
        scannerListener: ScanListener,
        listenerConfigurationBle: BleConfig
    ) {
        // Nothing is started while BLE is disabled.
        if (!sensorConfigurator.bleEnabled) return

        // The notification is shown before scanning starts. It carries the flags of all three
        // sensor types, not only BLE.
        if (needsNotification())
            unifiedScanner.showNotification(
                ScanNotification.notification,
                sensorConfigurator.wifiEnabled,
                sensorConfigurator.bleEnabled,
                sensorConfigurator.sensorEnabled
            )

        unifiedScanner.startBle(scannerListener, listenerConfigurationBle)
    }

    /**
     * Starts Wifi data collection.
     *
     * @param scannerListener callbacks for handling Wifi scanning events
     * @param listenerConfigurationWifi configuration for this listener
     */
    override fun startWifi(
        scannerListener: ScanListener,
        listenerConfigurationWifi: WifiConfig
    ) {
        // Nothing is started while wifi is disabled.
        if (!sensorConfigurator.wifiEnabled) return

        // This mirrors startBle: the notification lists every enabled sensor type, not only wifi.
        if (needsNotification())
            unifiedScanner.showNotification(
                ScanNotification.notification,
                sensorConfigurator.wifiEnabled,
                sensorConfigurator.bleEnabled,
                sensorConfigurator.sensorEnabled
            )

        unifiedScanner.startWifi(scannerListener, listenerConfigurationWifi)
    }

    /**
     * Removes the given listener and stops the scanner when [needsNotification] is true.
     */
    override fun stopListener(scannerListener: ScanListener) {
        // The listener is removed first. stop is then called on the whole scanner, not only for
        // this listener.
        unifiedScanner.stopListener(scannerListener)

        if (needsNotification()) {
            unifiedScanner.stop()
        }
    }

    /**
     * Shows a notification with the given parameters.
     */
    override fun showNotification(
        notification: Notification,
        wifi: Boolean,
        bluetooth: Boolean,
        sensor: Boolean
    ) {
        // This passes straight through without checking needsNotification.
        unifiedScanner.showNotification(notification, wifi, bluetooth, sensor)
    }

    /**
     * Stops the service and the notification
     */
    override fun stop() {
        unifiedScanner.stop()
    }
}
