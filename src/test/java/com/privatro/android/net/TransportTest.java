/*
 * Starts the local test server before each test and takes the HTTP client the app registers under
 * "restClient". The tests check three failure paths: a refused login comes back as a 403 response
 * that keeps the server's text; a host with no listener becomes a 503 whose body is JSON with an
 * "error" field; and the repository calls give an empty list or null when their requests fail.
 */
package com.privatro.android.net;

import com.privatro.android.Device;
import com.privatro.android.ServiceLocator;
import com.privatro.android.net.parse.StringParser;
import com.privatro.android.repository.CollectionRepository;
import com.privatro.android.repository.ProductRepository;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The app's HTTP client against the stand-in server's failures, and the repositories on top (the sync covers their answers). */
@RunWith(RobolectricTestRunner.class)
public class TransportTest {
    /**
     * Cast from the locator's untyped lookup, so setUp fails with a ClassCastException if another
     * client type is registered under that key.
     */
    private HttpTransport transport;

    @Before
    public void setUp() throws Exception {
        // Every test except the unreachable-host one sends its requests to this server.
        Device.startServer();
        transport = (HttpTransport) ServiceLocator.getService("restClient");
    }

    @Test
    public void errorStatusComesBackWithTheServersBody() throws Exception {
        // The wrong password makes the server refuse the login, and the client must return that
        // answer rather than throw.
        HttpResponse<String> login = transport.post(new URL(ApiHelper.sessionsUrl()),
                "{\"email\": \"jane@example.com\", \"password\": \"wrong\"}", new StringParser());
        assertEquals(403, login.getStatusCode());
        assertTrue(login.getBody(), login.getBody().contains("Invalid email or password"));
    }

    @Test
    public void unreachableHostGivesServiceUnavailableWithAnErrorBody() throws Exception {
        // Port 9 on the loopback address normally has no listener, so the connection is refused
        // and the client is expected to turn that into a 503.
        HttpResponse<String> response = transport.get(new URL("http://127.0.0.1:9/"), new StringParser());
        assertEquals(503, response.getStatusCode());
        // The body must parse as JSON, and its error text is expected to name the exception that
        // was caught.
        assertTrue(response.getBody(), new JSONObject(response.getBody()).getString("error").contains("Exception"));
    }

    @Test
    public void repositoriesGiveNothingForARefusedTokenAMissingProductOrALaterSince() throws Exception {
        // The server refuses the token "bad", and the repository gives an empty list rather than
        // an error.
        assertTrue(CollectionRepository.getUserCollections("1", "bad").isEmpty());
        // The since-time is one minute ahead of now, in seconds, so no collection can have changed
        // after it.
        assertTrue(CollectionRepository.getCollectionsIncludingInactive(System.currentTimeMillis() / 1000 + 60).isEmpty());
        // An unknown product id gives null.
        assertNull(ProductRepository.getProduct("999"));
    }
}
