/*
 * Collects Wi-Fi and BLE scan batches and, after each batch, launches a detection task in its
 * coroutine scope that matches everything gathered so far against building models. startScanning
 * registers the shared scanListener for each source the building detector enables. A task that
 * finds a building calls stopScanning and then the callback. While the callback field is null, the
 * listener ignores incoming batches, so it also acts as the running flag. The result lists are
 * shared between the listener and the tasks, which clear them after each pass.
 */
package es.zaltaren.sdk.internal

import android.net.wifi.ScanResult
import es.zaltaren.sdk.location.OutdoorLocationOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.altbeacon.beacon.Beacon
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.CoroutineContext

class BuildingScanner(
    val buildingDetector: OutdoorLocationOptions.BuildingDetector,
    val scanner: ScannerInterface,
    val detector: ApScanMatcher,
    val logger: DebugLogger?,
    context: CoroutineContext
) : CoroutineScope {
    /**
     * Detection tasks are launched in this scope, and coroutineContext simply delegates to it.
     */
    val scope = CoroutineScope(context)

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    interface BuildingCallback {
        fun onBuildingDetected(buildingId: String)
    }

    val wifiResults = CopyOnWriteArrayList<ScanResult>()
    val bleBeacons = CopyOnWriteArrayList<Beacon>()
    val scanListener = object : ScannerInterface.ScanListener {
        override fun onWifiScan(data: WifiScanData) {
            // Read once so the launched task keeps this callback even if stopScanning clears the
            // field meanwhile.
            val callback = callback ?: return
            val wifis = data.scans
            if (buildingDetector.useWifi()) {
                logger?.log("${wifis.size} wifi APs scanned")
                wifiResults.addAll(wifis)
                scope.launch {
                    WifiDetectionTask(this@BuildingScanner, callback).detect()
                }
            }
        }

        override fun onBleScan(bleData: BleScanData) {
            val callback = callback ?: return
            val beacons = bleData.scans.toList()
            if (buildingDetector.useBle()) {
                logger?.log("${beacons.size} beacons scanned")
                synchronized(bleBeacons) {
                    bleBeacons.addAll(beacons)
                }
                // Counts accepted BLE batches; startScanning does not reset it.
                scanCount++
                scope.launch {
                    BleDetectionTask(this@BuildingScanner, callback).detect()
                }
            }
        }
    }

    var callback: BuildingCallback? = null
    var scanCount = 0
    @Volatile
    var isStopped = true
    @Volatile
    var detectedId: String? = null
    private var startCallback: BuildingCallback? = null

    /**
     * Listens to scans unless already listening. A restart forgets the last detected building.
     * The first start gives the callback that later starts reuse.
     */
    @Synchronized
    fun startScanning(buildingCallback: BuildingCallback? = null) {
        // A null argument keeps the stored callback; if none was ever stored, the call does
        // nothing.
        if (buildingCallback != null) startCallback = buildingCallback
        val newCallback = startCallback ?: return
        if (!isStopped) return
        isStopped = false
        detectedId = null
        callback = newCallback
        if (buildingDetector.useWifi()) scanner.startWifi(scanListener, WifiConfig(1000L))
        if (buildingDetector.useBle()) scanner.startBle(scanListener, BleConfig(1000L))
    }

    @Synchronized
    fun stopScanning() {
        // Detection tasks of several batches may all match; only the first stops the scanner.
        if (isStopped) return
        scanner.stopListener(scanListener)
        // Cleared so the listener drops scan batches that arrive after the stop.
        callback = null
        isStopped = true
    }
}
