/*
 * Drives the SDK's location manager with requests that name no building. A GPS fix goes in through
 * Robolectric's shadow LocationManager and Wi-Fi scan results through the shadow WifiManager,
 * while the listener copies every location, status and error into lists. Each test calls start,
 * optionally sets fix, then calls await. await re-sends the fix and advances the main looper in
 * 200 ms steps until the test's condition holds, and the assertions then check building
 * identifiers, outdoor flags, statuses and error codes. setUp points the SDK at the base URL
 * returned by DashboardServer.start before setting credentials, and tearDown removes the listener
 * before stopping the server.
 */
package es.zaltaren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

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
import java.util.function.BooleanSupplier;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.location.LocationListener;
import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.location.LocationStatus;
import es.zaltaren.sdk.location.OutdoorLocationOptions;
import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.stubs.dashboard.DashboardServer;

/**
 * Global positioning (a request without a building) against the dashboard stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GlobalPositioningTest {
    /**
     * Copy-on-write lists let await's condition stream over them while callbacks add entries,
     * without a ConcurrentModificationException.
     */
    private final List<Location> locations = new CopyOnWriteArrayList<>();
    private final List<LocationStatus> statuses = new CopyOnWriteArrayList<>();
    private final List<Error> errors = new CopyOnWriteArrayList<>();
    /**
     * The same listener instance is passed to requestLocationUpdates and to removeUpdates in
     * tearDown, so removal matches the registration.
     */
    private final LocationListener listener = new LocationListener() {
        @Override public void onLocationChanged(Location location) { locations.add(location); }
        @Override public void onStatusChanged(LocationStatus status) { statuses.add(status); }
        @Override public void onError(Error error) { errors.add(error); }
    };
    private Application app;
    /** The GPS fix the device gets, again on every await step; null for none. */
    private double[] fix;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted up front, so every test in this class runs with both fine and coarse location
        // allowed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // start returns the server's base URL, which is set as the dashboard URL right after init
        // and before any request is made.
        String base = DashboardServer.start();
        ZaltarenSdk.init(app);
        ZaltarenSdk.configuration().setDashboardURL(base);
        ZaltarenSdk.configuration().setUserPass("user@example.com", "secret");
    }

    @After
    public void tearDown() {
        ZaltarenSdk.locationManager().removeUpdates(listener);
        DashboardServer.stop();
    }

    @Test
    public void gpsFixNearBuildingGivesIndoorLocationsThere() {
        // Two scanned access points plus the fix set below are expected to place the user in
        // building "1".
        scans("aa:bb:cc:00:00:01", "aa:bb:cc:00:00:02");
        start(new LocationRequest.Builder().build());
        // fix is set after the request starts; await then re-sends it on every step, so the SDK
        // keeps receiving fresh fixes.
        fix = new double[]{40.4168, -3.7038};
        // await stops after 60 s of wall time without failing, so it is the assertTrue after it
        // that reports a timeout.
        await(() -> hasLocationIn("1"));
        assertTrue(hasLocationIn("1"));
    }

    @Test
    public void gpsFixFarFromAllBuildingsGivesOutdoorLocations() {
        start(new LocationRequest.Builder().build());
        fix = new double[]{41.5, -3.7};
        // 15 fixes span three detection rounds: every location stays outdoor
        await(() -> locations.size() >= 15);
        assertTrue(locations.size() >= 15);
        // Building identifier "-1" is what every outdoor location carries in this check.
        assertTrue(locations.stream().allMatch(l -> l.isOutdoor() && "-1".equals(l.getBuildingIdentifier())));
        // Index 14 is the fifteenth location, which the size check guarantees exists, and its
        // latitude must equal the fix latitude 41.5 to within 1e-9.
        assertEquals(41.5, locations.get(14).getCoordinate().getLatitude(), 1e-9);
        assertTrue(statuses.contains(LocationStatus.USER_NOT_IN_BUILDING));
    }

    @Test
    public void gpsFixNearUncalibratedBuildingReports8003() {
        start(new LocationRequest.Builder().build());
        fix = new double[]{40.42, -3.7};
        await(() -> errors.stream().anyMatch(e -> e.getCode() == 8003));
        assertTrue(errors.stream().anyMatch(e -> e.getCode() == 8003));
        // This error must not stop positioning: STOPPED is absent here, unlike the 8007 case
        // below.
        assertTrue(!statuses.contains(LocationStatus.STOPPED));
    }

    @Test
    public void wifiScanMatchingBuildingAccessPointsGivesThatBuilding() {
        scans("aa:bb:cc:00:03:01", "aa:bb:cc:00:03:02", "aa:bb:cc:00:03:03");
        // GPS is turned off and the WIFI building detector is chosen, so only the three scanned
        // BSSIDs can decide the building.
        start(new LocationRequest.Builder().useGps(false).outdoorLocationOptions(new OutdoorLocationOptions.Builder()
                .buildingDetector(OutdoorLocationOptions.BuildingDetector.WIFI).build()).build());
        await(() -> hasLocationIn("3"));
        assertTrue(hasLocationIn("3"));
        // The match must be exclusive: no location may land in building "1".
        assertTrue(!hasLocationIn("1"));
    }

    @Test
    public void userWithoutBuildingsGetsError8007AndStops() {
        // Switching credentials after setUp makes the request run as the other user.
        ZaltarenSdk.configuration().setUserPass("other@example.com", "secret2");
        start(new LocationRequest.Builder().build());
        await(() -> statuses.contains(LocationStatus.STOPPED));
        assertEquals(8007, errors.get(0).getCode());
        // STOPPED must be the last status reported, after error 8007 has been reported first.
        assertEquals(LocationStatus.STOPPED, statuses.get(statuses.size() - 1));
    }

    private void start(LocationRequest request) {
        ZaltarenSdk.locationManager().requestLocationUpdates(request, listener);
    }

    private boolean hasLocationIn(String buildingId) {
        return locations.stream().anyMatch(l -> buildingId.equals(l.getBuildingIdentifier()));
    }

    private void gpsFix(double latitude, double longitude) {
        // The GPS provider is enabled on every call, and each fix gets 10 m accuracy plus current
        // wall-clock and elapsed-realtime timestamps, so every re-sent fix is new.
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        android.location.Location location = new android.location.Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(location);
    }

    private void scans(String... bssids) {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is enabled before results are set, and every result shares SSID "ap", -60 dBm and
        // 2412 MHz, so only the BSSIDs differ.
        wifi.setWifiEnabled(true);
        List<ScanResult> results = new ArrayList<>();
        for (String bssid : bssids) {
            ScanResult result = new ScanResult();
            result.BSSID = bssid;
            result.SSID = "ap";
            result.level = -60;
            result.frequency = 2412;
            results.add(result);
        }
        shadowOf(wifi).setScanResults(results);
    }

    /** Runs the main looper (and its clock) until done, for at most 60 s of wall time. */
    private void await(BooleanSupplier done) {
        // The deadline is 60 000 ms of wall time, not looper time.
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            if (fix != null) gpsFix(fix[0], fix[1]);
            // idleFor moves Robolectric's paused main-looper clock forward by 200 ms and runs the
            // tasks that fall due in that span.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            try {
                // The 20 ms real sleep gives background threads, such as HTTP calls to
                // DashboardServer, wall time to progress between looper steps.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
