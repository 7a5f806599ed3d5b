package com.privatro.android.net;

import com.privatro.android.Device;
import com.privatro.android.ServiceLocator;
import com.privatro.android.model.Collection;
import com.privatro.android.net.parse.StringParser;
import com.privatro.android.repository.CollectionRepository;
import com.privatro.android.repository.ProductRepository;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The app's HTTP client against the stand-in server's answers and failures, and a repository on top. */
@RunWith(RobolectricTestRunner.class)
public class TransportTest {
    private static final String API = "https://api2.giftshop.example/api/v5/";
    private HttpTransport transport;

    @Before
    public void setUp() throws Exception {
        Device.startServer();
        transport = (HttpTransport) ServiceLocator.getService("restClient");
    }

    @Test
    public void errorStatusComesBackWithTheServersBody() throws Exception {
        HttpResponse<String> login = login("wrong");
        assertEquals(403, login.getStatusCode());
        assertTrue(login.getBody(), login.getBody().contains("Invalid email or password"));
    }

    @Test
    public void unreachableHostGivesServiceUnavailableWithAnErrorBody() throws Exception {
        HttpResponse<String> response = transport.get(new URL("http://127.0.0.1:9/"), new StringParser());
        assertEquals(503, response.getStatusCode());
        assertTrue(response.getBody(), new JSONObject(response.getBody()).getString("error").contains("Exception"));
    }

    @Test
    public void collectionsAndProductsAreFetchedAndParsed() throws Exception {
        List<Collection> collections = CollectionRepository.getCollections();
        assertEquals(Arrays.asList("Best Sellers", "Photo Cards"), names(collections));
        assertEquals(Arrays.asList("101", "104", "113", "117", "119"), collections.get(0).getProductIds());
        assertTrue(collections.get(0).isActive());
        List<Collection> all = CollectionRepository.getCollectionsIncludingInactive(0);
        assertEquals("Retired", all.get(2).getName());
        assertFalse(all.get(2).isActive());

        String token = new JSONObject(login("secret1").getBody()).getString("api_token");
        assertEquals(Arrays.asList("Jane's Picks"), names(CollectionRepository.getUserCollections("1", token)));
        assertTrue(CollectionRepository.getUserCollections("1", "bad").isEmpty());

        assertEquals("Balloon Party", ProductRepository.getProduct("101").getName());
        assertNull(ProductRepository.getProduct("999"));
    }

    private HttpResponse<String> login(String password) throws Exception {
        return transport.post(new URL(API + "sessions"),
                "{\"email\": \"jane@example.com\", \"password\": \"" + password + "\"}", new StringParser());
    }

    private static List<String> names(List<Collection> collections) {
        List<String> names = new ArrayList<>();
        for (Collection collection : collections) {
            names.add(collection.getName());
        }
        return names;
    }
}
