/*
 * Calls each CommunicationManager job through ZaltarenSdk.communicationManager() against
 * DashboardServer and checks parsed results, error codes and how many requests the server logged.
 * Every call goes through run, which passes a Handler that stores the value or error in a
 * three-slot array, then spins the main looper in waitFor until a callback fires or 10 s pass. ok
 * asserts there is no error and returns the value cast to the caller's type, and fails asserts an
 * error and returns its code. count filters DashboardServer.requests() by prefix, which is how the
 * cache tests tell whether a call reached the server. setUp resets the server after starting it,
 * so counts begin at zero.
 */
package es.zaltaren.sdk.communication;

import static es.zaltaren.sdk.communication.CommunicationManager.Code.*;
import static es.zaltaren.sdk.configuration.network.NetworkOptions.CacheStrategy.*;
import static es.zaltaren.sdk.ZaltarenSdk.configuration;
import static java.util.Collections.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.os.Looper;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.configuration.network.NetworkOptions.CacheStrategy;
import es.zaltaren.sdk.configuration.network.NetworkOptionsImpl;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.internal.HttpCallbacks;
import es.zaltaren.sdk.internal.ResponseBodyParser;
import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.model.cartography.*;
import es.zaltaren.sdk.model.cartography.calibration.Scans;
import es.zaltaren.sdk.model.configuration.RemoteConfig;
import es.zaltaren.sdk.model.geofencing.*;
import es.zaltaren.sdk.model.organization.OrganizationTheme;
import es.zaltaren.sdk.utils.Handler;
import es.zaltaren.sdk.v1.ZaltarenEvent;
import es.zaltaren.stubs.dashboard.DashboardServer;

import java.io.InputStream;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.function.*;
import java.util.stream.Collectors;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.ForwardingSource;
import okio.Okio;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

// CommunicationManager jobs through ZaltarenSdk against the dashboard stand-in.
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings({"unchecked", "rawtypes"})
public class CommunicationManagerTest {
    // Building "1", passed to the jobs that take a Building rather than an identifier.
    private final Building one = new Building("1", "Main Office", null, null, null);
    private CommunicationManager cm;

    @Before
    public void setUp() {
        ZaltarenSdk.init(RuntimeEnvironment.getApplication());
        configuration().setDashboardURL(DashboardServer.start());
        DashboardServer.reset();
        configuration().setUserPass("user@example.com", "secret");
        cm = ZaltarenSdk.communicationManager();
    }

    @Test
    public void credentialsAndLogout() {
        ok(cm::validateUserCredentials);
        ok(cm::logout);
        // After logout, fetching buildings fails with 401.
        assertEquals(401, fails(cm::fetchBuildings));
        configuration().setUserPass("user@example.com", "wrong");
        // A wrong password is rejected with 401 by credential validation.
        assertEquals(401, fails(cm::validateUserCredentials));
    }

    @Test
    public void buildingsFloorsMapsAndGeofences() {
        // The identifiers are joined in returned order, so buildings "1" and "2" must come first.
        assertTrue(ids(ok(cm::fetchBuildings)).startsWith("1,2"));
        BuildingInfo info = ok(h -> cm.fetchBuildingInfo("1", h));
        assertTrue(info.getName().equals("Main Office") && info.getCalibrated());
        // An unknown building identifier gives 404.
        assertEquals(404, fails(h -> cm.fetchBuildingInfo("999", h)));
        List<Floor> floors = ok(h -> cm.fetchFloorsFromBuilding("1", h));
        assertEquals(2, floors.size());
        // Maps come back as a Bitmap with a non-zero width.
        assertTrue(((Bitmap) ok(h -> cm.fetchMapFromFloor(floors.get(0), h))).getWidth() > 0);
        List<Geofence> geofences = ok(h -> cm.fetchGeofencesFromBuilding(one, h));
        assertEquals(1, geofences.size());
        assertTrue(geofences.get(0).getBuildingIdentifier().equals("1") && geofences.get(0).getPolygonPoints().size() >= 4);
    }

    @Test
    public void poisCategoriesAndIcons() {
        Collection<Poi> in = ok(h -> cm.fetchIndoorPOIsFromBuilding("1", h)), out = ok(h -> cm.fetchOutdoorPOIsFromBuilding("1", h));
        assertTrue(!in.isEmpty() && in.stream().noneMatch(Poi::isOutdoor) && !out.isEmpty() && out.stream().allMatch(Poi::isOutdoor));
        // The user's full POI list is at least as large as building 1's indoor and outdoor POIs
        // together.
        assertTrue(((Collection) ok(cm::fetchAllPOIsFromUser)).size() >= in.size() + out.size());
        PoiCategory category = ((List<PoiCategory>) ok(cm::fetchPoiCategories)).get(0);
        assertNotNull(category.getName().get());
        Bitmap normal = ok(h -> cm.fetchPoiCategoryIcon(category, false, h)), selected = ok(h -> cm.fetchPoiCategoryIconSelected(category, h));
        assertTrue(normal.getWidth() > 0 && selected.getWidth() > 0);
        // Exactly one request reached the selected-icon path across the two icon calls.
        assertEquals(1, count("GET /api/v1/poi_categories/selected/" + category.getIdentifier()));
    }

