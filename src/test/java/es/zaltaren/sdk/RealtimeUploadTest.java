/*
 * Follows one request with a REALTIME update interval through its upload cycle. A separate
 * SqliteMeasurementDao on the same Application shows which scans are stored, and
 * DashboardServer.requests() shows which POSTs arrived. The test waits for a POST carrying the
 * first BSSID and for the store to empty. It then stops the server and checks that a second scan
 * stays stored through 5 s of looper time. Finally it restarts the server, sets its URL again and
 * waits until that scan is posted and deleted. The listener ignores every callback, so only the
 * store and the request log are checked.
 */
package es.zaltaren.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.internal.SqliteMeasurementDao;
import es.zaltaren.sdk.location.LocationListener;
import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.location.LocationStatus;
import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.stubs.dashboard.DashboardServer;

/**
 * Realtime upload: scans of a request with a realtime interval are stored in SQLite, sent to the
 * dashboard in batches and deleted once it accepts them; a failed send keeps them.
 */
@RunWith(RobolectricTestRunner.class)
public class RealtimeUploadTest {
    /**
     * posted matches logged request lines that start with this prefix and contain the BSSID
     * anywhere; the building value after b= is not checked.
     */
    private static final String POST = "POST /api/v1/realtime/positions?b=";
    private final LocationListener listener = new LocationListener() {
        @Override public void onLocationChanged(Location location) { }
        @Override public void onStatusChanged(LocationStatus status) { }
        @Override public void onError(Error error) { }
    };
    private Application app;
    private SqliteMeasurementDao stored;

    @After
    public void tearDown() {
        ZaltarenSdk.locationManager().removeUpdates(listener);
        DashboardServer.stop();
    }

    @Test
    public void scansReachDashboardAndStayStoredWhileSendingFails() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Reset before init, so the request log holds only this test's traffic.
        DashboardServer.reset();
        ZaltarenSdk.init(app);
        ZaltarenSdk.configuration().setDashboardURL(DashboardServer.start());
        ZaltarenSdk.configuration().setUserPass("user@example.com", "secret");
        stored = new SqliteMeasurementDao(app);

        scans("aa:bb:cc:00:00:01");
        ZaltarenSdk.locationManager().requestLocationUpdates(new LocationRequest.Builder().buildingIdentifier("1")
                .useBle(false).realtimeUpdateInterval(LocationRequest.RealtimeUpdateInterval.REALTIME).build(), listener);
        await(() -> posted("aa:bb:cc:00:00:01"));
        // An empty scan list stops new measurements from being added, so the store can drain to
        // empty.
        scans();
        await(() -> stored.getStoredIds().isEmpty());
        assertTrue(posted("aa:bb:cc:00:00:01"));
        assertTrue(stored.getStoredIds().isEmpty());

        // The dashboard is unreachable: the new scan stays stored through several sync attempts.
        DashboardServer.stop();
        scans("aa:bb:cc:00:00:02");
        await(() -> !stored.getStoredIds().isEmpty());
        scans();
        // 5000 ms in 200 ms steps is 25 looper rounds, each followed by a 20 ms real sleep, giving
        // failed sends time to run.
        idle(5_000);
        // The scan must still be stored after those sync attempts.
        assertFalse(stored.getStoredIds().isEmpty());

        // The URL returned by the new start is set again before waiting for the upload.
        ZaltarenSdk.configuration().setDashboardURL(DashboardServer.start());
        await(() -> stored.getStoredIds().isEmpty());
        assertTrue(posted("aa:bb:cc:00:00:02"));
        assertTrue(stored.getStoredIds().isEmpty());
    }

    private boolean posted(String bssid) {
        return DashboardServer.requests().stream().anyMatch(r -> r.startsWith(POST) && r.contains(bssid));
    }

    private void scans(String... bssids) {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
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

    private void idle(long millis) {
        // The loop runs millis / 200 rounds, rounded up; 5000 gives 25.
        for (long t = 0; t < millis; t += 200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            sleep();
        }
    }

    /** Runs the main looper (and its clock) until done, for at most 30 s of wall time. */
    private void await(BooleanSupplier done) {
        // Unlike IndoorPositioningTest's await, this one returns silently on timeout, and the
        // caller's assertions catch the failure.
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
