package es.zaltaren.sdk.internal

import es.zaltaren.sdk.v1.Point2f

/**
 * Orders points by increasing distance to the target point.
 */
class DistanceComparator(private val target: Point2f) : Comparator<Point2f> {
    override fun compare(a: Point2f, b: Point2f): Int =
        a.distanceTo(target).compareTo(b.distanceTo(target))
}