    @Test
    public void eventsAndOccurrences() {
        ZaltarenEvent event = ((List<ZaltarenEvent>) ok(h -> cm.fetchEventsFromBuilding("1", h))).get(0);
        assertNotNull(event.trigger);
        EventOccurrence seen = ok(h -> cm.createOccurrenceForEvent(event, h));
        // Identifiers are compared with ==, and a fresh occurrence has no click time.
        assertTrue(event.getId() == seen.getEventIdentifier() && seen.getClickedAt() == null);
        EventOccurrence clicked = ok(h -> cm.updateOccurrence(seen, new EventAction(EventAction.Type.CLICK, null), h));
        assertNotNull(clicked.getClickedAt());
        // The rating map comes back with "stars" as a Number whose int value is 4.
        EventOccurrence converted = ok(h -> cm.eventConverted(clicked, singletonMap("stars", 4), h));
        assertTrue(converted.getConvertedAt() != null && ((Number) converted.getRating().get("stars")).intValue() == 4);
        EventOccurrence other = ok(h -> cm.eventSeen(event, h));
        // The two-argument eventConverted also sets a conversion time on the occurrence created by
        // eventSeen.
        assertNotNull(((EventOccurrence) ok(h -> cm.eventConverted(other, h))).getConvertedAt());
    }

    @Test
    public void calibrationDataAndRailWidth() {
        Floor floor = new Floor("10", "1", "Ground floor", 0, null);
        assertEquals(1, ((Collection) ok(h -> cm.fetchCalibratedArea(one, floor, h))).size());
        assertEquals("10", ((Scans) ok(h -> cm.fetchCalibrationWifiScans(one, floor, h))).getFloorIdentifier());
        assertNotNull(((Scans) ok(h -> cm.fetchCalibrationBleScans(one, floor, h))).getCells());
        // The Float cast selects assertEquals(Object, Object), so boxed values are compared
        // exactly.
        assertEquals((Float) 1.5f, ok(h -> cm.fetchRailWidth("1", h)));
        ok(h -> cm.updateRailWidth("1", 2.0f, h));
        // The rail width set by updateRailWidth is what the next fetch returns.
        assertEquals((Float) 2.0f, ok(h -> cm.fetchRailWidth("1", h)));
    }

    @Test
    public void prefetch() {
        // Prefetching one building returns its identifier and downloads its model file exactly
        // once.
        assertEquals("1", ok(h -> cm.prefetchPositioningInfo(singletonList("1"), h)));
        assertEquals(1, count("GET /files/models/1.json"));
        // The no-argument prefetch returns the same comma-joined list that ids builds from
        // fetchBuildings.
        assertEquals(ids(ok(cm::fetchBuildings)), ok(cm::prefetchPositioningInfo));
    }

    @Test
    public void remoteConfigAndTheme() {
        RemoteConfig config = ok(h -> cm.fetchRemoteConfig(new LocationRequest.Builder().build(), h));
        assertTrue(config.getValues().get("motion_mode").equals("BY_FOOT") && config.getLocationRequest() != null);
        OrganizationTheme theme = ok(cm::fetchOrganizationTheme);
        assertEquals("Example Org", theme.getOrganizationName());
        // The primary theme color is compared as an ARGB int.
        assertEquals(0xFF0A4D8C, (int) theme.getThemeColors().getColor("primary"));
    }

    @Test
    public void cacheStrategies() throws Exception {
        info(SERVER_FIRST);
        info(CACHE_FIRST);
        configuration().setCacheMaxAge(1, TimeUnit.HOURS);
        info(TIMED_CACHE);
        ok(h -> cm.fetchBuildingInfo(one, singletonMap("cache_first", true), h));
        // SERVER_FIRST made the only request; CACHE_FIRST, TIMED_CACHE with a 1 h max age, and the
        // cache_first map flag were all answered from the cache, so the count is 1.
        assertEquals(1, count("GET /api/v1/projects/1"));
        configuration().setCacheMaxAge(0, TimeUnit.SECONDS);
        // With a 0 s max age, TIMED_CACHE goes to the server, making the count 2.
        info(TIMED_CACHE);
        // IGNORE_CACHE always requests, making the count 3.
        assertEquals(3, info(IGNORE_CACHE));
        cm.invalidateCache();
        // After invalidateCache even CACHE_FIRST must request again, making the count 4.
        assertEquals(4, info(CACHE_FIRST));

        // Preloaded maps are answered from the cache.
        CommunicationConfig preload = config(CACHE_FIRST, true);
        List<Floor> floors = ok(h -> cm.fetchFloorsFromBuilding("1", preload, h));
        // With preloading, fetching the floors downloads both floor maps in the background.
        waitFor(() -> count("GET /files/maps/") == 2);
        Thread.sleep(300); // the answers are being stored
        ok(h -> cm.fetchMapFromFloor(floors.get(1), preload, h));
        // The count stays at 2, so the second floor's map came from the cache.
        assertEquals(2, count("GET /files/maps/"));
    }

