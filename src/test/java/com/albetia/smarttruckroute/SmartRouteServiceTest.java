/*
 * Checks the GPS service's odometers as the odometer screens show them. Each test starts the
 * service with the region add-on's content provider registered and feeds fixes at latitude 41.60
 * through the shadow LocationManager. It then reads the totals from ActivityOdometer, opened
 * through Settings. drive idles the main looper after each fix, so the service's location
 * callbacks run before anything is read.
 */
package com.albetia.smarttruckroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.CheckedTextView;

import app.addon.RegionProvider;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The GPS service's odometers, seen on the odometer screens opened from Settings. */
@RunWith(RobolectricTestRunner.class)
public class SmartRouteServiceTest {
    Application app;
    ServiceController<SmartRouteService> service;
    LocationManager gps;

    @Before
    public void startService() {
        app = RuntimeEnvironment.getApplication();
        ActivitySettingsTest.freshApp();
        // the odometer add-on is installed; the service runs as the map starts it
        Robolectric.setupContentProvider(RegionProvider.class, RegionProvider.AUTHORITY);
        // Created and started with flags 0 and start id 1, as a started service rather than only a
        // bound one.
        service = Robolectric.buildService(SmartRouteService.class).create().startCommand(0, 1);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SmartRouteService.class), service.get().onBind(null));
        gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    void drive(double lon, int second) {
        shadowOf(gps).simulateLocation(ActivitySettingsTest.gps(41.60, lon, second));
        // Location callbacks are dispatched through the main looper, so it is idled after each
        // fix.
        shadowOf(Looper.getMainLooper()).idle();
    }

    ActivityOdometer openOdometer() {
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class, new Intent(app, ActivitySettings.class)).setup().get();
        settings.findViewById(R.id.Odometer).performClick();
        // Built from the intent the Odometer click started, so it opens as Settings starts it.
        ActivityOdometer odometer = Robolectric.buildActivity(ActivityOdometer.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return odometer;
    }

    @Test
    public void countsMetresPerRegionAndTheOdometerScreensShowThem() {
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Truck Route", shadowOf(shown).getContentTitle().toString());

        drive(-87.60, 1);   // Illinois
        drive(-87.55, 2);
        drive(-87.45, 3);   // Indiana
        drive(-87.40, 4);

        ActivityOdometer odometer = openOdometer();
        // Legs of 0.05° of longitude at this latitude are about 2.59 mi, and the 0.1° leg is about
        // 5.17 mi. The total is therefore 10.35, shown as 10.4 with six integer digits and a
        // non-breaking space.
        assertEquals("000010.4\u00a0mi", odometer.totalOdometer.getText().toString());
        assertEquals("IN, US", odometer.subdivisionLocation.getText().toString());
        assertEquals("000002.6\u00a0mi", odometer.subdivisionOdometer.getText().toString());

        // AsyncTasks then run on the calling thread, so the list screen has loaded its rows before
        // the assertions.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        odometer.findViewById(R.id.ViewAllOdo).performClick();
        ActivityOdometerList list = Robolectric.buildActivity(ActivityOdometerList.class, shadowOf(odometer).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.adapter.getCount());
        // 7.8 mi for Illinois matches the first two legs, 2.59 + 5.17, so the leg into the fix at
        // -87.45 counts for the region it started in.
        assertEquals("IL, US 7.8 mi", list.adapter.getItem(0).entry.getLocationLabel() + " " + list.adapter.getItem(0).entry.formatMiles());
        assertEquals("IN, US 2.6 mi", list.adapter.getItem(1).entry.getLocationLabel() + " " + list.adapter.getItem(1).entry.formatMiles());
        assertEquals("10.4 mi", list.totalMilesText.getText().toString());
    }

    @Test
    public void regionIsFoundWhereTheDecimalSeparatorIsAComma() {
        Locale device = Locale.getDefault();
        // German formatting uses a comma for decimals; the finally block restores the device
        // locale for later tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            drive(-87.45, 1);   // Indiana
            drive(-87.40, 2);
            assertEquals("IN, US", openOdometer().subdivisionLocation.getText().toString());
        } finally {
            Locale.setDefault(device);
        }
    }

    @Test
    public void switchedOffTotalStopsWhileTheStateOdometerCounts() {
        drive(-87.45, 1);
        ActivityOdometer odometer = openOdometer();
        CheckedTextView total = (CheckedTextView) odometer.findViewById(R.id.OdoToggle);
        total.performClick();
        assertFalse(total.isChecked());

        drive(-87.40, 2);
        // With the total off, one leg of about 2.59 mi still reaches the state odometer while the
        // total stays at zero. The screen updates without being reopened.
        assertEquals("000000.0\u00a0mi", odometer.totalOdometer.getText().toString());
        assertEquals("000002.6\u00a0mi", odometer.subdivisionOdometer.getText().toString());
        // a new start of the service keeps it off
        assertFalse(Robolectric.buildService(SmartRouteService.class).create().get().odometerOn);

        // Turning it back on needs the confirmation: the box is checked only after the positive
        // button.
        total.performClick();   // back on only after the question, which says so
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Turn the odometer back on?", shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(total.isChecked());
    }
}
