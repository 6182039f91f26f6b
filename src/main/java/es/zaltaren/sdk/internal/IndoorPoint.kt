package es.zaltaren.sdk.internal

import es.zaltaren.sdk.model.cartography.Point

/** A point inside a building, such as a routing graph vertex. */
typealias IndoorPoint = Point
