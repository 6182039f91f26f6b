/*
 * Exercises route requests end to end through the SDK's directions manager. setUp points the SDK
 * at the local DashboardServer with fixed credentials, each test builds a DirectionsRequest, and
 * request() submits it and pumps the Robolectric main looper until the Handler receives a Route or
 * an Error. Builders are reused within a test, so later requests keep the ends, modifiers and
 * flags set for earlier ones. The floors, actions and tags helpers flatten a Route into lists for
 * the assertions, and WallAtX16 supplies an exclusion area as a CollisionChecker.
 */
package es.zaltaren.sdk.directions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.internal.CollisionChecker;
import es.zaltaren.sdk.internal.WeightedEdge;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.directions.Collision;
import es.zaltaren.sdk.model.directions.Indication;
import es.zaltaren.sdk.model.directions.Restriction;
import es.zaltaren.sdk.model.directions.Route;
import es.zaltaren.sdk.model.directions.RouteSegment;
import es.zaltaren.sdk.model.directions.RouteStep;
import es.zaltaren.sdk.model.location.Angle;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.utils.Handler;
import es.zaltaren.stubs.dashboard.DashboardServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Directions through ZaltarenSdk.directionsManager() against the dashboard stand-in. Building 1
 * (paths/1.json): floor 10 is a U 2-(4,0) 3-(4,20) 4-(36,20) 5-(36,0) from node 1 (0,0); floor 11 a
 * line (4,0)..(36,0) with a "kitchen" edge (12,0)-(20,0), then (36,4); elevator at (4,0), stairs at (36,0).
 */
@RunWith(RobolectricTestRunner.class)
public class DirectionsTest {
    private DirectionsManager manager;

    @Before
    public void setUp() {
        // start() creates the server only on its first call and otherwise returns the same base
        // URL, and reset() is never called here, so all tests share one server and whatever state
        // earlier requests left in it.
        String base = DashboardServer.start();
        ZaltarenSdk.init(RuntimeEnvironment.getApplication());
        ZaltarenSdk.configuration().setDashboardURL(base);
        ZaltarenSdk.configuration().setUserPass("user@example.com", "secret");
        manager = ZaltarenSdk.directionsManager();
    }

    @Test
    public void routeOnOneFloorWithIndications() throws Exception {
        // Facing +y at the start, the first stretch (towards +x) begins with a right turn.
        Route route = (Route) request(new DirectionsRequest.Builder().from(point("1", "10", 0, 0))
                .to(point("1", "10", 36, 20)).bearingFrom(Angle.fromDegrees(90)).build(), true);

        // Node 1 (0,0) to node 4 (36,20) runs over edges 1-2, 2-3 and 3-4, one step each: 4 + 20 +
        // 32 = 56 m, the distance checked next.
        assertEquals(3, route.getSteps().size());
        assertEquals(Collections.singletonList("10"), floors(route));
        assertEquals(56, route.getDistance(), 0.01);
        // Headings are +x, +y, +x: facing +y then going +x is clockwise (right), +x to +y is
        // counterclockwise (left), and +y back to +x is right again.
        assertEquals(Arrays.asList(Indication.Action.TURN_RIGHT, Indication.Action.TURN_LEFT,
                Indication.Action.TURN_RIGHT), actions(route));
        // The third indication covers the 32 m leg from (4,20) to (36,20).
        assertEquals(32, route.getIndications().get(2).getDistance(), 0.01);
        assertEquals("1", route.getBuilding().getIdentifier());
        // Both floors of building 1 are listed, although the route uses only floor 10.
        assertEquals(2, route.getBuildingFloors().size());
        assertEquals(Collections.singletonList("corridor"), route.getSteps().get(0).getTags());
    }

