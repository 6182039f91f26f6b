/*
 * Robolectric tests of the SDK's configuration against a local dashboard server whose recorded
 * requests show which calls were made. setUp starts and resets the server, initialises the SDK and
 * sets the dashboard URL with a trailing slash. Each test then chooses credentials or a URL and
 * calls fetchBuildings, which asks for the buildings and runs the main looper until the result or
 * an Error arrives. The tests check the API key exchange, a new token after the server drops it,
 * that a changed URL routes every request there, and the opt-in for an invalid certificate.
 */
package es.zaltaren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.utils.Handler;
import es.zaltaren.stubs.dashboard.DashboardServer;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Start and configuration (credentials, dashboard URL, SSL) through ZaltarenSdk against the
 * dashboard stand-in. Credentials check, logout and cache age are in CommunicationManagerTest.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {
    private static final String EMAIL = "user@example.com";
    private String base;
    private Configuration configuration;

    @Before
    public void setUp() {
        // start returns the server's base URL, and reset clears what it recorded before each test.
        base = DashboardServer.start();
        DashboardServer.reset();
        ZaltarenSdk.init(RuntimeEnvironment.getApplication());
        configuration = ZaltarenSdk.configuration();
        // The trailing slash is dropped: dashboardUrlMovesEveryEndpoint expects getDashboardURL to
        // equal base without it.
        configuration.setDashboardURL(base + "/");
    }

    @Test
    public void apiKeyIsExchangedForTheTokenOfEveryRequest() {
        configuration.setApiKey(EMAIL, "apikey-123");
        assertEquals(3, ((Collection<?>) fetchBuildings()).size());
        assertEquals(EMAIL, configuration.currentEmailAccount());
        // Exactly two requests: the key is exchanged for a token first, then the buildings come
        // from the projects endpoint.
        assertEquals(Arrays.asList("POST /api/v1/auth/access_tokens_apikey", "GET /api/v1/projects"),
                DashboardServer.requests());

        configuration.setApiKey(EMAIL, "wrong");
        // A wrong key makes the token exchange fail, and the fetch reports code 401.
        assertEquals(401, ((Error) fetchBuildings()).getCode());
    }

    @Test
    public void tokenDroppedByTheServerIsExchangedAgain() {
        configuration.setUserPass(EMAIL, "secret");
        assertTrue(fetchBuildings() instanceof Collection);
        // Resetting drops the server's tokens, and invalidating the cache makes the next fetch
        // reach the server.
        DashboardServer.reset();
        ZaltarenSdk.communicationManager().invalidateCache();

        assertTrue(fetchBuildings() instanceof Collection);
        // The first GET is refused with the dropped token, a new token is obtained, and the GET is
        // sent again.
        assertEquals(Arrays.asList("GET /api/v1/projects", "POST /api/v1/auth/access_tokens", "GET /api/v1/projects"),
                DashboardServer.requests());
    }

    @Test
    public void dashboardUrlMovesEveryEndpoint() {
        configuration.setUserPass(EMAIL, "secret");
        assertEquals(base, configuration.getDashboardURL());
        assertTrue(fetchBuildings() instanceof Collection);

        // Nothing answers at this address, so the fetch fails with code 0 and the old server
        // records no new request.
        configuration.setDashboardURL("http://127.0.0.1:9");
        int before = DashboardServer.requests().size();
        assertEquals(0, ((Error) fetchBuildings()).getCode());
        assertEquals(before, DashboardServer.requests().size());
    }

    @Test
    public void selfSignedCertificateIsRefusedUntilAllowed() {
        configuration.setDashboardURL(DashboardServer.startHttps());
        configuration.setUserPass(EMAIL, "secret");
        // Code 0 here means the connection failed and no HTTP status was received.
        assertEquals(0, ((Error) fetchBuildings()).getCode());
        assertFalse(configuration.isAllowInvalidSSLCertificate());

        configuration.allowInvalidSSLCertificate(true);
        assertTrue(configuration.isAllowInvalidSSLCertificate());
        assertTrue(fetchBuildings() instanceof Collection);

        configuration.allowInvalidSSLCertificate(false);
        // The cache is cleared so the fetch goes to the server instead of reusing buildings
        // fetched while invalid certificates were allowed.
        ZaltarenSdk.communicationManager().invalidateCache();
        assertEquals(0, ((Error) fetchBuildings()).getCode());
    }

    /**
     * The buildings, or the Error, once delivered on the main looper.
     */
    private static Object fetchBuildings() {
        // The anonymous handler writes its result through this holder, whether it gets the
        // buildings or the Error.
        AtomicReference<Object> result = new AtomicReference<>();
        ZaltarenSdk.communicationManager().fetchBuildings(new Handler<Collection<Building>>() {
            @Override
            public void onSuccess(Collection<Building> buildings) {
                result.set(buildings);
            }

            @Override
            public void onFailure(Error error) {
                result.set(error);
            }
        });
        // Returns null if nothing is delivered within ten seconds.
        long end = System.currentTimeMillis() + 10_000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            // Runs the callbacks posted to the main looper, and the yield lets background threads
            // make progress between checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        return result.get();
    }
}
