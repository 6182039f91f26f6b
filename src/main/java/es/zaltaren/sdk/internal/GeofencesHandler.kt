/*
 * Turns each delivered list of geofences into JTS polygons keyed by geofence, adding to the same
 * map on every call. Once the map holds any polygon, the handler installs itself as the
 * positioning's geofence index. A failure is only logged and leaves the map and the index as they
 * were.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.model.cartography.Geofence
import es.zaltaren.sdk.utils.Handler
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.Geometry
import java.util.concurrent.ConcurrentHashMap

/**
 * Index of the buildings' geofences as JTS polygons of (latitude, longitude), filled per building
 * by [GeofenceFetchTask]. The first geofences make it the positioning's geofenceIndex.
 */
class GeofencesHandler(val positioning: OutdoorPositioning) : Handler<Any> {
    val helper: GeofenceMapper = positioning.geofenceLoader
    val polygons: MutableMap<Geofence, Geometry> = ConcurrentHashMap()

    override fun onSuccess(result: Any) {
        for (geofence in result as List<*>) {
            geofence as Geofence
            val ring = geofence.polygonPoints.map { Coordinate(it.latitude, it.longitude) }
            // JTS polygons need a closed ring, so the first vertex is appended unless it is
            // already repeated at the end; for example A,B,C becomes A,B,C,A, while A,B,C,A is
            // kept as it is.
            val closed = if (ring.first() == ring.last()) ring else ring + ring.first()
            polygons[geofence] = helper.geometryFactory.createPolygon(closed.toTypedArray())
        }
        if (polygons.isNotEmpty()) positioning.geofenceIndex = this
        positioning.logger.log("geofences loaded: ${polygons.size}")
    }

    override fun onFailure(error: Error) {
        positioning.logger.log("geofences not loaded: ${error.message}")
    }
}
