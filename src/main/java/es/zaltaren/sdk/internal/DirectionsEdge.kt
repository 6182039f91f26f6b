package es.zaltaren.sdk.internal

/** The routing graph's edge, as the cost modifiers call it. */
typealias DirectionsEdge = RoutingEdge
