/*
 * Opens the incident report screen with its dialog, fills in the comment, sends it, and checks the
 * fields the ReplacementServer recorded. The server address is set as a system property before
 * each test and cleared after it, so the screen posts to the local server.
 */
package com.albetia.smarttruckroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import app.server.ReplacementServer;
import app.ui.HttpFetcher;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The incident report reaches the report server with its type, text and the map position. */
@RunWith(RobolectricTestRunner.class)
public class ActivityReportViewTest {

    final ReplacementServer server = new ReplacementServer();

    @Before
    public void setUp() throws Exception {
        System.setProperty(HttpFetcher.SERVER, server.start());
    }

    @After
    public void tearDown() {
        System.clearProperty(HttpFetcher.SERVER);
        server.stop();
    }

    @Test
    public void reportReachesTheServer() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityReportView.class)
                .putExtra("showdialog", true).putExtra("reporttype", "Accident")
                .putExtra("label", "Exit 12").putExtra("address", "I-80 EB")
                .putExtra("lat", 41.5).putExtra("lng", -88.0);
        ActivityReportView activity = Robolectric.buildActivity(ActivityReportView.class, intent).setup().get();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's address line joins the label and the address with a newline. The text that
        // is sent adds the comment as a third line.
        assertEquals("Exit 12\nI-80 EB", ((TextView) dialog.findViewById(R.id.ReportAddressInfo)).getText().toString());
        ((EditText) dialog.findViewById(R.id.ReportComment)).setText("Two lanes blocked");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits up to 100 × 50 ms, five seconds, for the send to finish and close the screen,
        // idling the main looper each round so the result posted back can run.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {   // the send runs on a background thread
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        Map<String, String> report = server.reports.get(0);
        assertEquals("Accident", report.get("type"));
        assertEquals("Exit 12\nI-80 EB\nTwo lanes blocked", report.get("text"));
        // Coordinates are sent as text with six decimals, so 41.5 becomes "41.500000".
        assertEquals("41.500000", report.get("lat"));
        assertEquals("-88.000000", report.get("lon"));
        // The user id sent is the application's static deviceIdHashHex.
        assertEquals(ApplicationSmartRoute.deviceIdHashHex, report.get("userid"));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
