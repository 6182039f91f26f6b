/*
 * Checks SdkUtils route helpers, building distance, nearest-building search and
 * FilteredLocationListener directly, without a server. Every Point is built through one
 * CoordinateConverter for a 10 × 20 m building rotated 30°, so its cartesian and geographic
 * coordinates agree, and the distance checks turn cartesian positions into android Location fixes
 * in the same frame.
 */
package es.zaltaren.sdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.location.LocationListener;
import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.location.LocationStatus;
import es.zaltaren.sdk.location.util.CoordinateConverter;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.BuildingInfo;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.directions.RouteSegment;
import es.zaltaren.sdk.model.directions.RouteStep;
import es.zaltaren.sdk.model.location.Angle;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;
import es.zaltaren.sdk.model.location.Location;

/**
 * The route, building-distance and filtering rules that directions and positioning rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static final Building BUILDING = new Building("1", "b", new Building.Dimensions(10, 20),
            new Coordinate(40.4168, -3.7038), Angle.fromDegrees(30));
    private static final CoordinateConverter CONVERTER =
            new CoordinateConverter(BUILDING.getDimensions(), BUILDING.getCenter(), BUILDING.getRotation());

    private static Point at(String floor, double x, double y) {
        CartesianCoordinate c = new CartesianCoordinate(x, y);
        // Both coordinates describe the same spot, so code reading either one gets consistent
        // values.
        return new Point("1", floor, CONVERTER.toCoordinate(c), c);
    }

    @Test
    public void routesSplitByFloorAndMeasureStraightLegs() {
        List<Point> points = Arrays.asList(at("A", 0, 0), at("A", 3, 4), at("B", 3, 10), at("A", 3, 11));
        List<RouteSegment> segments = SdkUtils.splitRouteSegments(points);
        // Points split at each floor change into runs of consecutive same-floor points: A,A | B |
        // A gives sizes 2, 1, 1, and the return to A becomes a separate third segment.
        assertEquals(3, segments.size());
        assertEquals(Arrays.asList(2, 1, 1), Arrays.asList(segments.get(0).getPoints().size(),
                segments.get(1).getPoints().size(), segments.get(2).getPoints().size()));
        assertEquals("A", segments.get(2).getFloorIdentifier());
        // Legs are summed whatever their floors: 5 from (0,0) to (3,4), 6 up to (3,10) across the
        // floor change, and 1 to (3,11), 12 in all.
        assertEquals(12f, SdkUtils.computeRouteLength(points), 1e-4);

        List<DefaultNode> nodes = new ArrayList<>();
        for (String floor : new String[]{"1", "2", "3", "3"}) nodes.add(new DefaultNode(nodes.size(), at(floor, 0, 0)));
        List<FloorChange> changes = SdkUtils.splitByFloor(nodes).floorChanges;
        // With floors 1, 2, 3, 3 the consecutive changes 1 to 2 and 2 to 3 form a single
        // FloorChange holding nodes 0 to 2; the last node, again on floor 3, is not part of it.
        assertEquals(1, changes.size());
        assertEquals(nodes.subList(0, 3), changes.get(0).points);

        Point start = at("A", 9, 9);
        List<RouteStep> steps = Arrays.asList(new RouteStep(1, points.get(0), points.get(1)),
                new RouteStep(2, points.get(1), points.get(2)), new RouteStep(3, points.get(2), points.get(3)));
        // With steps.get(1) as the current step, the list starts with the given position in place
        // of that step's start, then that step's end and the later step's end; step 0 contributes
        // nothing.
        assertEquals(Arrays.asList(start, points.get(2), points.get(3)),
                SdkUtils.collectRoutePoints(new ArrayList<>(steps), steps.get(1), start));
    }

    @Test
    public void distanceToBuildingIsZeroInsideAndToTheNearestSideOutside() {
        // (5,5) is inside the 10 × 20 rectangle, so the distance is 0.
        assertEquals(0f, SdkUtils.distanceToBuilding(BUILDING, fix(CONVERTER.toCoordinate(new CartesianCoordinate(5, 5)))), 1e-3);
        // (15,5) lies 5 m past the side at x = 10.
        assertEquals(5f, SdkUtils.distanceToBuilding(BUILDING, fix(CONVERTER.toCoordinate(new CartesianCoordinate(15, 5)))), 1e-2);
        assertEquals(Float.MAX_VALUE, SdkUtils.distanceToBuilding(null, fix(BUILDING.getCenter())), 0f);

        // The nearest building wins even when the distances differ by less than a metre: 2.9 and 2.1.
        BuildingInfo far = new BuildingInfo("far", "b", BUILDING.getDimensions(), BUILDING.getCenter(), BUILDING.getRotation(), null, true);
        // Centred 0.8 m further along x than BUILDING, near spans x 0.8 to 10.8, so from x = 12.9
        // its side is 2.1 m away against 2.9 m for far.
        BuildingInfo near = new BuildingInfo("near", "b", BUILDING.getDimensions(),
                CONVERTER.toCoordinate(new CartesianCoordinate(5.8, 10)), BUILDING.getRotation(), null, true);
        NearestPointFinder finder = new NearestPointFinder();
        finder.points = Arrays.asList(far, near);
        assertSame(near, finder.nearest(fix(CONVERTER.toCoordinate(new CartesianCoordinate(12.9, 5)))));
    }

    @Test
    public void filteredListenerDropsEarlyAndSmallMovesButNotFloorChanges() {
        List<Location> passed = new ArrayList<>();
        LocationListener sink = new LocationListener() {
            @Override public void onLocationChanged(Location location) { passed.add(location); }
            @Override public void onStatusChanged(LocationStatus status) { }
            @Override public void onError(Error error) { }
        };
        LocationUpdater updater = new LocationUpdater(RuntimeEnvironment.getApplication());
        FilteredLocationListener byTime = new FilteredLocationListener(
                new LocationRequest.Builder().interval(5000).build(), sink, updater);
        byTime.onLocationChanged(location(0, at("A", 1, 1)));
        // Only 3000 ms after the last passed fix, short of the 5000 ms interval, so it is dropped
        // despite the 7 m move; at 5000 ms the interval is met exactly and the next fix passes.
        byTime.onLocationChanged(location(3000, at("A", 8, 8)));
        byTime.onLocationChanged(location(5000, at("A", 8, 8)));
        assertEquals(Arrays.asList(0L, 5000L), Arrays.asList(passed.get(0).getTime(), passed.get(1).getTime()));

        passed.clear();
        FilteredLocationListener bySpace = new FilteredLocationListener(
                new LocationRequest.Builder().smallestDisplacement(2f).build(), sink, updater);
        bySpace.onLocationChanged(location(0, at("A", 1, 1)));
        // 1.5 m from the last passed fix is under the 2 m smallest displacement, so this fix is
        // dropped.
        bySpace.onLocationChanged(location(1000, at("A", 2.5, 1)));
        Location otherFloor = location(2000, at("B", 2.5, 1));
        // Same x and y on floor B means no displacement, yet the fix passes because the floor
        // changed.
        bySpace.onLocationChanged(otherFloor);
        assertEquals(2, passed.size());
        assertSame(otherFloor, passed.get(1));
    }

    private static Location location(long time, Point point) {
        return new Location.Builder(time, "test", point, 1f).build();
    }

    private static android.location.Location fix(Coordinate coordinate) {
        android.location.Location fix = new android.location.Location("gps");
        fix.setLatitude(coordinate.getLatitude());
        fix.setLongitude(coordinate.getLongitude());
        return fix;
    }
}
