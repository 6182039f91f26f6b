package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.directions.Collision;

/**
 * Checks whether a point is contained and whether an edge collides.
 */
public interface CollisionChecker {

    boolean contains(Point point);

    /**
     * Accepts edges over any Point subtype, such as DefaultNode.
     */
    Collision collidesWith(WeightedEdge<? extends Point> edge);
}
