package es.zaltaren.sdk.internal

import es.zaltaren.sdk.utils.Handler
import es.zaltaren.sdk.v1.ZaltarenDataManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONException
import org.json.JSONObject
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume

/**
 * Runs the scans-based building detection: fills the model access points of the user's buildings
 * into [ModelApsDao], then starts the building scanner.
 */
class DetectionScope(repository: BuildingRepository) : CoroutineScope {
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO

    suspend fun detectBuildings(options: RequestOptions, callback: BuildingScannerCallback) {
        val positioning = callback.positioning
        for (building in positioning.buildings) {
            val model = fetchModelFile(building.identifier) ?: continue
            try {
                positioning.modelApsDao.insertAll(accessPoints(building.identifier, model))
            } catch (e: JSONException) {
                // An unreadable model leaves the building to the other detectors.
                positioning.logger.log("model of building ${building.identifier} not readable: ${e.message}")
            }
        }
        positioning.logger.log("scansBasedBuildingDetector: models of ${positioning.buildings.size} buildings loaded")
        ServiceLocator.mainHandler.post { positioning.buildingScanner?.startScanning(callback) }
    }

    /** The model file text, or null when the building has no model. */
    private suspend fun fetchModelFile(buildingId: String): String? = suspendCancellableCoroutine { cont ->
        ZaltarenDataManager.getZaltarenDataManager().fetchModelFile(buildingId, object : Handler<String> {
            override fun onSuccess(result: String) = cont.resume(result)
            override fun onFailure(error: es.zaltaren.sdk.error.Error) = cont.resume(null)
        })
    }

    /** Wi-Fi ids are the BSSID as a hexadecimal number, BLE ids major * 10000 + minor. */
    private fun accessPoints(buildingId: String, model: String): List<ModelAp> {
        val aps = JSONObject(model).optJSONArray("aps") ?: return emptyList()
        return (0 until aps.length()).map { aps.getJSONObject(it) }.map { ap ->
            if (ap.getString("type") == "ble") {
                ModelAp(buildingId, "ble", ap.getLong("major") * 10000 + ap.getLong("minor"))
            } else {
                ModelAp(buildingId, "wifi", ap.getString("bssid").replace(":", "").toLong(16))
            }
        }
    }
}
