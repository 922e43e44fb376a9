/*
 * Exercises the subscription screen against two HTTP back ends. One is the ReplacementServer,
 * which refuses the status, so no plans are listed. The other is a JDK HttpServer the test runs
 * itself, which answers the status with an expired order and the product list with one plan. The
 * HttpFetcher.SERVER system property picks the server and must be set before open() builds the
 * activity; tearDown clears it and stops both servers. The helpers build on each other: open()
 * waits for the status query, openWithThePlan() adds the plan server and waits for the plan
 * buttons, and buyThePlan() picks the plan and answers the account picker.
 */
package com.albetia.smarttruckroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.billing.Purchase;
import app.server.ReplacementServer;
import app.ui.HttpFetcher;

/** The subscription screen as Settings and the map's -3 start it. */
@RunWith(RobolectricTestRunner.class)
public class ActivityManageSubscriptionTest {

    /**
     * JUnit makes a new test object for each test method, so every test gets its own server
     * instance and request list.
     */
    final ReplacementServer server = new ReplacementServer();
    HttpServer plansServer;
    /**
     * Synchronized because the HttpServer handler adds paths from its own thread while the test
     * thread reads the list.
     */
    final List<String> plansRequests = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void installStore() throws Exception {
        // Runs before every test, so each screen built in a test body starts with the store
        // billing installed.
        AppStart.installStoreBilling();
    }

    @After
    public void tearDown() {
        // The property is cleared first, then the servers are stopped. plansServer exists only in
        // tests that went through openWithThePlan, hence the null check, and stop(0) stops it
        // without waiting for open exchanges.
        System.clearProperty(HttpFetcher.SERVER);
        server.stop();
        if (plansServer != null)
            plansServer.stop(0);
    }

    /** Starts the screen as Settings does and waits for the status request and the inventory. */
    ActivityManageSubscription open() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManageSubscription screen = Robolectric.buildActivity(ActivityManageSubscription.class,
                new Intent(app, ActivityManageSubscription.class)).setup().get();
        // The first idle runs the work setup posted, which starts the status query. get() blocks
        // the test thread until the query task ends, and the second idle runs what that task
        // posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        screen.queryTask.get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void showsTheRefusedStatus() throws Exception {
        System.setProperty(HttpFetcher.SERVER, server.start());
        ActivityManageSubscription screen = open();

