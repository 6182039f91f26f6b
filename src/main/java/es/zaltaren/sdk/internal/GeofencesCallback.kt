package es.zaltaren.sdk.internal

import es.zaltaren.sdk.model.cartography.BuildingInfo

/**
 * Receives the buildings selected for geofences and fetches the geofences of each into the handler.
 */
class GeofencesCallback(
    private val geofences: GeofencesHandler,
    private val loader: GeofenceMapper
) : ResultCallback(geofences) {
    override fun onSuccess(result: Any?) {
        for (building in result as List<*>) {
            GeofenceFetchTask(loader, building as BuildingInfo, geofences.positioning.locationSource, geofences).run()
        }
    }
}
