package es.zaltaren.sdk.internal

import es.zaltaren.sdk.model.cartography.BuildingInfo

/**
 * Receives the buildings selected for geofences and fetches the geofences of each into the handler.
 */
class GeofencesCallback(
    private val handler: GeofencesHandler,
    private val loader: GeofenceMapper
) : ResultCallback(handler) {
    override fun onSuccess(result: Any?) {
        for (building in result as List<*>) {
            GeofenceFetchTask(loader, building as BuildingInfo, handler.positioning.locationSource, handler).run()
        }
    }
}
