/*
 * Runs the API manager against a local JDK HTTP server that records each request and answers with
 * whatever status and body the test has set. Token requests are asynchronous, so their result
 * comes back through the callback, which fills done or error. awaitCallback drives the Robolectric
 * main looper until one of them is set. The token store is a shared singleton, so it is cleared
 * before and after each test; otherwise a token from one test would be sent by the next.
 */
package it.infofactory.iot.core.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ApiManagerTest {
    HttpServer server;
    String base;
    /**
     * The server thread reads these, hence volatile. A test sets them before making its call.
     */
    volatile int status = 200;
    volatile byte[] body = "{}".getBytes(StandardCharsets.UTF_8);
    /** Each request as "METHOD uri auth=header body". */
    final List<String> requests = new CopyOnWriteArrayList<>();
    ApiResponse done, error;

    static class Api extends AbstractApiManager {
        /**
         * Only the token URL varies per test. The client id and grant type are fixed here, and
         * both show up in the token request body checked below.
         */
        Api(String tokenUrl) { super(tokenUrl, "client", "secret", "client_credentials", null); }
    }

    final IApiResponseAction callback = new IApiResponseAction() {
        public void done(ApiResponse r) { done = r; }
        public void error(ApiResponse r) { error = r; }
    };

    @Before
    public void setUp() throws Exception {
        OAuthTokenManager.getInstance().setOAuthToken(null);
        // Port 0 lets the OS pick a free port. base is then built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String in = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " auth="
                    + ex.getRequestHeaders().getFirst("Authorization") + " " + in);
            // status and body are read at request time, so the client sees what the test set just
            // before the call.
            ex.sendResponseHeaders(status, body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
        OAuthTokenManager.getInstance().setOAuthToken(null);
    }

    /**
     * Polls at most 500 times with 10 ms sleeps, about 5 s in all. Each round idles the main
     * looper so that a callback posted there runs, and the loop stops as soon as done or error is
     * set.
     */
    void awaitCallback() throws InterruptedException {
        for (int i = 0; i < 500 && done == null && error == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void tokenIsStoredAndSentWithTheNextCall() throws Exception {
        body = "{\"access_token\":\"abc\",\"token_type\":\"Bearer\"}".getBytes(StandardCharsets.UTF_8);
        Api api = new Api(base + "/token");
        api.requestTokenAsync(callback);
        awaitCallback();
        assertEquals(200, done.getHttpResponseCode());
        assertEquals("abc", OAuthTokenManager.getInstance().getOAuthToken().getAccessToken());
        String tokenRequest = requests.get(0);
        // The token call carries no Authorization header, and its form body holds the grant type
        // and the client id.
        assertTrue(tokenRequest, tokenRequest.startsWith("POST /token auth=null "));
        assertTrue(tokenRequest, tokenRequest.contains("grant_type=client_credentials"));
        assertTrue(tokenRequest, tokenRequest.contains("client_id=client"));
        // getJSON runs synchronously, so the request is already recorded when it returns. It
        // carries the stored token as "Bearer abc" and an empty body.
        api.getJSON(base + "/items", null, "items");
        assertEquals("GET /items auth=Bearer abc ", requests.get(1));
    }

    @Test
    public void getJsonSerialisesParametersIntoTheQuery() throws Exception {
        Api api = new Api(base + "/token");
        Map<String, Object> params = new HashMap<>();
        // In the query a space becomes '+' and '&' becomes %26, and a null value is sent as an
        // empty value, "n=". Pair order is not fixed, so the pairs are checked as a set.
        params.put("q", "a b&c");
        params.put("n", null);
        ApiResponse r = api.getJSON(base + "/s", params, "search");
        assertEquals("{}", r.getResponse());
        assertEquals("search", r.getAction());
        String uri = requests.get(0).split(" ")[1];
        assertTrue(uri, uri.startsWith("/s?"));
        List<String> pairs = Arrays.asList(uri.substring(3).split("&"));
        assertEquals(2, pairs.size());
        assertTrue(uri, pairs.contains("q=a+b%26c") && pairs.contains("n="));
        // An empty map still leaves the '?' on the URI, as the expected "GET /s?" shows.
        api.getJSON(base + "/s", new HashMap<>(), "search");
        // No token stored yet: no Authorization header.
        assertEquals("GET /s? auth=null ", requests.get(1));
    }

    @Test
    public void getFileFromUrlKeepsTheBytes() throws Exception {
        // 0xFF and 0x80 are not valid UTF-8 on their own, so the raw bytes must arrive unchanged
        // while the text response stays null.
        body = new byte[]{0, 1, (byte) 0xFF, (byte) 0x80, 10};
        ApiResponse r = new Api(base + "/token").getFileFromUrl(base + "/f.bin", "file");
        assertEquals(200, r.getHttpResponseCode());
        assertArrayEquals(body, r.getRawResponse());
        assertNull(r.getResponse());
    }

    @Test
    public void failedTokenRequestsGoToError() throws Exception {
        // A 401 from the token endpoint goes to error with its code, and no token is stored.
        status = 401;
        new Api(base + "/token").requestTokenAsync(callback);
        awaitCallback();
        assertNull(done);
        assertEquals(401, error.getHttpResponseCode());
        assertNull(OAuthTokenManager.getInstance().getOAuthToken());
        int closed;
        // Binds a socket and closes it at once to get a local port on which nothing listens.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) { closed = s.getLocalPort(); }
        error = null;
        new Api("http://127.0.0.1:" + closed + "/token").requestTokenAsync(callback);
        awaitCallback();
        // A refused connection has no HTTP status, so the error response reports -1.
        assertEquals(-1, error.getHttpResponseCode());
        assertNull(done);
    }
}
