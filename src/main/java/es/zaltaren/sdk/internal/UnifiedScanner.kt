/*
 * Shares one Wi-Fi and one BLE scan among listeners. The first listener of a kind starts that
 * scan, and removing the last one stops it. The scan period is the shortest interval any listener
 * asks for, recomputed on each tick. BLE frames seen in a period are collected by beacon and
 * handed out together when the period ends. Wi-Fi results go out when the system broadcasts them,
 * or at once when a scan is refused. Listener maps, the beacon map and the flags are only touched
 * on the main looper, where ticks and posted work run.
 */
package es.zaltaren.sdk.internal

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.BeaconParser

/**
 * Runs the Wi-Fi scans (WifiManager: a scan every interval, results on SCAN_RESULTS_AVAILABLE)
 * and the BLE scans (BluetoothLeScanner, iBeacon frames parsed by AltBeacon, delivered once per
 * period) for all its listeners, on the main looper. Where a sensor or permission is missing,
 * that sensor delivers nothing.
 */
@SuppressLint("MissingPermission")
class UnifiedScanner(context: Context) : ScannerInterface {
    private val context: Context = context.applicationContext
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Null when the device offers no Wi-Fi service. startWifi then records the listener but never
     * schedules a scan.
     */
    private val wifiManager = this.context.getSystemService(Context.WIFI_SERVICE) as WifiManager?
    private val wifiListeners = LinkedHashMap<ScannerInterface.ScanListener, WifiConfig>()
    /**
     * LinkedHashMap keeps registration order, so listeners are called in the order they were
     * added.
     */
    private val bleListeners = LinkedHashMap<ScannerInterface.ScanListener, BleConfig>()
    /**
     * Keyed by the beacon's text form, so repeat sightings in one period replace the earlier one.
     */
    private val beacons = LinkedHashMap<String, Beacon>()
    /**
     * Scan records that don't match this layout give null in bleCallback and are ignored.
     */
    private val parser = BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24")
    /**
     * These flags let stopWifi, stopBle and stop run more than once. Unregistering a receiver that
     * is not registered throws.
     */
    private var receiverRegistered = false
    private var bleScanning = false
    private var notificationShown = false

    private val receiver = object : BroadcastReceiver() {
        // Every results broadcast leads to a delivery, provided a Wi-Fi listener is still
        // registered.
        override fun onReceive(context: Context, intent: Intent) = deliverWifi()
    }

    private val wifiTick = object : Runnable {
        override fun run() {
            // A refused scan (throttled) still hands out the last results.
            val started = try {
                // A false return or a SecurityException both count as a refused scan.
                wifiManager?.startScan() == true
            } catch (e: SecurityException) {
                false
            }
            if (!started) deliverWifi()
            // The tick reschedules itself, and the interval is recomputed each time, so listener
            // changes apply from the next tick.
            handler.postDelayed(this, wifiInterval())
        }
    }

    private val bleTick = object : Runnable {
        override fun run() {
            // Copied and then cleared, so each period starts empty. A period with no sightings
            // delivers an empty BleScanData.
            val seen = ArrayList(beacons.values)
            beacons.clear()
            val data = BleScanData(seen)
            // Iterates a copy so a listener may call stopListener from its callback.
            for (listener in ArrayList(bleListeners.keys)) listener.onBleScan(data)
            handler.postDelayed(this, bleInterval())
        }
    }