    @Test
    public void shortestRouteChangesFloorsUnlessFloorChangesAreMinimized() throws Exception {
        DirectionsRequest.Builder builder = new DirectionsRequest.Builder().from(point("1", "10", 4, 0))
                .to(point("1", "10", 36, 0));

        // With no options the route rides the elevator at (4,0) up, walks the 32 m line of floor
        // 11 and takes the stairs at (36,0) down, rather than walking the 72 m U.
        Route shortest = (Route) request(builder.build(), true);
        assertEquals(Arrays.asList("10", "11", "10"), floors(shortest));
        assertEquals(Indication.Action.GO_UP, shortest.getIndications().get(0).getAction());
        assertEquals(Integer.valueOf(1), shortest.getIndications().get(0).getDestinationLevel());
        assertEquals(Indication.Action.GO_DOWN, shortest.getIndications().get(2).getAction());

        // The builder keeps the same ends; with the flag set the route stays on floor 10 and walks
        // the U from node 2: 20 + 32 + 20 = 72 m.
        Route fewestChanges = (Route) request(builder.minimizeFloorChanges(true).build(), true);
        assertEquals(Collections.singletonList("10"), floors(fewestChanges));
        assertEquals(72, fewestChanges.getDistance(), 0.01);
    }

    @Test
    public void accessibleModeTakesTheElevatorInsteadOfTheStairs() throws Exception {
        DirectionsRequest.Builder builder = new DirectionsRequest.Builder().from(point("1", "10", 36, 0))
                .to(point("1", "11", 36, 4));

        // The stairs stand at the start (36,0), so the default route goes up them and then 4 m to
        // (36,4).
        assertTrue(tags(request(builder.build(), true)).contains("stairs"));

        // Barring the stairs forces the elevator at (4,0), reached by walking the U back on floor
        // 10, so the same ends now give the elevator tag and no stairs tag.
        List<String> accessible = tags(request(
                builder.accessibilityMode(DirectionsRequest.AccessibilityMode.ONLY_ACCESSIBLE).build(), true));
        assertTrue(accessible.contains("elevator"));
        assertFalse(accessible.contains("stairs"));
    }

    @Test
    public void avoidedTagIsBypassedOrReportedAsRestriction() throws Exception {
        // The same instance is later compared with the restriction's modifier, so equality with
        // what the route reports is checked.
        DirectionsModifier avoidKitchen = new DirectionsModifier.Builder().action(DirectionsModifier.Actions.AVOID)
                .tags(Collections.singletonList(new TagModifier.Builder().tag("kitchen").build())).build();
        // The start is 4 m from the first node, so the route starts with an extra step.
        DirectionsRequest.Builder builder = new DirectionsRequest.Builder().from(point("1", "11", 0, 0))
                .to(point("1", "11", 36, 4)).modifiers(Collections.singletonList(avoidKitchen));

        // With every transport allowed, the route drops to floor 10 by the elevator at (4,0), goes
        // round the U and climbs the stairs at (36,0), hence floors 11, 10, 11 and no restriction.
        Route bypass = (Route) request(builder.build(), true);
        assertFalse(tags(bypass).contains("kitchen"));
        assertEquals(Arrays.asList("11", "10", "11"), floors(bypass));
        assertTrue(bypass.getRestrictions().isEmpty());

        // Without the elevator there is no way around the kitchen: it is crossed at step 2.
        Route crossing = (Route) request(
                builder.accessibilityMode(DirectionsRequest.AccessibilityMode.ONLY_NOT_ACCESSIBLE).build(), true);
        // Steps 0 and 1 are (0,0)-(4,0) and (4,0)-(12,0), so step 2 is the kitchen edge
        // (12,0)-(20,0); the builder here still carries the avoid modifier as well.
        assertEquals(Collections.singletonList("kitchen"), crossing.getSteps().get(2).getTags());
        Restriction restriction = crossing.getRestrictions().get(0);
        assertEquals(1, crossing.getRestrictions().size());
        assertEquals(2, restriction.getRouteStepIndex());
        assertEquals(avoidKitchen, restriction.getModifier());
    }

    @Test
    public void invalidRequestUnknownBuildingAndBuildingWithoutGraph() throws Exception {
        // Ends in buildings 1 and 2: requestDirections returns false, yet the test still expects
        // the handler to receive error 3031.
        assertEquals(3031, ((Error) request(new DirectionsRequest.Builder().from(point("1", "10", 0, 0))
                .to(point("2", "20", 1, 1)).build(), false)).getCode());

        Error unknown = (Error) request(new DirectionsRequest.Builder().from(point("999", "10", 0, 0))
                .to(point("999", "10", 1, 1)).build(), true);
        assertEquals(3011, unknown.getCode());
        // The SDK error wraps, under the INTERNAL_ERROR extra, an Error with code 404, the status
        // DashboardServer answers for a project id it does not find.
        assertEquals(404, ((Error) unknown.getExtras().getParcelable("INTERNAL_ERROR")).getCode());

        // Building 2 is known, so the request is accepted, and it fails later with 3041.
        assertEquals(3041, ((Error) request(new DirectionsRequest.Builder().from(point("2", "20", 0, 0))
                .to(point("2", "20", 1, 1)).build(), true)).getCode());
    }

