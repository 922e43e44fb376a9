/*
 * Runs the subscription status fetch against HTTP servers on the local machine and checks what
 * reaches the onResult callback. The fetch URL comes from the HttpFetcher.SERVER system property.
 * Each test points that property either at the ReplacementServer or at a JDK HttpServer with
 * canned replies. fetch runs the task to completion and idles the main looper, so the callback has
 * fired before the fields are asserted.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.server.ReplacementServer;

/** The subscription screen's status fetch: refusal, derived status, a products reply without plans. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionFetchTaskTest {

    /**
     * The JDK server is used only by serve; it stays null when a test never calls serve, which
     * tearDown checks.
     */
    HttpServer http;
    final ReplacementServer server = new ReplacementServer();
    /**
     * These fields are filled in by onResult and stay null if the callback never runs or passes
     * null.
     */
    Integer gotCode;
    SubscriptionFetchTask.Subscription gotSubscription;
    JSONArray gotProducts;

    @After
    public void tearDown() {
        System.clearProperty(HttpFetcher.SERVER);
        server.stop();
        if (http != null)
            http.stop(0);
    }

    void fetch() throws Exception {
        // Overrides onResult to copy its arguments into the test's fields, dropping the message.
        SubscriptionFetchTask task = new SubscriptionFetchTask("abc123", "com.albetia.smarttruckroute") {
            @Override
            public void onResult(Integer code, String message, Subscription subscription, JSONArray products) {
                gotCode = code;
                gotSubscription = subscription;
                gotProducts = products;
            }
        };
        // get() waits for the background work; idling afterwards runs anything posted to the main
        // looper, which is where onResult is delivered.
        task.execute().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the subscription request with the given body and the products request with another. */
    void serve(final String subscriptionReply, final String productsReply) throws Exception {
        // Port 0 asks the system for a free port, which is read back below to build the server
        // address.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Any path ending in /subscriptions.php gets the first reply; any other path,
            // including the products request, gets the second.
            byte[] body = (path.endsWith("/subscriptions.php") ? subscriptionReply : productsReply)
                    .getBytes(StandardCharsets.UTF_8);
            // The length passed is the encoded byte count rather than the string length, so the
            // declared length always matches the body sent.
            exchange.sendResponseHeaders(200, body.length);
            OutputStream os = exchange.getResponseBody();
            os.write(body);
            os.close();
        });
        http.start();
        System.setProperty(HttpFetcher.SERVER, "http://127.0.0.1:" + http.getAddress().getPort());
    }

    @Test
    public void refusedSubscriptionReachesTheScreenWithoutData() throws Exception {
        // With the fetch aimed at ReplacementServer, the code passed on is 404 and neither a
        // subscription nor products are given.
        System.setProperty(HttpFetcher.SERVER, server.start());
        fetch();
        assertEquals(Integer.valueOf(404), gotCode);
        assertNull(gotSubscription);
        assertNull(gotProducts);
    }

    @Test
    public void productsReplyWithoutProductsOffersNoPlans() throws Exception {
        // expired is 0, and the task derives an active status from it.
        serve("{\"code\":200,\"message\":\"ok\",\"subscription\":{\"order_id\":\"1\",\"order_email\":\"a@b.c\","
                + "\"date\":\"2020-01-01\",\"expired\":0}}", "{\"code\":200,\"message\":\"ok\"}");
        fetch();
        assertEquals(Integer.valueOf(200), gotCode);
        assertEquals(SubscriptionFetchTask.SubscriptionStatusActive, gotSubscription.Status);
        // A products reply with no products field still yields an empty array rather than null.
        assertEquals(0, gotProducts.length());
    }
}
