/*
 * Describes an edge by its from point, its to point and a boxed Double weight.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.model.cartography.Point;

public interface WeightedEdge<V extends Point> {
    V getFrom();

    V getTo();

    Double getWeight();
}