    @Test
    public void httpRequestExecutor() throws Exception {
        String buildings = exec(new HttpRequest.Builder().url("/api/v1/projects").requestParams(singletonMap("ids", "1"))
                .customHeaders(singletonMap("X-Test", "yes")));
        // The ids=1 parameter must filter the list to building 1 only.
        assertTrue(buildings.contains("Main Office") && !buildings.contains("Annex"));
        String stored = exec(new HttpRequest.Builder().url("/api/v1/calibrations/rail_width/1").method("PUT").bodyJson("{\"rail_width\":3.0}"));
        // The body is passed as the failure message, so a mismatch shows what the server sent.
        assertTrue(stored, stored.contains("\"rail_width\":3"));
        // The PUT made through the raw executor is what fetchRailWidth then reads.
        assertEquals((Float) 3.0f, ok(h -> cm.fetchRailWidth("1", h)));
        HttpRequest text = new HttpRequest.Builder().body("a", "text/plain").build();
        // The copy constructor keeps the content type given with the body.
        assertEquals("text/plain", new HttpRequest.Builder(text).build().getContentType());
    }

    @Test
    public void invalidParametersAndNetworkError() throws Exception {
        // A server error closes the answer that it does not read.
        boolean[] closed = {false};
        Request request = new Request.Builder().url("http://127.0.0.1/api").build();
        Response answer = new Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(500).message("Error")
                .body(ResponseBody.create(Okio.buffer(new ForwardingSource(new Buffer().writeUtf8("oops")) {
                    @Override public void close() throws java.io.IOException { closed[0] = true; super.close(); }
                }), null, 4)).build();
        Error[] failure = {null};
        new ResponseBodyParser(new HttpCallbacks.HttpCallback() {
            @Override public void onSuccess(Object body) { }
            @Override public void onFailure(Error error) { failure[0] = error; }
        }).onResponse(new OkHttpClient().newCall(request), answer);
        assertEquals(500, failure[0].getCode());
        assertTrue(closed[0]);
        // A null building identifier fails through the handler, and the assertFalse also requires
        // the call itself to return false.
        assertEquals(INVALID_REQUEST_PARAMETERS, fails(h -> assertFalse(cm.fetchFloorsFromBuilding((String) null, h))));
        // The cache_first flag must be a boolean; the string "yes" is rejected, while true is
        // accepted in cacheStrategies.
        assertEquals(INVALID_REQUEST_PARAMETERS, fails(h -> cm.fetchBuildings(singletonMap("cache_first", "yes"), h)));
        configuration().setDashboardURL("http://127.0.0.1:1");
        // IGNORE_CACHE keeps the cache from answering, so the failed connection to port 1 on the
        // loopback address surfaces as NETWORK_ERROR.
        assertEquals(NETWORK_ERROR, fails(h -> cm.fetchBuildings(config(IGNORE_CACHE, false), h)));
    }

    private long info(CacheStrategy strategy) {
        ok(h -> cm.fetchBuildingInfo("1", config(strategy, false), h));
        // Returns the running total of requests for building 1's info, which the cache test
        // compares after each strategy.
        return count("GET /api/v1/projects/1");
    }

    private static CommunicationConfig config(CacheStrategy strategy, boolean preload) {
        return new CommunicationConfigImpl(new NetworkOptionsImpl.Builder().setCacheStrategy(strategy).setPreloadImages(preload).build());
    }

    private static String ids(Collection<Building> buildings) {
        return buildings.stream().map(Building::getIdentifier).collect(Collectors.joining(","));
    }

    private String exec(HttpRequest.Builder request) throws Exception {
        // The whole response stream is read and decoded as UTF-8.
        InputStream body = ok(h -> cm.getHttpRequestExecutor().executeRequest(request.callback(h).build()));
        return new String(body.readAllBytes(), "UTF-8");
    }

    private static long count(String prefix) {
        return DashboardServer.requests().stream().filter(r -> r.startsWith(prefix)).count();
    }

    private static void waitFor(BooleanSupplier condition) {
        // Each round checks the deadline, runs due main-looper tasks, then yields. The test fails
        // with "timed out" after 10 s.
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.yield()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Object[] run(Consumer<Handler> call) {
        // Slot 0 holds the value, slot 1 the error, and slot 2 a done flag, so a null success
        // value still ends the wait.
        Object[] result = new Object[3];
        call.accept(new Handler() {
            public void onSuccess(Object value) {
                result[0] = value;
                result[2] = true;
            }

            public void onFailure(Error error) {
                result[1] = error;
                result[2] = true;
            }
        });
        waitFor(() -> result[2] != null);
        return result;
    }

    private static <T> T ok(Consumer<Handler> call) {
        Object[] result = run(call);
        // String.valueOf makes the error's text the assertion message when a call unexpectedly
        // fails.
        assertNull(String.valueOf(result[1]), result[1]);
        return (T) result[0];
    }

    private static int fails(Consumer<Handler> call) {
        Object[] result = run(call);
        assertNotNull("expected a failure", result[1]);
        return ((Error) result[1]).getCode();
    }
}
