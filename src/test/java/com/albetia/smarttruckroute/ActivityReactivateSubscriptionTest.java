/*
 * Tests the order-transfer screen started in two ways: from a plain intent, where the user types
 * the order id and email, and from a custom-scheme link that carries both. The ReplacementServer
 * refuses every transfer, so both paths end in the error dialog. finishTransfers follows the chain
 * of submit tasks the screen starts after each refusal. Other tests cover the account-based email
 * picker and the blank order id check, which stops a submit before any task exists.
 */
package com.albetia.smarttruckroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.server.ReplacementServer;
import app.ui.HttpFetcher;

/** Moving an order to this device, from the subscription screen and from the link. */
@RunWith(RobolectricTestRunner.class)
public class ActivityReactivateSubscriptionTest {

    final ReplacementServer server = new ReplacementServer();

    @After
    public void tearDown() {
        System.clearProperty(HttpFetcher.SERVER);
        server.stop();
    }

    /** Runs the submit task and the retries it starts until one leaves no further task. */
    static void finishTransfers(ActivityReactivateSubscription screen) throws Exception {
        // Waits on each submit task and idles the looper so its result runs. The loop stops when
        // the field is null or still holds the task just finished, meaning no retry was started.
        ActivityReactivateSubscription.SubscriptionSubmitTask done = null;
        while (screen.submitTask != null && screen.submitTask != done) {
            done = screen.submitTask;
            done.get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void transferRefusedWithTheScreensMessage() throws Exception {
        System.setProperty(HttpFetcher.SERVER, server.start());
        Application app = RuntimeEnvironment.getApplication();
        // as the subscription screen starts it
        ActivityReactivateSubscription screen = Robolectric.buildActivity(ActivityReactivateSubscription.class,
                new Intent(app, ActivityReactivateSubscription.class)).setup().get();
        ((EditText) screen.findViewById(R.id.order_id)).setText("1234-5678");
        ((EditText) screen.findViewById(R.id.OrderEmail)).setText("driver@mail.example");
        screen.findViewById(R.id.SubmitReactivate).performClick();
        finishTransfers(screen);

        // not found under the merchant prefix, then "GPA.", then the bare id
        assertEquals(3, server.requests.size());
        // Each attempt is its own submit task, so three requests show that finishTransfers waited
        // through every retry.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.reactivate_error), shadowOf(dialog).getMessage().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.SubmitReactivate).getVisibility());

        // "yes": the support mail, and the screen ends cancelled
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the "yes" click, the screen finishes with RESULT_CANCELED even though a mail is
        // started.
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("Reactivate", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Order Id: 1234-5678"));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    @Test
    public void linkSubmitsAtOnceAndBackGoesToTheStart() throws Exception {
        System.setProperty(HttpFetcher.SERVER, server.start());
        Application app = RuntimeEnvironment.getApplication();
        // The link carries the order id and the email as path segments. setPackage limits the
        // resolve to this app, so the check confirms that this app's intent filter claims the
        // scheme.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("smarttruckroute.reactivation://reactivate/GPA.1234/driver@mail.example"));
        link.setPackage(app.getPackageName());
        assertEquals(ActivityReactivateSubscription.class.getName(),
                app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        ActivityReactivateSubscription screen = Robolectric.buildActivity(ActivityReactivateSubscription.class, link).setup().get();
        // With the email given by the link, the email picker button is hidden and the submit
        // starts during setup, without a click.
        assertEquals(View.GONE, screen.findViewById(R.id.EmailSelect).getVisibility());
        finishTransfers(screen);
        assertEquals(screen.getString(R.string.reactivate_error),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());

        // Back after the refused link starts ActivityRouteNew.
        screen.onBackPressed();
        assertEquals(ActivityRouteNew.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emailPickerOffersTheDevicesAccountsThenTyping() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // One account is added to Robolectric's AccountManager. The picker then lists two entries,
        // that account and the typing choice, and item 0 fills the email field.
        shadowOf(AccountManager.get(app)).addAccount(new Account("driver@mail.example", "com.google"));
        ActivityReactivateSubscription screen = Robolectric.buildActivity(ActivityReactivateSubscription.class,
                new Intent(app, ActivityReactivateSubscription.class)).setup().get();
        screen.findViewById(R.id.EmailSelect).performClick();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(2, picker.getListView().getAdapter().getCount());

        shadowOf(picker).clickOnItem(0);
        assertEquals("driver@mail.example", screen.orderEmailField.getText().toString());
    }

    @Test
    public void emptyOrderIdIsNotSent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityReactivateSubscription screen = Robolectric.buildActivity(ActivityReactivateSubscription.class,
                new Intent(app, ActivityReactivateSubscription.class)).setup().get();
        ((EditText) screen.findViewById(R.id.order_id)).setText("  ");
        screen.findViewById(R.id.SubmitReactivate).performClick();
        assertEquals(screen.getString(R.string.subscriptionform_submit_error_empty_order_id), ShadowToast.getTextOfLatestToast());
        // A blank order id made only of spaces is refused with a toast, and submitTask stays null.
        assertEquals(null, screen.submitTask);
    }
}
