package es.zaltaren.sdk.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.configuration.network.NetworkOptions.CacheStrategy;
import es.zaltaren.sdk.configuration.network.NetworkOptionsImpl;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.BuildingInfo;
import es.zaltaren.sdk.model.cartography.CalibrationArea;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.cartography.Geofence;
import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.cartography.PoiCategory;
import es.zaltaren.sdk.model.cartography.calibration.Scans;
import es.zaltaren.sdk.model.configuration.RemoteConfig;
import es.zaltaren.sdk.model.geofencing.EventAction;
import es.zaltaren.sdk.model.geofencing.EventOccurrence;
import es.zaltaren.sdk.model.organization.OrganizationTheme;
import es.zaltaren.sdk.utils.Handler;
import es.zaltaren.sdk.v1.ZaltarenEvent;
import es.zaltaren.stubs.dashboard.DashboardServer;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * CommunicationManager jobs through ZaltarenSdk against the dashboard stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunicationManagerTest {
    private CommunicationManager cm;
    private String base;

    @Before
    public void setUp() {
        base = DashboardServer.start();
        DashboardServer.reset();
        ZaltarenSdk.init(RuntimeEnvironment.getApplication());
        ZaltarenSdk.configuration().setDashboardURL(base);
        ZaltarenSdk.configuration().setUserPass("user@example.com", "secret");
        cm = ZaltarenSdk.communicationManager();
        cm.invalidateCache();
    }

    @Test
    public void credentialsAreCheckedAndLogoutDropsTheSession() {
        this.<Object>ok(h -> cm.validateUserCredentials(h));
        this.<Object>ok(h -> cm.logout(h));
        assertEquals(401, this.<Collection<Building>>fails(h -> cm.fetchBuildings(h)).getCode());
        ZaltarenSdk.configuration().setUserPass("user@example.com", "wrong");
        assertEquals(401, fails(h -> cm.validateUserCredentials(h)).getCode());
    }

    @Test
    public void buildingsFloorsAndMaps() {
        Collection<Building> buildings = ok(h -> cm.fetchBuildings(h));
        assertTrue(ids(buildings).startsWith("1,2"));
        BuildingInfo info = ok(h -> cm.fetchBuildingInfo("1", h));
        assertEquals("Main Office", info.getName());
        assertTrue(info.getCalibrated());
        assertEquals(404, this.<BuildingInfo>fails(h -> cm.fetchBuildingInfo("999", h)).getCode());

        List<Floor> floors = new ArrayList<>(this.<Collection<Floor>>ok(h -> cm.fetchFloorsFromBuilding("1", h)));
        assertEquals(2, floors.size());
        Bitmap map = ok(h -> cm.fetchMapFromFloor(floors.get(0), h));
        assertTrue(map.getWidth() > 0);
    }

    @Test
    public void poisCategoriesAndIcons() {
        Collection<Poi> indoor = ok(h -> cm.fetchIndoorPOIsFromBuilding("1", h));
        Collection<Poi> outdoor = ok(h -> cm.fetchOutdoorPOIsFromBuilding("1", h));
        Collection<Poi> all = ok(h -> cm.fetchAllPOIsFromUser(h));
        assertFalse(indoor.isEmpty());
        assertFalse(outdoor.isEmpty());
        for (Poi poi : indoor) assertFalse(poi.isOutdoor());
        for (Poi poi : outdoor) assertTrue(poi.isOutdoor());
        assertTrue(all.size() >= indoor.size() + outdoor.size());

        Collection<PoiCategory> categories = ok(h -> cm.fetchPoiCategories(h));
        PoiCategory category = categories.iterator().next();
        assertNotNull(category.getName().get());
        Bitmap normal = ok(h -> cm.fetchPoiCategoryIcon(category, false, h));
        Bitmap selected = ok(h -> cm.fetchPoiCategoryIconSelected(category, h));
        assertTrue(normal.getWidth() > 0 && selected.getWidth() > 0);
        assertTrue(DashboardServer.requests().contains("GET /api/v1/poi_categories/selected/" + category.getIdentifier()));
    }

    @Test
    public void eventsAndOccurrences() {
        Collection<ZaltarenEvent> events = ok(h -> cm.fetchEventsFromBuilding("1", h));
        ZaltarenEvent event = events.iterator().next();
        assertNotNull(event.trigger);

        EventOccurrence seen = ok(h -> cm.createOccurrenceForEvent(event, h));
        assertEquals(event.getId(), seen.getEventIdentifier());
        assertNull(seen.getClickedAt());
        EventOccurrence clicked = ok(h -> cm.updateOccurrence(seen, new EventAction(EventAction.Type.CLICK, null), h));
        assertNotNull(clicked.getClickedAt());
        Map<String, Object> rating = new HashMap<>();
        rating.put("stars", 4);
        EventOccurrence converted = ok(h -> cm.eventConverted(clicked, rating, h));
        assertNotNull(converted.getConvertedAt());
        assertEquals(4, ((Number) converted.getRating().get("stars")).intValue());
        EventOccurrence other = ok(h -> cm.eventSeen(event, h));
        EventOccurrence again = ok(h -> cm.eventConverted(other, h));
        assertNotNull(again.getConvertedAt());
    }

    @Test
    public void geofences() {
        Building building = new Building("1", "Main Office", null, null, null);
        List<Geofence> geofences = ok(h -> cm.fetchGeofencesFromBuilding(building, h));
        assertEquals(1, geofences.size());
        Geofence geofence = geofences.get(0);
        assertEquals("1", geofence.getBuildingIdentifier());
        assertTrue(geofence.getPolygonPoints().size() >= 4);
    }

    @Test
    public void calibrationDataAndRailWidth() {
        Building building = new Building("1", "Main Office", null, null, null);
        Floor floor = new Floor("10", "1", "Ground floor", 0, null);
        Collection<CalibrationArea> areas = ok(h -> cm.fetchCalibratedArea(building, floor, h));
        Scans wifi = ok(h -> cm.fetchCalibrationWifiScans(building, floor, h));
        Scans ble = ok(h -> cm.fetchCalibrationBleScans(building, floor, h));
        assertEquals("10", wifi.getFloorIdentifier());
        assertNotNull(ble.getCells());
        assertTrue(wifi.getCells().isEmpty() || areas.size() == 1);

        assertEquals(1.5f, this.<Float>ok(h -> cm.fetchRailWidth("1", h)), 1e-6);
        this.<Object>ok(h -> cm.updateRailWidth("1", 2.0f, h));
        assertEquals(2.0f, this.<Float>ok(h -> cm.fetchRailWidth("1", h)), 1e-6);
    }

    @Test
    public void prefetchOfGivenAndOfAllBuildings() {
        assertEquals("1", this.<String>ok(h -> cm.prefetchPositioningInfo(Collections.singletonList("1"), h)));
        assertTrue(DashboardServer.requests().contains("GET /files/models/1.json"));
        String all = ids(this.<Collection<Building>>ok(h -> cm.fetchBuildings(h)));
        assertEquals(all, this.<String>ok(h -> cm.prefetchPositioningInfo(h)));
    }

    @Test
    public void remoteConfigAndOrganizationTheme() {
        RemoteConfig config = ok(h -> cm.fetchRemoteConfig(new LocationRequest.Builder().build(), h));
        assertEquals("BY_FOOT", config.getValues().get("motion_mode"));
        assertNotNull(config.getLocationRequest());
        OrganizationTheme theme = ok(h -> cm.fetchOrganizationTheme(h));
        assertEquals("Example Org", theme.getOrganizationName());
        assertEquals(0xFF0A4D8C, (int) theme.getThemeColors().getColor("primary"));
    }

    @Test
    public void cacheStrategiesAndInvalidation() {
        String path = "GET /api/v1/projects/1";
        info(CacheStrategy.SERVER_FIRST);
        info(CacheStrategy.CACHE_FIRST);
        ZaltarenSdk.configuration().setCacheMaxAge(1, TimeUnit.HOURS);
        info(CacheStrategy.TIMED_CACHE);
        Map<String, Object> options = Collections.singletonMap("cache_first", true);
        this.<BuildingInfo>ok(h -> cm.fetchBuildingInfo(new Building("1", null, null, null, null), options, h));
        assertEquals(1, count(path));
        ZaltarenSdk.configuration().setCacheMaxAge(0, TimeUnit.SECONDS);
        info(CacheStrategy.TIMED_CACHE);
        info(CacheStrategy.IGNORE_CACHE);
        assertEquals(3, count(path));
        cm.invalidateCache();
        info(CacheStrategy.CACHE_FIRST);
        assertEquals(4, count(path));

        // Preloaded maps are answered from the cache.
        CommunicationConfig preload = new CommunicationConfigImpl(new NetworkOptionsImpl.Builder()
                .setCacheStrategy(CacheStrategy.CACHE_FIRST).setPreloadImages(true).build());
        List<Floor> floors = new ArrayList<>(this.<Collection<Floor>>ok(h -> cm.fetchFloorsFromBuilding("1", preload, h)));
        waitFor(() -> count("GET /files/maps/") == floors.size());
        sleep(300); // the answers are being written to the cache
        this.<Bitmap>ok(h -> cm.fetchMapFromFloor(floors.get(1), preload, h));
        assertEquals(floors.size(), count("GET /files/maps/"));
    }

    @Test
    public void httpRequestExecutorSendsMethodBodyParamsAndHeaders() {
        Map<String, Object> params = Collections.singletonMap("ids", "1");
        String buildings = ok(h -> cm.getHttpRequestExecutor().executeRequest(new HttpRequest.Builder()
                .url("/api/v1/projects").requestParams(params)
                .customHeaders(Collections.singletonMap("X-Test", "yes")).callback(text(h)).build()));
        assertTrue(buildings.contains("Main Office") && !buildings.contains("Annex"));
        String stored = ok(h -> cm.getHttpRequestExecutor().executeRequest(new HttpRequest.Builder()
                .url("/api/v1/calibrations/rail_width/1").method("PUT").bodyJson("{\"rail_width\":3.0}")
                .callback(text(h)).build()));
        assertTrue(stored, stored.contains("\"rail_width\":3"));
        assertEquals(3.0f, this.<Float>ok(h -> cm.fetchRailWidth("1", h)), 1e-6);
    }

    @Test
    public void invalidParametersAndNetworkErrors() {
        Result<Collection<Floor>> result = new Result<>();
        assertFalse(cm.fetchFloorsFromBuilding((String) null, result));
        assertEquals(CommunicationManager.Code.INVALID_REQUEST_PARAMETERS, await(result).error.getCode());
        assertEquals(CommunicationManager.Code.INVALID_REQUEST_PARAMETERS,
                this.<Collection<Building>>fails(h -> cm.fetchBuildings(Collections.singletonMap("cache_first", "yes"), h)).getCode());

        ZaltarenSdk.configuration().setDashboardURL("http://127.0.0.1:1");
        assertEquals(CommunicationManager.Code.NETWORK_ERROR,
                this.<Collection<Building>>fails(h -> cm.fetchBuildings(config(CacheStrategy.IGNORE_CACHE), h)).getCode());
    }

    // ---- helpers

    private void info(CacheStrategy strategy) {
        this.<BuildingInfo>ok(h -> cm.fetchBuildingInfo("1", config(strategy), h));
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static CommunicationConfig config(CacheStrategy strategy) {
        return new CommunicationConfigImpl(new NetworkOptionsImpl.Builder().setCacheStrategy(strategy).build());
    }

    private static String ids(Collection<Building> buildings) {
        return buildings.stream().map(Building::getIdentifier).collect(Collectors.joining(","));
    }

    private static long count(String prefix) {
        return DashboardServer.requests().stream().filter(r -> r.startsWith(prefix)).count();
    }

    /**
     * A stream handler that hands the text on.
     */
    private static Handler<InputStream> text(Handler<String> target) {
        return new Handler<InputStream>() {
            @Override
            public void onSuccess(InputStream stream) {
                try {
                    target.onSuccess(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
                } catch (java.io.IOException e) {
                    throw new AssertionError(e);
                }
            }

            @Override
            public void onFailure(Error error) {
                target.onFailure(error);
            }
        };
    }

    private static class Result<T> implements Handler<T> {
        volatile boolean done;
        T value;
        Error error;

        @Override
        public void onSuccess(T value) {
            this.value = value;
            done = true;
        }

        @Override
        public void onFailure(Error error) {
            this.error = error;
            done = true;
        }
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            sleep(5);
        }
    }

    private static <T> Result<T> await(Result<T> result) {
        waitFor(() -> result.done);
        return result;
    }

    private <T> T ok(Consumer<Handler<T>> call) {
        Result<T> result = new Result<>();
        call.accept(result);
        await(result);
        assertNull(String.valueOf(result.error), result.error);
        return result.value;
    }

    private <T> Error fails(Consumer<Handler<T>> call) {
        Result<T> result = new Result<>();
        call.accept(result);
        assertNotNull("expected a failure", await(result).error);
        return result.error;
    }
}