        assertEquals(View.GONE, screen.findViewById(R.id.CheckingSubscription).getVisibility());
        assertEquals(screen.getString(R.string.managesubscription_error),
                ((TextView) screen.findViewById(R.id.SubscriptionStatusDetails)).getText().toString());
        // The refused status leaves the plans group without any buttons.
        assertEquals(0, screen.plansGroup.getChildCount());
        // requests records the paths the server received, in order; the status request is the
        // first one.
        assertTrue(server.requests.get(0).endsWith("/orders/subscriptions.php"));
    }

    /**
     * Opens the screen against a status server of the test's own (an expired order and one plan:
     * the replacement server refuses the status, so it never lists plans).
     */
    ActivityManageSubscription openWithThePlan() throws Exception {
        // Port 0 lets the system choose a free port, which getAddress().getPort() reads back to
        // build the server URL set below.
        plansServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        plansServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            plansRequests.add(path);
            // The reply is chosen by path suffix: subscriptions.php gives an expired order and
            // products.php gives one plan. Any other path, such as the purchase registration, gets
            // code 403 "refused", which the last test expects to find in the support mail.
            String reply = path.endsWith("/subscriptions.php")
                    ? "{\"code\":200,\"message\":\"ok\",\"subscription\":{\"order_id\":\"1\",\"order_email\":\"a@b.c\","
                            + "\"date\":\"2020-01-01\",\"expired\":1}}"
                    : path.endsWith("/products.php")
                            ? "{\"code\":200,\"message\":\"ok\",\"products\":[{\"sku\":\"year\",\"name\":\"One year\",\"price\":\"$10\"}]}"
                            : "{\"code\":403,\"message\":\"refused\"}";
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            // The HTTP status is 200 for every reply; success or refusal travels in the JSON code
            // field. The length passed is the UTF-8 byte count of the body.
            exchange.sendResponseHeaders(200, body.length);
            OutputStream os = exchange.getResponseBody();
            os.write(body);
            os.close();
        });
        plansServer.start();
        System.setProperty(HttpFetcher.SERVER, "http://127.0.0.1:" + plansServer.getAddress().getPort());
        ActivityManageSubscription screen = open();
        RadioGroup plans = screen.plansGroup;
        // the inventory query runs on its own thread and posts back
        for (int i = 0; i < 200 && plans.getChildCount() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Two buttons: the one product, shown as "name: price", then a status choice labelled as
        // cancelled. A test below uses that choice to reach reactivation.
        assertEquals(2, plans.getChildCount());
        assertEquals("One year: $10", ((TextView) plans.getChildAt(0)).getText().toString());
        assertEquals(screen.getString(R.string.subscription_status_cancelled), ((TextView) plans.getChildAt(1)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ShowWhileSubscriptionInactive).getVisibility());
        return screen;
    }

    /** Picks the plan, clicks Buy and picks an account. */
    ActivityManageSubscription buyThePlan() throws Exception {
        ActivityManageSubscription screen = openWithThePlan();
        screen.plansGroup.getChildAt(0).performClick();
        screen.findViewById(R.id.Buy).performClick();

        // the account picker first
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        // The account picker is started with request code 240, and receiveResult answers it with
        // an account name, as a real picker would.
        assertEquals(240, picker.requestCode);
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "driver@mail.example"));
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void buyEndsNotPurchased() throws Exception {
        ActivityManageSubscription screen = buyThePlan();
        // With no purchase reported, the buy ends in the no-service toast. The screen stays open
        // with Buy visible, and no registration request reaches the plan server.
        assertEquals(screen.getString(R.string.managesubscription_noservice), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.Buy).getVisibility());
        assertFalse(plansRequests.toString().contains("orders_googleplay.php"));
    }

    @Test
    public void statusChoiceOpensReactivationWhoseSuccessClosesTheScreen() throws Exception {
        ActivityManageSubscription screen = openWithThePlan();
        // Child 1 is the status choice, so Buy starts the reactivation screen instead of a
        // purchase, using that screen's layout id as the request code.
        screen.plansGroup.getChildAt(1).performClick();
        screen.findViewById(R.id.Buy).performClick();

        ShadowActivity.IntentForResult reactivate = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ActivityReactivateSubscription.class.getName(), reactivate.intent.getComponent().getClassName());
        assertEquals(R.layout.reactivatesubscription, reactivate.requestCode);
        // A RESULT_OK from reactivation finishes this screen with RESULT_OK too.
        shadowOf(screen).receiveResult(reactivate.intent, Activity.RESULT_OK, new Intent());
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void reportedPurchaseRefusedOffersTheSupportMail() throws Exception {
        ActivityManageSubscription screen = buyThePlan();
        // only the test's own call makes the billing stand-in report a purchase
        screen.billingHelper.finishPurchaseForTest(
                new Purchase("inapp", "{\"productId\":\"year\",\"purchaseToken\":\"t1\"}", "sig"));
        // registerTask sends the purchase to orders_googleplay.php and gets the 403 reply. Waiting
        // on it and then idling brings up the error dialog.
        screen.registerTask.get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(plansRequests.get(plansRequests.size() - 1).endsWith("/orders_googleplay.php"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.managesubscription_subscribe_error), shadowOf(dialog).getTitle().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.Buy).getVisibility());

        // The neutral button starts a chooser around a support mail. EXTRA_INTENT holds the mail,
        // whose text carries the server's message and code as "refused (403)".
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent mail = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Unable to register purchase", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Server returned: refused (403)"));
        assertFalse(screen.isFinishing());
    }
}