    @Test
    public void exclusionAreasBlockEndsAndEdges() throws Exception {
        List<CollisionChecker> wall = Collections.singletonList(new WallAtX16());

        // (16,0) lies on the wall, since |16 - 16| < 0.5, so the start itself is excluded.
        assertEquals(3061, errorCode(new DirectionsRequest.Builder().from(point("1", "10", 16, 0))
                .to(point("1", "10", 36, 20)).exclusions(wall).build()));
        // Every path between the ends crosses the wall: different floors -> 3051, same floor -> no route.
        assertEquals(3051, errorCode(new DirectionsRequest.Builder().from(point("1", "10", 0, 0))
                .to(point("1", "11", 36, 4)).exclusions(wall).build()));
        assertEquals(3071, errorCode(new DirectionsRequest.Builder().from(point("1", "10", 0, 0))
                .to(point("1", "10", 36, 20)).exclusions(wall).build()));
    }

    /** A thin wall across every floor at x = 16. */
    private static class WallAtX16 implements CollisionChecker {
        @Override
        public boolean contains(Point point) {
            // Any point with x strictly between 15.5 and 16.5 counts as inside, whatever its y or
            // floor.
            return Math.abs(point.getCartesianCoordinate().getX() - 16) < 0.5;
        }

        @Override
        public Collision collidesWith(WeightedEdge<? extends Point> edge) {
            double x1 = edge.getFrom().getCartesianCoordinate().getX() - 16;
            double x2 = edge.getTo().getCartesianCoordinate().getX() - 16;
            // Only ends strictly on opposite sides collide: (4,20)-(36,20) gives -12 × 20 = -240 <
            // 0, an edge ending exactly at x = 16 gives 0 and passes, and the elevator's ends at x
            // = 4 give 144.
            return x1 * x2 < 0 ? new Collision(edge) : null;
        }
    }

    private static Point point(String building, String floor, double x, double y) {
        return new Point(building, floor, null, new CartesianCoordinate(x, y));
    }

    private int errorCode(DirectionsRequest directionsRequest) throws InterruptedException {
        // A Route result here would fail with ClassCastException.
        return ((Error) request(directionsRequest, true)).getCode();
    }

    /** The result (Route or Error), after running what was posted to the main looper. */
    private Object request(DirectionsRequest directionsRequest, boolean accepted) throws InterruptedException {
        // A one-element array lets the anonymous Handler write a result that the enclosing method
        // can read.
        Object[] result = new Object[1];
        assertEquals(accepted, manager.requestDirections(directionsRequest, new Handler<Route>() {
            @Override
            public void onSuccess(Route route) {
                result[0] = route;
            }

            @Override
            public void onFailure(Error error) {
                result[0] = error;
            }
        }));
        // Polls for up to 10 s; on timeout result[0] stays null and is returned, so callers fail
        // when they read it.
        long deadline = System.currentTimeMillis() + 10000;
        while (result[0] == null && System.currentTimeMillis() < deadline) {
            // Robolectric runs work posted to the main looper only when it is idled, so each pass
            // delivers any Handler callbacks queued so far, and the sleep lets work off the main
            // thread progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result[0];
    }

    private static List<String> floors(Route route) {
        List<String> floors = new ArrayList<>();
        // There is one entry per segment, so a route that goes up and back down reads 10, 11, 10.
        for (RouteSegment segment : route.getSegments()) {
            floors.add(segment.getFloorIdentifier());
        }
        return floors;
    }

    private static List<Indication.Action> actions(Route route) {
        List<Indication.Action> actions = new ArrayList<>();
        for (Indication indication : route.getIndications()) {
            actions.add(indication.getAction());
        }
        return actions;
    }

    private static List<String> tags(Object route) {
        List<String> tags = new ArrayList<>();
        // The cast means an Error result throws ClassCastException; tags of all steps are
        // concatenated with duplicates kept.
        for (RouteStep step : ((Route) route).getSteps()) {
            tags.addAll(step.getTags());
        }
        return tags;
    }
}
