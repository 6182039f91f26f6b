/*
 * Robolectric test that runs the calibration service through two commands against a local
 * dashboard server. Each command builds and creates a fresh service and calls onHandleIntent
 * directly on the test thread. Command 1 must show the notification titled with the SDK's string
 * resource, and idling the main looper answers the recorder's scan with the single access point
 * set up beforehand. Command 2 must remove the notification and lead to a POST to the calibrations
 * endpoint whose body contains that access point's BSSID. The await helper advances the main
 * looper in 100 ms steps, with short real sleeps so background work can progress, for up to 20 s.
 */
package es.zaltaren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import es.zaltaren.sdk.calibration.internal.CalibrationService;
import es.zaltaren.stubs.dashboard.DashboardServer;

/**
 * Calibration service: command 1 starts recording with the foreground notification, command 2
 * (on a new service instance, as IntentService gives) stops it and posts the recorded scans.
 */
@RunWith(RobolectricTestRunner.class)
public class CalibrationServiceTest {

    @After
    public void tearDown() {
        DashboardServer.stop();
    }

    @Test
    public void startShowsNotificationAndStopPostsRecordedScans() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Clears the server's recorded requests and posts so only this test's calls are checked.
        DashboardServer.reset();
        ZaltarenSdk.init(app);
        ZaltarenSdk.configuration().setDashboardURL(DashboardServer.start());
        ZaltarenSdk.configuration().setUserPass("user@example.com", "secret");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ScanResult result = new ScanResult();
        result.BSSID = "aa:bb:cc:00:00:07";
        result.SSID = "cal";
        result.level = -55;
        // One result with a BSSID, SSID and -55 dBm level is what the recorder will read.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(result));

        command(1);
        // The first posted notification is the one command 1 showed.
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.zaltaren_notification_title),
                shadowOf(shown).getContentTitle().toString());
        // The recorder's scan request; Robolectric answers it with the scan results above.
        shadowOf(Looper.getMainLooper()).idle();

        command(2);
        // No notification is left once command 2 has run.
        assertEquals(0, shadowOf(notifications).size());
        await(() -> DashboardServer.requests().contains("POST /api/v1/calibrations"));
        // Repeated after await, because await returns quietly on timeout.
        assertTrue(DashboardServer.requests().contains("POST /api/v1/calibrations"));
        assertTrue(DashboardServer.calibrationPosts().toString().contains("aa:bb:cc:00:00:07"));
    }

    private static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void command(int command) {
        // create() runs onCreate, so each command gets a separate, started instance.
        CalibrationService service = Robolectric.buildService(CalibrationService.class).create().get();
        service.onHandleIntent(new Intent().putExtra("command", command));
    }
}
