package es.zaltaren.sdk.model.directions;

import es.zaltaren.sdk.internal.WeightedEdge;
import es.zaltaren.sdk.model.cartography.Point;

/**
 * An edge of the routing graph that crosses an exclusion area.
 */
public class Collision {
    private final WeightedEdge<? extends Point> edge;

    public Collision(WeightedEdge<? extends Point> edge) {
        this.edge = edge;
    }

    public WeightedEdge<? extends Point> getEdge() {
        return edge;
    }
}
