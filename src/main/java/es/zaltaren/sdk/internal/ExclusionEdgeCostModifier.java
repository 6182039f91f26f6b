package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.directions.DirectionsRequest;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Closes every edge of the graph that collides with an exclusion area of the request.
 */
public class ExclusionEdgeCostModifier implements EdgeCostModifier {
    private final Set<RoutingEdge> blocked = Collections.newSetFromMap(new IdentityHashMap<>());

    public ExclusionEdgeCostModifier(RoutingGraph graph, DirectionsRequest request) {
        for (RoutingEdge edge : graph.edges) {
            for (CollisionChecker exclusion : request.getExclusions()) {
                if (exclusion.collidesWith(edge) != null) {
                    blocked.add(edge);
                    break;
                }
            }
        }
    }

    @Override
    public void adjustCost(RoutingEdge edge) {
        if (blocked.contains(edge)) {
            // The path finders never take an edge of infinite cost.
            edge.cost = Double.POSITIVE_INFINITY;
        }
    }
}
