package es.zaltaren.sdk.internal;

/**
 * Changes the cost of a routing edge before a path is searched.
 */
public interface EdgeCostModifier {
    void adjustCost(RoutingEdge edge);
}
