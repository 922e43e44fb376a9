/*
 * Enters a vehicle height in imperial units, then a weight after switching to metric, through the
 * vehicle settings screen. It reads the stored profile back by constructing new Vehicle objects.
 * The enter helper opens a field's dialog, fills its two inputs and confirms; the @After method
 * turns metric off again, since the setting is stored beyond the test.
 */
package com.albetia.smarttruckroute;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.ui.Vehicle;

@RunWith(RobolectricTestRunner.class)
public class ActivityVehicleSettingsTest {
    @After
    public void imperialAgain() {
        // setUseMetric stores the choice, so without this reset metric would carry over into later
        // tests in the same JVM.
        ApplicationSmartRoute.setUseMetric(false);
    }

    /**
     * Clicks the selector, fills the newest dialog's two fields (value2 empty when the unit has
     * one part), presses OK, then idles so the save runs.
     */
    private static void enter(ActivityVehicleSettings settings, int selector, String value1, String value2) {
        settings.findViewById(selector).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editText_value1)).setText(value1);
        ((EditText) dialog.findViewById(R.id.editText_value2)).setText(value2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void profileSavedInBothUnitsIsReadBackByVehicle() {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationSmartRoute.setUseMetric(false);
        // as the launcher opens it for a route type below 7 (the "trucks only" toast shows)
        ActivityVehicleSettings settings = Robolectric.buildActivity(ActivityVehicleSettings.class,
                new Intent(app, ActivityVehicleSettings.class).putExtra("com.albetia.smarttruckroute.extra.FROMSETTINGS", true))
                .setup().get();
        assertEquals(app.getString(R.string.vehiclesettings_fortrucksonly), ShadowToast.getTextOfLatestToast());

        enter(settings, R.id.VehicleHeightSelector, "13", "2");
        // Height is stored in inches: 13 ft 2 in gives 13 * 12 + 2 = 158, which the metric read at
        // the end still returns unchanged.
        assertEquals(13 * 12 + 2, new Vehicle(app, true, false).height);
        // The expected text is the Vehicle's own formatting of 158, so the check holds whatever
        // the display format is.
        assertEquals(settings.vehicle.formatValue(158, 0), ((TextView) settings.findViewById(R.id.VehicleHeight)).getText().toString());

        // metric: the check box switches the units; the weight goes in kilograms
        settings.metricCheckBox.setChecked(true);
        // In metric the weight dialog takes a single value in kilograms, so the second field is
        // left empty.
        enter(settings, R.id.VehicleWeightSelector, "36000", "");
        Vehicle metric = new Vehicle(app, true, true);
        assertEquals(36000, metric.weightKg);
        assertEquals(158, metric.height);
        assertEquals(true, ApplicationSmartRoute.isUseMetric());
    }
}
