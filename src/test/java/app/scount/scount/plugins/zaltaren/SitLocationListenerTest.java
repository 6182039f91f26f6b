/*
 * Robolectric tests that run the location plug-in through the same invoke and listener calls its
 * host uses. setUp grants fine location, points the SDK at a local dashboard server with
 * credentials, and registers three listeners. Those listeners write each event name into events in
 * arrival order and keep every update payload in updates. The await helper feeds a GPS fix and
 * advances the main looper in rounds until a condition holds, and tearDown unregisters the plug-in
 * and stops the server. The tests cover location updates and the silence after stop, the
 * permission request and its denial or grant, and the request made below Android 12.
 */
package app.scount.scount.plugins.zaltaren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.stubs.dashboard.DashboardServer;

/**
 * The plug-in as its host runs it: events, stop, and the permission result.
 */
@RunWith(RobolectricTestRunner.class)
public class SitLocationListenerTest {
    /**
     * Shared by all three listeners, so its order is the order in which the plug-in emitted
     * events.
     */
    private final List<String> events = new ArrayList<>();
    private final List<JSObject> updates = new ArrayList<>();
    private Activity activity;
    private SitLocationListener plugin;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ZaltarenSdk.init(activity.getApplication());
        ZaltarenSdk.configuration().setDashboardURL(DashboardServer.start());
        ZaltarenSdk.configuration().setUserPass("user@example.com", "secret");
        plugin = new SitLocationListener();
        plugin.load(activity);
        // An update is recorded as the word "update", a state event by its state string, and an
        // error as "error " followed by its numeric code.
        plugin.addListener("SitLocationUpdate", data -> { events.add("update"); updates.add(data); });
        plugin.addListener("SitLocationState", data -> events.add(data.optString("state")));
        plugin.addListener("SitLocationError", data -> events.add("error " + data.optInt("code")));
    }

    @After
    public void tearDown() {
        // Unregisters the plug-in from the SDK's location manager so updates from one test do not
        // continue into the next.
        ZaltarenSdk.locationManager().removeUpdates(plugin);
        DashboardServer.stop();
    }

    @Test
    public void startSendsMappedIndoorLocationsAndStopEndsTheEvents() throws Exception {
        // With the Bluetooth permissions granted as well as fine location, start resolves at once.
        // The second test leaves them out and gets a permission request instead.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> results = new ArrayList<>();
        // Two access points at -60 dBm become the Wi-Fi scan the SDK reads.
        for (String bssid : new String[]{"aa:bb:cc:00:00:01", "aa:bb:cc:00:00:02"}) {
            ScanResult result = new ScanResult();
            result.BSSID = bssid;
            result.level = -60;
            results.add(result);
        }
        shadowOf(wifi).setScanResults(results);
        PluginCall call = new PluginCall();
        plugin.invoke("startLocationListening", call);
        assertTrue(call.isResolved());

        await(() -> updates.stream().anyMatch(u -> "1".equals(u.optString("buildingIdentifier"))));
        // Outdoor updates driven by gpsFix can arrive first, so the first update whose building is
        // "1" is the one checked.
        JSObject indoor = updates.stream().filter(u -> "1".equals(u.optString("buildingIdentifier"))).findFirst().get();
        assertEquals("ZALTAREN", indoor.optString("provider"));
        assertEquals(false, indoor.opt("isOutdoor"));
        assertEquals("10", indoor.optString("floorIdentifier"));
        // These values match the fix that gpsFix feeds, within 0.001 degrees.
        assertEquals(40.4168, indoor.optDouble("latitude"), 0.001);
        assertEquals(-3.7038, indoor.optDouble("longitude"), 0.001);
        // Only the presence of these keys is checked, not their values.
        for (String key : new String[]{"timestamp", "quality", "bearing", "cartesianBearing", "pitch", "roll", "accuracy"}) {
            assertTrue(key, indoor.has(key));
        }

        plugin.invoke("stopLocationListening", new PluginCall());
        // One second of looper time lets the stop take effect, and STOPPED must be the last
        // recorded event.
        idle(1);
        assertEquals("STOPPED", events.get(events.size() - 1));
        int count = events.size();
        // Five more seconds with an unchanged count shows that no updates or states follow
        // STOPPED.
        idle(5);
        assertEquals(count, events.size());
    }

    @Test
    public void permissionRequestDenialFailsTheCallAndGrantStartsPositioning() throws Exception {
        PluginCall call = new PluginCall();
        plugin.invoke("startLocationListening", call);
        // Without the Bluetooth permissions, start asks for them instead of starting, and no event
        // is emitted before the answer.
        String[] requested = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(List.of(requested).contains(Manifest.permission.BLUETOOTH_SCAN));
        assertTrue(events.isEmpty());

        // The three results line up with the requested permissions; one denial is enough to reject
        // the call with this message.
        plugin.onRequestPermissionsResult(12341234, requested,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals("User denied permission", call.getErrorMessage());
        assertTrue(events.isEmpty());

        PluginCall second = new PluginCall();
        plugin.invoke("startLocationListening", second);
        // Both the application's permission state and the result array (0 is PERMISSION_GRANTED)
        // report all three as granted.
        shadowOf(activity.getApplication()).grantPermissions(requested);
        plugin.onRequestPermissionsResult(12341234, requested, new int[]{0, 0, 0});
        assertNull(second.getErrorMessage());
        await(() -> !events.isEmpty());
        assertEquals("STARTING", events.get(0));
    }

    @Test
    public void belowAndroid12WithoutLocationPermissionAsksForIt() throws Exception {
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Forces API level R so the plug-in takes its pre-Android 12 path. The finally block
        // restores the level even if invoke throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            plugin.invoke("startLocationListening", new PluginCall());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
        // Only fine location is requested here, with no Bluetooth permissions.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(events.isEmpty());
    }

    private void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private void gpsFix() {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The provider is enabled before the fix is simulated, so the fix is delivered.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.4168);
        fix.setLongitude(-3.7038);
        fix.setAccuracy(10f);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // At most 150 rounds of 200 ms looper time plus 20 ms real sleep, which is about 30 s of
        // looper time. A timeout does not fail here; the assertion that follows does.
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            gpsFix();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
    }
}
