/*
 * Handles the result of a building model download. On failure it reports the error and passes the
 * same building IDs, location data and callback to the error reporter's retry. On success it casts
 * the result to BuildingModel and hands it to the data manager, together with a
 * ModelRetrievalCallback that wraps a new BuildingModelRequest built from this object's
 * constructor values.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.model.cartography.BuildingInfo
import es.zaltaren.sdk.utils.Handler
import es.zaltaren.sdk.v1.ZaltarenDataManager

internal class BuildingModelDownloader(
    private val locationData: LocationData,
    private val errorReporter: ErrorReporter,
    private val buildingIds: List<String>,
    private val callback: Handler<String>,
    private val buildingInfo: BuildingInfo,
    private val buildingUuid: String
) : Handler<Any> {
    
    override fun onFailure(error: Error) {
        errorReporter.reportError(error)
        errorReporter.retryBuildingModel(buildingIds, locationData, callback)
    }

    override fun onSuccess(result: Any) {
        // The unchecked cast throws ClassCastException if the result is anything other than a
        // BuildingModel.
        val model = result as BuildingModel

        Logger.log("Thread downloadBuildingModel: ${Thread.currentThread().name}", "thread_info")
        ZaltarenDataManager.getZaltarenDataManager().retrieveModelForBuilding(
            model,
            locationData,
            ModelRetrievalCallback(
                SdkMetadata.buildingRepository,
                BuildingModelRequest(
                    locationData,
                    errorReporter,
                    buildingIds,
                    callback,
                    buildingInfo,
                    buildingUuid
                )
            )
        )
    }
}
