/*
 * Tests indoor positioning in a named building. Scan results with chosen BSSIDs and signal levels
 * are pushed through the shadow WifiManager, and the listener records locations, statuses and
 * errors. Tests check the computed floor, cartesian and geographic coordinates, the cached last
 * location and the exact status sequence. They also check error codes from request validation and
 * from a building without a model, and a remote configuration written through the SDK's own HTTP
 * client. Permission is granted per test by grantLocation, because the validator test must run
 * without it. await fails when its condition never holds, whereas idle only advances the looper
 * clock.
 */
package es.zaltaren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.internal.ApiEndpoints;
import es.zaltaren.sdk.internal.HttpCallback;
import es.zaltaren.sdk.internal.LocationCache;
import es.zaltaren.sdk.internal.SdkMetadata;
import es.zaltaren.sdk.location.LocationListener;
import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.location.LocationStatus;
import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.stubs.dashboard.DashboardServer;

/**
 * Positioning in one building from Wi-Fi scans, against the dashboard stand-in and the engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class IndoorPositioningTest {
    /**
     * Copy-on-write lists let await's condition read them while callbacks append.
     */
    private final List<Location> locations = new CopyOnWriteArrayList<>();
    private final List<LocationStatus> statuses = new CopyOnWriteArrayList<>();
    private final List<Error> errors = new CopyOnWriteArrayList<>();
    private final LocationListener listener = new LocationListener() {
        @Override public void onLocationChanged(Location location) { locations.add(location); }
        @Override public void onStatusChanged(LocationStatus status) { statuses.add(status); }
        @Override public void onError(Error error) { errors.add(error); }
    };
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        String base = DashboardServer.start();
        ZaltarenSdk.init(app);
        ZaltarenSdk.configuration().setDashboardURL(base);
        ZaltarenSdk.configuration().setUserPass("user@example.com", "secret");
    }

    @After
    public void tearDown() {
        ZaltarenSdk.locationManager().removeUpdates(listener);
        // Only reset here, not stopped as in the other classes, and setUp calls start again before
        // each test.
        DashboardServer.reset();
    }

    @Test
    public void wifiScansGiveLocationsOnTheFloorOfTheStrongestAccessPointUntilRemoved() {
        grantLocation();
        // The -50 dBm access point is 20 dB stronger than the -70 dBm one, which is a factor of
        // 10^(20/10) = 100 in linear power.
        scans("aa:bb:cc:00:00:01", -50, "aa:bb:cc:00:00:02", -70);
        start(new LocationRequest.Builder().buildingIdentifier("1").build());
        await(() -> !locations.isEmpty());
        Location first = locations.get(0);
        assertEquals("1", first.getBuildingIdentifier());
        assertEquals("10", first.getFloorIdentifier());
        // Weighted mean of (5,5) at -50 dBm and (35,15) at -70 dBm: 100 times more weight near (5,5).
        assertEquals(5.3, first.getCartesianCoordinate().getX(), 0.05);
        // y = (100·5 + 1·15) / 101 = 515/101 ≈ 5.099, within 0.05 of 5.1.
        assertEquals(5.1, first.getCartesianCoordinate().getY(), 0.05);
        // The geographic coordinate of the same location must lie within 0.001 degrees of latitude
        // 40.4168.
        assertEquals(40.4168, first.getCoordinate().getLatitude(), 0.001);
        // assertSame requires the cache to hold the very object that was delivered to the
        // listener.
        assertSame(first, LocationCache.getLastLocation());
        // The whole status list is compared, so no status other than STARTING and CALCULATING may
        // have been reported by the time the first location arrives.
        assertEquals(List.of(LocationStatus.STARTING, LocationStatus.CALCULATING), statuses);

        // The next scan sees only the first floor's access point.
        scans("aa:bb:cc:00:00:03", -60);
        await(() -> locations.stream().anyMatch(l -> "11".equals(l.getFloorIdentifier())));
        Location upstairs = locations.get(locations.size() - 1);
        // With one access point the mean has a single term, so the location is that point, (20,
        // 10), to within 1e-6.
        assertEquals(20.0, upstairs.getCartesianCoordinate().getX(), 1e-6);
        assertEquals(10.0, upstairs.getCartesianCoordinate().getY(), 1e-6);

        // After removal, a new scan and 60 s of looper time must deliver no further location.
        ZaltarenSdk.locationManager().removeUpdates(listener);
        int delivered = locations.size();
        scans("aa:bb:cc:00:00:01", -50);
        idle(60);
        // Removal ends with STOPPED as the last status.
        assertEquals(LocationStatus.STOPPED, statuses.get(statuses.size() - 1));
        assertEquals(delivered, locations.size());
        assertTrue(errors.isEmpty());
    }

    @Test
    public void modelThatCannotBeHadIsReportedAndRetriedWithoutStopping() {
        grantLocation();
        // Building 2 is not calibrated: it has no model file.
        start(new LocationRequest.Builder().buildingIdentifier("2").build());
        // The first error must be 8005.
        await(() -> !errors.isEmpty());
        assertEquals(8005, errors.get(0).getCode());
        // Five seconds of looper time let the retry run, and the second await then needs another
        // 8005.
        idle(5);
        await(() -> errors.size() > 1);
        assertEquals(8005, errors.get(1).getCode());
        // Despite two failures the status list holds only STARTING, so the request never stops.
        assertEquals(List.of(LocationStatus.STARTING), statuses);
    }

    @Test
    public void eachValidatorRejectsWithItsCodeAndNothingStarts() {
        // No permission is granted in this test. Wi-Fi and BLE both off gives 8011, BLE on gives
        // 8012, and the plain request gives 8002, and the errors must arrive in call order.
        start(new LocationRequest.Builder().buildingIdentifier("1").useWifi(false).useBle(false).build());
        start(new LocationRequest.Builder().buildingIdentifier("1").useBle(true).build());
        start(new LocationRequest.Builder().buildingIdentifier("1").build());
        // One second of looper time is enough to flush the rejections.
        idle(1);
        assertEquals(List.of(8011, 8012, 8002), errors.stream().map(Error::getCode).toList());
        // A rejected request reports no status at all, not even STARTING.
        assertTrue(statuses.isEmpty());
    }

    @Test
    public void remoteConfigurationChangesTheRequest() throws Exception {
        grantLocation();
        // The values are the JSON strings "false", not booleans, and they are stored on the server
        // before remote config is switched on.
        putConfiguration("{\"use_wifi\":\"false\",\"use_ble\":\"false\"}");
        ZaltarenSdk.configuration().setUseRemoteConfig(true);
        start(new LocationRequest.Builder().buildingIdentifier("1").build());
        await(() -> !errors.isEmpty());
        // The request asked for Wi-Fi; the organization's configuration turned Wi-Fi and BLE off.
        assertEquals(8011, errors.get(0).getCode());
        // As with a local validation failure, no status is reported.
        assertTrue(statuses.isEmpty());
    }

    private void start(LocationRequest request) {
        ZaltarenSdk.locationManager().requestLocationUpdates(request, listener);
    }

    private void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private void putConfiguration(String json) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The PUT goes through the building repository's HTTP client to the configurations
        // endpoint.
        SdkMetadata.INSTANCE.getBuildingRepository().httpClient.send("PUT", ApiEndpoints.CONFIGURATIONS.toUrl(), json,
                new HttpCallback() {
                    @Override public void onSuccess(String body) { done.countDown(); }
                    @Override public void onFailure(Error error) { throw new AssertionError(error.getMessage()); }
                });
        // If the success callback never counts down, the 10 s wait returns false and this
        // assertion fails.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /** Pairs of BSSID and level. */
    private void scans(Object... pairs) {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> results = new ArrayList<>();
        // Entries alternate between a String BSSID and an Integer level, so an odd count or a
        // wrong type throws here. Unlike the other classes, Wi-Fi is not enabled first.
        for (int i = 0; i < pairs.length; i += 2) {
            ScanResult result = new ScanResult();
            result.BSSID = (String) pairs[i];
            result.SSID = "ap";
            result.level = (Integer) pairs[i + 1];
            result.frequency = 2412;
            results.add(result);
        }
        shadowOf(wifi).setScanResults(results);
    }

    private void idle(int seconds) {
        // One jump of the looper clock with no real sleep, so background threads get no extra wall
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Runs the main looper (and its clock) until done, for at most 30 s of wall time. */
    private void await(BooleanSupplier done) {
        // The deadline is 30 s of wall time, and each step advances the looper by 500 ms.
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Passes TRUE when the condition finally holds and null otherwise, which turns a timeout
        // into a test failure.
        assertNotNull(done.getAsBoolean() ? Boolean.TRUE : null);
    }
}