    private val bleCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val bytes = result.scanRecord?.bytes ?: return
            val beacon = parser.fromScanData(bytes, result.rssi, result.device, System.currentTimeMillis())
                ?: return
            // Posted so the map is only changed on the main looper, where the tick reads and
            // clears it.
            handler.post { beacons[beacon.toString()] = beacon }
        }
    }

    override fun startWifi(scannerListener: ScannerInterface.ScanListener, listenerConfigurationWifi: WifiConfig) {
        // A later listener only joins. Its interval takes effect at the next tick.
        val first = wifiListeners.isEmpty()
        wifiListeners[scannerListener] = listenerConfigurationWifi
        if (!first || wifiManager == null) return
        if (!receiverRegistered) {
            val filter = IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
            // The results come from the system, so the receiver is exported where a flag is required.
            if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
            else context.registerReceiver(receiver, filter)
            // Set only after registering, so stopWifi unregisters exactly once.
            receiverRegistered = true
        }
        // The first scan is posted at once rather than after an interval.
        handler.post(wifiTick)
    }

    override fun startBle(scannerListener: ScannerInterface.ScanListener, listenerConfigurationBle: BleConfig) {
        val first = bleListeners.isEmpty()
        bleListeners[scannerListener] = listenerConfigurationBle
        if (!first) return
        val scanner = try {
            // With no adapter, Bluetooth off, or access refused, the scanner is null. No scan
            // starts, but bleTick still runs and delivers empty data.
            BluetoothAdapter.getDefaultAdapter()?.takeIf { it.isEnabled }?.bluetoothLeScanner
        } catch (e: SecurityException) {
            null
        }
        try {
            scanner?.startScan(bleCallback)
            bleScanning = scanner != null
        } catch (e: SecurityException) {
            Logger.log("BLE scan refused: ${e.message}", "scanner")
        }
        // The first batch is delivered after one full interval.
        handler.postDelayed(bleTick, bleInterval())
    }

    override fun stopListener(scannerListener: ScannerInterface.ScanListener) {
        // remove returns null for an unknown listener, so that call does nothing. Each scan stops
        // only when its last listener leaves.
        if (wifiListeners.remove(scannerListener) != null && wifiListeners.isEmpty()) stopWifi()
        if (bleListeners.remove(scannerListener) != null && bleListeners.isEmpty()) stopBle()
    }

    override fun showNotification(notification: Notification, wifi: Boolean, bluetooth: Boolean, sensor: Boolean) {
        // With no sensor flagged, nothing is posted.
        if (!(wifi || bluetooth || sensor)) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        manager?.notify(NOTIFICATION_ID, notification)
        notificationShown = manager != null
    }

    override fun stop() {
        wifiListeners.clear()
        // Cleared before stopping, so a results broadcast that arrives later finds no listeners
        // and delivers nothing.
        bleListeners.clear()
        stopWifi()
        stopBle()
        if (notificationShown) {
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?)?.cancel(NOTIFICATION_ID)
            notificationShown = false
        }
    }

    private fun deliverWifi() {
        if (wifiListeners.isEmpty()) return
        val results = try {
            wifiManager?.scanResults
        } catch (e: SecurityException) {
            null
        } ?: return
        // One copied list is shared by all listeners of this delivery.
        val data = WifiScanData(ArrayList(results))
        for (listener in ArrayList(wifiListeners.keys)) listener.onWifiScan(data)
    }

    private fun stopWifi() {
        handler.removeCallbacks(wifiTick)
        if (receiverRegistered) {
            context.unregisterReceiver(receiver)
            receiverRegistered = false
        }
    }

    private fun stopBle() {
        handler.removeCallbacks(bleTick)
        // stopScan is called only when a scan was started, using the scanner fetched anew.
        if (bleScanning) {
            try {
                BluetoothAdapter.getDefaultAdapter()?.bluetoothLeScanner?.stopScan(bleCallback)
            } catch (e: SecurityException) {
                Logger.log("BLE stop refused: ${e.message}", "scanner")
            }
            bleScanning = false
        }
        // Drops the sightings of the unfinished period, so a restart begins empty.
        beacons.clear()
    }

    /**
     * The shortest interval any listener asks for; at least 30 s while the system throttles scans.
     */
    private fun wifiInterval(): Long {
        // For example, listeners asking for 2000 and 5000 give 2000, or 30000 while throttled.
        // With no listeners the default of 1000 is used.
        val wanted = wifiListeners.values.minOfOrNull { it.intervalMs } ?: DEFAULT_INTERVAL
        val throttled = try {
            // If the throttle check fails, throttling is assumed and the longer interval is
            // chosen.
            WifiScanThrottle.isScanThrottled(context, false)
        } catch (e: RuntimeException) {
            true
        }
        return if (throttled) maxOf(wanted, THROTTLED_INTERVAL) else wanted
    }

    private fun bleInterval(): Long = bleListeners.values.minOfOrNull { it.intervalMs } ?: DEFAULT_INTERVAL

    companion object {
        /**
         * The same id is used to post and to cancel, so a new notification replaces the one
         * already shown.
         */
        private const val NOTIFICATION_ID = 2809
        private const val DEFAULT_INTERVAL = 1000L
        private const val THROTTLED_INTERVAL = 30000L
    }
}
