/*
 * Runs the plug-in the way a host app would, inside a Robolectric test. It starts the dashboard
 * server, builds an activity with location and Bluetooth permissions granted, and points the SDK
 * at that server. It then loads the plug-in and subscribes to its three events. After
 * startLocationListening it publishes three Wi-Fi scan results once, then feeds the same GPS fix
 * every simulated second for fifteen seconds. Finally it stops listening, drains the main looper
 * and stops the server. The order matters: ZaltarenSdk.init must run before configuration(), which
 * throws IllegalStateException otherwise, and the server must be started before its URL can be
 * set.
 */
package es.zaltaren.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.scount.scount.plugins.zaltaren.SitLocationListener;
import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.stubs.dashboard.DashboardServer;

/**
 * The host's part, and no more: an app that loads the plug-in, with Android, its GPS and its
 * Wi-Fi simulated by Robolectric and the dashboard by its stand-in. Prints every event it gets.
 * Run: mvn -B -q test -Dtest=PluginExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {

    @Test
    public void run() throws Exception {
        String dashboard = DashboardServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The permissions are granted through Robolectric's shadow of the application, so they
        // count as already granted and no runtime request is needed.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);

        // Must come before the two configuration() calls below, because configuration() throws
        // until init has run.
        ZaltarenSdk.init(activity.getApplication());
        ZaltarenSdk.configuration().setDashboardURL(dashboard);
        ZaltarenSdk.configuration().setUserPass("user@example.com", "secret");

        SitLocationListener plugin = new SitLocationListener();
        plugin.load(activity);
        // Each listener prints the name of the event it was registered for, followed by the
        // event's data; the enhanced for gives each lambda its own copy of the loop variable.
        for (String event : new String[]{"SitLocationUpdate", "SitLocationState", "SitLocationError"}) {
            plugin.addListener(event, data -> System.out.println(event + " " + data));
        }
        PluginCall start = new PluginCall();
        plugin.invoke("startLocationListening", start);
        System.out.println("startLocationListening resolved: " + start.isResolved());

        // The scan results are set once; Robolectric's WifiManager shadow keeps returning them for
        // the whole loop.
        wifiScans(activity, "aa:bb:cc:00:00:01", "aa:bb:cc:00:00:02", "aa:bb:cc:00:00:03");
        for (int second = 0; second < 15; second++) {
            gpsFix(activity, 40.4168, -3.7038);
            // idleFor moves the simulated clock forward one second and runs the main-looper tasks
            // due by then, while Thread.sleep(200) gives real time to any work on other threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(200);
        }

        PluginCall stop = new PluginCall();
        plugin.invoke("stopLocationListening", stop);
        // Runs the tasks already queued on the main looper, so the stop call's state is printed
        // only after they are done.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("stopLocationListening resolved: " + stop.isResolved());
        DashboardServer.stop();
    }

    private static void gpsFix(Context context, double latitude, double longitude) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled on every fix, so the simulated location is always reported
        // by an enabled provider.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(10f);
        // Each fix has 10 m accuracy and carries the current wall-clock time, so its timestamp is
        // never stale.
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
    }

    private static void wifiScans(Context context, String... bssids) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        List<ScanResult> results = new ArrayList<>();
        int level = -50;
        for (String bssid : bssids) {
            ScanResult result = new ScanResult();
            result.BSSID = bssid;
            result.SSID = "ap";
            // The level is decremented before it is assigned, so three BSSIDs get -60, -70 and -80
            // dBm, all on 2412 MHz.
            result.level = level -= 10;
            result.frequency = 2412;
            results.add(result);
        }
        shadowOf(wifi).setScanResults(results);
    }
}
