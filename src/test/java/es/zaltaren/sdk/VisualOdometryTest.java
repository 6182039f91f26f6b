/*
 * Replaces ARCore's Session constructor and setCameraTextureName with a Robolectric shadow. Its
 * static installed flag decides whether construction throws
 * UnavailableArcoreNotInstalledException, and its cameraTexture field records the texture id
 * passed in. One test builds a session through ArSessionProvider with installed set and expects a
 * non-zero texture id. The other leaves installed false and asks for visual-odometry motion mode,
 * expecting error 8008 whose message is "Please install ARCore: " followed by the exception's
 * text. instrumentedPackages lets Robolectric apply the shadow to com.google.ar.core classes.
 */
package es.zaltaren.sdk;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.google.ar.core.Session;
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.internal.ArSessionProvider;
import es.zaltaren.sdk.location.LocationListener;
import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.location.LocationStatus;
import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.stubs.dashboard.DashboardServer;

/**
 * Visual odometry: where ARCore is not installed, the request's listener gets error 8008 with the
 * install hint.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VisualOdometryTest.ShadowArSession.class, instrumentedPackages = "com.google.ar.core")
public class VisualOdometryTest {
    private final List<Error> errors = new ArrayList<>();
    private final LocationListener listener = new LocationListener() {
        @Override public void onLocationChanged(Location location) { }
        @Override public void onStatusChanged(LocationStatus status) { }
        @Override public void onError(Error error) { errors.add(error); }
    };

    /** ARCore as on a device without the ARCore app (the session constructor refuses), or with it. */
    @Implements(value = Session.class, isInAndroidSdk = false)
    public static class ShadowArSession {
        /**
         * Static, so it is shared by every test. It is false by default and set back to false in a
         * finally block, so the not-installed case holds for later tests.
         */
        static boolean installed;
        /**
         * Keeps the last id passed in; it stays 0 if setCameraTextureName is never called, and it
         * is never reset.
         */
        static int cameraTexture;

        @Implementation
        protected void __constructor__(Context context) throws UnavailableArcoreNotInstalledException {
            // The message given here becomes the part after "Please install ARCore: " in the
            // asserted error message.
            if (!installed) throw new UnavailableArcoreNotInstalledException("ARCore is not installed");
        }

        @Implementation
        protected void setCameraTextureName(int textureId) {
            cameraTexture = textureId;
        }
    }

    @After
    public void tearDown() {
        ZaltarenSdk.locationManager().removeUpdates(listener);
        DashboardServer.stop();
    }

    @Test
    public void sessionCreatedOnTheMainThreadGetsTheGeneratedCameraTexture() throws Exception {
        ShadowArSession.installed = true;
        try {
            new ArSessionProvider(RuntimeEnvironment.getApplication()).createSession();
        } finally {
            // Reset even when createSession throws, so a failure cannot leave ARCore marked as
            // installed.
            ShadowArSession.installed = false;
        }
        // A non-zero value shows that createSession passed a generated texture to the session.
        assertNotEquals(0, ShadowArSession.cameraTexture);
    }

    @Test
    public void missingArCoreReaches8008WithHint() {
        Application app = RuntimeEnvironment.getApplication();
        // CAMERA is granted alongside fine location for the visual-odometry request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        DashboardServer.reset();
        ZaltarenSdk.init(app);
        ZaltarenSdk.configuration().setDashboardURL(DashboardServer.start());
        ZaltarenSdk.configuration().setUserPass("user@example.com", "secret");

        ZaltarenSdk.locationManager().requestLocationUpdates(new LocationRequest.Builder().buildingIdentifier("1")
                .useBle(false).motionMode(LocationRequest.MotionMode.BY_FOOT_VISUAL_ODOMETRY).build(), listener);
        // idle runs only the tasks already due, without advancing the clock, so the error must
        // come from work posted by the request itself.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(errors.stream().anyMatch(e -> e.getCode() == 8008
                && e.getMessage().equals("Please install ARCore: ARCore is not installed")));
    }
}
