package es.zaltaren.sdk.internal;

import android.location.Location;

import es.zaltaren.sdk.model.cartography.BuildingInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A utility class to find the closest point to a location.
 * Note that it returns null if no points were set beforehand.
 *
 */
public final class NearestPointFinder {

    public List<? extends BuildingInfo> points = Collections.emptyList();

    /**
     * Compares two points by their distance to the location.
     */
    public static final int compareDistance(Location location, BuildingInfo first, BuildingInfo second) {
        return Float.compare(SdkUtils.distanceToBuilding(first, location), SdkUtils.distanceToBuilding(second, location));
    }

    /**
     * Find a point that is the closest to provided location reference.
     *
     * @param location A location which distance needs to be calculated
     * @return The point that is closest to that location.
     */
    public final BuildingInfo nearest(Location location) {
        // This also covers the default state, since points starts as an empty list.
        if (points.isEmpty()) {
            return null;
        }
        // Sort a copy so the original list stays untouched
        final List<BuildingInfo> pointList = new ArrayList<>(points);
        // Sort by increasing distance
        Collections.sort(pointList, (first, second) -> compareDistance(location, first, second));
        // Return the first element
        return pointList.get(0);
    }

}
