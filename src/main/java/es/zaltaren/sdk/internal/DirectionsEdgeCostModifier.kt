/*
 * Adjusts routing edge costs from a directions request's modifiers. The constructor collects the
 * AVOID and PRIORITIZE tags once and ignores other actions. adjustCost then rewrites each edge's
 * cost in place.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.directions.DirectionsModifier
import es.zaltaren.sdk.directions.DirectionsRequest

internal class DirectionsEdgeCostModifier(directionsRequest: DirectionsRequest) :
    EdgeCostModifier {
    private val avoidTags: MutableList<String> = ArrayList()
    private val prioritizeTags: MutableList<String> = ArrayList()

    init {
        for (directionModifier in directionsRequest.options.modifiers) {
            when (directionModifier.action) {
                DirectionsModifier.Actions.AVOID -> {
                    avoidTags.addAll(directionModifier.tagsString)
                }

                DirectionsModifier.Actions.PRIORITIZE -> {
                    prioritizeTags.addAll(directionModifier.tagsString)
                }

                else -> {}
            }
        }
    }

    override fun adjustCost(edge: DirectionsEdge) {
        if (avoidTags.isNotEmpty() && containsAnyTag(
                edge.tags,
                avoidTags
            )
        ) {
            // One matching avoided tag is enough to multiply the cost. This penalty compounds with
            // the prioritize penalty below.
            edge.cost *= CostConstant.ALMOST_INFINITE.value.toDouble()
        }
        if (prioritizeTags.isNotEmpty()) {
            val matchedPrioritizeCount = prioritizeTags.count { edge.tags.contains(it) }
            if (matchedPrioritizeCount != prioritizeTags.size) {
                // Each prioritized tag the edge lacks adds to the factor. With 3 prioritize tags
                // and 1 matched, cost becomes cost × ALMOST_INFINITE × 2; an edge with all of them
                // keeps its cost.
                edge.cost = edge.cost * CostConstant.ALMOST_INFINITE.value.toDouble() * (prioritizeTags.size - matchedPrioritizeCount)
            }
        }
        // Sum an additional cost to change level
        if (!(edge.vertex2 as IndoorPoint).sameFloor(edge.vertex1 as IndoorPoint)) {
            // The floor-change cost is added after the multiplications, so it is not scaled. Both
            // vertices must be IndoorPoint or the casts throw.
            edge.cost += CostConstant.LEVEL_ADDITIONAL_COST.value.toDouble()
        }
    }

    private fun containsAnyTag(
        edgeTags: List<String>,
        tags: List<String>
    ): Boolean {
        for (tag in tags) {
            if (edgeTags.contains(tag)) {
                return true
            }
        }
        return false
    }
}
