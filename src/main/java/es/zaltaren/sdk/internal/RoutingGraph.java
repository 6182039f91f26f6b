package es.zaltaren.sdk.internal;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The vertices and two-way edges of one routing graph; edges are also found by RoutingEdge.key.
 */
public class RoutingGraph {
    public final Collection<DefaultNode> vertices;
    public final Collection<RoutingEdge> edges;
    public final Map<String, RoutingEdge> edgesByKey = new HashMap<>();

    public RoutingGraph(Collection<DefaultNode> vertices, Collection<RoutingEdge> edges) {
        this.vertices = vertices;
        this.edges = edges;
        for (RoutingEdge edge : edges) {
            edgesByKey.put(RoutingEdge.key(edge.vertex1, edge.vertex2), edge);
        }
    }
}
