package es.zaltaren.sdk.internal

import es.zaltaren.sdk.model.location.Location

/**
 * The last location delivered by positioning.
 */
object LocationCache {
    @JvmStatic
    @Volatile
    var lastLocation: Location? = null
}
